// Stand-in for the Alipay wrapper's result check. A result that says success="true" must carry
// the sign of its content (the stand-in signature of Rsa, as no Alipay key exists here);
// checkSign gives 1 when it does not, 2 when it does, 0 when there is nothing to check.
package com.dalvotro.alipay;

public class ResultChecker {

    public static final int RESULT_INVALID_PARAM = 0;
    public static final int RESULT_CHECK_SIGN_FAILED = 1;
    public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

    private final String mResult;

    public ResultChecker(String result) {
        mResult = result;
    }

    public int checkSign() {
        int start = mResult.indexOf("result={");
        int end = mResult.lastIndexOf("}");
        if (start < 0 || end < start) {
            return RESULT_INVALID_PARAM;
        }
        String result = mResult.substring(start + "result={".length(), end);
        if (!result.contains("&success=\"true\"")) {
            return RESULT_INVALID_PARAM;
        }
        int signType = result.indexOf("&sign_type=");
        int sign = result.indexOf("&sign=\"");
        if (signType < 0 || sign < 0) {
            return RESULT_CHECK_SIGN_FAILED;
        }
        String content = result.substring(0, signType);
        String value = result.substring(sign + "&sign=\"".length(), result.length() - 1);
        return value.equals(Rsa.sign(content, null)) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
    }
}
