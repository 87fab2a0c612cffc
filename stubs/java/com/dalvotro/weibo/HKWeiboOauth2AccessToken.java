// Stand-in for the Weibo SDK wrapper's OAuth2 token: valid while non-empty and not expired.
package com.dalvotro.weibo;

import android.text.TextUtils;

public class HKWeiboOauth2AccessToken {

    private String mToken = "";
    // Absolute time in epoch ms; 0 means none.
    private long mExpiresTime = 0;

    public HKWeiboOauth2AccessToken() {
    }

    public HKWeiboOauth2AccessToken(String token, long expiresTime) {
        setToken(token);
        mExpiresTime = expiresTime;
    }

    // expiresIn is in seconds from now, as the sign-in answers it.
    public HKWeiboOauth2AccessToken(String token, String expiresIn) {
        setToken(token);
        try {
            mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        } catch (NumberFormatException e) {
            mExpiresTime = 0;
        }
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = (token == null) ? "" : token;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}
