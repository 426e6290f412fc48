/*
 * Lets the user write a feedback post and submit it: a new reply, an edit of an existing post
 * (when original content is passed in), or a reply that quotes another post. createIntent packs
 * the extras that onCreate reads back to fill the title and content fields. Pressing save runs
 * validate, which stores the trimmed texts in mTitle and mContent, then the account-preferences
 * check, then shows a progress dialog and queues a FeedbackPostSender that reads those fields. On
 * success the sender returns the thread and the lp values as the activity result and finishes;
 * leaving asks for confirmation only when the entered text differs from what was passed in.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.util.AbsCommSync;
import de.renberel.app.views.LinearLayoutWithKeyboardDetection;
import de.renberel.app.views.OnKeyboardChangeListener;
import de.renberel.app.vo.ForumThread;
import de.renberel.appcenter.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedbackPostActivity extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener, OnKeyboardChangeListener {

	/**
	 * These extra keys are written by createIntent and read back in onCreate, so both sides must
	 * use these same constants.
	 */
	private static final String INTENT_KEY_APP_ID = "aid";
	private static final String INTENT_KEY_POST_ID = "pid";
	private static final String INTENT_KEY_ORIGINAL_TITLE = "ot";
	private static final String INTENT_KEY_ORIGINAL_CONTENT = "oc";
	private static final String INTENT_KEY_QUOTE_TITLE = "qt";
	private static final String INTENT_KEY_QUOTE_CONTENT = "qc";

	/**
	 * Public keys for the result intent built in handleResult, for the activity that started this
	 * one.
	 */
	public static final String INTENT_KEY_THREAD = "t";
	public static final String INTENT_KEY_LP_ID = "lp_id";
	public static final String INTENT_KEY_LP_IIT = "lp_iit";

	/**
	 * The same id goes to showDialog and to the FeedbackPostSender constructor; onCreateDialog
	 * builds the progress dialog for it.
	 */
	private static final int ID_DIALOG_FEEDBACK_POST_SUBMIT = 10;

	protected final Handler mHandler = new Handler();

	protected String mAppId;
	protected int mCategoryId;
	protected int mPostId;
	protected String mOriginalTitle, mOriginalContent;

	private EditText mEditTitle, mEditContent;
	protected Button mButtonSave;
	private boolean mEditMode;

	/**
	 * Set by validate to the trimmed field texts; the background sender reads these fields, so
	 * validate must run before the sender is queued.
	 */
	protected String mTitle, mContent;

	protected LinearLayout mBackButtonContainer;
	private Button mBackButton;
	protected TextView mHeadlineView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Restore user preferences
		SharedPreferences settings = getApplication().getSharedPreferences(
				"Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		// The "dsjc" flag inverts the stored skin, e.g. ds=false with dsjc=true selects the dark
		// branch; a stored "theme_resid" overrides both defaults.
		boolean skinJustChanged = settings.getBoolean(
				"dsjc", false);
		if (skinJustChanged)
			darkSkin = !darkSkin;

		if (darkSkin)
			setTheme(settings.getInt("theme_resid",
					R.style.AppCenterDarkTheme));
		else
			setTheme(settings.getInt("theme_resid",
					R.style.AppCenterDefaultTheme));

		// The theme is set before setContentView so the layout is inflated with it.
		setContentView(R.layout.feedback_post);

		LinearLayoutWithKeyboardDetection mainLayout = (LinearLayoutWithKeyboardDetection) findViewById(R.id.mainLayout);
		// Without this listener, keyboardChanged is never called and the header stays visible
		// while typing.
		if (mainLayout != null)
			mainLayout.setOnKeyboardChangeListener(this);

		// Get passed intent extras
		Bundle extras = getIntent().getExtras();
		mAppId = extras.getString(INTENT_KEY_APP_ID);
		// A missing post id reads as 0, as for the new posts started from the thread screen.
		mPostId = extras.getInt(INTENT_KEY_POST_ID);
		mOriginalTitle = extras.getString(INTENT_KEY_ORIGINAL_TITLE);
		mOriginalContent = extras.getString(INTENT_KEY_ORIGINAL_CONTENT);
		// Edit mode depends only on whether original content was passed; a reply passes just a
		// title.
		mEditMode = mOriginalContent != null;
		String quoteTitle = extras.getString(INTENT_KEY_QUOTE_TITLE);
		String quoteContent = extras.getString(INTENT_KEY_QUOTE_CONTENT);

		// Listen to back button container and headline views (visibility will
		// change when text entry window shows up)
		mBackButtonContainer = (LinearLayout) findViewById(R.id.backButtonContainer);
		mBackButton = (Button) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(this);

		mHeadlineView = (TextView) findViewById(R.id.headline);
		mHeadlineView.setText(mEditMode ? R.string.feedback_edit_h
				: R.string.feedback_post_h);

		// Prepare edit title
		mEditTitle = (EditText) findViewById(R.id.feedbackPostTitle);

		// Check for reply title
		if (mOriginalTitle != null) {
			// Only replies get the prefix: "  Bug " becomes "RE: Bug", while "RE: Bug" is kept so
			// replies to replies do not stack prefixes. In edit mode the title is kept exactly as
			// passed.
			if (!mEditMode) {
				mOriginalTitle = mOriginalTitle.trim();
				if (!mOriginalTitle.startsWith("RE: "))
					mOriginalTitle = "RE: " + mOriginalTitle;
			}

			// Set text
			mEditTitle.setText(mOriginalTitle);
		}

		// Prepare edit content
		mEditContent = (EditText) findViewById(R.id.feedbackPostContent);

		// Focus content if title is already set
		if (mOriginalTitle != null)
			mEditContent.requestFocus();

		// if quote title and content is not null, add the quote text to the
		// original content
		if (quoteTitle != null && quoteContent != null)
			mOriginalContent = ("[quote=" + quoteTitle + "]" + quoteContent + "[/quote]\n");

		// Check for reply content
		if (mOriginalContent != null) {
			// A quote, when both quote parts are given, has already replaced any original content.
			// The field shows the untrimmed text, but the stored copy is trimmed so
			// backButtonClicked can compare it with the trimmed entry.
			mEditContent.setText(mOriginalContent);
			mOriginalContent = mOriginalContent.trim();
		}

		// Listen to save button
		mButtonSave = (Button) findViewById(R.id.feedbackPostSaveButton);
		mButtonSave.setOnClickListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same unsaved-changes check as the on-screen button and
		// consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButtonClicked();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any OK result runs the save click again, so a flow started from here that ends in
		// success resumes the submission.
		if (resultCode == RESULT_OK)
			onClick(mButtonSave);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == ID_DIALOG_FEEDBACK_POST_SUBMIT) {
			String message = getResources().getString(R.string.saving);
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.please_wait);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it while the request is still running.
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onClick(View v) {

		if (v == mBackButton) {

			backButtonClicked();

		} else if (v == mButtonSave) {

			// If the account check shows a dialog, nothing is sent now; the save is only re-run
			// later, through onActivityResult or repeatRequest.
			if (validate()) {
				RenbeRelApp app = (RenbeRelApp) getApplication();
				boolean showingDialog = app.mAccountPrefs
						.showDialogIfRequired(this, null);
				if (!showingDialog) {
					showDialog(ID_DIALOG_FEEDBACK_POST_SUBMIT);
					// The submit flag is true on this path, so the sender posts to "feedback-post"
					// with the full parameter set.
					Controller.THREAD_POOL
							.execute(new FeedbackPostSender(
									ID_DIALOG_FEEDBACK_POST_SUBMIT,
									v == mButtonSave, mEditMode));
				}

			}

		}

	}

	@Override
	public void keyboardChanged(final boolean isOpen, int currentHeight) {
		// The visibility changes are posted through mHandler, which was created with the activity,
		// instead of being applied in the callback.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// While the keyboard is open, the back button row and headline are hidden to leave
				// room for the text fields.
				int visibility = isOpen ? View.GONE : View.VISIBLE;
				mBackButtonContainer.setVisibility(visibility);
				mHeadlineView.setVisibility(visibility);
			}
		});
	}

	/**
	 * Checks run in order and only the first failure is shown; content must be at least 5
	 * characters after trimming, so "abcd" fails and "abcde" passes.
	 */
	private boolean validate() {

		// Get texts
		mTitle = mEditTitle.getText().toString().trim();
		mContent = mEditContent.getText().toString().trim();

		// Validate texts
		if (mTitle.length() == 0) {
			showError(R.string.feedback_post_error_title_missing);
			return false;
		} else if (mContent.length() == 0) {
			showError(R.string.feedback_post_error_content_missing);
			return false;
		} else if (mContent.length() < 5) {
			showError(R.string.feedback_post_error_content_short);
			return false;
		} else {
			// Validated
			return true;
		}

	}

	private void showError(int messageId) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.error);
		alert.setMessage(messageId);
		alert.setPositiveButton(R.string.button_close, null);
		alert.show();
	}

	/**
	 * For callers such as handleError in the sender, which shows errors by posting them to
	 * mHandler rather than showing the dialog directly.
	 */
	protected void showErrorInMainThread(String message) {
		mHandler.post(new MainThreadTaskRunner(this, message));
	}

	private void backButtonClicked() {

		String enteredTitle = mEditTitle.getText().toString().trim();
		String enteredContent = mEditContent.getText().toString().trim();

		// The prompt appears only if a non-empty trimmed field differs from its original. An
		// untouched "RE: Bug" title with empty content finishes at once, and a field cleared to
		// empty counts as unchanged.
		if ((enteredTitle.length() != 0 && (mOriginalTitle == null || !mOriginalTitle
				.equals(enteredTitle)))
				|| (enteredContent.length() != 0 && (mOriginalContent == null || !mOriginalContent
						.equals(enteredContent)))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.feedback_post_cancel_title);
			alert.setMessage(R.string.feedback_post_cancel_prompt);
			alert.setPositiveButton(R.string.quit_yes, this);
			alert.setNegativeButton(R.string.quit_no, null);
			alert.show();
		} else {
			finish();
		}

	}

	/**
	 * This listener is only registered as the confirm dialog's positive button, so any click here
	 * discards the text.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * Pass null origContent for a new post and non-null for an edit; a quote is used only when
	 * both quote strings are non-null.
	 */
	public static Intent createIntent(Activity activity, String appId,
			int postId, String origTitle, String origContent, String quoteTitle,
			String quoteContent) {
		Intent intent = new Intent(activity, FeedbackPostActivity.class);
		intent.putExtra(INTENT_KEY_APP_ID, appId);
		intent.putExtra(INTENT_KEY_POST_ID, postId);
		intent.putExtra(INTENT_KEY_ORIGINAL_TITLE, origTitle);
		intent.putExtra(INTENT_KEY_ORIGINAL_CONTENT, origContent);
		intent.putExtra(INTENT_KEY_QUOTE_TITLE, quoteTitle);
		intent.putExtra(INTENT_KEY_QUOTE_CONTENT, quoteContent);
		return intent;
	}

	/**
	 * Request object run on Controller.THREAD_POOL that gives AbsCommSync the query, the form
	 * parameters and the result and error handling.
	 */
	private class FeedbackPostSender extends AbsCommSync {

		private final boolean mSubmit;
		private final boolean mEdit;

		public FeedbackPostSender(int dialogId, boolean submit, boolean edit) {
			super(dialogId, FeedbackPostActivity.this, FeedbackPostActivity.this.mHandler);
			mSubmit = submit;
			mEdit = edit;
		}

		@Override
		protected String createQueryForURL() {
			// The preview query is chosen only when submit is false.
			return mSubmit ? "feedback-post" : "feedback-post-preview";
		}

		@Override
		protected ArrayList<NameValuePair> getPostParams() {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// A preview sends only title and content; a submit also sends app id, post id and the
			// edit flag.
			if (mSubmit) {
				nameValuePairs
						.add(new BasicNameValuePair("aid", mAppId));
				nameValuePairs
						.add(new BasicNameValuePair("pid", String
								.valueOf(mPostId)));
				nameValuePairs.add(new BasicNameValuePair("edit", mEdit ? "1"
						: "0"));
			}
			nameValuePairs.add(new BasicNameValuePair("title", mTitle));
			nameValuePairs.add(new BasicNameValuePair("content", mContent));
			return nameValuePairs;
		}

		@Override
		protected void handleResult(JSONObject result) throws Exception {
			if (mSubmit) {

				Intent intent = new Intent();

				// The thread is optional in the response, but getInt throws if "lp_id" or "lp_iit"
				// is missing, so handleResult fails before setting any result.
				if (result.has("thread"))
					intent.putExtra(INTENT_KEY_THREAD, new ForumThread(result
							.getJSONObject("thread")));
				intent.putExtra(INTENT_KEY_LP_ID, result.getInt("lp_id"));
				intent.putExtra(INTENT_KEY_LP_IIT, result.getInt("lp_iit"));

				// The result is set before finish so the caller receives RESULT_OK with these
				// extras.
				FeedbackPostActivity.this.setResult(RESULT_OK, intent);
				FeedbackPostActivity.this.finish();

			}
		}

		@Override
		protected boolean handleError(int responseStatusCode) {
			// Codes 410, 403 and 406 get their own messages and return true; any other code
			// returns false.
			if (responseStatusCode == 410) {
				showErrorInMainThread(getResources().getString(
						R.string.feedback_post_error_thread_closed));
				return true;
			} else if (responseStatusCode == 403) {
				showErrorInMainThread(getResources().getString(
						R.string.feedback_post_error_not_allowed_to_edit));
				return true;
			} else if (responseStatusCode == 406) {
				showErrorInMainThread(getResources().getString(
						R.string.forum_post_error_silenced));
				return true;
			}
			return false;
		}

		@Override
		public void repeatRequest() {
			// A retry repeats the save click, so the current text is validated again and the
			// dialog is shown again.
			FeedbackPostActivity.this.onClick(mButtonSave);
		}

	}

}
