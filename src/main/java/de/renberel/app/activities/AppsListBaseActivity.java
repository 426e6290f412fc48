/*
 * Shows one page of apps from a server request as a sortable, pageable list, with icons loaded in
 * the background, and leaves the request itself and page tracking to subclasses. onSelection
 * clears the list and runs the subclass's updater on Controller.THREAD_POOL. The updater fills
 * mApps, and updateView then rebuilds the rows under updateLock. Each row registers its icon
 * ImageView in mImageViews, and imageLoaded stores arriving icon bytes in the shared cache and
 * hands them to the matching view. The first window focus loads page 0, and later sort-button
 * clicks reload from page 0.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.util.AccountPrefs;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.util.LRUCache;
import de.renberel.app.util.PackageListener;
import de.renberel.app.util.PageController;
import de.renberel.app.views.FocusableTextView;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base activity for app lists; subclasses must set the sort order fields and
 * mBackFromAppButtonText, and supply the updater and page tracking.
 */
public abstract class AppsListBaseActivity extends Activity implements Updateable, Repeatable, View.OnClickListener, OnSelectionListener, OnImageLoadedListener, PackageListener {

	/**
	 * Guards mApps and the page controller, so a worker swapping in new results cannot interleave
	 * with a rebuild of the rows.
	 */
	protected Object updateLock = new Object();
	
	protected boolean mBetaTester;

	/** -1: bad credentials, 0: no credentials, otherwise: no beta tester */
	protected int mLoginState;
	
	/**
	 * Cleared after the first window focus, so only that first focus starts the initial load.
	 */
	private boolean mFirstFocused = true;
	
	protected PageController mPageController;
	protected ProgressViewController mProgressViewController;

	/**
	 * The sort order sent with the next request; it is always one of mSortOrder1 to mSortOrder3,
	 * or set directly by a subclass.
	 */
	protected String mSortOrder;

	/**
	 * Read from the launching intent's extras, which must be present or onCreate fails.
	 */
	protected int mCategoryType;
	protected String mCategoryId;

	/** the LRU cache used for the images */
	private LRUCache<byte[]> mImageCache;
	
	/** the worker thread Queue to load images from the network */
	protected ImageLoaderQueue mImageLoaderQueue;
	
	/** the visible ImageViews, that is the ImageViews currently filled with an App icon */
	private HashMap<String, ImageView> mImageViews;

	protected Button mButtonBack;

	protected FocusableTextView mAppsListOrderByButton1;
	protected FocusableTextView mAppsListOrderByButton2;
	protected FocusableTextView mAppsListOrderByButton3;

	/** the first sort order button is active per default */
	protected String mSortOrder1;
	protected String mSortOrder2;
	protected String mSortOrder3;
	
	/** the button text on the AppActivity to return to the calling AppsListBaseActivity,
	 * this has to be set from the class extending AppsListBaseActivity */
	protected String mBackFromAppButtonText;

	protected ArrayList<AppVO> mApps;

	public static final String INTENT_KEY_CATEGORY_TYPE = "ctype";
	public static final String INTENT_KEY_CATEGORY_ID = "cid";

	protected final static String SORT_ORDER_HIT_QUALITY = "HIT_QUALITY";
	protected final static String SORT_ORDER_PUBLISHING_DATE = "PUBLISHING_DATE";
	protected final static String SORT_ORDER_RATING = "MARKET_RATING";
	protected final static String SORT_ORDER_RATING_PAID = "MARKET_RATING_PAID";
	protected final static String SORT_ORDER_RATING_FREE = "MARKET_RATING_FREE";

	protected static final int REQUESTED_APPS_PER_PAGE = 25;

	private static final int MENU_BACK  = 210;
	private static final int MENU_FORWARD  = 220;
	
	/**
	 * The page last passed to onSelection, kept so repeatRequest can retry it.
	 */
	private int mRequestedPage;
	
	private AdView mAdView;
	
	protected final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The stored dark-skin flag is read inverted while "dsjc" is set: ds=false and dsjc=true
		// gives the dark theme.
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if (skinJustChanged) {
			darkSkin = !darkSkin;
		}
		
		if (darkSkin) {
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDarkTheme));
		} else {
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDefaultTheme));
		}
		
		setContentView(R.layout.apps_list);
		
		mCategoryType = getIntent().getExtras().getInt(INTENT_KEY_CATEGORY_TYPE);
		mCategoryId = getIntent().getExtras().getString(INTENT_KEY_CATEGORY_ID);
		
		mButtonBack = (Button) findViewById(R.id.appsListBack);
		mButtonBack.setOnClickListener(this);
		
		mAppsListOrderByButton1 = (FocusableTextView) findViewById(R.id.appsListOrderByButton1);
		mAppsListOrderByButton1.setOnClickListener(this);
		mAppsListOrderByButton1.setHighlighted(true);
		
		mAppsListOrderByButton2 = (FocusableTextView) findViewById(R.id.appsListOrderByButton2);
		mAppsListOrderByButton2.setOnClickListener(this);
		
		mAppsListOrderByButton3 = (FocusableTextView) findViewById(R.id.appsListOrderByButton3);
		mAppsListOrderByButton3.setOnClickListener(this);

		// Pages hold REQUESTED_APPS_PER_PAGE entries; the same constant is used to compute request
		// offsets.
		mPageController = new PageController(this, this, REQUESTED_APPS_PER_PAGE, true, false);
		mProgressViewController = new ProgressViewController(this, mHandler, R.id.appsListEmptyWaitIcon, R.id.appsListEmptyText, -1);
		
		mImageLoaderQueue = new ImageLoaderQueue(Controller.THREAD_POOL, this);
		
		// The icon cache is the application's single instance, so icons survive across list
		// activities.
		mImageCache = ((RenbeRelApp) getApplication()).mImageCache;
		
		mAdView = (AdView)this.findViewById(R.id.adView);
		
    }
    
    protected void onResume() {
		super.onResume();
		((RenbeRelApp)getApplication()).mPackageBroadcastReceiver.addListener(this);
		// Rebuilds from the current mApps on every resume, so install state shown in rows is
		// refreshed after returning.
		updateView();
	}
    
    protected void onPause() {
    	super.onPause();
    	((RenbeRelApp)getApplication()).mPackageBroadcastReceiver.removeListener(this);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Loading starts here rather than in onCreate, so the first request runs once the window
    	// is shown.
    	if (hasFocus && mFirstFocused) {
    		onSelection(0);
    		mFirstFocused = false;
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_BACK, 0, R.string.menu_back).setIcon(R.drawable.ic_menu_back);
		menu.add(0, MENU_FORWARD, 0, R.string.menu_forward).setIcon(R.drawable.ic_menu_forward);
		return true;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!super.onPrepareOptionsMenu(menu)) {
        	return false;
        }
        // Back and forward menu items are enabled from the page controller's arrow flags, which
        // reflect the last update.
        menu.findItem(MENU_BACK).setEnabled(mPageController.mLeftArrowVisible);
        menu.findItem(MENU_FORWARD).setEnabled(mPageController.mRightArrowVisible);
    	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_BACK:
				mPageController.goBack();
				break;
			case MENU_FORWARD:
				mPageController.goForward();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mPageController.onCreateContextMenu(menu, v);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mPageController.onContextItemSelected(item);
	}

	@Override
	public void updateView() {
		// The lock makes this rebuild and the worker's mApps assignment run one at a time.
		synchronized (updateLock) {
			updateViewInSync();
		}
	}
	
	private void updateViewInSync() {
		
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if (skinJustChanged) {
			darkSkin = !darkSkin;
		}
		LinearLayout appsList = (LinearLayout) findViewById(R.id.appsList);
		View appsListEmpty = findViewById(R.id.appsListEmpty);
		View appsNoBetaTester = findViewById(R.id.appsNoBetaTester);
		View appsListBottomNav = findViewById(R.id.appsListBottomNav);
		
		// Old rows are always dropped first, so both branches start from an empty list.
		appsList.removeAllViews();
		
		// A null mApps means no result yet; an empty one means the server returned nothing. Both
		// show the empty area and hide bottom navigation.
		if (mApps == null || mApps.isEmpty()) {

			mPageController.hide();
			
			appsListEmpty.setVisibility(View.VISIBLE);

			// For the "BETAS" category and a user who is not a beta tester, an explanation
			// replaces the list, and a login dialog may be offered when no login is set or
			// credentials are unavailable.
			if ((mCategoryId != null) && (mCategoryId.equals("BETAS")) && (!mBetaTester)) {
				updateLoginState();
				appsNoBetaTester.setVisibility(View.VISIBLE);
				RenbeRelApp app = (RenbeRelApp) getApplication();
				AccountPrefs prefs = app.mAccountPrefs;
				if (!prefs.isLoginSpecified() || prefs.mAccountCredentialState == AccountPrefs.AccountCredentialState.NOT_AVAILABLE) {
					prefs.showDialogIfRequiredAndNotShown(this, this);
				}
			}
			
			appsListBottomNav.setVisibility(View.GONE);
			
		} else {

			mPageController.show();
			
			appsListEmpty.setVisibility(View.GONE);
			appsNoBetaTester.setVisibility(View.GONE);
			
			appsListBottomNav.setVisibility(View.VISIBLE);
			
			int appsCount = mApps.size();
			
			// the newly created ImageViews are added to the mImageViews HashMap
			mImageViews = new HashMap<String, ImageView>();
			synchronized (mImageViews) {
				RenbeRelApp renbeRelApp = (RenbeRelApp) getApplication();				
				for (int i = 0; i < appsCount; i++) {
					final AppVO app = mApps.get(i);
					View appContainer = app.toView(this, renbeRelApp, mImageCache, mImageViews, mImageLoaderQueue, darkSkin);
					appContainer.setOnClickListener(this);
					appsList.addView(appContainer);
					// Dividers go only between rows: three apps get two dividers.
					if (i < appsCount -1) {
						IOUtils.addDivider(appsList, this, false);
					}
				}
			}
			
			// A new ad is requested on each non-empty rebuild, but only when the ad view exists
			// and is visible.
			if (mAdView != null && mAdView.getVisibility() == View.VISIBLE) {
				final AdRequest adRequest = new AdRequest();
	            mAdView.loadAd(adRequest);
			}
			
		}
	}
	
	private void updateLoginState() {
		TextView appsNoBetaTester = (TextView) findViewById(R.id.appsNoBetaTester);
		// Any mLoginState other than -1 and 0 shows the not-a-tester text.
		if (mLoginState == -1) {
			// wrong credentials provided
			appsNoBetaTester.setText(getResources().getString(R.string.beta_bad_credentials));
		} else if (mLoginState == 0) {
			appsNoBetaTester.setText(getResources().getString(R.string.beta_no_credentials));
		} else {
			appsNoBetaTester.setText(getResources().getString(R.string.beta_no_tester));
		}
	}

	@Override
	public void displayLastUpdate() {
	}

	@Override
	public void repeatRequest() {
		// Re-sends the request for the page last chosen through onSelection.
		onSelection(mRequestedPage);
	}

	@Override
	public void onSelection(int selection) {
		
		// track the page views in the separate activities
		trackPageView();
		
		// Records the page before the request starts, so a retry asks for the same page.
		mRequestedPage = selection;
		LinearLayout appsCategoryApps = (LinearLayout) findViewById(R.id.appsList);
		appsCategoryApps.removeAllViews();
		// Shows the empty area while loading and hides the beta notice and navigation until
		// updateView runs again.
		findViewById(R.id.appsListEmpty).setVisibility(View.VISIBLE);
		findViewById(R.id.appsNoBetaTester).setVisibility(View.GONE);
		findViewById(R.id.appsListBottomNav).setVisibility(View.GONE);

		// The subclass's updater runs off the main thread and is expected to fill mApps and
		// trigger updateView.
		Controller.THREAD_POOL.execute(getUpdaterThread(selection));
	}
	
	protected abstract void trackPageView();
	
	@Override
	public void onClick(View v) {
		// Back finishes with RESULT_CANCELED so the caller can tell no selection was made.
		if (v == mButtonBack) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == mAppsListOrderByButton1) {
			// Clicking the already active sort button does nothing; otherwise it becomes the only
			// highlighted button and the list reloads from page 0.
			if (mSortOrder != mSortOrder1) {
				mAppsListOrderByButton1.setHighlighted(true);
				mAppsListOrderByButton2.setHighlighted(false);
				mAppsListOrderByButton3.setHighlighted(false);
				mSortOrder = mSortOrder1;
				onSelection(0);
			}
		} else if (v == mAppsListOrderByButton2) {
			if (mSortOrder != mSortOrder2) {
				mAppsListOrderByButton1.setHighlighted(false);
				mAppsListOrderByButton2.setHighlighted(true);
				mAppsListOrderByButton3.setHighlighted(false);
				mSortOrder = mSortOrder2;
				onSelection(0);
			}
		} else if (v == mAppsListOrderByButton3) {
			if (mSortOrder != mSortOrder3) {
				mAppsListOrderByButton1.setHighlighted(false);
				mAppsListOrderByButton2.setHighlighted(false);
				mAppsListOrderByButton3.setHighlighted(true);
				mSortOrder = mSortOrder3;
				onSelection(0);
			}
		} else {
			// App rows carry their AppVO as the view tag; clicks on views without one are ignored.
			Object tag = v.getTag();
			if ((tag instanceof AppVO)) {
				AppVO app = (AppVO)tag;
				
				// use a different DownloadSource for the search result
				String downloadSource;
				// Search results and top lists are reported with different download source
				// strings.
				if (this instanceof AppsSearchResultActivity) {
					downloadSource = "SEARCH:AppCenter:AppListBaseActivity";
				} else {
					downloadSource = "TOPLIST:AppCenter:AppListBaseActivity";
				}
				Intent intent = AppActivity.getStartIntent(this, app, mBackFromAppButtonText, downloadSource);
				startActivity(intent);
				
			}
		}
		
	}
	
	/**
	 * Get a new instance of the thread to update the client with new data.
	 * 
	 * @param requestedPage the page to be requested
	 * @return the thread that can update the data
	 */
	protected abstract Runnable getUpdaterThread(int requestedPage);

	@Override
	public void packageAction(String action, String packageName) {
		// Any package broadcast rebuilds the rows, whatever the action or package.
		updateView();
	}

	/**
	 * Add parameters to the post parameters of type
	 * ArrayList<NameValuePair>.
	 * 
	 * @param postParams the post parameters of type
	 * ArrayList<NameValuePair>
	 * @param sortOrder the SortOrder
	 * @param firstResult firstResult, the first result is displayed
	 * @param maxResults maxResults, the results are chunked in pages
	 */
	protected void addSortOrderFirstResultMaxResults(ArrayList<NameValuePair> postParams, String sortOrder, int firstResult, int maxResults) {
		// The offset is an entry index, not a page number: page 2 with 25 per page gives fr=50,
		// mr=25.
		postParams.add(new BasicNameValuePair("so",sortOrder));
		postParams.add(new BasicNameValuePair("fr",String.valueOf(firstResult)));
		postParams.add(new BasicNameValuePair("mr",String.valueOf(maxResults)));
	}
	
	@Override
	public void imageLoaded(String imageURL, InputStream imageDataIn) {
		// Stores the icon in the shared cache and shows it in the view mapped to imageURL in the
		// current mImageViews, posting through mHandler.
		IOUtils.storeImageInCacheAndDisplay(imageURL, imageDataIn, mImageCache, mImageViews, mHandler);
	}

}
