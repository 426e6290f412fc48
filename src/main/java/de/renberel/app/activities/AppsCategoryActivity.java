/*
 * Lists the apps of one category in pages, sorted by a selectable order, using the list screen,
 * buttons and paging fields inherited from AppsListBaseActivity. onCreate applies the stored theme
 * and configures two or three sort buttons depending on whether paid apps exist. For each page
 * request the base class gets an AppsUpdater from getUpdaterThread. The updater posts the
 * category, currency, sort order and page window to the "app-gal" query. It parses the JSON reply
 * into AppVO objects, stores them and the page totals under updateLock, then posts an UPDATE_VIEW
 * task to the main thread.
 */
package de.renberel.app.activities;

import android.content.SharedPreferences;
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

public class AppsCategoryActivity extends AppsListBaseActivity {
	
	/**
	 * Intent extra keys; both are read with getIntent().getExtras(), so the intent must carry
	 * extras.
	 */
	public static final String INTENT_KEY_CATEGORY_NAME = "cname";
	public static final String INTENT_KEY_PAID_APPS_EXIST = "pae";
	
	private String mCategoryName;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
        super.onCreate(savedInstanceState);
        
        // get Skin-info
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
        
        mCategoryName = getIntent().getExtras().getString( INTENT_KEY_CATEGORY_NAME );
        final boolean paidAppsExist = getIntent().getExtras().getBoolean( INTENT_KEY_PAID_APPS_EXIST );
        
        if( paidAppsExist ) {
        	// With paid apps there are three sort buttons: paid rating (the initial order), free
        	// rating and date.
        	mAppsListOrderByButton3.setVisibility( View.VISIBLE );
        	
        	this.mSortOrder1 = SORT_ORDER_RATING_PAID;
        	this.mSortOrder = this.mSortOrder1;
        	this.mSortOrder2 = SORT_ORDER_RATING_FREE;
        	this.mSortOrder3 = SORT_ORDER_PUBLISHING_DATE;
        	
        	this.mAppsListOrderByButton1.setText( R.string.apps_orderBy_ratingPaid );
            this.mAppsListOrderByButton2.setText( R.string.apps_orderBy_ratingFree );
            this.mAppsListOrderByButton3.setText( R.string.apps_orderBy_date );
        }
        
        else {
        	// Without paid apps the third button is hidden and only free rating (initial) and date
        	// are offered; mSortOrder3 is left unset.
        	mAppsListOrderByButton3.setVisibility( View.GONE );
        	
        	this.mSortOrder1 = SORT_ORDER_RATING_FREE;
        	this.mSortOrder = this.mSortOrder1;
        	this.mSortOrder2 = SORT_ORDER_PUBLISHING_DATE;
        	
        	this.mAppsListOrderByButton1.setText( R.string.apps_orderBy_ratingFree );
            this.mAppsListOrderByButton2.setText( R.string.apps_orderBy_date );
        }
        
        // The category name is inserted into the string resource used as the back label on an
        // app's detail screen.
        this.mBackFromAppButtonText = getResources().getString( R.string.apps_backToCategory, mCategoryName );
        this.mButtonBack.setText( R.string.apps_backToCategories );
        
        TextView appsCategoryTitleView = (TextView) findViewById(R.id.appsListTitle);
        appsCategoryTitleView.setTextColor( this.getApplication().getResources().getColor(R.color.blue) );
        // The title reads "Apps » " followed by the category name, colored blue.
        appsCategoryTitleView.setText("Apps \u00bb " + mCategoryName );
        
    }
  	
  	@Override
    protected Runnable getUpdaterThread( int requestedPage ) {
        // A fresh updater per request keeps each request bound to the page number it asked for.
        return new AppsUpdater( requestedPage );
    }
  	
  	
	@Override
	protected void trackPageView() {
		((RenbeRelApp)this.getApplication()).trackPageView( "/apps/category/" + mCategoryType + "/" + mCategoryId + "/" + mSortOrder );
	}
  	
  	
	/* * * * * * * * * * * * * * * * * * * * * * *
     * AppsUpdater - getting the result from     *
     * the connection to the server is handled   *
     * in this class, but in another Thread      *
     * * * * * * * * * * * * * * * * * * * * * * */
	protected class AppsUpdater extends AbsCommAsync {
		
		/**
		 * Fixed at construction so the offset and page-controller update refer to the page that
		 * was requested.
		 */
		private final int mUpdaterRequestedPage;
	
		protected AppsUpdater( int requestedPage ) {
			
			// Passes the activity's handler and progress controller so the base class can report
			// progress for this request.
			super( (RenbeRelApp) AppsCategoryActivity.this.getApplication(), AppsCategoryActivity.this.mHandler, AppsCategoryActivity.this.mProgressViewController, null );
			
			mUpdaterRequestedPage = requestedPage;
		}
	
		
		@Override
	    protected String createQueryForURL( String language ) { return "app-gal"; }
	    
	    
		@Override
	    protected ArrayList<NameValuePair> getPostParams( String language ) {
			
			final ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
	    	
	    	// encoding selected currency
	    	addSelectedCurrency( postParams );
	    	
	    	// The category type is always sent; "cid" is added only when an id is set.
	    	postParams.add( new BasicNameValuePair( "ctype", String.valueOf( mCategoryType  ) ) );
	    	if( mCategoryId != null ) {
	    		postParams.add( new BasicNameValuePair( "cid", mCategoryId ) );
	    	}
	    	
	    	// visible attributes for complete market apps
	    	final RenbeRelApp renbeRelApp = (RenbeRelApp)AppsCategoryActivity.this.getApplication();
			// The app-wide setting decides which compatibility info is added for full market apps
			// in lists.
			Communicator.addClientModelCompatibilityInfo( postParams, renbeRelApp.mDisplayMarketAppsInLists );
	    	
	    	// The first result is page times page size, e.g. page 2 at 20 apps per page asks for
	    	// 20 apps starting at 40.
	    	AppsCategoryActivity.this.addSortOrderFirstResultMaxResults( postParams, AppsCategoryActivity.this.mSortOrder, mUpdaterRequestedPage * REQUESTED_APPS_PER_PAGE, REQUESTED_APPS_PER_PAGE );
	    	
	        return postParams;
	    }
	    
	    
		@Override
	    protected void handleResult( JSONObject jsonResult ) throws Exception {
			
			final LRUCache<AppVO> appDetailsCache = ((RenbeRelApp) AppsCategoryActivity.this.getApplication()).mAppDetailsCache;
			// getInt and getBoolean throw when "ls" or "b" is missing, which aborts the update
			// before the app list is touched.
			AppsCategoryActivity.this.mLoginState = jsonResult.getInt( "ls" );
			AppsCategoryActivity.this.mBetaTester = jsonResult.getBoolean( "b" );
			final ArrayList<AppVO> loadedApps = AppVO.getAppsFromJSONObject( jsonResult, appDetailsCache, "apps" );
			
			// The list and page counts are swapped together under updateLock, so the "tc" total
			// count always matches the apps stored with it.
			synchronized( AppsCategoryActivity.this.updateLock )  {
				AppsCategoryActivity.this.mApps = loadedApps;
				AppsCategoryActivity.this.mPageController.update( mUpdaterRequestedPage, jsonResult.getInt( "tc" ), REQUESTED_APPS_PER_PAGE );
			}
			
			// View changes must run on the main thread, so the refresh is posted through the
			// handler rather than done here.
			AppsCategoryActivity.this.mHandler.post( new MainThreadTaskRunner( MainThreadTaskRunner.UPDATE_VIEW, AppsCategoryActivity.this ) );
			
	    }
	
		
	}
	
	

}
