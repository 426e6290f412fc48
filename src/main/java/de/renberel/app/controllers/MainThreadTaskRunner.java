/*
 * A Runnable posted to a Handler that performs one UI action, chosen by a task code. Each
 * constructor sets mTask and only the fields that action uses; run switches on mTask and
 * dereferences just those fields. Constructors that take a code depend on the caller passing one
 * that fits them. For example, SHOW_HIDE_AD needs the Updateable constructor with an AppActivity,
 * and the others fix their own code.
 */
package de.renberel.app.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.ForumThreadActivity;
import de.renberel.app.activities.TestReportActivity;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.util.AccountPrefs;
import de.renberel.appcenter.R;

import java.util.ArrayList;

public class MainThreadTaskRunner implements Runnable {

	// options
    public static final int SHOW_REFRESH_ANIMATION = 11;
    /**
     * The values are only compared in the switch in run; they are grouped by tens per kind of
     * action.
     */
    public static final int HIDE_REFRESH_ANIMATION = 12;
    public static final int UPDATE_VIEW_AND_DATE = 21;
    public static final int UPDATE_VIEW = 22;
    public static final int UPDATE_DATE = 23;
    public static final int UPDATE_SECONDARY_LIST = 31;
    public static final int UPDATE_SCREENSHOT = 32;
    public static final int UNAUTHORIZED = 41;
    public static final int SHOW_ALERT = 51;
    public static final int ENABLE_BUTTONS = 61;
    public static final int SHOW_HIDE_AD = 71;

    // vars
    private final int mTask;
    /**
     * Only the fields set by the constructor used hold values; the rest stay null, false or 0.
     */
    private ProgressViewController mProgressViewController;
    private Updateable mUpdateable;
    private Controller mController;
    private ArrayList<? extends Object> mListData;
    private TestReportActivity mTestReportActivity;
    private String mImageURL;
    private byte[] mImageData;
    private AccountPrefs mAccountPrefs;
    private boolean mShowWarningIfInvalid;
    private Context mContext;
    private Repeatable mRepeatable;
    private int mTitleResId;
    private String mMessage;
    private Activity mActivity;

    /**
     * Used with SHOW_REFRESH_ANIMATION or HIDE_REFRESH_ANIMATION.
     */
    public MainThreadTaskRunner(int task, ProgressViewController progressViewController) {
        mTask = task;
        mProgressViewController = progressViewController;
    }
    
    /**
     * Used with UPDATE_VIEW_AND_DATE, UPDATE_VIEW, UPDATE_DATE and SHOW_HIDE_AD; the last casts
     * the Updateable to AppActivity.
     */
    public MainThreadTaskRunner(int task, Updateable updateable) {
        mTask = task;
        mUpdateable = updateable;
    }
    
    /**
     * Used with UPDATE_SECONDARY_LIST.
     */
    public MainThreadTaskRunner(int task, Controller controller, ArrayList<? extends Object> listData) {
        mTask = task;
        mController = controller;
        mListData = listData;
    }
    
    /**
     * Used with UPDATE_SCREENSHOT.
     */
    public MainThreadTaskRunner(int task, TestReportActivity testReportActivity, String imageURL, byte[] imageData) {
    	mTask = task;
    	mTestReportActivity = testReportActivity;
    	mImageURL = imageURL;
    	mImageData = imageData;
    }
    
    /**
     * This constructor always sets UNAUTHORIZED and takes no code.
     */
    public MainThreadTaskRunner(AccountPrefs accountPrefs, boolean showWarningIfInvalid, Context context, Repeatable repeatable) {
    	mTask = UNAUTHORIZED;
    	mAccountPrefs = accountPrefs;
    	mShowWarningIfInvalid = showWarningIfInvalid;
    	mContext = context;
    	mRepeatable = repeatable;
    }
    
    public MainThreadTaskRunner(Context context, String message) {
    	// Uses R.string.error as the default title.
    	this(context, R.string.error, message);
    }
    
    public MainThreadTaskRunner(Context context, int titleResId, String message) {
    	mTask = SHOW_ALERT;
    	mContext = context;
    	mTitleResId = titleResId;
    	mMessage = message;
    }
    
    /**
     * Always ENABLE_BUTTONS; run casts mActivity back to ForumThreadActivity.
     */
    public MainThreadTaskRunner(ForumThreadActivity forumThreadActivity) {
		mTask = ENABLE_BUTTONS;
		mActivity = forumThreadActivity;
	}

	@Override
    public void run() {
        switch (mTask) {
        	case SHOW_REFRESH_ANIMATION:
        		mProgressViewController.showRefreshAnimation(true);
        		break;
        	case HIDE_REFRESH_ANIMATION:
        		mProgressViewController.showRefreshAnimation(false);
        		break;
        	// For BlogController this first redraws the "updated on" label from the stored local
        	// time, then requeries the cursor.
        	case UPDATE_VIEW_AND_DATE:
        		mUpdateable.displayLastUpdate();
        		// falls through to update the view as well
        	case UPDATE_VIEW:
        		mUpdateable.updateView();
        		break;
        	case UPDATE_DATE:
        		mUpdateable.displayLastUpdate();
        		break;
        	case UPDATE_SECONDARY_LIST:
        		mController.updateSecondaryList(mListData);
        		break;
        	case UPDATE_SCREENSHOT:
        		mTestReportActivity.updateScreenshot(mImageURL, mImageData);
        		break;
        	case UNAUTHORIZED:
        		mAccountPrefs.showUnauthorizedDialog(mShowWarningIfInvalid, mContext, mRepeatable);
        		break;
        	case SHOW_ALERT:
    			final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
    			alert.setTitle(mTitleResId);
    			alert.setMessage(mMessage);
    			// A null listener means the button only closes the dialog.
    			alert.setPositiveButton(R.string.button_close, null);
    			alert.show();
        		break;
        	case ENABLE_BUTTONS:
        		((ForumThreadActivity)mActivity).enableButtons();
        		break;
        	// This is the last case; a code that matches no case does nothing.
        	case SHOW_HIDE_AD:
        		((AppActivity)mUpdateable).showHideAd();
        }
    }
    
    
}
