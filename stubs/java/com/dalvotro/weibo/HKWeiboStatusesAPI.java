// Stand-in for the Weibo SDK wrapper's statuses API. Nothing is posted anywhere: a post made
// with a valid token is kept in sPosts (text and picture) for a run or test to read and
// answered complete; an invalid token answers an "auth" error, a missing picture an IOException.
package com.dalvotro.weibo;

import com.dalvotro.Utils.HKLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class HKWeiboStatusesAPI {

    private static final String TAG = "HKWeiboStatusesAPI";

    public static class Post {
        public String text;
        public String picture;
    }

    public static final List<Post> sPosts = new ArrayList<Post>();
    public static final List<String> sFollowed = new ArrayList<String>();

    private final HKWeiboOauth2AccessToken mToken;

    public HKWeiboStatusesAPI(HKWeiboOauth2AccessToken token) {
        mToken = token;
    }

    public void update(String text, String lat, String lon, HKWeiboRequestListener listener) {
        post(text, null, listener);
    }

    public void upload(String text, String imagePath, String lat, String lon, HKWeiboRequestListener listener) {
        post(text, imagePath, listener);
    }

    public void focusWeiBo(String uid) {
        if (mToken != null && mToken.isSessionValid()) {
            sFollowed.add(uid);
        }
    }

    private void post(String text, String picture, HKWeiboRequestListener listener) {
        if (mToken == null || !mToken.isSessionValid()) {
            listener.onError(new HKWeiboException("auth failed: invalid access token"));
            return;
        }
        if (picture != null && !new File(picture).isFile()) {
            listener.onIOException(new FileNotFoundException(picture));
            return;
        }
        Post p = new Post();
        p.text = text;
        p.picture = picture;
        sPosts.add(p);
        HKLog.trace(TAG, "post " + sPosts.size() + ": " + text + (picture == null ? "" : " + " + picture));
        JSONObject rsp = new JSONObject();
        try {
            rsp.put("id", sPosts.size());
            rsp.put("text", text);
        } catch (JSONException e) {
            HKLog.printExceptionStackTrace(e);
        }
        listener.onComplete(rsp.toString());
    }
}
