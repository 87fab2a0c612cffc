/*
 * Callback contract for the asynchronous HTTP runner, with one method per outcome.
 */
package com.dalvotro.net;

import java.io.IOException;

public interface HKHttpRequestListener {

	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(HKHttpException e);
}
