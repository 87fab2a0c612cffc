// Stand-in for the Alipay wrapper's check for the secure-pay service: the stand-in
// MobileSecurePayer is always at hand, so it reports it present.
package com.dalvotro.alipay;

import android.content.Context;

public class MobileSecurePayHelper {

    public MobileSecurePayHelper(Context context) {
    }

    public boolean detectMobile_sp() {
        return true;
    }
}
