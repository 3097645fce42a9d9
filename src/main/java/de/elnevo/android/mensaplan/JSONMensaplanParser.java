package de.elnevo.android.mensaplan;

import de.elnevo.android.mensaplan.util.LocationClosedException;
import de.elnevo.android.mensaplan.util.LocationEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a local JSON file and retrieves the Mensaplan information
 * for the specified day.
 *
 */
public class JSONMensaplanParser {

	// Item attributes
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CONTENT = "content";

	/**
	 * Retrieves the menu list using the provided JSON file, date and location filter.
	 * 
	 * @param jsonFile File containing the Mensaplan
	 * @param date The date to show the menu for
	 * @param location The location to filter for
	 * @param forceParsing If true, the file will be parsed even if it is outdated
	 * @return A list containing the menu entries for the given date and location filter
	 * @throws ParseException Thrown if the date cannot be parsed
	 * @throws IOException Thrown if an error occurs while reading the JSON file
	 * @throws FileNotFoundException Thrown if the JSON file doesn't exist
	 * @throws InvalidFileException Thrown if the JSON file does not contain the current week
	 * @throws JSONException Thrown if the JSON String cannot be transformed to a JSONObject
	 * @throws LocationClosedException Thrown if the selected location is closed
	 */
	public static List<Map<String, String>> getMenu(File jsonFile, String date, LocationEnum location, boolean forceParsing)
			throws ParseException, IOException, FileNotFoundException, InvalidFileException, JSONException, LocationClosedException {
		
		// The existence check comes before any date parsing, so a missing file always surfaces as
		// FileNotFoundException, even for a malformed date.
		if (!jsonFile.exists()) {
			throw new FileNotFoundException();
		}
		
		// Get the current week and the given date in yyyy-MM-dd format
		int currWeekNr = getCurrentWeekNr(date);
		// The JSON "date" fields are compared to this exactly, e.g. "05.03.2014" becomes
		// "2014-03-05".
		String convDate = convertDate(date);
		
		// Get the string stored in the JSON file
		FileInputStream fileInputStream = new FileInputStream(jsonFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line);
			// readLine strips line terminators, so they are added back; the reader uses the
			// platform default charset.
			sb.append('\n');
		}
		
		fileInputStream.close();
		
		// Fetch the JSON data
		JSONObject json = new JSONObject(sb.toString());

		// Create the list
		List<Map<String, String>> menu = null;
		
		// Go through each week
		JSONArray weeks = json.getJSONArray("weeks");
		// Without forceParsing, every week entry before the match must already be the current
		// week. In practice the first entry must match, or InvalidFileException is thrown. With
		// forceParsing, non-matching weeks are skipped.
		for (int i = 0; i < weeks.length(); i++) {
			JSONObject week = weeks.getJSONObject(i);
			int weekNr = week.getInt("weekNumber");
			
			// If we found the current week number,
			// do the real parsing, otherwise continue 
			// until we get to the position
			if (weekNr == currWeekNr) {
				// Go through each day
				JSONArray days = week.getJSONArray("days");
				for (int j = 0; j < days.length(); j++) {
					JSONObject day = days.getJSONObject(j);
					
					// See, if it's the day we're looking for
					if (day.getString("date").equals(convDate)) {
						// The per-location object is looked up by location.toString(); a missing
						// key throws JSONException.
						JSONObject mensaMenu = day.getJSONObject(location.toString());
						boolean isOpen = mensaMenu.getBoolean("open");
						
						// The open flag is checked before the meals, so a closed day yields
						// LocationClosedException rather than an empty list.
						if (!isOpen) {
							throw new LocationClosedException();
						}
						
						// Parse the complete menu
						menu = new ArrayList<Map<String, String>>();
						JSONArray meals = mensaMenu.getJSONArray("meals");
						for (int x = 0; x < meals.length(); x++) {
							JSONObject meal = meals.getJSONObject(x);
							menu.add(
									createItem(meal.getString("category"), meal.getString("meal")));
						}
						return menu;
					}
				}
			} else if (!forceParsing) {
				throw new InvalidFileException();
			}
		}
		
		// Reached only when no matching day was found, including an empty "weeks" array, so the
		// caller gets null, not an empty list.
		return menu;
	}

	/**
	 * Get the week number of the provided day.
	 * 
	 * @param date The date in dd.MM.yyyy format to retrieve the week number for
	 * @return The week number corresponding to the date
	 * @throws ParseException Thrown if the date cannot be parsed
	 */
	private static int getCurrentWeekNr(String date) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		// A German-locale calendar starts weeks on Monday, and week 1 is the first week with at
		// least four days in the new year. For example, Saturday 08.03.2014 is in week 10, so 11
		// is returned.
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		
		// Set the given date
		cal.setTime(dateFormat.parse(date));
		
		// Weekends map to the following week, matching MainActivity.setDays, which shows next
		// week's dates on Saturdays and Sundays.
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY 
				|| cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			// Get the next week number on Saturdays and Sundays, which is 1 after a year's last week
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			return cal.get(Calendar.WEEK_OF_YEAR);
		} else {
			return cal.get(Calendar.WEEK_OF_YEAR);
		}
	}
	
	/**
	 * Converts the date given in dd.MM.yyyy format to yyyy-MM-dd.
	 * 
	 * @param date The date to convert
	 * @return The converted date
	 * @throws ParseException Thrown if the date cannot be parsed
	 */
	private static String convertDate(String date) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		
		// Set the given date
		cal.setTime(dateFormat.parse(date));
		
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
		return outputFormat.format(cal.getTime());
	}

	/**
	 * Creates a new list item with the specified data.
	 * 
	 * @param title The list item's title
	 * @param content The list item's content
	 * @return A map containing the data
	 */
	public static Map<String, String> createItem(String title, String content) {
		// MensaplanFragment's SimpleAdapter binds the same keys.
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CONTENT, content);
		return item;
	}
}
