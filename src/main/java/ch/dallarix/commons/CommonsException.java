/*
 * Checked exception carrying a message and, where given, the underlying cause.
 */
package ch.dallarix.commons;

/**
 * Checked exception of the commons helpers.
 * 
 */
public class CommonsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommonsException(String message) {
		super(message);
	}

	public CommonsException(String message, Throwable cause) {
		super(message, cause);
	}
}
