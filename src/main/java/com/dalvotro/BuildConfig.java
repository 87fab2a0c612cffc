package com.dalvotro;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
