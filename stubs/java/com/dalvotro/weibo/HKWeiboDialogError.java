// Stand-in for the Weibo SDK wrapper's web sign-in dialog error.
package com.dalvotro.weibo;

public class HKWeiboDialogError extends Exception {

    public HKWeiboDialogError(String message) {
        super(message);
    }
}
