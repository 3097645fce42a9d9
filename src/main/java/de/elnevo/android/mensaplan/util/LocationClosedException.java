/*
 * Checked exception with no message or cause, thrown without details.
 */
package de.elnevo.android.mensaplan.util;

public class LocationClosedException extends Exception
{

	private static final long serialVersionUID = -6948726496966864700L;

	public LocationClosedException()
	{

	}
}
