// Stand-in for the Weibo SDK wrapper's sign-in callback.
package com.dalvotro.weibo;

import android.os.Bundle;

public interface HKWeiboAuthListener {
    void onComplete(Bundle values);

    void onError(HKWeiboDialogError e);

    void onWeiboException(HKWeiboException e);

    void onCancel();
}
