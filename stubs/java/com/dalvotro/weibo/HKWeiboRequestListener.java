// Stand-in for the Weibo SDK wrapper's request callback.
package com.dalvotro.weibo;

import java.io.IOException;

public interface HKWeiboRequestListener {
    void onComplete(String response);

    void onIOException(IOException e);

    void onError(HKWeiboException e);
}
