package de.renberel.app.util;

import android.os.Handler;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.AppsRecommendationsController;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.vo.AppVO;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the top apps of the current language into the database and has the top-apps tab redraw
 * itself.
 */
public class AppsBlogTestAOTWUpdater extends AbsCommAsync {

	private final RenbeRelApp mRenbeRelApp;
	private final Handler mUpdaterHandler;
	private final AppsRecommendationsController mController;

	/**
	 * @param background true when no screen shows the result
	 */
	public AppsBlogTestAOTWUpdater(RenbeRelApp app, Handler handler, ProgressViewController progressViewController,
			AtomicBoolean updating, AppsRecommendationsController controller, boolean background) {
		super(app, handler, progressViewController, updating);
		mRenbeRelApp = app;
		mUpdaterHandler = handler;
		mController = controller;
	}

	@Override
	protected String createQueryForURL(String language) {
		return "app-rec";
	}

	@Override
	protected ArrayList<NameValuePair> getPostParams(String language) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		addSelectedCurrency(params);
		Communicator.addClientModelCompatibilityInfo(params, mRenbeRelApp.mDisplayMarketAppsInLists);
		return params;
	}

	@Override
	protected void handleResult(JSONObject json) throws Exception {
		final DbAdapter db = mRenbeRelApp.getDbAdapter();
		final JSONArray apps = json.getJSONArray("apps");
		final ArrayList<AppVO> recommendations = new ArrayList<AppVO>();
		for (int i = 0; i < apps.length(); i++) {
			recommendations.add(new AppVO(apps.getJSONObject(i)));
		}
		db.deleteAppsRecommendations(mLanguage);
		for (int i = 0; i < recommendations.size(); i++) {
			db.addAppRecommendation(mLanguage, i, recommendations.get(i));
		}
		db.setAppsRecommendationsLastUpdate(mLanguage, System.currentTimeMillis(), json.getLong("timestamp"));
		mUpdaterHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, mController));
	}
}
