/*
 * Runs MainActivity under Robolectric against a local menu server and the app's cache file,
 * checking tabs, location choice, refresh, errors, dialogs and menu actions. Each test writes JSON
 * built for the shown week into the cache file, the served file or both, then starts the activity.
 * start drains the paused download executor and the main looper until downloads settle. Texts are
 * read back from the view tree, and the server's request counter tells whether a download took
 * place.
 */
package de.elnevo.android.mensaplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.elnevo.android.mensaplan.util.LocationEnum;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// The week the app shows: this one, the next one on Saturday and Sunday
	private static final Calendar TODAY = Calendar.getInstance(Locale.GERMANY);
	/**
	 * On Saturday or Sunday the app shows the coming week, so every date helper shifts by seven
	 * days then.
	 */
	private static final boolean WEEKEND = TODAY.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
			|| TODAY.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	/**
	 * Computed through shown(), which reads TODAY and WEEKEND; both are declared above, so they
	 * are set before this initializer runs. The week number follows the German week rules of
	 * TODAY's calendar.
	 */
	private static final int WEEK = shown().get(Calendar.WEEK_OF_YEAR);
	/**
	 * Calendar.MONDAY is 2, so Monday gives tab 0 and Friday (6) gives tab 4; on a weekend the
	 * Monday of next week, tab 0, is shown.
	 */
	private static final int TODAY_TAB = WEEKEND ? 0 : TODAY.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Tests that write this file let the activity read the menu without asking the server.
	 */
	private final File mCached = new File(mContext.getCacheDir(), "mensaplan.json");
	private File mServed;
	private MenuServer mServer;
	/**
	 * Holds every AsyncTask the activity starts until runAll is called, so tests can look at the
	 * screen while a download is pending.
	 */
	private final PausedExecutorService mDownloads = new PausedExecutorService();

	@Before
	public void setUp() throws IOException {
		// A unique temp path is created and then deleted, so the server answers 404 until a test
		// writes the file.
		mServed = File.createTempFile("menu", ".json");
		mServed.delete();
		mServer = new MenuServer(mServed);
		// Routes AsyncTask work into mDownloads instead of running it right away.
		ShadowPausedAsyncTask.overrideExecutor(mDownloads);
	}

	@After
	public void tearDown() {
		// Stops the server so each test starts one of its own.
		mServer.stop();
		mServed.delete();
	}

	private static Calendar shown() {
		// TODAY is shared by all tests, so a clone is shifted instead of TODAY itself.
		Calendar day = (Calendar) TODAY.clone();
		day.add(Calendar.DAY_OF_MONTH, WEEKEND ? 7 : 0);
		return day;
	}

	private static String date(int tab, String pattern) {
		Calendar monday = shown();
		// With Monday as the first day of the German week, setting MONDAY moves back to the start
		// of the current week; for a Sunday that is the previous Monday, which the seven-day shift
		// in shown() turns into the next one.
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		monday.add(Calendar.DAY_OF_MONTH, tab);
		return new SimpleDateFormat(pattern).format(monday.getTime());
	}

	/** A day of the shown week: Mensa has two meals, Bistro is closed, West has one. */
	private static String day(int tab) {
		// The category and meal strings carry the tab number, so tests can tell which day's page
		// they see.
		return "{\"date\":\"" + date(tab, "yyyy-MM-dd") + "\","
				+ "\"Mensa\":{\"open\":true,\"meals\":[{\"category\":\"Essen 1\",\"meal\":\"Soup " + tab + "\"},"
				+ "{\"category\":\"Essen 2\",\"meal\":\"Pasta\"}]},"
				+ "\"Bistro\":{\"open\":false,\"meals\":[]},"
				+ "\"West\":{\"open\":true,\"meals\":[{\"category\":\"Grill\",\"meal\":\"West " + tab + "\"}]}}";
	}

	private static String week(int number, String days) {
		return "{\"weekNumber\":" + number + ",\"days\":[" + days + "]}";
	}

	private static String menu(String weeks) {
		return "{\"weeks\":[" + weeks + "]}";
	}

	private static String thisWeek() {
		// Five days, Monday to Friday, matching tabs 0 to 4.
		return menu(week(WEEK, day(0) + "," + day(1) + "," + day(2) + "," + day(3) + "," + day(4)));
	}

	private static void write(File file, String content) throws IOException {
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	/** Runs the downloads, and those they start, to their end, in five rounds at most. */
	private void await(MainActivity activity) {
		// The first round always runs; later rounds run only while a download is still in
		// progress, for example a second download started after the first finished. The cap of
		// five stops a download that never ends from hanging the test.
		for (int round = 0; round < 5 && (round == 0 || activity.isDownloadInProgress()); round++) {
			mDownloads.runAll();
			// Idling the main looper delivers the results the finished tasks posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private MainActivity start() {
		// setup takes the activity through create, start, resume and becoming visible.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(activity);
		return activity;
	}

	/** The texts shown under a view, in order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Hidden TextViews add nothing, and the search does not look inside a TextView.
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Depth-first search in child order that returns the first view of the given type, or null if
	 * there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static ViewPager pager(MainActivity activity) {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/** The texts of the current tab's page. */
	static List<String> page(MainActivity activity) {
		// FragmentPagerAdapter tags each page fragment with the pager id and the page position,
		// which is how the current page is found here.
		return texts(activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + pager(activity).getCurrentItem()).getView());
	}

	private static View actionBar(MainActivity activity) {
		return activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
	}

	private static void chooseLocation(MainActivity activity, LocationEnum location) {
		// Spinner positions follow the enum's int values; idling delivers the selection callback
		// to the activity.
		find(actionBar(activity), Spinner.class).setSelection(location.getIntValue());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsLocationListAndThisWeeksTabs() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();

		Spinner locations = find(actionBar(activity), Spinner.class);
		for (LocationEnum location : LocationEnum.values()) {
			assertEquals(location.toString(), locations.getAdapter().getItem(location.getIntValue()).toString());
		}
		assertEquals(Arrays.asList("MON", "TUE", "WED", "THU", "FRI"),
				texts(activity.findViewById(R.id.indicator)));
		// The pager opens on today's tab, or on Monday of next week on a weekend.
		assertEquals(TODAY_TAB, pager(activity).getCurrentItem());
		assertEquals(date(TODAY_TAB, "dd.MM.yyyy"), page(activity).get(0));
		// A cache file for the current week means no download is needed.
		assertEquals(0, mServer.requests.get());
	}

	@Test
	public void firstDownloadFillsTheCacheAndThePages() throws Exception {
		write(mServed, thisWeek());
		MainActivity activity = start();

		// With no cache file, one download runs and its result is written to the cache file.
		assertEquals(1, mServer.requests.get());
		assertTrue(mCached.exists());
		assertTrue(page(activity).contains("Soup " + TODAY_TAB));
	}

	@Test
	public void dayShowsItsDateThenOneEntryPerMeal() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();

		assertEquals(Arrays.asList(date(TODAY_TAB, "dd.MM.yyyy"), "Essen 1", "Soup " + TODAY_TAB, "Essen 2", "Pasta"),
				page(activity));
	}

	@Test
	public void closedLocationShowsTheClosedEntry() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();
		// Bistro is closed on every day of thisWeek().
		chooseLocation(activity, LocationEnum.BISTRO);

		assertEquals(Arrays.asList(date(TODAY_TAB, "dd.MM.yyyy"), mContext.getString(R.string.mensa_closed_title),
				mContext.getString(R.string.mensa_closed_text)), page(activity));
	}

	@Test
	public void chosenLocationReloadsPagesAndIsRestored() throws Exception {
		write(mCached, thisWeek());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		chooseLocation(controller.get(), LocationEnum.UNI_WEST);
		assertTrue(page(controller.get()).contains("West " + TODAY_TAB));
		// Destroys the first activity, so the next start has to read the choice back from the
		// preferences.
		controller.pause().stop().destroy();

		MainActivity restored = start();
		assertEquals(LocationEnum.UNI_WEST.getIntValue(),
				find(actionBar(restored), Spinner.class).getSelectedItemPosition());
		assertTrue(page(restored).contains("West " + TODAY_TAB));

		// An unknown stored name falls back to Mensa
		mContext.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
				.putString("selectedLocation", "Mars").commit();
		// The stored name "Mars" matches no location, and the page shows Mensa's meals.
		assertTrue(page(start()).contains("Soup " + TODAY_TAB));
	}

	@Test
	public void refreshShowsProgressThenReloads() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();
		// A changed served file proves the reload came from the server and not from the cache.
		write(mServed, thisWeek().replace("Pasta", "Risotto"));

		// The refresh item is found by its label among the action bar's touchable views.
		for (View view : actionBar(activity).getTouchables()) {
			if (texts(view).contains(mContext.getString(R.string.menu_refresh))) {
				view.performClick();
			}
		}
		// Before the paused download runs, the action bar shows a progress bar and the page has no
		// texts.
		assertTrue(find(actionBar(activity), ProgressBar.class) != null);
		assertTrue(page(activity).isEmpty());

		await(activity);
		assertEquals(1, mServer.requests.get());
		// After the download the progress bar is gone and the page shows the new served meal.
		assertEquals(null, find(actionBar(activity), ProgressBar.class));
		assertTrue(page(activity).contains("Risotto"));
	}

	@Test
	public void failedDownloadsShowOneToastPerSeries() throws Exception {
		// With neither file present the server answers 404, so the first download fails.
		MainActivity activity = start();
		assertEquals(1, mServer.requests.get());
		assertTrue(ShadowToast.showedToast(mContext.getString(R.string.error_loading_data)));

		// A new page asks again in the same series: no second toast
		pager(activity).setCurrentItem((TODAY_TAB + 3) % 5);
		await(activity);
		assertEquals(2, mServer.requests.get());
		assertEquals(1, ShadowToast.shownToastCount());

		// Without a network, a refresh starts a new series and asks no server
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Refreshing without a network resets the series: a new toast appears, while the request
		// count stays at 2.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		await(activity);
		assertEquals(2, mServer.requests.get());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void outdatedFileIsDownloadedOnceThenForceParsed() throws Exception {
		// The outdated week WEEK - 1 comes first in both files. The test expects one download,
		// after which the file is forced through and today's meal shows.
		String outdated = menu(week(WEEK - 1, "") + "," + week(WEEK, day(TODAY_TAB)));
		write(mCached, outdated);
		write(mServed, outdated);
		MainActivity activity = start();

		assertEquals(1, mServer.requests.get());
		assertTrue(page(activity).contains("Soup " + TODAY_TAB));
	}

	@Test
	public void brokenFileShowsTheErrorEntry() throws Exception {
		// Text that is not JSON gives the error entry under the date instead of meals.
		write(mCached, "no json");
		MainActivity activity = start();

		assertEquals(Arrays.asList(date(TODAY_TAB, "dd.MM.yyyy"), mContext.getString(R.string.error),
				mContext.getString(R.string.error_no_data)), page(activity));

		// Pages restored after a rotation parse the file before they are shown: no crash
		Robolectric.buildActivity(MainActivity.class).setup().recreate();
	}

	@Test
	public void openingHoursOpenTheirActivity() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_opening_hours);

		// Clicking the menu item starts OHoursActivity through an intent; the test then builds
		// that activity from the same intent.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OHoursActivity.class.getName(), next.getComponent().getClassName());
		OHoursActivity hours = Robolectric.buildActivity(OHoursActivity.class, next).setup().get();
		assertTrue(texts(hours.getWindow().getDecorView()).contains(mContext.getString(R.string.opening_hours)));
	}

	@Test
	public void infoDialogOpensAndClosesWithOk() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_info);

		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertTrue(texts(info.getWindow().getDecorView()).contains(mContext.getString(R.string.info_text)));
		// The info dialog closes through its neutral button.
		info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(info.isShowing());
	}

	@Test
	public void changeLogShowsOncePerVersion() throws Exception {
		write(mCached, thisWeek());
		// The first start finds no stored version, so the change log dialog shows; OK stores the
		// version.
		start();
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(log.isShowing());
		assertEquals(mContext.getString(R.string.changelog), shadowOf(log).getMessage().toString());
		log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		start();
		// Shown dialogs are counted over the whole test, so a count of one means the second start
		// showed no change log.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void homeReturnsToToday() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();
		// Moves two tabs away, wrapping within the five tabs, so that home has a different tab to
		// return to.
		pager(activity).setCurrentItem((TODAY_TAB + 2) % 5);
		shadowOf(activity).clickMenuItem(android.R.id.home);

		assertEquals(TODAY_TAB, pager(activity).getCurrentItem());
	}

	@Test
	public void bannerHidesWhenNoAdLoads() throws Exception {
		write(mCached, thisWeek());
		MainActivity activity = start();

		// The AdView here reports NO_FILL on each load, and the activity hides the banner in
		// response.
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}
}
