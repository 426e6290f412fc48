/*
 * Holds the number of test reports and blog entries to keep, read from the shared preferences on
 * construction and changed only through the dialog. On save the counts are stored, the database
 * adapter trims the older rows, and each registered Updateable redraws. The public fields always
 * hold the current counts.
 */
package de.renberel.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.interfaces.Updateable;
import de.renberel.appcenter.R;

import java.util.ArrayList;

/**
 * How many blog entries and test reports are kept on the device. After a save the older ones are
 * deleted and the listening lists redrawn.
 */
public class StorageSettings {

	private static final String PREFERENCES_KEY_TEST_REPORTS_NUM = "strn";
	private static final String PREFERENCES_KEY_BLOG_ENTRIES_NUM = "stbn";
	/**
	 * Used for a count that was never saved.
	 */
	private static final int DEFAULT_NUM = 20;

	private final RenbeRelApp mApp;
	private final ArrayList<Updateable> mOnSaveListeners = new ArrayList<Updateable>();
	public int mBlogEntriesNum;
	public int mTestReportsNum;

	public StorageSettings(RenbeRelApp app) {
		mApp = app;
		final SharedPreferences settings = settings();
		mTestReportsNum = settings.getInt(PREFERENCES_KEY_TEST_REPORTS_NUM, DEFAULT_NUM);
		mBlogEntriesNum = settings.getInt(PREFERENCES_KEY_BLOG_ENTRIES_NUM, DEFAULT_NUM);
	}

	private SharedPreferences settings() {
		return mApp.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void addOnSaveListener(Updateable listener) {
		mOnSaveListeners.add(listener);
	}

	public void removeOnSaveListener(Updateable listener) {
		mOnSaveListeners.remove(listener);
	}

	public void showDialog(Context context) {
		final View view = View.inflate(context, R.layout.storage_settings, null);
		// The code relies on spinner positions matching the positions in this array, both when
		// presetting the spinners and when reading them back on save.
		final String[] counts = context.getResources().getStringArray(R.array.articleCount);
		final Spinner testReports = (Spinner) view.findViewById(R.id.storageTestReportsSpinner);
		final Spinner blogEntries = (Spinner) view.findViewById(R.id.storageBlogEntriesSpinner);
		testReports.setSelection(indexOf(counts, mTestReportsNum));
		blogEntries.setSelection(indexOf(counts, mBlogEntriesNum));
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.sts_title);
		alert.setView(view);
		alert.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTestReportsNum = Integer.parseInt(counts[testReports.getSelectedItemPosition()]);
				mBlogEntriesNum = Integer.parseInt(counts[blogEntries.getSelectedItemPosition()]);
				settings().edit().putInt(PREFERENCES_KEY_TEST_REPORTS_NUM, mTestReportsNum)
					.putInt(PREFERENCES_KEY_BLOG_ENTRIES_NUM, mBlogEntriesNum).commit();
				// Runs after the new counts are stored and before the listeners redraw, so views
				// refresh only after the trimming.
				mApp.mDbAdapter.deleteOldTestReports();
				mApp.mDbAdapter.deleteOldBlogEntries();
				for (Updateable listener : mOnSaveListeners) {
					listener.updateView();
				}
			}
		});
		alert.setNegativeButton(R.string.button_cancel, null);
		alert.show();
	}

	/**
	 * Finds the position whose number equals num. A count missing from the array falls back to
	 * position 0, so saving without touching that spinner stores the first entry's number.
	 */
	private static int indexOf(String[] counts, int num) {
		for (int i = 0; i < counts.length; i++) {
			if (Integer.parseInt(counts[i]) == num)
				return i;
		}
		return 0;
	}
}
