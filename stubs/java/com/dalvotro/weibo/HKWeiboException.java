// Stand-in for the Weibo SDK wrapper's request error; the app reads its message.
package com.dalvotro.weibo;

public class HKWeiboException extends Exception {

    public HKWeiboException(String message) {
        super(message);
    }
}
