/*
 * Lists apps that match a search text, or every app of one owner, using the base list activity.
 * onCreate chooses the mode from intent extras and fixes the title, the back button text and the
 * available sort orders. AppsUpdater builds the "app-sa" request from the currency, the search
 * text or owner id, client compatibility info, the sort order and a page offset. It swaps the
 * parsed apps into mApps under updateLock, updates the page controller with the total count, and
 * posts a view refresh. Status 499 is turned into a message that the search word is too short.
 */
package de.renberel.app.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.Communicator;
import de.renberel.app.util.LRUCache;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AppsSearchResultActivity extends AppsListBaseActivity {

	protected String mSearchText;
	protected String mOwnerId;
	
	public static final String INTENT_KEY_SEARCH_TEXT = "st";				
	public static final String INTENT_KEY_OWNER_ID = "oid";
	public static final String INTENT_KEY_OWNER_NAME = "on";
	public static final String INTENT_KEY_BACK_BUTTON = "bb";

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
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
        
    	// An empty result shows the not-found text from the progress view controller.
    	mProgressViewController.setNotLoadedResId(R.string.notFound);
		
		// Hit quality is the default order; rating is the second choice, and the third button is
		// hidden below, so mSortOrder3 is never set.
		mSortOrder1 = SORT_ORDER_HIT_QUALITY;
		mSortOrder = SORT_ORDER_HIT_QUALITY;
		mSortOrder2 = SORT_ORDER_RATING;
		
		mSearchText = getIntent().getExtras().getString(INTENT_KEY_SEARCH_TEXT);
		mOwnerId = getIntent().getExtras().getString(INTENT_KEY_OWNER_ID);
		
		mBackFromAppButtonText = getResources().getString(R.string.search_backToSearchResult);
		
		mButtonBack.setText(R.string.search_backToSearch);
		String backButtonText = getIntent().getExtras().getString(INTENT_KEY_BACK_BUTTON);
		// A back button text passed in the intent overrides the default "back to search" label.
		if(backButtonText != null) {
			mButtonBack.setText(backButtonText);
		}
		
		mAppsListOrderByButton1.setText(R.string.apps_orderBy_hitQuality);
		mAppsListOrderByButton2.setText(R.string.apps_orderBy_rating);
		
		mAppsListOrderByButton3.setVisibility(View.GONE);

		TextView appsListTitleView = (TextView)findViewById(R.id.appsListTitle);
		appsListTitleView.setTextColor(getApplication().getResources().getColor(R.color.blue));
		appsListTitleView.setText(R.string.search_result_headline);
		
		// Owner mode hides both sort buttons and always sorts by rating.
		if (mOwnerId != null) {
			String ownerName = getIntent().getExtras().getString(INTENT_KEY_OWNER_NAME);
			appsListTitleView.setText(getResources().getString(R.string.app_allAppsByDeveloper_h, ownerName));
			mAppsListOrderByButton1.setVisibility(View.GONE);
			mAppsListOrderByButton2.setVisibility(View.GONE);
			mSortOrder = mSortOrder2;
		}
		
	    // Ad visibility is applied again on every configuration change below, so rotation updates
	    // it.
	    RenbeRelApp.showAdsOnlyInPortraitMode(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	RenbeRelApp.showAdsOnlyInPortraitMode(this);
    }
    
	@Override
	protected Runnable getUpdaterThread(int requestedPage) {
		return new AppsUpdater(requestedPage);
	}
	
	@Override
	protected void trackPageView() {
		((RenbeRelApp) getApplication()).trackPageView("/apps/search/result");
	}

	protected class AppsUpdater extends AbsCommAsync {

		private final int mUpdaterRequestedPage;

		protected AppsUpdater(int requestedPage) {
			super((RenbeRelApp) AppsSearchResultActivity.this.getApplication(), 
					AppsSearchResultActivity.this.mHandler,
					AppsSearchResultActivity.this.mProgressViewController,
					null);
			mUpdaterRequestedPage = requestedPage;
		}

		@Override
		protected String createQueryForURL(String language) {
			return "app-sa";
		}

		@Override
		protected ArrayList<NameValuePair> getPostParams(String language) {
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			addSelectedCurrency(postParams);
			// An owner id takes precedence over search text; if both are null, neither parameter
			// is sent.
			if (mOwnerId != null) {
				postParams.add(new BasicNameValuePair("oid", mOwnerId));
			} else if (mSearchText != null) {
				postParams.add(new BasicNameValuePair("st", mSearchText));
			}
			/* Search according to information from the clients. Add information
			 * about which apps must NOT or CANNOT be found in queries made
			 * for this client */
			RenbeRelApp renbeRelApp = (RenbeRelApp) getApplication();
			Communicator.addClientModelCompatibilityInfo(postParams, renbeRelApp.mDisplayMarketAppsInSearchResult);
			// The offset is page times page size: page 3 requests from entry 75, 25 entries.
			addSortOrderFirstResultMaxResults(postParams, mSortOrder, mUpdaterRequestedPage*REQUESTED_APPS_PER_PAGE, REQUESTED_APPS_PER_PAGE);
			return postParams;
		}

		@Override
		protected void handleResult(JSONObject result) throws Exception {

			LRUCache<AppVO> appDetailsCache = ((RenbeRelApp) getApplication()).mAppDetailsCache;
			// Apps are parsed from the "apps" array of the response, using the application's app
			// details cache.
			ArrayList<AppVO> newApps = AppVO.getAppsFromJSONObject(result, appDetailsCache, "apps");
			
			// use updateLock to synchronize the update with the updateView() method
            synchronized (updateLock) {    
            	mApps = newApps;
	            // "tc" is the total match count the page controller needs to decide whether
	            // forward and back are available.
	            mPageController.update(mUpdaterRequestedPage, result.getInt("tc"), REQUESTED_APPS_PER_PAGE);
			}
			// 22: show and update the apps list on the main thread
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, AppsSearchResultActivity.this));
		}

		@Override
		protected boolean handleError(int statusCode) {
			boolean handled = false;
			// Only status 499 is handled here, as a posted message; every other code returns
			// false.
			if (statusCode == 499) {
				String msg = getResources().getString(R.string.search_error_searchWordTooShort);
				mHandler.post(new MainThreadTaskRunner(AppsSearchResultActivity.this, msg));
				handled = true;
			}
			return handled;
		}

	}
	
}
