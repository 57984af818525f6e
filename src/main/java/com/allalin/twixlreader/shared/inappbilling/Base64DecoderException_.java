package com.allalin.twixlreader.shared.inappbilling;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 */
@Deprecated
public class Base64DecoderException_ extends Exception {

	/**
	 * A fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	public Base64DecoderException_() {
		super();
	}

	/**
	 * @param s Message.
	 */
	public Base64DecoderException_(String s) {
		super(s);
	}

}
