/*
 * Drives the feedback feature for beta apps. One test walks from the categories sub-tab through
 * the BETAS category, the "Radar Beta" app screen and its feedback thread to a posted reply; the
 * other two open the post form directly and check its input checks and a thread the server
 * refuses. Every test first stores an account through mAccountPrefs.update with true as its third
 * argument. Each screen is built by the test from the intent the previous screen recorded, so the
 * steps run in the order the user would take them.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.AppsCategoryActivity;
import de.renberel.app.activities.FeedbackPostActivity;
import de.renberel.app.activities.FeedbackThreadActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.views.SubNavView;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FeedbackTest extends AppTestBase {

	/**
	 * Reads the message of the newest alert dialog; String.valueOf turns a null message into the
	 * text "null", so an assertion then fails on a mismatch rather than with an exception.
	 */
	private static String alert() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * The MainActivity is only built, never set up, and serves as the context for createIntent;
	 * only the app id differs between the tests, which picks the open thread or the closed one.
	 */
	private FeedbackPostActivity form(String appId) {
		final Activity parent = Robolectric.buildActivity(MainActivity.class).get();
		return Robolectric.buildActivity(FeedbackPostActivity.class,
				FeedbackPostActivity.createIntent(parent, appId, 0, "Radar Beta", null, null, null)).setup().get();
	}

	/**
	 * Sets both fields and then presses save, so each call is one whole posting attempt, and the
	 * checks see exactly these two texts.
	 */
	private static void fill(Activity form, String title, String content) {
		((EditText) form.findViewById(R.id.feedbackPostTitle)).setText(title);
		((EditText) form.findViewById(R.id.feedbackPostContent)).setText(content);
		form.findViewById(R.id.feedbackPostSaveButton).performClick();
	}

	@Test
	public void aBetaTesterReadsAndWritesFeedbackFromTheBetaCategory() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "secret", true);
		final MainActivity main = startApp();
		((SubNavView) main.findViewById(R.id.appsSubNav)).setSelection(1);
		final View categories = main.findViewById(R.id.appsCategories);
		// Category views are found by their Object[] tag, whose second element is the category
		// key; the wait covers the list arriving from the server.
		waitFor(() -> AppsTabTest.tagged(categories, Object[].class).stream().anyMatch(v -> "BETAS".equals(((Object[]) v.getTag())[1])));
		AppsTabTest.tagged(categories, Object[].class).stream().filter(v -> "BETAS".equals(((Object[]) v.getTag())[1])).findFirst().get().performClick();
		final AppsCategoryActivity betas = Robolectric.buildActivity(AppsCategoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The category screen is given window focus before its list is awaited, just as the main
		// screen is.
		betas.onWindowFocusChanged(true);
		final View list = betas.findViewById(R.id.appsList);
		// Two AppVO-tagged rows are the beta apps the server offers; the row titled "Radar Beta"
		// opens the app screen.
		waitFor(() -> AppsTabTest.tagged(list, AppVO.class).size() == 2);
		AppsTabTest.tagged(list, AppVO.class).stream().filter(v -> ((AppVO) v.getTag()).title.equals("Radar Beta")).findFirst().get().performClick();
		final AppActivity screen = Robolectric.buildActivity(AppActivity.class, shadowOf(betas).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.appCommentsButton).performClick();
		final FeedbackThreadActivity thread = Robolectric.buildActivity(FeedbackThreadActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		thread.onWindowFocusChanged(true);
		final LinearLayout posts = (LinearLayout) thread.findViewById(R.id.appCommentsList);
		// The thread starts with one child, before anything is posted.
		waitFor(() -> posts.getChildCount() == 1);

		thread.findViewById(R.id.app_writeFeedbackButton).performClick();
		// The form is started for a result, so its intent is kept and handed back at receiveResult
		// to match the request.
		final Intent write = shadowOf(thread).getNextStartedActivityForResult().intent;
		final FeedbackPostActivity form = Robolectric.buildActivity(FeedbackPostActivity.class, write).setup().get();
		fill(form, "Works offline now", "The crash is gone.");
		// The form finishing is the sign that the post was accepted.
		waitFor(form::isFinishing);
		// Delivers the form's result to the thread as the system would once the form closes; the
		// thread's child count then grows from 1 to 3.
		shadowOf(thread).receiveResult(write, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		waitFor(() -> posts.getChildCount() == 3);
	}

	@Test
	public void titleAndContentAreChecked() {
		app.mAccountPrefs.update("tester@example.org", "secret", true);
		final FeedbackPostActivity form = form("beta_01com.example.radar");
		// The checks run in order: an empty title is reported first, then an empty content, then a
		// content that is too short.
		fill(form, "", "Long enough text");
		assertEquals(form.getString(R.string.feedback_post_error_title_missing), alert());
		fill(form, "Title", "");
		assertEquals(form.getString(R.string.feedback_post_error_content_missing), alert());
		// "abc" counts as too short, while "Long enough text" passes the length check in the first
		// attempt.
		fill(form, "Title", "abc");
		assertEquals(form.getString(R.string.feedback_post_error_content_short), alert());
		// None of the three refused attempts closes the form.
		assertFalse(form.isFinishing());
	}

	@Test
	public void aClosedThreadRefusesThePost() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "secret", true);
		final FeedbackPostActivity form = form("beta_02com.example.tides");
		// The second beta app's thread is closed on the server, so the refusal arrives only after
		// a round trip and the alert is awaited rather than read at once.
		fill(form, "Still there?", "Any news on tides?");
		waitFor(() -> form.getString(R.string.feedback_post_error_thread_closed).equals(alert()));
		assertFalse(form.isFinishing());
	}
}
