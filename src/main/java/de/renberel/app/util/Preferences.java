/*
 * Loads the app's user settings from one private SharedPreferences file into public fields, shows
 * dialogs for editing them, and writes them back. The constructor fills in defaults, seeds a
 * creation timestamp and a starting currency index, and migrates an older update-check key. Other
 * code reads and changes the fields directly and calls save() to persist most of them in one
 * commit, while several setters commit a single key at once. showPreferencesDialog inflates a view
 * and keeps it in mPreferencesView, and this object handles both the dialog buttons and the
 * buttons inside that view. The save button copies widget states into the fields, calls save(),
 * notifies language and currency listeners on change, and then drops the view reference.
 */
package de.renberel.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.interfaces.OnCurrencyChangeListener;
import de.renberel.app.interfaces.OnLanguageChangeListener;
import de.renberel.appcenter.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own listener for dialog buttons (save, cancel, and the close button of follow-up
 * alerts), for dialog cancellation, and for the buttons inside the preferences layout. Dialog
 * clicks are told apart by the which code, view clicks by comparing the clicked view with the
 * stored button fields.
 */
public class Preferences implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, android.view.View.OnClickListener {
	/**
	 * Every read and write in this class opens this same file name with MODE_PRIVATE, so all keys
	 * below share one store.
	 */
	public static final String PREFERENCES_NAME = "Preferences";
	/**
	 * Keys are short strings kept in storage; renaming one leaves the old value unread, and the
	 * constructor then falls back to that setting's default.
	 */
	private static final String PREFERENCES_KEY_CONFIRM_QUIT = "cq";
	private static final String PREFERENCES_KEY_LANGUAGE = "lang";
	private static final String PREFERENCES_KEY_CURRENCY = "cur";
	private static final String PREFERENCES_KEY_HAS_BILLING_CURRENCY = "curAval";
	private static final String PREFERENCES_KEY_SELECTED_CURRENCY = "selCur";
	private static final String PREFERENCES_KEY_CREATION_DATE = "cd";
	/**
	 * Public key, written only by incInvokations here.
	 */
	public static final String PREFERENCES_KEY_INVOKATIONS = "inv";
	private static final String PREFERENCES_KEY_LAST_SYNC_DATE = "lsd";
	private static final String PREFERENCES_KEY_LAST_APP_CENTER_UPDATE_CHECK = "acuc";
	private static final String PREFERENCES_KEY_LAST_APP_CENTER_UPDATE_VERSION = "acuv";
	private static final String PREFERENCES_KEY_SYSTEM_APPS_VISIBILITY = "sav";
	private static final String PREFERENCES_KEY_START_CONTROLLER = "sc";
	private static final String PREFERENCES_KEY_LAST_SELECTED_CONTROLLER = "lsc";
	private static final String PREFERENCES_KEY_RANDOM_IMEI = "rimei";
	private static final String PREFERENCES_KEY_CUSTOM_ANDROID_ID = "caid";
	public static final String PREFERENCES_KEY_DARK_SKIN = "ds";
	private static final String PREFERENCES_KEY_NO_GEO_TARGETING = "nogt";
	private static final String PREFERENCES_KEY_SHOW_UNREAD_POSTS_ONLY = "supo";
	/**
	 * Read only during the constructor's migration of the app-update notification flag; nothing
	 * here writes it.
	 */
	private static final String PREFERENCES_KEY_UPDATE_CHECK_INTERVAL_OLD = "uci";
	private static final String PREFERENCES_KEY_BACKGROUND_UPDATE_CHECK_INTERVAL = "buci";
	private static final String PREFERENCES_KEY_NOTIFICATION_AU = "au";
	private static final String PREFERENCES_KEY_NOTIFICATION_AR = "arn";
	private static final String PREFERENCES_KEY_NOTIFICATION_AOTW = "aotwn";
	private static final String PREFERENCES_KEY_NOTIFICATION_BE = "ben";
	private static final String PREFERENCES_KEY_NOTIFICATION_TR = "trn";
	private static final String PREFERENCES_KEY_POPUP_AR = "arp";
	private static final String PREFERENCES_KEY_POPUP_AOTW = "aotwp";
	private static final String PREFERENCES_KEY_IGNORE_APPS_UPDATE = "iap";
	private static final String PREFERENCES_KEY_SHOW_FORUM_CATEGORIES_NAVIGATION_HINT = "sfcnh";
	/**
	 * save() sets this to true when the dark-skin checkbox differs from the previous value, and
	 * every construction of Preferences resets it to false, so it stays true only until the next
	 * construction.
	 */
	public static final String PREFERENCES_KEY_DARK_SKIN_JUST_CHANGED = "dsjc";
	private static final String PREFERENCES_KEY_FIX_SIZE_DOWN = "fsd3";
	private static final String PREFERENCES_KEY_FIX_SIZE_UP = "fsu3";
	
	public static final int DEFAULT_THEME_RESID = R.style.AppCenterDefaultTheme;
	public static final int DARK_THEME_RESID = R.style.AppCenterDarkTheme;
	
	public static final String PREF_THEME_RESID_ID = "theme_resid";
	
	
	/**
	 * Stored in mStartController in place of a controller's simple class name to mean "reopen the
	 * last selected tab"; it must not equal any controller class name.
	 */
	public static final String START_CONTROLLER_LAST = "last";
	
	/**
	 * The first entry is the fallback for an unsupported locale. Order must match
	 * LANGUAGE_RES_IDS, because the dialog fills its spinner from that array and the save handler
	 * maps the spinner position back through this one.
	 */
	public static final String[] SUPPORTED_LANGUAGES = {"en", "de", "es", "fr", "pt", "ru", "it", "tr"};
	private static final int[] LANGUAGE_RES_IDS = {
		R.string.prefs_lang_en, R.string.prefs_lang_de, 
		R.string.prefs_lang_es, R.string.prefs_lang_fr, 
		R.string.prefs_lang_pt, R.string.prefs_lang_ru,
		R.string.prefs_lang_it, R.string.prefs_lang_tr
	};
	/**
	 * Position 0 is the "original currency" entry and makes getCurrencyCode return null. The other
	 * entries' text is compared with the ISO code of the default locale's currency in the
	 * constructor and is returned by getCurrencyCode, so each must be the bare code.
	 */
	private static final int[] CURRENCY_RES_IDS = {
		R.string.prefs_curr_orig, R.string.prefs_curr_eur,
		R.string.prefs_curr_usd,  R.string.prefs_curr_gbp,
		R.string.prefs_curr_jpy };
	/**
	 * Two-entry list shown instead of CURRENCY_RES_IDS while mHasBillingCurrency is true: position
	 * 0 is original currency, position 1 the own currency.
	 */
	private static final int[] BILLING_CURRENCY_RES_IDS = {
		R.string.prefs_curr_orig, R.string.prefs_curr_own };

	/**
	 * Milliseconds: 3,600,000 (1 h), 43,200,000 (12 h) and 86,400,000 (24 h). The notification
	 * dialog maps spinner positions to these by index, so the spinner entries must follow the same
	 * order.
	 */
	protected static final long[] UPDATE_CHECK_INTERVALS = {
		1000 * 60 * 60, 1000 * 60 * 60 * 12, 1000 * 60 * 60 * 24};
	
	/**
	 * These values are used directly as positions of sysAppsVisibilitySpinner, both when selecting
	 * and when reading it back.
	 */
	public static final int SYSTEM_APPS_VISIBILITY_NO = 0;
	public static final int SYSTEM_APPS_VISIBILITY_YES = 1;
	public static final int SYSTEM_APPS_VISIBILITY_SEPARAT = 2;
	
	private final RenbeRelApp mApp;
	/**
	 * Listeners are kept in registration order; add does not check for duplicates, so a listener
	 * added twice is notified twice.
	 */
	private final ArrayList<OnLanguageChangeListener> onLanguageChangeListeners = new ArrayList<OnLanguageChangeListener>();
	private final ArrayList<OnCurrencyChangeListener> onCurrencyChangeListeners = new ArrayList<OnCurrencyChangeListener>();
	
	/**
	 * Set once by the constructor, from storage or from the clock on first run.
	 */
	public long mCreationDate;
	public int mInvokations;
	public String mStartController;
	public String mLastSelectedController;
	public String mLanguage;
	public boolean mHasBillingCurrency;
	public boolean mConfirmQuit;
	public long mLastSyncDate;
	public long mLastAppCenterUpdateCheck;
	public int mLastAppCenterUpdateVersion;
	public boolean mDarkSkin;
	/**
	 * The dialog keeps these mutually exclusive: workaround spinner position 0 clears both, 1 sets
	 * only down, 2 sets only up.
	 */
	public boolean mFixSizeDown = false;
	public boolean mFixSizeUp = false;
	
	public boolean mAppUpdateNotificationEnabled;
	public boolean mAppRecommendationNotificationEnabled;
	public boolean mAotwNotificationEnabled;
	public boolean mBlogEntryNotificationEnabled;
	public boolean mTestReportNotificationEnabled;
	public boolean mAppRecommendationPopupEnabled;
	public boolean mAotwPopupEnabled;
	/**
	 * This initializer is overwritten in the constructor, which also guarantees a value of at
	 * least one hour.
	 */
	public long mBackgroundUpdateCheckInterval = 3600000L;
	/**
	 * Comma-terminated list such as "id1,id2,", or null when nothing has been stored.
	 */
	public String mIgnoreUpdateNotificationsForApps;
	
	public int mSystemAppsVisibility = SYSTEM_APPS_VISIBILITY_SEPARAT;
	public boolean mNoGeoTargeting = false;
	public boolean mShowUnreadPostsOnly = false;
	public int[] mNavigationResIds;
	public Controller[] mNavigationControllers;
	public boolean mShowForumCategoriesNavigationHint;
	
	/**
	 * Set to true by the save button when currency position 0 is chosen, or directly by
	 * setShowOriginalCurrency.
	 */
	private boolean mShowOriginalCurrency;
	/**
	 * Index into whichever list getCurrencies returned when it was chosen; 0 means original
	 * currency in both lists.
	 */
	private int mSelectedCurrency;
	/**
	 * Read once from storage; final, so it stays the same for this object's life.
	 */
	private final String mRandomIMEI;
	/**
	 * Null until getCreateCustomAndroidId creates and stores a value, or until one is loaded from
	 * storage.
	 */
	private String mCustomAndroidID;
	
	/**
	 * These view fields belong to the open preferences dialog. mPreferencesView and the account
	 * and system-info buttons are cleared when it closes, and buildCurrencySpinner and
	 * disableCurrencySpinner test mCurrencySpinner for null before use.
	 */
	private View mPreferencesView;
	private Button mAccountDataButton;
	private Spinner mCurrencySpinner;
	private Button mStorageSettingsButton;
	private Button mSysInfoButton;
	private Button mEditNotificationsButton;
	/**
	 * Context from the last showPreferencesDialog call, used to build the follow-up alerts and to
	 * reschedule the background alarm after notification changes.
	 */
	protected Context mCallerContext;
	
	/**
	 * Density captured when the dialog is shown; the save handler reads the workaround spinner
	 * only when this is not 1, the same case in which the spinner was made visible.
	 */
	private float mDensity;
	
	public Preferences(final RenbeRelApp app) {
		mApp = app;
		SharedPreferences settings = app.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
		
		//invokations
		mCreationDate = settings.getLong(PREFERENCES_KEY_CREATION_DATE, 0);
		// 0 means no stored creation date, so the first run stores the current time immediately
		// and later loads keep that original value.
		if (mCreationDate == 0) {
			mCreationDate = System.currentTimeMillis();
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(PREFERENCES_KEY_CREATION_DATE, mCreationDate);
			editor.commit();	
		}
		mInvokations = settings.getInt(PREFERENCES_KEY_INVOKATIONS, 0);
		
		//other
		mStartController = settings.getString(PREFERENCES_KEY_START_CONTROLLER, null);
		mLastSelectedController = settings.getString(PREFERENCES_KEY_LAST_SELECTED_CONTROLLER, null);
		
		// Null when never saved, in which case the device locale's language code is used; for
		// example a German locale gives "de". The loop below then replaces an unsupported code
		// such as "nl" with "en", the first entry.
		mLanguage = settings.getString(PREFERENCES_KEY_LANGUAGE, null);
		if (mLanguage == null) {
			mLanguage = Locale.getDefault().getLanguage();
		}
		boolean supported = false;
		for (String lang : SUPPORTED_LANGUAGES) {
			if (lang.equals(mLanguage)) {
				supported = true;
				break;
			}
		}
		if (!supported) {
			mLanguage = SUPPORTED_LANGUAGES[0];
		}
		mShowOriginalCurrency = settings.getBoolean(PREFERENCES_KEY_CURRENCY, false);
		// First run only: picks the starting currency by matching the default locale's currency
		// code against the currency strings. Currency.getInstance throws for locales without a
		// supported country, and the empty catch then keeps "EUR".
		if (!settings.contains(PREFERENCES_KEY_SELECTED_CURRENCY)) {		
			String systemCurrencyCode = "EUR";
			try {
				systemCurrencyCode = java.util.Currency.getInstance(Locale.getDefault()).getCurrencyCode();
			} catch (Exception e) {}
			int i;
			// When nothing matches, i ends at CURRENCY_RES_IDS.length (5) and is reset to 0 below,
			// which selects original currency.
			for (i=0; i<CURRENCY_RES_IDS.length; ++i) {
				String currencyCode = mApp.getResources().getString(CURRENCY_RES_IDS[i]);
				if (currencyCode.equals(systemCurrencyCode))
					break;
			}
			SharedPreferences.Editor editor = settings.edit();
			if (i >= CURRENCY_RES_IDS.length)
				i = 0;
			editor.putInt(PREFERENCES_KEY_SELECTED_CURRENCY, i);
			// Billing currency always starts as unavailable on first run; setHasBillingCurrency
			// changes it later.
			editor.putBoolean(PREFERENCES_KEY_HAS_BILLING_CURRENCY, false);
			mHasBillingCurrency = false;
			editor.commit();
		} else {
			mHasBillingCurrency = settings.getBoolean(PREFERENCES_KEY_HAS_BILLING_CURRENCY, false);
		}
		// Read back from storage so both branches above end with the same value in
		// mSelectedCurrency.
		mSelectedCurrency = settings.getInt(PREFERENCES_KEY_SELECTED_CURRENCY, 0);
		mConfirmQuit = settings.getBoolean(PREFERENCES_KEY_CONFIRM_QUIT, true);
		mRandomIMEI = settings.getString(PREFERENCES_KEY_RANDOM_IMEI, null);
		mCustomAndroidID = settings.getString(PREFERENCES_KEY_CUSTOM_ANDROID_ID, null);
		mShowForumCategoriesNavigationHint = settings.getBoolean(PREFERENCES_KEY_SHOW_FORUM_CATEGORIES_NAVIGATION_HINT, true);
		mFixSizeDown = settings.getBoolean(PREFERENCES_KEY_FIX_SIZE_DOWN, false);
		mFixSizeUp = settings.getBoolean(PREFERENCES_KEY_FIX_SIZE_UP, false);
		mLastSyncDate = settings.getLong(PREFERENCES_KEY_LAST_SYNC_DATE, 0);
		mLastAppCenterUpdateCheck = settings.getLong(PREFERENCES_KEY_LAST_APP_CENTER_UPDATE_CHECK, 0);
		mLastAppCenterUpdateVersion = settings.getInt(PREFERENCES_KEY_LAST_APP_CENTER_UPDATE_VERSION, 0);
		mSystemAppsVisibility = settings.getInt(PREFERENCES_KEY_SYSTEM_APPS_VISIBILITY, SYSTEM_APPS_VISIBILITY_SEPARAT);
		mDarkSkin = settings.getBoolean(PREFERENCES_KEY_DARK_SKIN, false);
		mNoGeoTargeting = settings.getBoolean(PREFERENCES_KEY_NO_GEO_TARGETING, false);
		mShowUnreadPostsOnly = settings.getBoolean(PREFERENCES_KEY_SHOW_UNREAD_POSTS_ONLY, false);
		
		//notifications
		if (settings.contains(PREFERENCES_KEY_NOTIFICATION_AU)) {
			mAppUpdateNotificationEnabled = settings.getBoolean(PREFERENCES_KEY_NOTIFICATION_AU, true);
		} else if (settings.contains(PREFERENCES_KEY_UPDATE_CHECK_INTERVAL_OLD)) {
			long oldSetting = settings.getLong(PREFERENCES_KEY_UPDATE_CHECK_INTERVAL_OLD, 60*60*1000);
			mAppUpdateNotificationEnabled = oldSetting != -1;
			settings.edit().putBoolean(PREFERENCES_KEY_NOTIFICATION_AU, mAppUpdateNotificationEnabled).commit();
		} else {
			mAppUpdateNotificationEnabled = true;
		}
		mAppRecommendationNotificationEnabled = settings.getBoolean(PREFERENCES_KEY_NOTIFICATION_AR, false);
		mAotwNotificationEnabled = settings.getBoolean(PREFERENCES_KEY_NOTIFICATION_AOTW, false);
		mBlogEntryNotificationEnabled = settings.getBoolean(PREFERENCES_KEY_NOTIFICATION_BE, false);
		mTestReportNotificationEnabled = settings.getBoolean(PREFERENCES_KEY_NOTIFICATION_TR, false);
		mAppRecommendationPopupEnabled = settings.getBoolean(PREFERENCES_KEY_POPUP_AR, true);
		mAotwPopupEnabled = settings.getBoolean(PREFERENCES_KEY_POPUP_AOTW, false);
		// Defaults to 12 hours. A stored value below one hour, for example 600,000 ms, is raised
		// to 3,600,000 in memory and is written back only on the next save().
		mBackgroundUpdateCheckInterval = settings.getLong(PREFERENCES_KEY_BACKGROUND_UPDATE_CHECK_INTERVAL, 1000 * 60 * 60 * 12);
		if (mBackgroundUpdateCheckInterval < 3600000)
			mBackgroundUpdateCheckInterval = 3600000;
		mIgnoreUpdateNotificationsForApps = settings.getString(PREFERENCES_KEY_IGNORE_APPS_UPDATE, null);

		// Clears the dark-skin-changed flag on every construction, so it reports a change only
		// until the next time this class is built.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCES_KEY_DARK_SKIN_JUST_CHANGED, false);
		editor.commit();
	}
	
	/**
	 * Callers must assign mNavigationControllers and mNavigationResIds, with matching lengths,
	 * before calling this, since the start-tab loop reads both at the same index. Widgets are
	 * filled from the current fields, and nothing changes until the save button is pressed.
	 */
	public void showPreferencesDialog(final Context context) {
		mPreferencesView = View.inflate(context, R.layout.preferences, null);
		
		//confirmQuit
		CheckBox confirmQuit = (CheckBox) mPreferencesView.findViewById(R.id.confirmQuit);
		confirmQuit.setChecked(mConfirmQuit);
		
		//language
		Spinner languages = (Spinner) mPreferencesView.findViewById(R.id.languageSpinner);	
		ArrayAdapter<String> languagesAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		int selectedPosition = 0;
		// Spinner positions follow LANGUAGE_RES_IDS; if mLanguage matches no entry, position 0
		// stays selected.
		for (int i=0; i<LANGUAGE_RES_IDS.length; ++i) {
			languagesAdapter.add(context.getResources().getString(LANGUAGE_RES_IDS[i]));
			if (Preferences.SUPPORTED_LANGUAGES[i].equals(mLanguage)) {
				selectedPosition = i;
			}
		}
		languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languages.setAdapter(languagesAdapter);	
		languages.setSelection(selectedPosition);
		
		//account data
		mAccountDataButton = (Button) mPreferencesView.findViewById(R.id.accountDataButton);
		mAccountDataButton.setOnClickListener(this);
		
		//currency
		final TextView currencyText = (TextView)mPreferencesView.findViewById(R.id.currencyText);
		mCurrencySpinner = (Spinner)mPreferencesView.findViewById(R.id.currencySpinner);
		// Needs mCurrencySpinner assigned on the previous line, because buildCurrencySpinner
		// returns early when it is null.
		buildCurrencySpinner();
		mCurrencySpinner.setEnabled(true);	
		mCurrencySpinner.setVisibility(View.VISIBLE);
		currencyText.setVisibility(View.VISIBLE);
		
		//dark skin
		CheckBox darkSkin = (CheckBox) mPreferencesView.findViewById(R.id.darkSkin);
		darkSkin.setChecked(mDarkSkin);
	
		//EXTERNAL STORAGE
		mStorageSettingsButton = (Button) mPreferencesView.findViewById(R.id.storageSettingsButton);
		mStorageSettingsButton.setOnClickListener(this);
		
		//SYSTEM INFO
		mSysInfoButton = (Button) mPreferencesView.findViewById(R.id.sysInfoButton);
		mSysInfoButton.setOnClickListener(this);
		
		mEditNotificationsButton = (Button) mPreferencesView.findViewById(R.id.editNotificationsButton);
		mEditNotificationsButton.setOnClickListener(this);
		
		CheckBox noGeoTargeting = (CheckBox) mPreferencesView.findViewById(R.id.noGeoTargeting);
		noGeoTargeting.setChecked(mNoGeoTargeting);

		CheckBox showUnreadPostsOnly = (CheckBox) mPreferencesView.findViewById(R.id.showUnreadPostsOnly);
		showUnreadPostsOnly.setChecked(mShowUnreadPostsOnly);
		
		Spinner startTabSpinner = (Spinner) mPreferencesView.findViewById(R.id.startTabSpinner);	
		ArrayAdapter<String> startTabAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		selectedPosition = 0;
		// With three controllers, positions 0 to 2 hold their names and position 3 is the "last
		// tab" entry added after the loop. Matching uses the class simple name, the same form the
		// save handler stores.
		for (int i=0; i<mNavigationControllers.length; ++i) {
			startTabAdapter.add(context.getResources().getString(mNavigationResIds[i]));
			if (mNavigationControllers[i].getClass().getSimpleName().equals(mStartController))
				selectedPosition = i;
		}
		startTabAdapter.add(context.getResources().getString(R.string.prefs_startWithLastTab));
		if (START_CONTROLLER_LAST.equals(mStartController))
			selectedPosition = mNavigationControllers.length;
		startTabAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		startTabSpinner.setAdapter(startTabAdapter);	
		startTabSpinner.setSelection(selectedPosition);
		
		Spinner sysAppsVisibilitySpinner = (Spinner) mPreferencesView.findViewById(R.id.sysAppsVisibilitySpinner);
		// Works only because the SYSTEM_APPS_VISIBILITY constants equal their spinner positions.
		sysAppsVisibilitySpinner.setSelection(mSystemAppsVisibility);
		
		TextView webviewBugLabel = (TextView) mPreferencesView.findViewById(R.id.webviewBugLabel);
		Spinner webviewBugSpinner = (Spinner) mPreferencesView.findViewById(R.id.webviewBugSpinner);
		// At density 1 the webview workaround is hidden and both flags are cleared in memory, to
		// be persisted on the next save(). Otherwise the spinner shows 1 for down, 2 for up, 0 for
		// neither; down is checked first, so if both were true it shows 1.
		mDensity = context.getResources().getDisplayMetrics().density;
		if (mDensity != 1f) {
			webviewBugLabel.setVisibility(View.VISIBLE);
			webviewBugSpinner.setVisibility(View.VISIBLE);
			webviewBugSpinner.setSelection(mFixSizeDown ? 1 : mFixSizeUp ? 2 : 0);
		} else {
			webviewBugLabel.setVisibility(View.GONE);
			webviewBugSpinner.setVisibility(View.GONE);
			mFixSizeDown = false;
			mFixSizeUp = false;
		}
		
		// Both buttons route to onClick(DialogInterface, int), and dismissing with back or a tap
		// outside routes to onCancel, which discards edits.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.prefs_title);
		alert.setView(mPreferencesView);
		alert.setPositiveButton(R.string.button_save, this);
		alert.setNegativeButton(R.string.button_cancel, this);
		alert.setOnCancelListener(this);
		alert.show();
		
		// Stored after show(); the follow-up alerts in onClick and the notification alarm setup
		// use it later.
		mCallerContext = context;
	}
	
	/**
	 * The list depends on mHasBillingCurrency. With billing, any nonzero stored index is shown as
	 * position 1, so stored index 3 selects the "own" entry; without billing the index is used as
	 * is. The adapter uses the application context rather than the dialog's.
	 */
	private void buildCurrencySpinner() {
		if (null == mCurrencySpinner) 
			return;
		
		Context context = mApp.getApplicationContext();
		
		ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		int[] currencies = getCurrencies();
		for (int i=0; i<currencies.length; ++i) {
			currencyAdapter.add(mApp.getResources().getString(currencies[i]));
		}
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCurrencySpinner.setAdapter(currencyAdapter);	
		
		int currencyIdx;
		if (mHasBillingCurrency) {
			if (mSelectedCurrency == 0) {
				currencyIdx = 0;
			} else {
				currencyIdx = 1;
			}
		} else {
			currencyIdx = mSelectedCurrency;
		}
		
		mCurrencySpinner.setSelection(currencyIdx);
	}

	/**
	 * Writes most fields in one commit. While the dialog is open it also reads the dark-skin
	 * checkbox, so it must run before mPreferencesView is cleared. Invocations, creation date,
	 * last selected controller, the ignore list, the billing flag and the custom id are not
	 * written here; their own methods commit them.
	 */
	public void save() {
		SharedPreferences settings = mApp.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCES_KEY_CONFIRM_QUIT, mConfirmQuit);
		editor.putString(PREFERENCES_KEY_LANGUAGE, mLanguage);
		editor.putInt(PREFERENCES_KEY_SELECTED_CURRENCY, mSelectedCurrency);
		editor.putBoolean(PREFERENCES_KEY_CURRENCY, mShowOriginalCurrency);
		
		// Captured before the checkbox value replaces mDarkSkin, so a change can be detected and
		// flagged.
		boolean oldDarkSkinCb = mDarkSkin;
		if (null != mPreferencesView) {
			CheckBox darkSkinCb = (CheckBox) mPreferencesView.findViewById(R.id.darkSkin);
			mDarkSkin = darkSkinCb.isChecked();
			if (oldDarkSkinCb != mDarkSkin) {
				editor.putBoolean(PREFERENCES_KEY_DARK_SKIN_JUST_CHANGED, true);
			}
		}
		
		editor.putBoolean(PREFERENCES_KEY_DARK_SKIN, mDarkSkin);
		
		editor.putBoolean(PREFERENCES_KEY_NOTIFICATION_AU, mAppUpdateNotificationEnabled);
		editor.putBoolean(PREFERENCES_KEY_NOTIFICATION_AR, mAppRecommendationNotificationEnabled);
		editor.putBoolean(PREFERENCES_KEY_NOTIFICATION_AOTW, mAotwNotificationEnabled);
		editor.putBoolean(PREFERENCES_KEY_NOTIFICATION_BE, mBlogEntryNotificationEnabled);
		editor.putBoolean(PREFERENCES_KEY_NOTIFICATION_TR, mTestReportNotificationEnabled);
		editor.putBoolean(PREFERENCES_KEY_POPUP_AR, mAppRecommendationPopupEnabled);
		editor.putBoolean(PREFERENCES_KEY_POPUP_AOTW, mAotwPopupEnabled);
		editor.putLong(PREFERENCES_KEY_BACKGROUND_UPDATE_CHECK_INTERVAL, mBackgroundUpdateCheckInterval);
		
		editor.putBoolean(PREFERENCES_KEY_NO_GEO_TARGETING, mNoGeoTargeting);
		editor.putBoolean(PREFERENCES_KEY_SHOW_UNREAD_POSTS_ONLY, mShowUnreadPostsOnly);
		editor.putString(PREFERENCES_KEY_START_CONTROLLER, mStartController);
		editor.putInt(PREFERENCES_KEY_SYSTEM_APPS_VISIBILITY, mSystemAppsVisibility);
		editor.putBoolean(PREFERENCES_KEY_FIX_SIZE_DOWN, mFixSizeDown);
		editor.putBoolean(PREFERENCES_KEY_FIX_SIZE_UP, mFixSizeUp);
		editor.putBoolean(PREFERENCES_KEY_SHOW_FORUM_CATEGORIES_NAVIGATION_HINT, mShowForumCategoriesNavigationHint);
		editor.putLong(PREFERENCES_KEY_LAST_SYNC_DATE, mLastSyncDate);
		editor.putLong(PREFERENCES_KEY_LAST_APP_CENTER_UPDATE_CHECK, mLastAppCenterUpdateCheck);
		editor.putInt(PREFERENCES_KEY_LAST_APP_CENTER_UPDATE_VERSION, mLastAppCenterUpdateVersion);
		editor.commit();
	}
	
	public void addOnLanguageChangeListener(OnLanguageChangeListener listener) {
		onLanguageChangeListeners.add(listener);
	}
	
	public void removeOnLanguageChangeListener(OnLanguageChangeListener listener) {
		onLanguageChangeListeners.remove(listener);
	}
	
	public void addOnCurrencyChangeListener(OnCurrencyChangeListener listener) {
		onCurrencyChangeListeners.add(listener);
	}
	
	public void removeOnCurrencyChangeListener(OnCurrencyChangeListener listener) {
		onCurrencyChangeListeners.remove(listener);
	}
	
	/**
	 * Calls every registered currency listener in registration order; the save button calls this
	 * when the currency position changes, and other code may call it too.
	 */
	public void fireOnCurrencyChange() {
		for (OnCurrencyChangeListener l : onCurrencyChangeListeners) {
			l.onCurrencyChange();
		}
	}
	
	public String getRandomIMEI() {
		return mRandomIMEI;
	}
	
	/**
	 * Returns the stored id when one exists, so d2 only affects the prefix on first creation.
	 * Math.random() in [0,1) times Long.MAX_VALUE, cast to long, is never negative; for example
	 * 0.5 gives 2^62 and the id "rand_4000000000000000". The id is committed at once, so later
	 * calls and restarts return the same value.
	 */
	public String getCreateCustomAndroidId(boolean d2) {
		if (mCustomAndroidID != null) {
			return mCustomAndroidID;
		} else { 
			long randomAndroidId = (long) (Math.random() * Long.MAX_VALUE);
			mCustomAndroidID = (d2 ? "d2_" : "rand_") + Long.toHexString(randomAndroidId);
			SharedPreferences settings = mApp.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			settings.edit().putString(PREFERENCES_KEY_CUSTOM_ANDROID_ID, mCustomAndroidID).commit();
			
			return mCustomAndroidID;
		}
	}

	/**
	 * Only the positive button copies widget states back. Every button, including the neutral
	 * close of the follow-up alerts, ends by clearing the view references.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {	
			CheckBox confirmQuit = (CheckBox) mPreferencesView.findViewById(R.id.confirmQuit);
			mConfirmQuit = confirmQuit.isChecked();
			Spinner languages = (Spinner) mPreferencesView.findViewById(R.id.languageSpinner);
			// The spinner position indexes SUPPORTED_LANGUAGES directly; listeners receive the new
			// code only when it differs from the current one.
			String newLanguage = Preferences.SUPPORTED_LANGUAGES[languages.getSelectedItemPosition()];
			if (!newLanguage.equals(mLanguage)) {
				mLanguage = newLanguage;
				for (OnLanguageChangeListener listener : onLanguageChangeListeners) {
					listener.onLanguageChange(mLanguage);
				}
			}
			Spinner currency = (Spinner) mPreferencesView.findViewById(R.id.currencySpinner);
			// The position refers to the list currently shown, so with billing currency it is 0 or
			// 1. Position 0 turns on original currency, and any change notifies the currency
			// listeners.
			int selectedCurrency = currency.getSelectedItemPosition();
			if (selectedCurrency != mSelectedCurrency) {
				mSelectedCurrency = selectedCurrency;
				mShowOriginalCurrency = selectedCurrency == 0;
				fireOnCurrencyChange();
			}
			
			// Old values are captured here because save() below overwrites mDarkSkin from the
			// checkbox, and the comparisons after it need the value from before.
			boolean oldDarkSkinCb = mDarkSkin;
			boolean oldNoGeoTargetingCb = mNoGeoTargeting;
			CheckBox noGeoTargeting = (CheckBox) mPreferencesView.findViewById(R.id.noGeoTargeting);
			mNoGeoTargeting = noGeoTargeting.isChecked();
			CheckBox showUnreadPostsOnly = (CheckBox) mPreferencesView.findViewById(R.id.showUnreadPostsOnly);
			mShowUnreadPostsOnly = showUnreadPostsOnly.isChecked();
			Spinner sysAppsVisibilitySpinner = (Spinner) mPreferencesView.findViewById(R.id.sysAppsVisibilitySpinner);
			mSystemAppsVisibility = sysAppsVisibilitySpinner.getSelectedItemPosition();

			boolean fixSizeChanged = false;
			// Matches the visibility decision made in showPreferencesDialog, so a hidden spinner
			// is never read.
			if (mDensity != 1) {
				Spinner webviewBugSpinner = (Spinner) mPreferencesView.findViewById(R.id.webviewBugSpinner);
				int webviewBugWorkaround = webviewBugSpinner.getSelectedItemPosition();
				boolean fixSizeDown = webviewBugWorkaround == 1;
				boolean fixSizeUp = webviewBugWorkaround == 2;
				fixSizeChanged = (fixSizeDown != mFixSizeDown || fixSizeUp != mFixSizeUp);
				mFixSizeDown = fixSizeDown;
				mFixSizeUp = fixSizeUp;
			}
			
			Spinner startTabSpinner = (Spinner) mPreferencesView.findViewById(R.id.startTabSpinner);
			int startTabIndex = startTabSpinner.getSelectedItemPosition();
			// Any position past the controllers, which is the last entry, maps to
			// START_CONTROLLER_LAST.
			if (startTabIndex < mNavigationControllers.length)
				mStartController = mNavigationControllers[startTabIndex].getClass().getSimpleName();
			else
				mStartController = START_CONTROLLER_LAST;
			// Must come before mPreferencesView is nulled at the end, because save() reads the
			// dark-skin checkbox from it.
			save();
			
			// These alerts pass this object as listener; closing one reaches onClick with
			// BUTTON_NEUTRAL, which only clears the already-null references.
			if (oldDarkSkinCb != mDarkSkin) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mCallerContext);
				alert.setTitle(R.string.attention);
				alert.setMessage(R.string.prefs_darkSkin_changed_msg);
				alert.setNeutralButton(R.string.button_close, this);
				alert.show();
			}
			
			if (fixSizeChanged) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mCallerContext);
				alert.setTitle(R.string.prefs_webViewBug_changed_title);
				alert.setMessage(R.string.prefs_webViewBug_changed_msg);
				alert.setNeutralButton(R.string.button_close, this);
				alert.show();
			}
			
			// The location service is bound or unbound only when the checkbox actually changed.
			if (oldNoGeoTargetingCb != mNoGeoTargeting) {
				if (mNoGeoTargeting) {
					mApp.mCommunicator.unbindLocationService();
				} else {
					mApp.mCommunicator.bindLocationService();
				}
			}
		}
		
		// With the view cleared, a later save() skips the checkbox read and keeps mDarkSkin as it
		// is.
		mPreferencesView = null;
		mAccountDataButton = null;
		mSysInfoButton = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mPreferencesView = null;
		mAccountDataButton = null;
		mSysInfoButton = null;
	}

	@Override
	public void onClick(final View v) {
		final Context context = v.getContext();
		
		if (v == mAccountDataButton) { //ACCOUNT DATA
			mApp.mAccountPrefs.showDialog(context, null);
			
		} else if (v == mStorageSettingsButton) { //EXTERNAL STORAGE
			mApp.mStorageSettings.showDialog(context);
			
		} else if (v == mSysInfoButton) { //SYSTEM INFO
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			// density times 160 gives the dpi value; for example density 2.0 gives 320.
			String msg = context.getResources().getString(R.string.sys_info_body,
					mApp.mVersionName, mApp.mVersionCode, mApp.getPackageName(),
					android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, android.os.Build.BRAND,
					android.os.Build.DEVICE, android.os.Build.DISPLAY, android.os.Build.FINGERPRINT,
					android.os.Build.ID, android.os.Build.MANUFACTURER, android.os.Build.PRODUCT,
					dm.widthPixels, dm.heightPixels, (int)(dm.density * 160), dm.density);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.sys_info_title);
			alert.setMessage(msg);
			alert.setPositiveButton(R.string.button_close, null);
			alert.show();
		} else if (v == mEditNotificationsButton) { //EDIT NOTIFICATIONS
			showNotificationPreferencesDialog(context, R.string.prefs_editNotifications_h, false);
		}
	}
	
	/**
	 * With showPrompt true, the prompt and footer are shown, the app-update checkbox, popups and
	 * interval controls are hidden, and app recommendations are pre-checked. Hidden checkboxes
	 * still hold the current values and are read back on save, so those settings are kept.
	 */
	public void showNotificationPreferencesDialog(final Context context, final int titleId, final boolean showPrompt) {
		final View notificationView = View.inflate(context, R.layout.notifications_preferences, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(titleId);
		alert.setView(notificationView);
		
		final int show = showPrompt ? View.VISIBLE : View.GONE;
		final int hide = showPrompt ? View.GONE : View.VISIBLE;
		
		View prompt = notificationView.findViewById(R.id.promptMsg);
		prompt.setVisibility(show);
		
		View pushNotificationsLabel = notificationView.findViewById(R.id.pushNotificationsLabel);
		pushNotificationsLabel.setVisibility(hide);
		
		CheckBox auNotification = (CheckBox) notificationView.findViewById(R.id.auNotification);
		auNotification.setChecked(mAppUpdateNotificationEnabled);
		auNotification.setVisibility(hide);
		
		CheckBox arNotification = (CheckBox) notificationView.findViewById(R.id.arNotification);
		arNotification.setChecked(showPrompt || mAppRecommendationNotificationEnabled);
		
		CheckBox aotwNotification = (CheckBox) notificationView.findViewById(R.id.aotwNotification);
		aotwNotification.setChecked(mAotwNotificationEnabled);
		
		CheckBox beNotification = (CheckBox) notificationView.findViewById(R.id.beNotification);
		beNotification.setChecked(mBlogEntryNotificationEnabled);
		
		CheckBox trNotification = (CheckBox) notificationView.findViewById(R.id.trNotification);
		trNotification.setChecked(mTestReportNotificationEnabled);
		
		View popupNotificationsLabel = notificationView.findViewById(R.id.popupNotificationsLabel);
		popupNotificationsLabel.setVisibility(hide);
		
		CheckBox arPopup = (CheckBox) notificationView.findViewById(R.id.arPopup);
		arPopup.setChecked(mAppRecommendationPopupEnabled);
		arPopup.setVisibility(hide);
		
		CheckBox aotwPopUp = (CheckBox) notificationView.findViewById(R.id.aotwPopUp);
		aotwPopUp.setChecked(mAotwPopupEnabled);
		aotwPopUp.setVisibility(hide);
		
		View updateCheckIntervalLabel = notificationView.findViewById(R.id.updateCheckIntervalLabel);
		updateCheckIntervalLabel.setVisibility(hide);
		
		Spinner backgroundUpdateCheckIntervalSpinner = (Spinner) notificationView.findViewById(R.id.backgroundUpdateCheckIntervalSpinner);
		// If the interval is not one of the three entries, no selection is made and the spinner
		// keeps its layout's initial position, which is what gets stored if the user saves.
		for (int i=0; i<Preferences.UPDATE_CHECK_INTERVALS.length; ++i) {
			if (Preferences.UPDATE_CHECK_INTERVALS[i] == mBackgroundUpdateCheckInterval) {
				backgroundUpdateCheckIntervalSpinner.setSelection(i);
				break;
			}
		}
		backgroundUpdateCheckIntervalSpinner.setVisibility(hide);
		
		View notificationSettingsFooter = notificationView.findViewById(R.id.notificationSettingsFooter);
		notificationSettingsFooter.setVisibility(show);
		
		// XOR against the current field detects a toggle of app-update notifications before the
		// field is overwritten. The alarm is rescheduled through mCallerContext only when that
		// toggle or the interval changed.
		android.content.DialogInterface.OnClickListener editNotificationsListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				boolean saveAndUpdateAlarms = false;
				if (DialogInterface.BUTTON_POSITIVE == button) {
					CheckBox auNotification = (CheckBox) notificationView.findViewById(R.id.auNotification);
					saveAndUpdateAlarms = (auNotification.isChecked() ^ mAppUpdateNotificationEnabled);
					mAppUpdateNotificationEnabled = auNotification.isChecked();
					
					CheckBox arNotification = (CheckBox) notificationView.findViewById(R.id.arNotification);
					mAppRecommendationNotificationEnabled = arNotification.isChecked();
					
					CheckBox aotwNotification = (CheckBox) notificationView.findViewById(R.id.aotwNotification);
					mAotwNotificationEnabled = aotwNotification.isChecked();
					
					CheckBox beNotification = (CheckBox) notificationView.findViewById(R.id.beNotification);
					mBlogEntryNotificationEnabled = beNotification.isChecked();
					
					CheckBox trNotification = (CheckBox) notificationView.findViewById(R.id.trNotification);
					mTestReportNotificationEnabled = trNotification.isChecked();
					
					CheckBox arPopup = (CheckBox) notificationView.findViewById(R.id.arPopup);
					mAppRecommendationPopupEnabled = arPopup.isChecked();
					
					CheckBox aotwPopUp = (CheckBox) notificationView.findViewById(R.id.aotwPopUp);
					mAotwPopupEnabled = aotwPopUp.isChecked();
					
					Spinner backgroundUpdateCheckIntervalSpinner = (Spinner) notificationView.findViewById(R.id.backgroundUpdateCheckIntervalSpinner);
					int idx = backgroundUpdateCheckIntervalSpinner.getSelectedItemPosition();
					// The spinner position indexes UPDATE_CHECK_INTERVALS, so its entries must
					// follow that array's order.
					saveAndUpdateAlarms |= (Preferences.UPDATE_CHECK_INTERVALS[idx] != mBackgroundUpdateCheckInterval);
					mBackgroundUpdateCheckInterval = Preferences.UPDATE_CHECK_INTERVALS[idx];
					
					save();
					if (saveAndUpdateAlarms) {
						BootCompletedBroadcastReceiver.setupAlarm(mCallerContext);
					}
					
				} else if (DialogInterface.BUTTON_NEGATIVE == button) {
					// This builder sets no cancel listener, so cancelling only closes the dialog
					// and leaves every field unchanged.
					dialog.cancel();
				}
			}
		};
		alert.setPositiveButton(R.string.button_save, editNotificationsListener);
		alert.setNegativeButton(R.string.button_cancel, editNotificationsListener);
		alert.show();
	}

	/**
	 * Each call adds one and commits at once, independent of save().
	 */
	public void incInvokations() {
		mInvokations += 1;
		SharedPreferences settings = mApp.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		settings.edit().putInt(PREFERENCES_KEY_INVOKATIONS, mInvokations).commit();
	}

	/**
	 * Does nothing when the value is unchanged. When switching from unavailable to available, the
	 * show-original flag is mapped onto the two-entry list: true gives 0, false gives 1. When
	 * switching back, mSelectedCurrency is kept as it is and is read against the full list again.
	 */
	public void setHasBillingCurrency(boolean available) {
		if (mHasBillingCurrency != available) {
			SharedPreferences settings = mApp.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if (!mHasBillingCurrency) {
				mSelectedCurrency = mShowOriginalCurrency ? 0 : 1;
				editor.putInt(PREFERENCES_KEY_SELECTED_CURRENCY, mSelectedCurrency);
			}
			mHasBillingCurrency = available;
			editor.putBoolean(PREFERENCES_KEY_HAS_BILLING_CURRENCY, mHasBillingCurrency);
			editor.commit();
		}
	}
	
	public void setShowOriginalCurrency(boolean showOriginalCurrency) {
		mShowOriginalCurrency = showOriginalCurrency;
		SharedPreferences settings = mApp.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCES_KEY_CURRENCY, mShowOriginalCurrency);
		editor.commit();
	}
	
	public boolean showOriginalCurrency() {
		return mShowOriginalCurrency;
	}
	
	/**
	 * Has an effect only once a preferences dialog has built the spinner.
	 */
	public void disableCurrencySpinner() {
		if (null != mCurrencySpinner)
			mCurrencySpinner.setEnabled(false);
	}
	
	private int[] getCurrencies() {
		return mHasBillingCurrency ? BILLING_CURRENCY_RES_IDS : CURRENCY_RES_IDS; 
	}
	
	/**
	 * Index 0 gives null; any other index reads CURRENCY_RES_IDS at that position regardless of
	 * which list is active, so index 2 gives the third entry.
	 */
	public String getCurrencyCode() {
		return (mSelectedCurrency == 0) ? null : mApp.getResources().getString(CURRENCY_RES_IDS[mSelectedCurrency]);
	}
	
	/**
	 * Adding appends "id," only when the id is not already listed, which avoids duplicates; each
	 * change is committed at once.
	 */
	public void setAppUpdateIgnored(String appId, boolean ignored) {
		if (ignored) {
			if (!isAppUpdateIgnored(appId)) {
				if (mIgnoreUpdateNotificationsForApps == null) {
					mIgnoreUpdateNotificationsForApps = "";
				}
				mIgnoreUpdateNotificationsForApps = mIgnoreUpdateNotificationsForApps + appId + ",";
				SharedPreferences settings = mApp.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREFERENCES_KEY_IGNORE_APPS_UPDATE, mIgnoreUpdateNotificationsForApps);
				editor.commit();
			}
		} else {
			if (isAppUpdateIgnored(appId)) {
				// match the whole comma-terminated entry, not a prefix of a longer id
				int start = ("," + mIgnoreUpdateNotificationsForApps).indexOf("," + appId + ",");
				int end = start + appId.length() + 1;
				String newString = mIgnoreUpdateNotificationsForApps.substring(0, start);
				String nextString = mIgnoreUpdateNotificationsForApps.substring(end);
				SharedPreferences settings = mApp.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				mIgnoreUpdateNotificationsForApps = newString + nextString;
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREFERENCES_KEY_IGNORE_APPS_UPDATE, mIgnoreUpdateNotificationsForApps);
				editor.commit();
			}
		}
	}
	
	public boolean isAppUpdateIgnored(String appId) {
		// entries are stored as "id1,id2,"
		return mIgnoreUpdateNotificationsForApps != null && ("," + mIgnoreUpdateNotificationsForApps).indexOf("," + appId + ",") != -1;
	}
	
	public boolean isShowUnreadPostsOnly() {
		return mShowUnreadPostsOnly;
	}

	/**
	 * Commits immediately, unlike the fields written by save().
	 */
	public void setLastSelectedController(String lastSelectedController) {
		mLastSelectedController = lastSelectedController;
		SharedPreferences settings = mApp.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		settings.edit().putString(PREFERENCES_KEY_LAST_SELECTED_CONTROLLER, mLastSelectedController).commit();
	}
}
