/*
 * Shows the comments for one app in pages of 25, fetched from the app-gacs query. The first load
 * starts when the window first gains focus; onSelection clears the list, records the page and runs
 * an AppCommentsUpdater on the shared thread pool. The updater swaps in the parsed comments and
 * updates the PageController under updateLock, then posts an UPDATE_VIEW task so updateView
 * rebuilds the list under the same lock. Paging from the options and context menus goes through
 * PageController, and writing a comment opens AddArticleCommentActivity, with the current page
 * reloaded on RESULT_OK.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.PageController;
import de.renberel.app.vo.AppComment;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class AppCommentsActivity extends Activity implements Updateable, Repeatable, View.OnClickListener, OnSelectionListener{
	public static final String INTENT_KEY_APP_ID = "appId";
	public static final String INTENT_KEY_APP_NAME = "appName";
	public static final String INTENT_KEY_APP_HAS_PRICE = "appHasPrice";
	public static final String INTENT_KEY_APP_IS_PURCHASED = "appIsPurchased";

	/**
	 * Used both as the page size sent in mr and as the multiplier for the fr offset.
	 */
	private static final int REQUESTED_COMMENTS_PER_PAGE = 25;
	
	private static final int MENU_BACK = 210;
	private static final int MENU_FORWARD = 220;
	
	protected PageController mPageController;
	
	protected String mAppId;
	private String mAppName;
	private boolean mAppHasPrice;
	private boolean mAppIsPurchased;

	protected ArrayList<AppComment> mComments;
			
	/**
	 * Guards mComments and the PageController state shared between the updater thread and
	 * updateView.
	 */
	protected Object updateLock = new Object();
	private Button mButtonBack, mButtonWriteComment;
	/**
	 * Lets only the first gain of focus start a load.
	 */
	private boolean mFirstFocused = true;
	/**
	 * The last page asked for, reused by repeatRequest and after a comment is added.
	 */
	private int mRequestedPage;
	protected final Handler mHandler = new Handler();
	
	protected ProgressViewController mProgressViewController;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if(skinJustChanged){
			darkSkin = !darkSkin;
		}
		
		if(darkSkin){
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDarkTheme));
		}
		else{
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDefaultTheme));
		}
		
		setContentView(R.layout.app_comments);
		
		//parse bundle
		Bundle b = this.getIntent().getExtras();
		mAppId = b.getString(INTENT_KEY_APP_ID);
		mAppName = b.getString(INTENT_KEY_APP_NAME);
		mAppHasPrice = b.getBoolean(INTENT_KEY_APP_HAS_PRICE);
		mAppIsPurchased = b.getBoolean(INTENT_KEY_APP_IS_PURCHASED);
		
		mButtonBack = (Button)findViewById(R.id.backButton);
		// Prefixes the app name with a left-pointing double angle quotation mark.
		mButtonBack.setText("\u00AB " + mAppName);
		mButtonBack.setOnClickListener(this);
		
		mButtonWriteComment = (Button)findViewById(R.id.app_writeCommentButton);
		// A priced app not yet purchased gets a notice instead of the write button; the server's
		// 406 reply in AddArticleCommentActivity covers the same case.
		if(mAppHasPrice && !mAppIsPurchased){
			mButtonWriteComment.setVisibility(View.GONE);
			TextView mNotPurchasedText = (TextView)findViewById(R.id.app_writeComment_notPurchased);
			mNotPurchasedText.setVisibility(View.VISIBLE);
		}
		else{
			mButtonWriteComment.setOnClickListener(this);
		}
		
		mPageController = new PageController(this, this, REQUESTED_COMMENTS_PER_PAGE, true, false);

		mProgressViewController = new ProgressViewController(this, mHandler, R.id.appCommentsEmptyWaitIcon, R.id.appCommentsEmptyText, -1);
	}
	
	/*
	 * Lifecycle
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Loading waits for the first window focus rather than onCreate; page 0 is the first page.
		if(hasFocus && mFirstFocused){
			onSelection(0);
			mFirstFocused = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuItem item = menu.add(Menu.NONE, MENU_BACK, Menu.NONE, R.string.menu_back);
		item.setIcon(R.drawable.ic_menu_back);
		
		item = menu.add(Menu.NONE, MENU_FORWARD, Menu.NONE, R.string.menu_forward);
		item.setIcon(R.drawable.ic_menu_forward);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!super.onPrepareOptionsMenu(menu)) return false;
		// The menu arrows follow the PageController's arrow visibility, so paging past either end
		// is disabled.
		menu.findItem(MENU_BACK).setEnabled(mPageController.mLeftArrowVisible); 
		menu.findItem(MENU_FORWARD).setEnabled(mPageController.mRightArrowVisible);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_BACK: {
				mPageController.goBack();
				break;
			}
			
			case MENU_FORWARD: {
				mPageController.goForward();
				break;
			}
			
			default: return false;
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){
		mPageController.onCreateContextMenu(menu, v);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		return mPageController.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		//comment successfully added?
		if(resultCode == RESULT_OK){
			// Reloads the same page so a new comment appears; any other result only tracks the
			// page view again.
			onSelection(mRequestedPage);
		}
		
		else{
			((RenbeRelApp)getApplication()).trackPageView("/apps/comments/" + mAppId);
		}
	}
	
	public void updateView() {
		synchronized(updateLock){
			updateViewInSync();
		}
	}
	
	private void updateViewInSync(){
		// Repeats the skin logic from onCreate; the resulting flag is passed to each comment's
		// toView.
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if(skinJustChanged){
			darkSkin = !darkSkin;
		}
		
		LinearLayout commentsList = (LinearLayout)findViewById(R.id.appCommentsList);
		View emptyView = findViewById(R.id.appCommentsEmpty);
		View bottomNav = findViewById(R.id.appCommentsBottomNav);
		
		commentsList.removeAllViews();
		// An empty result hides the pager and bottom navigation and shows the empty view.
		if(mComments.isEmpty()){
			mPageController.hide();	
			emptyView.setVisibility(View.VISIBLE);
			bottomNav.setVisibility(View.GONE);
		}
		else{
			mPageController.show();
			emptyView.setVisibility(View.GONE);
			bottomNav.setVisibility(View.VISIBLE);
			
			DateFormat df = android.text.format.DateFormat.getDateFormat(this);
			DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
			
			int commentsCount =  mComments.size();
			for(int i=0; i<commentsCount; i++){
				AppComment comment = mComments.get(i);
				View v = comment.toView(this, df, tf, darkSkin);
				commentsList.addView(v);
				// Dividers go only between comments: three comments get two dividers.
				if(i < commentsCount-1){
					IOUtils.addDivider(commentsList, this, false);
				}
			}
		}
	}
	
	/**
	 * Left empty; this screen has no last-update display.
	 */
	public void displayLastUpdate() { }
	
	public void repeatRequest() {
		onSelection(mRequestedPage);
	}
	
	public void onSelection(int requestedPage) {
		((RenbeRelApp)getApplication()).trackPageView("/apps/comments/" + mAppId);
		
		mRequestedPage = requestedPage;
		LinearLayout commentsList = (LinearLayout)findViewById(R.id.appCommentsList);
		// Clears the old page and shows the empty area while the new page loads.
		commentsList.removeAllViews();
		findViewById(R.id.appCommentsEmpty).setVisibility(View.VISIBLE);
		findViewById(R.id.appCommentsBottomNav).setVisibility(View.GONE);

		Controller.THREAD_POOL.execute(new AppCommentsUpdater(requestedPage));
	}
	
	public void onClick(View v) {
		if(v == mButtonBack){
			finish();
		}
		
		else if(v == mButtonWriteComment){
			String backButtonText = getResources().getString(R.string.app_backToComments, mAppName);
			Intent requestIntent = AddArticleCommentActivity.createIntent(this, 0, 0, mAppId, backButtonText);
			startActivityForResult(requestIntent, 0);
		}
	}
	
	
	/**
	 * threads
	 */
	protected class AppCommentsUpdater extends AbsCommAsync{
		private final int mUpdaterRequestedPage;
		
		protected AppCommentsUpdater(int requestedPage) {
			super((RenbeRelApp)AppCommentsActivity.this.getApplication(), AppCommentsActivity.this.mHandler, AppCommentsActivity.this.mProgressViewController, null);
			mUpdaterRequestedPage = requestedPage;
		}
		
		@Override
		protected String createQueryForURL(String language) {
			// Offset of the first comment on the page: page 2 gives 50, asking for comments 50 to
			// 74.
			int firstResult = mUpdaterRequestedPage * REQUESTED_COMMENTS_PER_PAGE;
			return "app-gacs?pname=" + mAppId + "&fr=" + firstResult + "&mr=" + REQUESTED_COMMENTS_PER_PAGE;
		}
		
		@Override
		protected void handleResult(JSONObject json) throws Exception {
			// Parsing happens outside the lock, so updateView is blocked only for the swap.
			ArrayList<AppComment> loadedComments = AppComment.getCommentsFromJSONObject(json);
			
			synchronized (updateLock){
				//save data, update can start now
				mComments = loadedComments;
				// tc is the total comment count, from which the PageController works out the
				// arrows for this page.
				mPageController.update(mUpdaterRequestedPage, json.getInt("tc"), REQUESTED_COMMENTS_PER_PAGE); 
			}
			
			// The view is rebuilt on the main thread after the data has been swapped.
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, AppCommentsActivity.this));
		}
	}
}
