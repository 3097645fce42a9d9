package de.elnevo.android.mensaplan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.TabPageIndicator;

import de.elnevo.android.mensaplan.util.LocationEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main activity displays a ViewPager with one tab per day.
 *
 */
public class MainActivity extends ActionBarActivity 
		implements MensaplanFragment.OnNewDownloadListener {

	public static final String PREFS_NAME = "mensaplanPrefs";
	private static final String DEBUG_TAG = "MainActivity";
	/**
	 * MensaplanFragment builds the same cache path from this name, which is passed to it in
	 * newInstance.
	 */
	private static final String JSON_FILENAME = "mensaplan.json";
	private static final String JSON_URL = "http://www.uni-ulm.de/mensaplan/data/mensaplan.json";
	
	// Keys
	private static final String PREFS_LOCATION_KEY = "selectedLocation";
	
	// The currently displayed location
	public static LocationEnum mCurrentLocation;
	
	// Tracks if we already retried a failed download
	// We use "public" here because this field is accessed from MensaplanFragment
	public static boolean mRetriedDownload = false;

	// The days we're handling (just their names)
	private static String[] mDays;
	
	// Contains all dates for the current week in dd.MM.yyyy format
	// We use "static" here because this field is accessed from MensaplanFragmentAdapter
	private static List<String> mDateList = new ArrayList<String>();

	
	private MensaplanFragmentAdapter mFragmentAdapter;
	private TabPageIndicator mTabIndicator;
	private AlertDialog mInfoDialog;
	private File mJsonFile;
	
	// Keeps track if a download is currently in progress
	private boolean mDownloadInProgress = false;
	
	// Keeps track if an error message has already been shown
	private boolean mErrorDialogShown = false;
	
	// Progressbar in the Action Bar
	private MenuItem mRefreshMenuItem;
	private View mRefreshIndeterminateProgressView;
	
	// Handles Action Bar navigation item selection
	private ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {

		// Position indexes LocationEnum.values(), so the entries of R.array.action_list must
		// follow the enum's declaration order.
		@Override
		public boolean onNavigationItemSelected(int position, long itemId) {
			// Reset this flag so that error messages may be shown again
			mErrorDialogShown = false;
			
			// Set the new location and reset the adapter
			mCurrentLocation = LocationEnum.values()[position];
			// getItemPosition returns POSITION_NONE, so this recreates every fragment, and they
			// re-read the file for the new location.
			mFragmentAdapter.notifyDataSetChanged();
			
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the main view with the ViewPager
		setContentView(R.layout.main);
	
		// Restore last used location
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Falls back to MENSA both when nothing is stored and when the stored name is no longer
		// known.
		String loc = settings.getString(PREFS_LOCATION_KEY, LocationEnum.MENSA.toString());
		
		// If the stored location is unknown, just use the default location.
		try {
			mCurrentLocation = LocationEnum.locationForName(loc);
		} catch (IllegalArgumentException e) {
			mCurrentLocation = LocationEnum.MENSA;
		}
		
		// Set up Action Bar (title and navigation)
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		SpinnerAdapter spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.action_list,
				android.R.layout.simple_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, mOnNavigationListener);
		// The listener maps spinner positions back through LocationEnum.values(), so the index set
		// here must agree with that order.
		getSupportActionBar().setSelectedNavigationItem(mCurrentLocation.getIntValue());
		
		// Must be set before the adapter is attached below, because getCount and getPageTitle read
		// mDays.
		mDays = getResources().getStringArray(R.array.days);
		
		// Must match the path MensaplanFragment builds from JSON_FILENAME in the cache directory.
		mJsonFile = new File(getCacheDir() + File.separator + JSON_FILENAME);
		
		// Set up the FragmentPagerAdapter and link the ViewPager with the TabPageIndicator
		mFragmentAdapter = new MensaplanFragmentAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(mFragmentAdapter);

		mTabIndicator = (TabPageIndicator)findViewById(R.id.indicator);
		mTabIndicator.setViewPager(pager);

		// Init info dialog
		initDialogs();
		
		// Show the ChangeLog dialog if necessary
		ChangeLog changeLog = new ChangeLog(this);
		if (changeLog.firstRun()) {
			changeLog.getLogDialog().show();
		}
		
		// Set up ad 
		AdView adView = (AdView)this.findViewById(R.id.adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				
				// Remove the ad from the view in case of an error
				adView.setVisibility(View.GONE);
			}
			
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				
				// Display the ad after we loaded it successfully
				adView.setVisibility(View.VISIBLE);
			}
		});
		
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reset on every start, so an outdated file may trigger one fresh retry each time the
		// activity comes back.
		mRetriedDownload = false;
		mErrorDialogShown = false;

		// Set the correct dates and show the current day
		setDays();
		
		// Check if there already is a file
		if (!mJsonFile.exists()) {
			// Without a file, a download is started here. Otherwise the fragments parse the cached
			// file and request a download themselves if it is outdated.
			new DownloadAsyncTask(this).execute(new String[] {JSON_URL});
		}

		showCurrentDay();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the current location
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_LOCATION_KEY, mCurrentLocation.toString());
		// commit writes synchronously, so the location is stored before the activity stops.
		editor.commit();
	}

	private void showCurrentDay() {
		// Display the current day
		Calendar cal = Calendar.getInstance();
		int currDay = cal.get(Calendar.DAY_OF_WEEK);

		// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so Monday to Friday map to tabs 0 to 4;
		// for example, Wednesday 4 minus Monday 2 gives tab 2. On weekends the first tab is shown,
		// which after setDays holds next Monday.
		if (currDay > Calendar.SUNDAY && currDay < Calendar.SATURDAY) {
			// Show the current day
			mTabIndicator.setCurrentItem(currDay - Calendar.MONDAY);
		} else {
			// Show the first tab (Monday)
			mTabIndicator.setCurrentItem(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Scroll to current day
				showCurrentDay();
				
				break;
			case R.id.menu_refresh:
				// Force a new download
				mErrorDialogShown = false;
				// Kept so setRefreshActionItemState can swap the item's action view. Until refresh
				// is first pressed it is null, and no progress indicator is shown.
				mRefreshMenuItem = item;
				setDays();
				// A running download already fetches the file; a second one would delete it
				if (!mDownloadInProgress) {
					new DownloadAsyncTask(this).execute(new String[] {JSON_URL});
				}
				break;
			case R.id.menu_opening_hours:
				// Start the new activity
				startActivity(new Intent(this, OHoursActivity.class));
				
				break;
			case R.id.menu_info:
				// Show dialog
				mInfoDialog.show();
				
				// Returns early, so super is not called for the info item.
				return true;
			default:
				break;
		}
		
		// Also dispatches the item to the fragments, which hide their lists on refresh.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Initializes the dialogs.
	 */
	private void initDialogs() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.info_dialog,
				(ViewGroup)findViewById(R.id.infoDialog_layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mInfoDialog.dismiss();
			}
		});

		mInfoDialog = builder.create();
	}
	
	/**
	 * Identifies the days to display. On Saturdays (and on Sundays
	 * if the week starts on Monday) the dates of the next week are used.
	 */
	private void setDays() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		
		// We need to adapt the week number in case the current day is Saturday or Sunday
		// here as well 
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		// The default-locale calendar decides the week start. With a Monday start, Saturday and
		// Sunday jump to next week. With a Sunday start, only Saturday jumps, because Sunday
		// already belongs to the upcoming Monday–Friday. Other week starts keep the current week.
		switch (cal.getFirstDayOfWeek()) {
			case Calendar.MONDAY:
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
					|| cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				// Use the next week if it's Saturday or Sunday
				week = cal.get(Calendar.WEEK_OF_YEAR) + 1;
			} else {
				week = cal.get(Calendar.WEEK_OF_YEAR);
			}
			
			break;
			case Calendar.SUNDAY:
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				// Use the next week if it's Saturday 
				week = cal.get(Calendar.WEEK_OF_YEAR) + 1;
			} else {
				week = cal.get(Calendar.WEEK_OF_YEAR);
			}
			
			break;
		}
		
		// Make sure the calendar uses the right week; moving by weeks keeps the year right at its end
		cal.add(Calendar.WEEK_OF_YEAR, week - cal.get(Calendar.WEEK_OF_YEAR));

		// The adapter reads this list by tab position, so it is refilled with exactly five dates,
		// Monday to Friday, in order.
		mDateList.clear();
		
		// Add the dates for each weekday in the current week
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		mDateList.add(formatter.format(cal.getTime()));
		
		cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		mDateList.add(formatter.format(cal.getTime()));
		
		cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		mDateList.add(formatter.format(cal.getTime()));
		
		cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		mDateList.add(formatter.format(cal.getTime()));
		
		cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		mDateList.add(formatter.format(cal.getTime()));
	}

	@Override
	public void onNewDownloadRequired() {
		new DownloadAsyncTask(this).execute(new String[] {JSON_URL});
	}

	@Override
	public boolean isDownloadInProgress() {
		return mDownloadInProgress;
	}
	
	private void setRefreshActionItemState(boolean refreshing) {
		// Set the state of the refresh button by giving it a custom action view.
		if (mRefreshMenuItem == null) {
			return;
		}

		if (refreshing) {
			if (mRefreshIndeterminateProgressView == null) {
				LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				mRefreshIndeterminateProgressView = inflater.inflate(R.layout.progressbar, null);
			}
			MenuItemCompat.setActionView(mRefreshMenuItem, mRefreshIndeterminateProgressView);
		} else {
			MenuItemCompat.setActionView(mRefreshMenuItem, null);
		}
	}

	/**
	 * Downloads the JSON file for the current week.
	 */
	private class DownloadAsyncTask extends AsyncTask<String, Void, Boolean> {

		private Context context;
		
		public DownloadAsyncTask(Context ctx) {
			context = ctx;
		}

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
			
			mDownloadInProgress = true;
			// Remove the file
			mJsonFile.delete();
		}
		
		@Override
		protected Boolean doInBackground(String... urls) {
			if (!isConnected()) {
				return false;
			} else {
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					URL url = new URL(urls[0]);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					// Timeouts are in milliseconds: 15 s to connect, 10 s per read.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(10000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.connect();
					
					int response = conn.getResponseCode();
					Log.d(DEBUG_TAG, "HTTP Response Code: " + response);
					// Only 200 counts as success; any other code leaves the file absent.
					if (response != HttpURLConnection.HTTP_OK) {
						return false;
					}

					inputStream = conn.getInputStream();
					outputStream = new FileOutputStream(mJsonFile);
					
					// Read and write the data from the server
					byte[] buffer = new byte[8192];
					int bufferLength = 0;
					// read returns -1 at end of stream, which ends the loop.
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						// This makes sure only as much is stored as actually was downloaded;
						// otherwise the last part of the file would contain 
						// the last data chunk until the buffer was filled
						outputStream.write(buffer, 0, bufferLength);
					}
					
					return true;
				} catch (Exception e) {
					Log.e(DEBUG_TAG, "Error while downloading the JSON file!", e);
					
					// Do nothing. The fragments will show error messages if necessary.
					return false;
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (IOException ioe) {}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			mDownloadInProgress = false;
			setRefreshActionItemState(false);
			
			if (success) {
				// Just reset the adapter to reload the data
				mFragmentAdapter.notifyDataSetChanged();
			} else {
				// At most one toast per failure series; the flag is reset on start, on refresh and
				// when the location changes.
				if (!mErrorDialogShown) {
					// display error message
					Toast.makeText(context, R.string.error_loading_data, Toast.LENGTH_LONG).show();
					
					mErrorDialogShown = true;
				}
			}
		}
		
		private boolean isConnected() {
			ConnectivityManager conMgr = (ConnectivityManager)getSystemService(
					Context.CONNECTIVITY_SERVICE);
			
			// A null active network means no connectivity at all.
			if (conMgr.getActiveNetworkInfo() == null) {
				return false;
			}
			
			return conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
		}
	}

	/**
	 * Creates a new fragment for the current day.
	 */
	private static class MensaplanFragmentAdapter extends FragmentPagerAdapter {
    
        public MensaplanFragmentAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
        	// position ranges over getCount, i.e. mDays.length, and must stay below the five
        	// entries in mDateList.
        	return MensaplanFragment.newInstance(mDateList.get(position), JSON_FILENAME);
        }

    	@Override
    	public CharSequence getPageTitle(int position) {
    		// The modulo keeps the title index within mDays for any position.
    		return mDays[position % mDays.length].toUpperCase();
        }

    	@Override
    	public int getCount() {
    		return mDays.length;
    	}
    	
    	/**
    	 * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page instead of
    	 * keeping existing fragments.
    	 */
    	@Override
    	public int getItemPosition(Object object) {
    		// Force a full refresh of all fragments
            return POSITION_NONE;
        }
   }
}
