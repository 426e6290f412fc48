/*
 * Drives loading feedback: a rotating spinner at the screen center, plus an optional status-bar
 * spinner and center text. showRefreshAnimation(true) starts the spinners and shows the loading
 * text. showRefreshAnimation(false) stops them and shows the not-loaded text, which then becomes
 * clickable. A warning set by setWarning is shown as a toast through the handler. After hiding, it
 * keeps the status icon visible as a warning icon, and the click handler opens it in a dialog
 * until resetWarning clears it.
 */
package de.renberel.app.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.renberel.app.util.StepInterpolator;
import de.renberel.appcenter.R;

import org.apache.http.client.HttpResponseException;

public class ProgressViewController implements android.view.View.OnClickListener, Runnable {

	private final Activity mActivity;
	private final Handler mHandler;
	private final ImageView mScreenCenterWaitIcon;
	private final TextView mScreenCenterTextView;
	private final ImageView mStatusBarWaitIcon;
	public final Animation mScreenCenterRotateAnimation;
	public final Animation mStatusBarRotateAnimation;
	private int mNotLoadedResId;
	private String mWarning;
	
	/**
	 * Sets up animated spinner on screen center and status bar.
	 */
	public ProgressViewController(
			Activity activity, 
			Handler handler, 
			int screenCenterWaitIconId,
			int screenCenterTextId,
			int statusBarWaitIconId) {
		
		mActivity = activity;
		mHandler = handler;
		
		// get views
		mScreenCenterWaitIcon = (ImageView)activity.findViewById(screenCenterWaitIconId);
		// -1 means the view is absent, leaving the field null; the screen-center wait icon has no
		// such option and is used unchecked.
		if (screenCenterTextId != -1) {
			mScreenCenterTextView = (TextView)activity.findViewById(screenCenterTextId);
		} else
			mScreenCenterTextView = null;
			
		if (statusBarWaitIconId != -1) {
			mStatusBarWaitIcon = (ImageView)activity.findViewById(statusBarWaitIconId);
			// The status icon is clickable from the start, but clicks only act while a warning is
			// set.
			mStatusBarWaitIcon.setOnClickListener(this);
		} else
			mStatusBarWaitIcon = null;

		// rotate animation
		mScreenCenterRotateAnimation = createRotateAnimation();
		// Each view gets its own Animation instance, so the two spinners can be started and
		// cleared independently.
		mStatusBarRotateAnimation = createRotateAnimation();
		
		// This is the default text after loading ends; setNotLoadedResId can replace it.
		mNotLoadedResId = R.string.notLoaded;
	}

	public void setNotLoadedResId(int notLoadedResId) {
		mNotLoadedResId = notLoadedResId;
	}
	
    /**
     * Shows and hides animated spinners on screen center and status bar.
     * @param show
     */
    public void showRefreshAnimation(boolean show) {
    	if (show) {
    		// status bar wait icon
    		if (mStatusBarWaitIcon != null) {
    			final SharedPreferences settings = mActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        		boolean darkSkin = settings.getBoolean("ds", false);
        		final boolean skinJustChanged = settings.getBoolean("dsjc", false);
        		if (skinJustChanged)
        			darkSkin = !darkSkin;
    			// The skin flags are read the same way as in the blog rows, inverting ds when dsjc
    			// is set; the dark skin picks the black spinner.
    			final Drawable waitIconStatusBar = mActivity.getResources().getDrawable(darkSkin ? R.drawable.wait_anim_spinner_small_black : R.drawable.wait_anim_spinner_small);
    			mStatusBarWaitIcon.setImageDrawable(waitIconStatusBar);
    			mStatusBarWaitIcon.setVisibility(View.VISIBLE);
    			mStatusBarWaitIcon.startAnimation(mStatusBarRotateAnimation);
    		}
    		// screen center wait icon
    		mScreenCenterWaitIcon.setVisibility(View.VISIBLE);
    		mScreenCenterWaitIcon.startAnimation(mScreenCenterRotateAnimation);
    		// screen center text view
    		if (mScreenCenterTextView != null) {
    			mScreenCenterTextView.setText(R.string.loading);
    			// Clicks on the text are off while loading and are turned back on once loading
    			// ends.
    			mScreenCenterTextView.setOnClickListener(null);
    		}
    	}
    	else {
    		// status bar wait icon
    		if (mStatusBarWaitIcon != null) {
    			mStatusBarWaitIcon.clearAnimation();
    			// With a warning, the status icon stays visible as a warning icon. Without one, it
    			// becomes INVISIBLE and keeps its space, while the center icon below is GONE.
    			if (mWarning != null) {
    				// set warning icon
    				final Drawable warnIconDrawable = mActivity.getResources().getDrawable(R.drawable.icon_warn);
    				mStatusBarWaitIcon.setImageDrawable(warnIconDrawable);
    			} else
    				mStatusBarWaitIcon.setVisibility(View.INVISIBLE);
    		}
    		// screen center wait icon
    		mScreenCenterWaitIcon.clearAnimation();
    		mScreenCenterWaitIcon.setVisibility(View.GONE);
    		// screen center text view
    		if (mScreenCenterTextView != null) {
    			mScreenCenterTextView.setText(mNotLoadedResId);
    			mScreenCenterTextView.setOnClickListener(this);
    		}
    	}
    }
    
    private Animation createRotateAnimation() {
	  	 // The rotation runs from 0 to 359 degrees around the view's center, at half its own width
	  	 // and height.
	  	 final RotateAnimation rotateAnimation = new RotateAnimation(
	  			 0, 359, 
	  			 RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
	  			 RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	     rotateAnimation.setInterpolator(new StepInterpolator(12));
	     // Each turn takes 1200 ms and repeats until clearAnimation is called in the hide branch.
	     rotateAnimation.setDuration(1200);
	     rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
	     return rotateAnimation;
    }
    
    public void setWarning(Exception ex) {
    	// HTTP errors include the status code and message; any other exception gives only its
    	// message.
    	if (ex instanceof HttpResponseException)
    		mWarning = mActivity.getResources().getString(R.string.http_error_with_code, ((HttpResponseException)ex).getStatusCode(), ex.getMessage());
    	else
    		mWarning = mActivity.getResources().getString(R.string.http_error, ex.getMessage());
    	// Posting lets setWarning be called off the handler's thread; run then shows the toast on
    	// it.
    	mHandler.post(this);
    }
    
    public void resetWarning() {
    	// This does not change an icon already on screen; the next showRefreshAnimation call picks
    	// up the cleared state.
    	mWarning = null;
    }
    
	@Override
	public void onClick(View v) {
		// Without a warning a click does nothing, so the not-loaded text only opens a dialog after
		// a failure.
		if (mWarning != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(mWarning);
			builder.setPositiveButton(R.string.button_close, null);
			builder.show();
		}
	}

	@Override
	public void run() {
		Toast.makeText(mActivity, mWarning, Toast.LENGTH_LONG).show();
	}
	
}
