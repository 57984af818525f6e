package com.allalin.twixlreader.shared.inappbilling;

/**
 * Result of an in-app billing operation: a response code and a message.
 */
@Deprecated
public class IabResult_ {
	int mResponse;
	String mMessage;

	public IabResult_(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() { return mMessage; }
}
