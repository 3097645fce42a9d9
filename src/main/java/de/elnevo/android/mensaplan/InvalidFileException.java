/*
 * Checked exception that the JSON parser throws when a listed week differs from the requested
 * date's week and parsing is not forced.
 */
package de.elnevo.android.mensaplan;

/**
 * File is corrupt or outdated.
 * 
 */
public class InvalidFileException extends Exception {

	private static final long serialVersionUID = -8478084436567687077L;
	
	/**
	 * The parser uses this form, so getMessage() returns null for every exception it throws.
	 */
	public InvalidFileException() {
		super();
	}
	
	public InvalidFileException(final String message) {
		super(message);
	}
}
