/*
 * Shows a comment form for a test report, a blog entry or an app, with the target chosen from the
 * intent extras that createIntent writes; an app comment also needs a star rating from one to
 * five. Tapping save runs validate, then lets the account preferences show their own dialog, and
 * sends nothing if they do. Otherwise it shows a progress dialog and runs an AddCommentSender on
 * the shared thread pool. The sender picks the endpoint and fields by the same precedence the
 * tracking calls use (test report id, then blog entry id, then app id). For test and blog comments
 * it stores the server's reply in the local database, then sets RESULT_OK and finishes.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.util.AbsCommSync;
import de.renberel.app.views.LinearLayoutWithKeyboardDetection;
import de.renberel.app.views.OnKeyboardChangeListener;
import de.renberel.appcenter.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddArticleCommentActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, OnKeyboardChangeListener{
	private static final String INTENT_KEY_BLOG_ENTRY_ID = "bid";
	private static final String INTENT_KEY_TEST_REPORT_ID = "tid";
	private static final String INTENT_KEY_APP_ID = "aid";
	private static final String INTENT_KEY_BACK_BUTTON_TEXT = "bbt";
	/**
	 * Passed both to showDialog and to AddCommentSender, and matched in onCreateDialog to build
	 * the progress dialog.
	 */
	private static final int ID_DIALOG_ADD_COMMENT_SENDER = 40;

	/**
	 * Zero here and in mTestReportId, or null in mAppId, means that target is absent; every branch
	 * checks the test report first, then the blog entry, then the app.
	 */
	protected int mBlogEntryId;
	protected int mTestReportId;
	protected String mAppId;
	private EditText mEditComment;
	/**
	 * Only filled when mAppId is non-null, so onClick checks it for null before treating a click
	 * as a star tap.
	 */
	private ImageView[] mCommentRatings;
	protected Button mButtonSave;
	/**
	 * Set by validate on the main thread and read later by AddCommentSender on a pool thread.
	 */
	protected String mComment;
	/**
	 * Stays 0 until a star is tapped; validate rejects 0 for app comments.
	 */
	protected int mRating;
	private Button mBackButton;
	protected TextView mHeadlineView;
	protected LinearLayout mBackButtonContainer;
	protected final Handler mHandler = new Handler();
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		// The dsjc flag inverts the stored skin: ds true with dsjc true gives darkSkin false and
		// the default theme fallback.
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if(skinJustChanged){
			darkSkin = !darkSkin;
		}
		
		if(darkSkin){
			// A stored theme_resid wins in both branches, so darkSkin only chooses the fallback
			// style; the theme is set before setContentView so the layout is inflated with it.
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDarkTheme));
		}
		else{
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDefaultTheme));
		}
		
		setContentView(R.layout.add_article_comment);
		LinearLayoutWithKeyboardDetection layout = (LinearLayoutWithKeyboardDetection)findViewById(R.id.mainLayout);
		// findViewById returns null when the layout has no mainLayout view, and then keyboard
		// changes are not reported.
		if(layout != null){
			layout.setOnKeyboardChangeListener(this);
		}
		
		Bundle b = this.getIntent().getExtras();
		// Missing int extras read as 0 and a missing app id as null, which selects the target as
		// described for the fields.
		mBlogEntryId = b.getInt(INTENT_KEY_BLOG_ENTRY_ID);
		mTestReportId = b.getInt(INTENT_KEY_TEST_REPORT_ID);
		mAppId = b.getString(INTENT_KEY_APP_ID);
		String backButtonText = b.getString(INTENT_KEY_BACK_BUTTON_TEXT);
		
		mBackButtonContainer = (LinearLayout)findViewById(R.id.backButtonContainer);
		mBackButton = (Button)findViewById(R.id.backButton);
		mBackButton.setText(backButtonText);
		mBackButton.setOnClickListener(this);
		
		mHeadlineView = (TextView)findViewById(R.id.headline);
		
		View commentRating = findViewById(R.id.commentRating);
		// The rating row is visible only for app comments.
		commentRating.setVisibility(mAppId != null ? View.VISIBLE : View.GONE);
		
		if(mAppId != null){
			mCommentRatings = new ImageView[5];
			mCommentRatings[0] = (ImageView) findViewById(R.id.commentRating1);
			mCommentRatings[1] = (ImageView) findViewById(R.id.commentRating2);
			mCommentRatings[2] = (ImageView) findViewById(R.id.commentRating3);
			mCommentRatings[3] = (ImageView) findViewById(R.id.commentRating4);
			mCommentRatings[4] = (ImageView) findViewById(R.id.commentRating5);
			for(int i=0; i<5; i++){
				mCommentRatings[i].setOnClickListener(this);
			}
		}
		
		mEditComment = (EditText)findViewById(R.id.comment);
		mButtonSave = (Button)findViewById(R.id.saveButton);
		mButtonSave.setOnClickListener(this);
		
		// Tracks the form under the first target that is set, in the same order the sender uses.
		if(mTestReportId != 0){
			((RenbeRelApp)getApplication()).trackPageView("/tests/comment-form/" + mTestReportId);
		}
		else if(mBlogEntryId != 0){
			((RenbeRelApp)getApplication()).trackPageView("/blog/comment-form/" + mBlogEntryId);
		}
		else if(mAppId != null){
			((RenbeRelApp)getApplication()).trackPageView("/apps/comment-form/" + mAppId);
		}
	}
	
	/*
	 * Static Accessors
	 */
	public static Intent createIntent(Activity parent, int testReportId, int blogEntryId, String appId, String backButtonText){
		// Callers pass 0 for unused ids and null for an unused app id; AppCommentsActivity passes
		// 0, 0 and its app id.
		Intent i = new Intent(parent, AddArticleCommentActivity.class);
		i.putExtra(INTENT_KEY_TEST_REPORT_ID, testReportId);
		i.putExtra(INTENT_KEY_BLOG_ENTRY_ID, blogEntryId);
		i.putExtra(INTENT_KEY_APP_ID, appId);
		i.putExtra(INTENT_KEY_BACK_BUTTON_TEXT, backButtonText);
		return i;
	}
	
	
	/*
	 * Life Cycle
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            // The hardware back key goes through the same discard confirmation as the on-screen
            // back button instead of finishing at once.
            case KeyEvent.KEYCODE_BACK:{
            	handled = true;
            	backButtonClicked();
            	break;
            }           
            default:{
                handled = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return handled;
    }
    
    @SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		if(id==ID_DIALOG_ADD_COMMENT_SENDER){
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setTitle(R.string.please_wait);
			progressDialog.setMessage(getResources().getString(R.string.add_comment_saving));
			progressDialog.setIndeterminate(true);
			// Indeterminate and not cancelable, so the user cannot dismiss it while the comment is
			// being sent.
			progressDialog.setCancelable(false);
		}
		
		else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
    
    public void onClick(View v) {
		if(v == mBackButton){
			backButtonClicked();
		}
		
		else if(v == mButtonSave){
			// validate shows its own error dialog when it fails.
			if(!validate()) return;

			//send data in background
			RenbeRelApp app = (RenbeRelApp)getApplication();
			// When the account dialog is shown nothing is sent; the user has to tap save again
			// afterwards.
			boolean dialogShown = app.mAccountPrefs.showDialogIfRequired(this, null);
			if(!dialogShown){
				showDialog(ID_DIALOG_ADD_COMMENT_SENDER);
				if(mTestReportId != 0){
					((RenbeRelApp)getApplication()).trackPageView("/tests/comment-post/" + mTestReportId);
				}
				else if(mBlogEntryId != 0){
					((RenbeRelApp)getApplication()).trackPageView("/blog/comment-post/" + mBlogEntryId);
				}
				else if(mAppId != null){
					((RenbeRelApp)getApplication()).trackPageView("/apps/comment-post/" + mAppId);
				}
				// The network request runs on the shared pool, off the main thread.
				Controller.THREAD_POOL.execute(new AddCommentSender(ID_DIALOG_ADD_COMMENT_SENDER));
			}
		}
		else if(mCommentRatings != null){
			for(int i=0; i<5; i++){
				// Maps the tapped star to a rating: the third star, index 2, gives rating 3.
				if(v == mCommentRatings[i]){
					setRating(i+1);
					return;
				}
			}
		}
	}
	
	private void setRating(int rating){
		mRating = rating;
		for(int i=0; i<5; i++){
			// Stars with an index below the rating are active: rating 3 lights indexes 0 to 2 and
			// dims 3 and 4.
			mCommentRatings[i].setImageResource(i < rating ? R.drawable.star_active_xl : R.drawable.star_inactive_xl);
		}
	}
	
	private boolean validate(){
		// The trimmed text is what gets posted, and text made only of whitespace counts as empty.
		mComment = mEditComment.getText().toString().trim();
		
		if(mComment.length() == 0){
			showError(R.string.add_comment_error_comment_missing);
			return false;
		}
		
		if(mAppId != null && mRating < 1){
			showError(R.string.add_comment_error_rating_missing);
			return false;
		}
		
		return true;
	}
	
	private void showError(int message){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.error);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.button_close, null);
		alert.show();
	}
	
	protected void showErrorInMainThread(String message){
		// Posts a MainThreadTaskRunner carrying the message through mHandler, so it can be called
		// from a pool thread.
		mHandler.post(new MainThreadTaskRunner(this, message));
	}
	
	private class AddCommentSender extends AbsCommSync{
		public AddCommentSender(int progressDialogId) {
			super(progressDialogId, AddArticleCommentActivity.this, AddArticleCommentActivity.this.mHandler);
		}
		
		@Override
		protected String createQueryForURL() {
			// App comments go to a different endpoint from test and blog comments.
			return mAppId != null ? "app-ac" : "add-article-comment";
		}
		
		@Override
		protected ArrayList<NameValuePair> getPostParams() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// Field names differ by target: test and blog send at, aid and comment, while apps
			// send pname, r and txt.
			if(mTestReportId != 0){
				params.add(new BasicNameValuePair("at", "test"));
				params.add(new BasicNameValuePair("aid", String.valueOf(mTestReportId)));
				params.add(new BasicNameValuePair("comment", mComment));
			}
			else if(mBlogEntryId != 0){
				params.add(new BasicNameValuePair("at", "blog"));
				params.add(new BasicNameValuePair("aid", String.valueOf(mBlogEntryId)));
				params.add(new BasicNameValuePair("comment", mComment));
			}
			else if(mAppId != null){
				params.add(new BasicNameValuePair("pname", mAppId));
				params.add(new BasicNameValuePair("r", String.valueOf(mRating)));
				params.add(new BasicNameValuePair("txt", mComment));
			}
			
			return params;
		}
		
		@Override
		protected void handleResult(JSONObject json) throws Exception {
			//if not APP, save db entry
			if(mAppId == null){
				int id = json.getInt("id");
				int createdBy_id = json.getInt("cb_id");
				String createdBy_publicName = json.getString("cb_pn");
				long creationDate = json.getLong("cd");
				
				DbAdapter dbAdapter = ((RenbeRelApp)getApplication()).getDbAdapter();
				if(mTestReportId != 0){				
					dbAdapter.addUpdateTestReportComment(id, mTestReportId, mComment, createdBy_id, createdBy_publicName, creationDate);
				}
				else if(mBlogEntryId != 0){
					dbAdapter.addUpdateBlogEntryComment(id, mBlogEntryId, mComment, createdBy_id, createdBy_publicName, creationDate);	
				}
			}
			
			// RESULT_OK tells the caller a comment was added; AppCommentsActivity reloads its
			// current page on it.
			setResult(RESULT_OK);
			finish();
		}
		
		@Override
		protected boolean handleError(int status) {
			boolean handled = true;
			// 403 and 406 get specific messages posted to the main thread; returning false for any
			// other status leaves it to the base class.
			switch(status){
				case 403:{
					String message = mContext.getString(R.string.app_writeComment_unapprovedContent);
					mHandler.post(new MainThreadTaskRunner(mContext, message));
					break;
				}
				case 406:{
					String message = mContext.getString(R.string.app_writeComment_notPurchased);
					mHandler.post(new MainThreadTaskRunner(mContext, message));
					break;
				}
				
				default: {
					handled = false;
				}
			}
			return handled;
		}
		
		@Override
		public void repeatRequest() {
			// Repeats the whole save click, so validation, the account check and the progress
			// dialog all run again.
			AddArticleCommentActivity.this.onClick(mButtonSave);
		}
	}
	
	private void backButtonClicked(){
		String comment = mEditComment.getText().toString().trim();
		//if comment is empty, don't show the dialog
		if(comment.length() == 0){
			// Nothing typed means nothing to lose, so the form closes without asking.
			finish();
		}
		else{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.add_comment_cancel_title);
			alert.setMessage(R.string.add_comment_cancel_prompt);
			alert.setPositiveButton(R.string.quit_yes, this);
			alert.setNegativeButton(R.string.quit_no, null);
			alert.show();
		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button of the discard confirmation uses this listener, so any call
		// here closes the form.
		finish();
	}
	
	
	public void keyboardChanged(final boolean visible, int activityHeight){
		mHandler.post(new Runnable(){
			public void run(){
				// While the keyboard is visible the back button row and the headline are hidden to
				// free space, and they return when it closes; the change is posted through
				// mHandler.
				int visibility = visible ? View.GONE : View.VISIBLE;
				mBackButtonContainer.setVisibility(visibility);
				mHeadlineView.setVisibility(visibility);
			}
		});
	}

}
