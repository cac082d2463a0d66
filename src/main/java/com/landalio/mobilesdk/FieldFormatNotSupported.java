package com.landalio.mobilesdk;

/***
 * Exception thrown when the field type is not supported or invalid <p>
 * Currently, we support fields with type <b>f</b> and <b>fa</b> only
 */
public class FieldFormatNotSupported extends Exception {

	/****
	 * Default version ID
	 */
	private static final long serialVersionUID = 1L;

	/****
	 * Constructor with custom message.
	 * @param msg - message
	 */
	public FieldFormatNotSupported(String msg) {
		// Checked exception: callers must catch or declare it. The message is kept as given.
		super(msg);
	}

}
