package de.renberel.app.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.OnLanguageChangeListener;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.app.interfaces.Updateable;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for the tab controllers. Subclasses must set mMainActivity before calling
 * registerListeners, and mDbAdapter before anything that reads the database.
 */
public abstract class Controller implements Updateable, Repeatable, OnLanguageChangeListener {

    /**
     * Shared by all controllers. The cached pool creates threads on demand, so updaters of
     * different tabs can run at the same time.
     */
    public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    /**
     * This is bound to the thread that constructs the controller. Worker code posts UI changes
     * through it.
     */
    protected final Handler mHandler = new Handler();
    protected Cursor mCursor;
    /**
     * This is true while a refresh is claimed. Callers take it with compareAndSet.
     */
    protected AtomicBoolean mUpdating = new AtomicBoolean();
    public boolean mResumed = false;
    protected MainActivity mMainActivity;
    protected DbAdapter mDbAdapter;
	protected TextView mLastUpdateTextView;
	
	public void updateSecondaryList(ArrayList<? extends Object> listData) {
		// nothing to do, override
	}
    
	protected void registerListeners() {
		mMainActivity.mApp.mPreferences.addOnLanguageChangeListener(this);		
	}
	
    /** MainActivity methods */
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return false; 
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
    
    public boolean onContextItemSelected(MenuItem item) {
    	return false;
    }
    
    public void onPause() {}
    
    public void onResume() {}
    
    /**
     * This pairs with registerListeners and the save listener that the list controllers add to
     * the storage settings. Without it, both keep a reference to this controller after destroy.
     */
    public void onDestroy() {
    	mMainActivity.mApp.mPreferences.removeOnLanguageChangeListener(this);
    	mMainActivity.mApp.mStorageSettings.removeOnSaveListener(this);
    }
    
    
    /* Abstract methods */
    
    /** Called when the tab is selected.<br>Use it to refresh data if necessary. */
    public abstract void tabSelected(boolean tabChanged);

    /**
     * Returns the last update time of the local database and the server in millis. 
     * It is used by {@link #displayLastUpdate()}.
     */
	protected abstract long[] getLastUpdateLocalAndServer();
    
    public abstract void reloadContent();
    
    
    /**** methods ****/
    
    public static void showError(Activity activity, int errorMsgResId) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error);
		builder.setMessage(errorMsgResId);
		builder.setNeutralButton(R.string.button_close, null);
		builder.show();
    }
    
	@Override
	public void displayLastUpdate() {
		if (mLastUpdateTextView != null) {
			final StringBuilder updatedOn = new StringBuilder();
			updatedOn.append(mMainActivity.getResources().getString(R.string.updated_on));
			// A subclass whose getLastUpdateLocalAndServer returns null must leave
			// mLastUpdateTextView null. A value of 0 or less means never updated, and only the
			// label is shown.
			final long lastUpdateLocal = getLastUpdateLocalAndServer()[0];
			if (lastUpdateLocal > 0) {
				final Date date = new Date(lastUpdateLocal);
				final DateFormat df = android.text.format.DateFormat.getDateFormat(mMainActivity);
				final DateFormat tf = android.text.format.DateFormat.getTimeFormat(mMainActivity);
				updatedOn.append(" ").append(df.format(date)).append(" ").append(tf.format(date));
			}
			mLastUpdateTextView.setText(updatedOn.toString());
		}
	}
	
    /**** Repeatable ****/
    
	@Override
	public void repeatRequest() {
		reloadContent();
	}
    
	/**** OnLanguageChangeListener ****/
	
	@Override
	public void onLanguageChange(String language) {
		// false is passed so that tabSelected treats this as a refresh rather than a tab switch.
		tabSelected(false); // update view
	}
	
}
