/*
 * Checked exception for HTTP failures that can carry a status code alongside the usual message and
 * cause. The code stays -1 unless an int-taking constructor or the setter supplies one.
 */
package com.dalvotro.net;

public class HKHttpException extends Exception {
	
	private static final long serialVersionUID = 475022994858770424L;
	
	
	/**
	 * -1 means no status was given; callers should test for it before treating the value as a real
	 * response code.
	 */
	private int statusCode = -1;

	public HKHttpException() {
		super();
	}
	
	public HKHttpException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public HKHttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HKHttpException(String detailMessage) {
		super(detailMessage);
	}
	
	public HKHttpException(String detailMessage, int statusCode) {
		super(detailMessage);
		this.statusCode = statusCode;
	}

	public HKHttpException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Passing an Exception selects this overload over the Throwable one as the more specific
	 * match; both hand the cause to the same superclass constructor.
	 */
	public HKHttpException(Exception cause) {
		super(cause);
	}

	public HKHttpException(String detailMessage, Exception cause) {
		super(detailMessage, cause);
	}
	
	public HKHttpException(String detailMessage, Exception cause, int statusCode) {
		super(detailMessage, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	
}
