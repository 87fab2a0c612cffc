// Stand-in for the QQ SDK's error report (the app reads nothing from it).
package com.tencent.tauth;

/**
 * Empty here, unlike the QQ SDK's UiError, which carries errorCode, errorMessage and errorDetail.
 */
public class UiError {
}
