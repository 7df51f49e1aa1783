package models;

/**
 * Signals that a table cell template is invalid.
 */
public class InvalidTemplateException extends Exception {

	private static final long serialVersionUID = -1284005550651257465L;

	public InvalidTemplateException() {
	}

	/**
	 * Wraps the reflection failure that prevented copying the template.
	 */
	public InvalidTemplateException(Exception ex) {
		super(ex);
	}
}
