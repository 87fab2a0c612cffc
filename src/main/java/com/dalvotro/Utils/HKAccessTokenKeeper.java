/*
 * Stores the Weibo token through HKConfig and builds a fresh token object from it on each read, so
 * nothing is cached here.
 */
package com.dalvotro.Utils;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.weibo.HKWeiboOauth2AccessToken;

/**
 * Keeps the Weibo token in HKConfig's Sina settings: the token text under "token" and its expiry,
 * in epoch ms, under "expiresTime". With nothing kept, the token read back is not valid.
 */
public final class HKAccessTokenKeeper {

    private HKAccessTokenKeeper() {
    }

    public static void keepAccessToken(HKWeiboOauth2AccessToken token) {
        HKConfig.setSinaToken(token.getToken());
        HKConfig.setSinaExpiresTime(token.getExpiresTime());
    }

    /**
     * Never returns null.
     */
    public static HKWeiboOauth2AccessToken readAccessToken() {
        // Built from whatever HKConfig holds, even when nothing was ever kept.
        return new HKWeiboOauth2AccessToken(HKConfig.getSinaToken(), HKConfig.getSinaExpiresTime());
    }
}
