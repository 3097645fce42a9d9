/*
 * Tests the static getMenu against small menu files written into a temporary folder that is new
 * for each test. The tests cover the meal list for one date and location, which exception each
 * kind of bad input gives, and in what order the checks run. They also cover how weekend dates map
 * to the following week and how LocationEnum looks up names.
 */
package de.elnevo.android.mensaplan;

import static de.elnevo.android.mensaplan.JSONMensaplanParser.getMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.elnevo.android.mensaplan.util.LocationClosedException;
import de.elnevo.android.mensaplan.util.LocationEnum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONMensaplanParserTest {

	// Monday 10.03.2014 is in week 11
	private static final String WEEK_11 = "{\"weekNumber\":11,\"days\":[{\"date\":\"2014-03-10\","
			+ "\"Mensa\":{\"open\":true,\"meals\":[{\"category\":\"Essen 1\",\"meal\":\"Linsensuppe\"}]},"
			+ "\"Bistro\":{\"open\":false,\"meals\":[]}}]}";

	/**
	 * TemporaryFolder gives each test its own empty directory and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Wraps the given comma-separated week objects in the top-level weeks array and writes them as
	 * UTF-8 to a new file.
	 */
	private File file(String weeks) throws IOException {
		File file = mFolder.newFile();
		Files.write(file.toPath(), ("{\"weeks\":[" + weeks + "]}").getBytes("UTF-8"));
		return file;
	}

	@Test
	public void getMenuListsTheMealsOfADateAndLocation() throws Exception {
		// The date is passed as day.month.year text; with false as the last argument, an outdated
		// file raises InvalidFileException, as getMenuErrors shows.
		List<Map<String, String>> menu = getMenu(file(WEEK_11), "10.03.2014", LocationEnum.MENSA, false);

		assertEquals(1, menu.size());
		// ITEM_TITLE carries the meal's category and ITEM_CONTENT the meal text.
		assertEquals("Essen 1", menu.get(0).get(JSONMensaplanParser.ITEM_TITLE));
		assertEquals("Linsensuppe", menu.get(0).get(JSONMensaplanParser.ITEM_CONTENT));
		// Lookup takes the short name, not the constant name, as
		// locationForNameRejectsConstantNamesAndNull shows.
		assertEquals(LocationEnum.UNI_WEST, LocationEnum.locationForName("west"));
	}

	@Test
	public void getMenuErrors() throws Exception {
		final File missing = new File(mFolder.getRoot(), "missing.json");
		final File valid = file(WEEK_11);
		// The first week here is 10, before week 11 of the requested Monday, so the file counts as
		// outdated for that date even though it still holds week 11.
		final File outdated = file("{\"weekNumber\":10,\"days\":[]}," + WEEK_11);

		// The missing file is reported before the bad date
		assertThrows(FileNotFoundException.class, () -> getMenu(missing, "bad", LocationEnum.MENSA, false));
		// The file exists, so the unparseable date is what fails now.
		assertThrows(ParseException.class, () -> getMenu(valid, "bad", LocationEnum.MENSA, false));
		assertThrows(InvalidFileException.class, () -> getMenu(outdated, "10.03.2014", LocationEnum.MENSA, false));
		// Passing true forces the outdated file through and finds week 11's single meal.
		assertEquals(1, getMenu(outdated, "10.03.2014", LocationEnum.MENSA, true).size());
		// Bistro's entry has open set to false.
		assertThrows(LocationClosedException.class, () -> getMenu(valid, "10.03.2014", LocationEnum.BISTRO, false));
		// The day has no West entry, so reading that location fails in the JSON library instead of
		// giving null or an empty list.
		assertThrows(JSONException.class, () -> getMenu(valid, "10.03.2014", LocationEnum.UNI_WEST, false));
	}

	/**
	 * Null is the result when the week check passes but no day in the file carries the date; a
	 * Saturday in the year's last week maps to week 1, so a file whose only week is 1 also passes.
	 */
	@Test
	public void weekendsBelongToNextWeekAndUnknownDaysGiveNull() throws Exception {
		// Saturday and Sunday before week 11 count as week 11: not outdated, but no day matches
		assertNull(getMenu(file(WEEK_11), "08.03.2014", LocationEnum.MENSA, false));
		// Sunday is handled like Saturday.
		assertNull(getMenu(file(WEEK_11), "09.03.2014", LocationEnum.MENSA, false));
		// The last week's weekend counts as week 1 of the new year
		assertNull(getMenu(file("{\"weekNumber\":1,\"days\":[]}"), "27.12.2025", LocationEnum.MENSA, false));
	}

	@Test
	public void locationForNameRejectsConstantNamesAndNull() {
		// Constant names such as UNI_WEST are refused with IllegalArgumentException, and so is
		// null.
		assertThrows(IllegalArgumentException.class, () -> LocationEnum.locationForName("UNI_WEST"));
		assertThrows(IllegalArgumentException.class, () -> LocationEnum.locationForName(null));
	}
}
