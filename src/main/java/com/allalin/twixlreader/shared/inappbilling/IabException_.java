package com.allalin.twixlreader.shared.inappbilling;

/**
 * Exception thrown when something went wrong with in-app billing. An IABException has an
 * associated IABResult_ (an error). To get the IAB result that caused this exception to be
 * thrown, call {@link #getResult()}.
 */
@Deprecated
public class IabException_ extends Exception {
	IabResult_ mResult;

	public IabException_(IabResult_ r) {
		this(r, null);
	}

	public IabException_(int response, String message) {
		this(new IabResult_(response, message));
	}

	public IabException_(IabResult_ r, java.lang.Exception cause) {
		// The message comes from r, so r must not be null; getResult later returns this same r.
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException_(int response, String message, Exception cause) {
		this(new IabResult_(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult_ getResult() { return mResult; }
}
