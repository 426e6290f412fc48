/*
 * Shows the app categories tab: it builds one list of tappable rows from category data stored per
 * language, and refreshes that data from the server when it is stale. tabSelected redraws from the
 * local database first, then starts a background AppsCategoryUpdater if the last local update is
 * older than APPS_UPDATE_INTERVAL; reloadContent starts one regardless of age. The updater
 * replaces the stored types and categories for the current language, records both timestamps and
 * posts a view refresh back through mHandler. Each row carries its data in a view tag, which
 * onClick unpacks into an intent for the category screen.
 */
package de.renberel.app.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.AppsCategoryActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.Communicator;
import de.renberel.app.util.IOUtils;
import de.renberel.app.views.LinearLayoutWithStatusBG;
import de.renberel.appcenter.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppsCategoriesController extends Controller implements View.OnClickListener {

  /**
   * Compared against the local timestamp, element 0 of getLastUpdateLocalAndServer.
   */
  private static final long APPS_UPDATE_INTERVAL = 600000l; // 10 * 60 * 1000 (10 minutes)
  /**
   * Passed to startActivityForResult in onClick for every category opened from this list.
   */
  private static final int REQUEST_CODE_APPS_CATEGORIES = 10001;

  /**
   * The weight of 1 lets the view take spare horizontal space, which pushes the trailing "»" to
   * the right edge of the row. These static params objects are shared by every row built.
   */
  private static final ViewGroup.LayoutParams WRAP_CONTENT_1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
  private static final ViewGroup.LayoutParams WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  private static final ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

  /**
   * Static and never changed in this class, so the beta section is appended on every non-empty
   * redraw.
   */
  private static boolean showBetaAppCategorie = true;
  
  protected final ProgressViewController mProgressViewController;
  protected final RenbeRelApp mApp;

  public AppsCategoriesController(MainActivity mainActivity, DbAdapter dbAdapter) {
    mMainActivity = mainActivity;
    mProgressViewController = new ProgressViewController(mMainActivity, mHandler, R.id.appsCategoriesEmptyWaitIcon, R.id.appsCategoriesEmptyText, -1);
    mDbAdapter = dbAdapter;
    mApp = (RenbeRelApp)mainActivity.getApplication();

    registerListeners();
  }

  @Override
  public void tabSelected(boolean tabChanged) {
    mMainActivity.mApp.trackMainActivityPageView("/apps/categories");
    
    updateView();

    // Start update thread, if data is old enough.
    if (System.currentTimeMillis() - getLastUpdateLocalAndServer()[0] > APPS_UPDATE_INTERVAL) {
      // The compare-and-set lets only one updater be queued at a time; later tab selections are
      // ignored while the flag is set, and the same flag is handed to the updater's constructor.
      if (mUpdating.compareAndSet(false, true)) {
        THREAD_POOL.execute(new AppsCategoryUpdater());
      }
    }
  }

  @Override
  protected long[] getLastUpdateLocalAndServer() {
    final String language = mApp.mPreferences.mLanguage;
    return mDbAdapter.getAppsCategoriesLastUpdate(language); // offers both timestamps from the DB
  }

  @Override
  public void updateView() {
    final SharedPreferences settings = mApp.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    boolean darkSkin = settings.getBoolean("ds", false);
    // When "dsjc" is set, the stored "ds" value is inverted, so ds=false with dsjc=true draws with
    // the dark colors.
    final boolean skinJustChanged = settings.getBoolean("dsjc", false);
    if (skinJustChanged) {
      darkSkin = !darkSkin;
    }
    final int mainTextColor = darkSkin ? mApp.getResources().getColor(R.color.main_text_dark) : mApp.getResources().getColor(R.color.main_text_default);
    final int darkGrayTextColor = darkSkin ? mApp.getResources().getColor(R.color.dark_grey_dark) : mApp.getResources().getColor(R.color.dark_grey_default);

    final LinearLayout appsCategories = (LinearLayout)mMainActivity.findViewById(R.id.appsCategories);
    // Every redraw rebuilds all rows from scratch; without this, repeated tabSelected or update
    // refreshes would stack duplicate sections.
    appsCategories.removeAllViews();
    final View appsCategoriesEmpty = mMainActivity.findViewById(R.id.appsCategoriesEmpty);

    final String language = mApp.mPreferences.mLanguage;
    Cursor cursorTypes = mDbAdapter.fetchAllAppsTypes(language);
    // A null cursor or one with no type rows takes the else branch and shows the empty placeholder
    // instead of a list.
    if (cursorTypes != null && cursorTypes.moveToFirst()) {
      appsCategoriesEmpty.setVisibility(View.GONE);

      final float density = mMainActivity.getResources().getDisplayMetrics().density;
      // Converts dp to pixels; at density 1.5, 8 dp gives 12 px and 12 dp gives 18 px, with the
      // cast truncating any fraction.
      final int padding8 = (int)(8 * density);
      final int padding12 = (int)(12 * density);

      final String partnerId = mApp.mPartnerId;

      LinearLayout separator, explanationContainer;
      TextView categoryNameLeft;
      TextView categoriesFooterAsterisk, categoriesFooterText;
      for (;!cursorTypes.isAfterLast(); cursorTypes.moveToNext()) {
        // Columns are read by position, so these indexes depend on the column order of the
        // fetchAllAppsTypes query.
        final int type = cursorTypes.getInt(0);
        final String typeName = cursorTypes.getString(1);
        final String allName = cursorTypes.getString(2);
        final int allCount = cursorTypes.getInt(3);

        // section header
        separator = new LinearLayout(mMainActivity);
        separator.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
        separator.setOrientation(LinearLayout.HORIZONTAL);
        separator.setGravity(Gravity.CENTER_VERTICAL);
        separator.setPadding(padding8, 0, 0, 0);
        separator.setBackgroundResource(R.drawable.green_section_header);

        categoryNameLeft = new TextView(mMainActivity);
        categoryNameLeft.setLayoutParams(WRAP_CONTENT);
        categoryNameLeft.setTextColor(0xffffffff);
        categoryNameLeft.setText(mMainActivity.getResources().getString(R.string.apps_categories_forYourDevice, typeName));
        separator.addView(categoryNameLeft);
        appsCategories.addView(separator);

        // category "all"
        addCategory(appsCategories, padding8, padding12, type, null, allName, allCount, true, false, mainTextColor, darkGrayTextColor);

        // categories
        Cursor cursorCategories = mDbAdapter.fetchAllAppsCategories(type, language);
        // On an empty cursor isAfterLast is already true after this call, so the loop below adds
        // no rows.
        cursorCategories.moveToFirst();

        for (; !cursorCategories.isAfterLast(); cursorCategories.moveToNext()) {
          // A divider goes before each category, which separates the first category from the "all"
          // row as well as categories from each other.
          IOUtils.addDivider(appsCategories, mMainActivity, false);
          final String id = cursorCategories.getString(0);
          final String name = cursorCategories.getString(1);
          final int count = cursorCategories.getInt(2);
          final int numPaidApps = cursorCategories.getInt(3);
          // Column 4 is skipped; column 5 holds the category's partner id. The row is bolded only
          // when the app has a partner id and it matches, so a null app partner id never bolds
          // anything.
          final String categoryPartnerId = cursorCategories.getString(5);
          addCategory(appsCategories, padding8, padding12, type, id, name, count, numPaidApps > 0, partnerId != null && partnerId.equals(categoryPartnerId), mainTextColor, darkGrayTextColor);
        }
        // Each inner cursor is closed per type, while the outer types cursor stays open until the
        // loop ends.
        cursorCategories.close();
      }
      cursorTypes.close();

      if (showBetaAppCategorie) {
        // category "beta apps"
        addOtherAppsCategory(appsCategories, padding8, padding12, false, false, mainTextColor, darkGrayTextColor);
      }

      // The footer explains the " *" marker that addCategory and addOtherAppsCategory append to
      // each row under the same flag.
      if (mApp.mDisplayMarketAppsInLists) {
        // ***
        // static footer / explanation (for apps from markets other than android market)
        // ***

        // separator
        separator = new LinearLayout(mMainActivity);
        separator.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
        separator.setOrientation(LinearLayout.HORIZONTAL);
        separator.setGravity(Gravity.CENTER_VERTICAL);
        separator.setPadding(padding8, 0, 0, 0);
        separator.setBackgroundResource(R.drawable.green_section_header);
        appsCategories.addView(separator);

        // container
        explanationContainer = new LinearLayout(mMainActivity);
        explanationContainer.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
        explanationContainer.setOrientation(LinearLayout.HORIZONTAL);
        explanationContainer.setGravity(Gravity.TOP);
        explanationContainer.setPadding(padding8, padding8, padding12, padding8);

        // footer (part 1)
        categoriesFooterAsterisk = new TextView(mMainActivity);
        categoriesFooterAsterisk.setLayoutParams(WRAP_CONTENT);
        categoriesFooterAsterisk.setTextColor(0xff666666);
        categoriesFooterAsterisk.setText("*");
        categoriesFooterAsterisk.setTextSize(13);
        categoriesFooterAsterisk.setPadding(0, 0, padding8, 0);
        explanationContainer.addView(categoriesFooterAsterisk);

        // footer (part 2)
        categoriesFooterText = new TextView(mMainActivity);
        categoriesFooterText.setLayoutParams(WRAP_CONTENT);
        categoriesFooterText.setTextColor(0xff666666);
        categoriesFooterText.setText(R.string.apps_categories_footer);
        categoriesFooterText.setTextSize(13);
        explanationContainer.addView(categoriesFooterText);

        appsCategories.addView(explanationContainer);
      }
    } else {
      appsCategoriesEmpty.setVisibility(View.VISIBLE);

      if (cursorTypes != null) {
        cursorTypes.close();
      }
    }
  }

  /**
   * Builds one clickable row. The tag array order {type, id, name, paidAppsExist} is the contract
   * onClick relies on when it casts the elements back.
   */
  private void addCategory(LinearLayout appsCategories, final int padding8, final int padding12, final int type, final String id, final String name, final int count, final boolean paidAppsExist, final boolean partnerCategory, final int mainTextColor, final int darkGrayTextColor) {
    boolean displayMarketExplanation = mApp.mDisplayMarketAppsInLists;

    ViewGroup.LayoutParams layoutParams;

    // container
    final LinearLayout categoryContainer = new LinearLayoutWithStatusBG(mMainActivity);
    categoryContainer.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
    categoryContainer.setOrientation(LinearLayout.HORIZONTAL);
    categoryContainer.setPadding(padding8, padding12, padding12, padding12);
    categoryContainer.setOnClickListener(this);
    categoryContainer.setTag(new Object[] {type, id, name, paidAppsExist});

    // contents (part 1)
    layoutParams = displayMarketExplanation ? WRAP_CONTENT : WRAP_CONTENT_1;
    final TextView categoryNameLeft = new TextView(mMainActivity);
    categoryNameLeft.setLayoutParams(layoutParams);
    categoryNameLeft.setTextColor(mainTextColor);
    // The "%,d" flag groups digits, so name "Games" with count 1234 reads "Games (1,234)" in a
    // locale that uses commas.
    categoryNameLeft.setText(String.format("%s (%,d)", name, count));
    if (partnerCategory) {
      categoryNameLeft.setTypeface(categoryNameLeft.getTypeface(), Typeface.BOLD);
    }
    categoryContainer.addView(categoryNameLeft);

    // contents (part 2)
    if (displayMarketExplanation) {
      TextView categoryCount = new TextView(mMainActivity);
      categoryCount.setLayoutParams(WRAP_CONTENT_1);
      categoryCount.setTextColor(darkGrayTextColor);
      categoryCount.setText(" *");
      categoryContainer.addView(categoryCount);
    }

    // contents (part 3)
    final TextView categoryNameRight = new TextView(mMainActivity);
    categoryNameRight.setLayoutParams(WRAP_CONTENT);
    categoryNameRight.setTextColor(mainTextColor);
    categoryNameRight.setGravity(Gravity.RIGHT);
    categoryNameRight.setText("»");
    categoryContainer.addView(categoryNameRight);

    appsCategories.addView(categoryContainer);
  }

  /**
   * Adds the "other" section header and a single beta row; unlike addCategory it shows no count
   * and uses a fixed tag of type 0 and id "BETAS".
   */
  private void addOtherAppsCategory(LinearLayout appsCategories, final int padding8, final int padding12, final boolean paidAppsExist, final boolean partnerCategory, final int mainTextColor, final int darkGrayTextColor) {
    ViewGroup.LayoutParams layoutParams;

    // separator
    LinearLayout separator = new LinearLayout(mMainActivity);
    separator.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
    separator.setOrientation(LinearLayout.HORIZONTAL);
    separator.setGravity(Gravity.CENTER_VERTICAL);
    separator.setPadding(padding8, 0, 0, 0);
    separator.setBackgroundResource(R.drawable.green_section_header);

    // separator contents (left)
    TextView categoriesOtherSeparatorNameLeft = new TextView(mMainActivity);
    categoriesOtherSeparatorNameLeft.setLayoutParams(WRAP_CONTENT);
    categoriesOtherSeparatorNameLeft.setTextColor(0xffffffff);
    categoriesOtherSeparatorNameLeft.setText(mMainActivity.getResources().getString(R.string.apps_categories_other));
    separator.addView(categoriesOtherSeparatorNameLeft);

    appsCategories.addView(separator);

    // contents
    final String name = mApp.getResources().getString(R.string.apps_categories_beta);
    boolean displayMarketExplanation = mApp.mDisplayMarketAppsInLists;

    // container
    LinearLayoutWithStatusBG categoryContainer = new LinearLayoutWithStatusBG(mMainActivity);
    categoryContainer.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
    categoryContainer.setOrientation(LinearLayout.HORIZONTAL);
    categoryContainer.setPadding(padding8, padding12, padding12, padding12);
    categoryContainer.setOnClickListener(this);
    categoryContainer.setTag(new Object[] {0, "BETAS", name, paidAppsExist});

    // contents (part 1)
    layoutParams = displayMarketExplanation ? WRAP_CONTENT : WRAP_CONTENT_1;
    TextView categoryNameLeft = new TextView(mMainActivity);
    categoryNameLeft.setLayoutParams(layoutParams);
    categoryNameLeft.setTextColor(mainTextColor);
    categoryNameLeft.setText(name);
    if (partnerCategory) {
      categoryNameLeft.setTypeface(categoryNameLeft.getTypeface(), Typeface.BOLD);
    }
    categoryContainer.addView(categoryNameLeft);

    // contents (part 2)
    if (displayMarketExplanation) {
      TextView categoryCount = new TextView(mMainActivity);
      categoryCount.setLayoutParams(WRAP_CONTENT_1);
      categoryCount.setTextColor(darkGrayTextColor);
      categoryCount.setText(" *");
      categoryContainer.addView(categoryCount);
    }

    // contents (part 3)
    final TextView categoryNameRight = new TextView(mMainActivity);
    categoryNameRight.setLayoutParams(WRAP_CONTENT);
    categoryNameRight.setTextColor(mainTextColor);
    categoryNameRight.setGravity(Gravity.RIGHT);
    categoryNameRight.setText("»");
    categoryContainer.addView(categoryNameRight);

    appsCategories.addView(categoryContainer);
  }
  
  @Override
  public void reloadContent() {
    mMainActivity.mApp.trackMainActivityPageView("/apps/categories");
    
    // Unlike tabSelected, there is no age check here: an update runs whenever none is already in
    // progress.
    if (mUpdating.compareAndSet(false, true)) {
      THREAD_POOL.execute(new AppsCategoryUpdater());
    }
  }

  @Override
  public void onClick(View v) {
    final Intent intent = new Intent(mMainActivity, AppsCategoryActivity.class);
    // The casts assume the tag was set by addCategory or addOtherAppsCategory; the boxed Integer
    // and Boolean are unboxed here.
    Object[] tag = (Object[])v.getTag();
    final int type = (Integer)tag[0];
    final String id = (String)tag[1];
    final String name = (String)tag[2];
    final boolean paidAppsExist = (Boolean)tag[3];
    intent.putExtra(AppsCategoryActivity.INTENT_KEY_CATEGORY_TYPE, type);
    intent.putExtra(AppsCategoryActivity.INTENT_KEY_CATEGORY_ID, id);
    intent.putExtra(AppsCategoryActivity.INTENT_KEY_CATEGORY_NAME, name);
    intent.putExtra(AppsCategoryActivity.INTENT_KEY_PAID_APPS_EXIST, paidAppsExist);
    mMainActivity.startActivityForResult(intent, REQUEST_CODE_APPS_CATEGORIES);
  }

  protected class AppsCategoryUpdater extends AbsCommAsync {

    protected AppsCategoryUpdater() {
      super(mApp, mHandler, mProgressViewController, mUpdating);
    }

    @Override
    protected String createQueryForURL(final String language) {
      // The same query string is returned whatever the language argument.
      return "app-gcl";
    }

    @Override
    protected ArrayList<NameValuePair> getPostParams(final String language) {
      ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
      Communicator.addClientModelCompatibilityInfo(postParams, mApp.mDisplayMarketAppsInLists);
      return postParams;
    }

    @Override
    protected void handleResult(JSONObject json) throws Exception {

      // Both required keys are read before the delete below, so a response lacking either throws
      // without touching the stored rows.
      final JSONArray jsonCategoryTypes = json.getJSONArray("types");
      final long timestamp = json.getLong("timestamp");

      // Stored types and categories for this language are cleared first, so categories the server
      // no longer lists disappear rather than lingering.
      mDbAdapter.deleteCategoryTypesAndCategories(mLanguage);

      final int categoryTypesCount = jsonCategoryTypes.length();
      for (int i = 0; i < categoryTypesCount; i++) {

        final JSONObject jsonCategoryType = jsonCategoryTypes.getJSONObject(i);
        final int type = jsonCategoryType.getInt("type");
        final String name = jsonCategoryType.getString("name");
        final String allName = jsonCategoryType.getString("allName");
        final int allCount = jsonCategoryType.getInt("allCount");

        mDbAdapter.addUpdateAppsType(type, mLanguage, name, allName, allCount);

        final JSONArray jsonCategories = jsonCategoryType.getJSONArray("cats");
        final int categoriesCount = jsonCategories.length();
        for (int j = 0; j < categoriesCount; j++) {

          final JSONObject jsonCategory = jsonCategories.getJSONObject(j);
          final String id = jsonCategory.getString("id");
          final String categoryName = jsonCategory.getString("name");
          final int count = jsonCategory.getInt("count");
          final int numPaidApps = jsonCategory.getInt("npa");
          final int numFreeApps = jsonCategory.getInt("nfa");
          String partnerClientName = null;
          // "client" is optional; without it a null partner name is stored, which updateView never
          // matches for bolding.
          if (jsonCategory.has("client")) {
            partnerClientName = jsonCategory.getString("client");
          }

          mDbAdapter.addUpdateAppsCategory(type, id, mLanguage, categoryName, count, numPaidApps, numFreeApps, partnerClientName);
        }
      }

      // Stores the device clock as the local time, which is the value tabSelected compares against
      // the interval, alongside the server's own timestamp.
      mDbAdapter.setAppsCategoriesLastUpdate(mLanguage, System.currentTimeMillis(), timestamp);

      // Redrawing is posted through mHandler rather than done here on the updater.
      mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW_AND_DATE, AppsCategoriesController.this));
    }

    @Override
    protected boolean handleError(final int status) {
      // A failed request still triggers the same refresh, so the view redraws from whatever data
      // is stored.
      mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW_AND_DATE, AppsCategoriesController.this));
      return false;
    }
  }
}
