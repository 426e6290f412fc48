/*
 * Shows one screenshot at a time, full screen, from the URL array passed in the intent extras, and
 * lets the user move through the screenshots with the options menu or horizontal swipes. Each move
 * changes mSelectedScreenshotIndex and calls displaySelectedScreenshot, which tracks a page view,
 * hands the URL to IOUtils with the shared image cache and a loader queue, and sets the screen
 * orientation for that picture. When the loader delivers image data, imageLoaded passes it back to
 * IOUtils together with mHandler so the image can be cached and shown. A single tap closes the
 * screen.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.util.LRUCache;
import de.renberel.appcenter.R;

import java.io.InputStream;
import java.util.HashMap;

public class AppScreenshotsActivity extends Activity implements OnImageLoadedListener {
	
	public static final String TRACKING_URL = "tu";
	/**
	 * onCreate returns right after setContentView when this array is missing or empty, so nothing
	 * is shown and no gesture detector is created.
	 */
	public static final String SCREENSHOT_URLS = "screenshot_urls"; // must have 1 element!
	/**
	 * When present and non-empty it is indexed with the same index as the URL array, so it is
	 * expected to hold one orientation constant per URL; otherwise portrait is used.
	 */
	public static final String SCREENSHOT_ORIENTATIONS = "screenshot_orientations"; // may be null!
	/**
	 * Bundle.getInt returns 0 for a missing key, so leaving this extra out selects the first
	 * screenshot.
	 */
	public static final String SELECTED_SCREENSHOT_INDEX = "screenshot_index"; // only for selected index > 0!
	
	private ImageView screenshotView;
	protected int mSelectedScreenshotIndex = 0;
	protected String[] mScreenshotUrls;
	private int[] mScreenshotOrientations;
	private LRUCache<byte[]> mImageCache;
	private ImageLoaderQueue mImageLoader;
	/**
	 * Maps image URLs to the views waiting for them; IOUtils reads and fills it both when queueing
	 * and when a loaded image arrives.
	 */
	private HashMap<String, ImageView> mImageViews;
	private GestureDetector mGestureDetector;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The "dsjc" flag inverts the stored dark-skin choice, and a stored "theme_resid" takes
        // precedence over both built-in themes.
        SharedPreferences settings = this.getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
	    boolean darkSkin = settings.getBoolean( "ds", false);
	    boolean skinJustChanged = settings.getBoolean("dsjc", false );
	    if( skinJustChanged ) darkSkin = !darkSkin;
	    
	    if( darkSkin ) {
	    	setTheme( settings.getInt("theme_resid", R.style.AppCenterDarkTheme) );
	    }
	    else {
	    	setTheme( settings.getInt("theme_resid", R.style.AppCenterDefaultTheme) );
	    }
        
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        
        setContentView(R.layout.app_screenshots);
        
        Bundle b = getIntent().getExtras();
        mTrackingURL = b.getString( TRACKING_URL );
        mSelectedScreenshotIndex = b.getInt( SELECTED_SCREENSHOT_INDEX );
        mScreenshotUrls = b.getStringArray( SCREENSHOT_URLS );
        mScreenshotOrientations = b.getIntArray( SCREENSHOT_ORIENTATIONS );
        
        // Nothing after this line runs for an empty list, which leaves mGestureDetector null;
        // onTouchEvent and onPrepareOptionsMenu check for that.
        if( mScreenshotUrls == null || mScreenshotUrls.length < 1 ) return;
        
        mImageCache = ((RenbeRelApp)this.getApplication()).mImageCache;
        mImageLoader = new ImageLoaderQueue(Controller.THREAD_POOL, this);
        mImageViews = new HashMap<String, ImageView>();
        mGestureDetector = new GestureDetector( this, new GestureListener() );
        
        screenshotView = (ImageView) findViewById( R.id.appScreenshotPreview );
        
        displaySelectedScreenshot();
    }
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.app_screenshots_menu, menu );
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		
		final MenuItem opt_back = menu.findItem( R.id.opt_screenshotBack );
		final MenuItem opt_forward = menu.findItem( R.id.opt_screenshotForward );
		
		// These enabled states are the only bounds check for the menu's back and forward actions
		// in onOptionsItemSelected.
		opt_back.setEnabled( this.mSelectedScreenshotIndex > 0 );
		opt_forward.setEnabled( mScreenshotUrls != null && this.mSelectedScreenshotIndex < mScreenshotUrls.length-1 );
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	void displaySelectedScreenshot() {
		 ((RenbeRelApp)this.getApplication()).trackPageView( mTrackingURL );
		 final String url = this.mScreenshotUrls[mSelectedScreenshotIndex];
		 if( url != null ) IOUtils.displayImageOrAddToQueue( url, screenshotView, mImageCache, mImageLoader, mImageViews );
		 
		 if( this.mScreenshotOrientations != null && this.mScreenshotOrientations.length > 0  ) {
			 // Any value from the orientation array is applied as given.
			 this.setRequestedOrientation( this.mScreenshotOrientations[mSelectedScreenshotIndex] );
		 }
		 else {
			 this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		 }
	}
	
	
	// implements OnImageLoadedListener
	@Override
	public void imageLoaded( String imageURL, InputStream imageDataIn ) {
		// mHandler is passed so the display step can be posted to the thread that created the
		// handler.
		IOUtils.storeImageInCacheAndDisplay( imageURL, imageDataIn, mImageCache, mImageViews, mHandler );
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.opt_screenshotBack:
	    	// No bounds check here; the item is disabled at index 0 by onPrepareOptionsMenu.
	    	this.mSelectedScreenshotIndex -= 1;
	    	displaySelectedScreenshot();
	    	return super.onOptionsItemSelected(item);
	    case R.id.opt_screenshotForward:
	    	this.mSelectedScreenshotIndex += 1;
	    	displaySelectedScreenshot();
	    	return super.onOptionsItemSelected(item);
	    case R.id.opt_screenshotEnd:
	    	this.finish();
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Created during construction, so it is bound to the main thread's looper.
	 */
	private final Handler mHandler = new Handler();
	private String mTrackingURL;
	
	
	@Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Routes touches to the gesture detector once onCreate has created it.
        return mGestureDetector != null ? mGestureDetector.onTouchEvent( event ) : super.onTouchEvent( event );
    }
	
	
	class GestureListener implements GestureDetector.OnGestureListener {
		
		/**
		 * Set on each touch-down and cleared after one page change, so one gesture moves at most
		 * one screenshot.
		 */
		private boolean canFling = false;
		
		@Override
		public boolean onDown( MotionEvent e ) {
			this.canFling = true;
			return false;
		}
		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
			// Only mostly horizontal motion counts: vertical speed must stay between -1000 and
			// 1000.
			if( this.canFling && velocityY > -1000 && velocityY < 1000  ) {
				this.canFling = false;
				// A positive X velocity is a swipe to the right and shows the previous screenshot;
				// anything else (including 0) shows the next.
				if( velocityX > 0  ) {
					if( mSelectedScreenshotIndex > 0 ) {
						mSelectedScreenshotIndex--;
						displaySelectedScreenshot();
					}
				}
				else {
					if( mSelectedScreenshotIndex < mScreenshotUrls.length-1 ) {
						mSelectedScreenshotIndex++;
						displaySelectedScreenshot();
					}
				}
			}
			return true;
		}
		@Override
		public void onLongPress( MotionEvent e ) {
		}
		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
			
			// Negating the scroll distances gives them the same sign as a fling velocity. Even a
			// slow drag then pages once, because the distance is tiny next to the 1000 limit.
			return onFling( e1, e2, -distanceX, -distanceY );
		}
		@Override
		public void onShowPress( MotionEvent e ) {
		}
		@Override
		public boolean onSingleTapUp( MotionEvent e ) {
			
			// Any single tap ends the screen.
			finish();
			return true;
		}
		
	}
		
}
