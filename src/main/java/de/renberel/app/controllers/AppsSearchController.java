/*
 * Checks the search text typed into the apps search form and opens the search result activity with
 * it, and loads a fresh banner ad when the tab changes and when the results screen returns. The
 * constructor wires the button and the language listener; onClick checks the text and starts the
 * activity with a request code; onActivityResult reloads the ad only when that code comes back.
 */
package de.renberel.app.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.renberel.app.activities.AppsSearchResultActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.appcenter.R;

public class AppsSearchController extends Controller implements View.OnClickListener {

	private final AdView mAdView;
	
	public AppsSearchController(MainActivity mainActivity) {
		mMainActivity = mainActivity;

		// register listener
		final Button searchButton = (Button) mainActivity.findViewById(R.id.appsSearchButton);
		searchButton.setOnClickListener(this);
		
		// mMainActivity must already be assigned here, because registerListeners reaches the
		// preferences through it.
		registerListeners();
		
        // ad
        mAdView = (AdView)mainActivity.findViewById(R.id.adView);
	}
	
	@Override
	public void tabSelected(boolean tabChanged) {
		// track
        mMainActivity.mApp.trackMainActivityPageView("/apps/search/form");
        
        // ad
        if (tabChanged) {
            // Only a real tab change loads an ad; the tabSelected(false) call made on a language
            // change leaves the current ad in place.
            final AdRequest adRequest = new AdRequest();
            mAdView.loadAd(adRequest);
        }
	}
	
	@Override
	protected long[] getLastUpdateLocalAndServer() {
		// displayLastUpdate never reads this null, because mLastUpdateTextView is never set in
		// this controller and the method skips everything when it is null.
		return null; // don't display
	}
	
	@Override
	public void updateView() {
		// nothing to do...
	}
	
	@Override
	public void reloadContent() {
		// nothing to do...
	}
	
	@Override
	public void onClick(View v) {
		
		// get search text
		final EditText appsSearchTextView = (EditText) mMainActivity.findViewById(R.id.appsSearchText);
		// Trimming first means text made only of spaces counts as missing, and no empty leading
		// word reaches the split below.
		final String searchText = appsSearchTextView.getText().toString().trim();
		
		// check search text
		if (searchText.length() == 0)
			showError(mMainActivity, R.string.search_error_searchTextMissing);
		else if (searchText.length() < 2)
			showError(mMainActivity, R.string.search_error_searchTextTooShort);
		else {
			// Words are split on runs of whitespace, so "ab  c" gives "ab" and "c", and "c" fails
			// the two-character rule.
			for (String searchWord : searchText.split("\\s+")) {
				if (searchWord.length() < 2) {
					showError(mMainActivity, R.string.search_error_searchWordTooShort);
					return;
				}
			}
			// start search result activity
			final Intent intent = new Intent(mMainActivity, AppsSearchResultActivity.class);
			intent.putExtra(AppsSearchResultActivity.INTENT_KEY_SEARCH_TEXT, searchText);
			// The request code is matched in onActivityResult to load a fresh ad on return.
			mMainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SEARCH_APPS);
		}
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MainActivity.REQUEST_CODE_SEARCH_APPS) {
			// load another ad
			final AdRequest adRequest = new AdRequest();
			mAdView.loadAd(adRequest);
		}
	}
	
}
