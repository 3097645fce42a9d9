/*
 * Three locations, each pairing a display name with an integer code; lookup by name matches
 * case-insensitively against toString, not the constant name.
 */
package de.elnevo.android.mensaplan.util;

public enum LocationEnum
{
	MENSA("Mensa", 0),
	BISTRO("Bistro", 1),
	UNI_WEST("West", 2);
	
	private String mName;
	private int mValue;
	
	LocationEnum(String name, int value)
	{
		mName = name;
		mValue = value;
	}
	
	public int getIntValue()
	{
		return mValue;
	}
	
	public static LocationEnum locationForName(String location) throws IllegalArgumentException
	{
		for (LocationEnum currentLocation : LocationEnum.values())
		{
			// Compares against the display name, so "west" finds UNI_WEST but "uni_west" throws; a
			// null location never matches.
			if (currentLocation.toString().equalsIgnoreCase(location))
			{
				return currentLocation;
			}
		}
		
		throw locationNotFound(location);
	}
	
	private static IllegalArgumentException locationNotFound(final String location)
    {
        return new IllegalArgumentException("Invalid location [" + location + "]");
    }
	
	@Override
	public String toString()
	{
		return mName;
	}
}
