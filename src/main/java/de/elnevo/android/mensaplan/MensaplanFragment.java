package de.elnevo.android.mensaplan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.elnevo.android.mensaplan.util.LocationClosedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The Fragment class for a single day which shows all meals
 * for a given date.
 *
 */
public final class MensaplanFragment extends ListFragment {

	private static final String STATE_DATE_KEY = "date";
	private static final String STATE_FILENAME_KEY = "filename";
	private static final String DEBUG_TAG = "MensaplanFragment";
	
	/**
	 * The hosting activity must implement this; onAttach enforces it with a ClassCastException.
	 */
	public interface OnNewDownloadListener {
		void onNewDownloadRequired();
		boolean isDownloadInProgress();
	}
	
	private OnNewDownloadListener mDownloadCallback;
	private String mDate;
	private File mJsonFile;

	public static MensaplanFragment newInstance(String date, String filename) {
		MensaplanFragment fragment = new MensaplanFragment();
		Bundle args = new Bundle();
		args.putString(STATE_DATE_KEY, date);
		args.putString(STATE_FILENAME_KEY, filename);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		
		// Without arguments, the date is empty, so parsing later fails with ParseException and
		// only an error toast appears.
		mDate = (getArguments() != null) 
				? getArguments().getString(STATE_DATE_KEY) : "";
		String filename = (getArguments() != null) 
				? getArguments().getString(STATE_FILENAME_KEY) : "mensaplan.json";
		
		// Must resolve to the same cache file MainActivity downloads into.
		mJsonFile = new File(getActivity().getCacheDir() + File.separator + filename);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The in-progress check comes first. The download deletes the file at its start, so
		// checking existence first would request a second download. The list stays hidden until
		// the finished download recreates this fragment.
		if (mDownloadCallback.isDownloadInProgress()) {
			setListShown(false);
		} else if (!mJsonFile.exists()) {
			// There's no file for the current week in the cache yet, so get one
			mDownloadCallback.onNewDownloadRequired();
		} else {
			// Create the menu
			createMenuList();
		}
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mDownloadCallback = (OnNewDownloadListener)activity;
		} catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() 
					+ " must implement OnNewDownloadListener");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		
		switch (item.getItemId()) {
			// MainActivity starts the download. Here only the progress view replaces the old list,
			// until the fragment is recreated.
			case R.id.menu_refresh:
				// Show ProgressBar and remove old list
				setListShown(false);
				
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		
		return retValue;
	}

	private void createMenuList() {
		List<Map<String, String>> menu = null;
		try {
			// The flag is static and shared by all fragments. After one retry, parsing is forced,
			// so an outdated file shows whatever matches instead of triggering downloads
			// indefinitely.
			if (MainActivity.mRetriedDownload) {
				menu = JSONMensaplanParser.getMenu(mJsonFile, mDate, MainActivity.mCurrentLocation, true);
			} else {
				menu = JSONMensaplanParser.getMenu(mJsonFile, mDate, MainActivity.mCurrentLocation, false);
			}
		} catch (InvalidFileException e) {
			// File is outdated, so check if we already retried a download
			if (!MainActivity.mRetriedDownload) {
				// File is outdated, so restart another download
				MainActivity.mRetriedDownload = true;
				// Only the first fragment hitting an outdated file requests the retry.
				// MainActivity.onStart clears the flag again.
				mDownloadCallback.onNewDownloadRequired();
				return;
			} else {
				// At least wait for the 2nd download and if it fails, show an error.
				// Otherwise just ignore the message and wait for the download.
				if (!mDownloadCallback.isDownloadInProgress()) {
					// tell the user about an exception while parsing the JSON file
					Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
				}
				
				return;
			}		
		} catch (LocationClosedException e) {
			// Just create a simple list entry saying that the place isn't open
			menu = new ArrayList<Map<String, String>>();
			
			// A closed location is shown as a single list entry rather than as an error.
			menu.add(JSONMensaplanParser.createItem(
					getString(R.string.mensa_closed_title),
					getString(R.string.mensa_closed_text)));
		} catch (ParseException e) {
			// Don't show a fragment in this case
			// The parser wasn't able to create a Date for parsing
			Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
			
			return;
		} catch (FileNotFoundException e) {
			// Don't show a fragment in this case
			// JSON file wasn't retrieved
			
			return;
		} catch (IOException e) {
			// Show real error message
			// Something went wrong during reading the data
			
			// tell the user about an exception while reading the JSON file
			Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
			
			return;
		} catch (JSONException e) {
			// Log the error and show the error in the fragment
			Log.e(DEBUG_TAG, "Error while parsing the JSON file", e);

			// Only a visible fragment with no download running shows the error entry. Otherwise
			// menu stays null, because a fresh download will recreate the fragment.
			if (isVisible() && !mDownloadCallback.isDownloadInProgress()) {
				menu = new ArrayList<Map<String, String>>();
				menu.add(JSONMensaplanParser.createItem(getString(R.string.error), 
						getString(R.string.error_no_data)));
			}
		}

		// No matching day, or an error entry left out while a download runs: nothing to show
		if (menu == null) {
			return;
		}

		// Create the final list
		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity());
        adapter.addSection(mDate,
        		new SimpleAdapter(getActivity(), menu, R.layout.list_complex, 
        				new String[] {JSONMensaplanParser.ITEM_TITLE, JSONMensaplanParser.ITEM_CONTENT}, 
        				new int[] {R.id.list_complex_title, R.id.list_complex_content}));
        setListAdapter(adapter);

		// Replaces the progress view hidden in onStart or on refresh; only done while the fragment
		// is visible.
		if (isVisible()) {
			setListShown(true);
		}
	}

}
