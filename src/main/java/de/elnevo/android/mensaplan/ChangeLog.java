package de.elnevo.android.mensaplan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

/**
 * Shows the changes of the installed version once, on its first start.
 *
 */
public class ChangeLog {

	private static final String VERSION_KEY = "changeLogVersion";

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private String mThisVersion = "";

	public ChangeLog(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			mThisVersion = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// Keeps the empty version name
		}
	}

	/**
	 * @return true if the stored version name differs from the installed one
	 */
	public boolean firstRun() {
		return !mThisVersion.equals(mPrefs.getString(VERSION_KEY, null));
	}

	/**
	 * @return A dialog showing this version's changes; its OK button stores the version,
	 * so the next start shows none
	 */
	public AlertDialog getLogDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.changelog_title);
		builder.setMessage(R.string.changelog);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mPrefs.edit().putString(VERSION_KEY, mThisVersion).commit();
			}
		});
		return builder.create();
	}
}
