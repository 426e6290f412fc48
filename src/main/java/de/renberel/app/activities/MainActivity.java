/*
 * Hosts four content frames, each driven by its own controller, and switches between them when the
 * navigation view reports a tab selection. onCreate applies the stored theme, builds the
 * controllers, picks the tab order from the package name and decides which controller to show, but
 * the selection is carried out later, in onWindowFocusChanged. Lifecycle calls, options and
 * context menus, keys and activity results are forwarded to the controllers, mostly to the
 * selected one, whose mResumed flag is kept in step with onResume and onPause. The back key either
 * asks for confirmation or ends the process, with onClick handling the confirmed quit.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.AppsController;
import de.renberel.app.controllers.AppsMyAppsController;
import de.renberel.app.controllers.BlogController;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.ForumController;
import de.renberel.app.controllers.TestsController;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.app.util.PartnerLogin;
import de.renberel.app.views.NavView;
import de.renberel.appcenter.R;

import java.util.Arrays;

public class MainActivity extends Activity implements OnSelectionListener, DialogInterface.OnClickListener {
    
    /**
     * onCreateDialog turns each of these ids into a non-cancelable indeterminate progress dialog;
     * any other id yields null.
     */
    public static final int ID_DIALOG_SET_ALL_POSTS_READ_SENDER = 30;
    public static final int ID_DIALOG_CANCELLING_REQUEST = 40;
    
    /**
     * Menu item ids that onOptionsItemSelected switches on together with the two
     * AppsMyAppsController ids, so all eight values must differ or the duplicate case labels will
     * not compile.
     */
    private static final int MENU_PREFERENCES           = 100;
    private static final int MENU_RELOAD                = 110;
    private static final int MENU_ACCOUNT_STATEMENT     = 300;
    private static final int MENU_ALL_POSTS_READ        = 80;
    private static final int MENU_BACK                  = 210;
    private static final int MENU_FORWARD               = 220;
    
    /**
     * Bundle key under which onSaveInstanceState stores the simple class name of the selected
     * controller, which onCreate reads back into mControllerToSelect.
     */
    private static final String SELECTED_CONTROLLER_KEY = "selectedController";
    
    /**
     * Intent extra; when it is true and the intent was not relaunched from history, the apps
     * controller is selected with its tab 3.
     */
    public static final String INTENT_KEY_SHOW_MY_APPS = "sma";
    
    /**
     * onActivityResult forwards every result to both the forum and the apps controller whatever
     * its code, so distinct values let each controller recognize its own results.
     */
    public static final int REQUEST_CODE_FORUM_POST_ACTIVITY = 1;
    public static final int REQUEST_CODE_FORUM_THREAD_ACTIVITY = 2;
    public static final int REQUEST_CODE_BLOG_ENTRY = 3;
    public static final int REQUEST_CODE_TEST_REPORT = 4;
    public static final int REQUEST_CODE_SEARCH_APPS = 5;
    
    // holds a reference to the RenbeRelApp instance
    public RenbeRelApp mApp;
    
    /**
     * mFrames and mControllers are parallel arrays in tab order: index i of each belongs to tab i
     * of mNavView, and onSelection relies on this.
     */
    private View[] mFrames;
    public NavView mNavView;
    private Controller[] mControllers;
    
    /**
     * Stays null until the first onSelection call, which is why several handlers check it before
     * use.
     */
    private Controller mSelectedController;
    
    /**
     * Simple class name of the controller to select once the window gains focus; it is cleared
     * after that selection and saved in its place if nothing has been selected yet.
     */
    private String mControllerToSelect;
    
    public AppsController mAppsController;
    public ForumController mForumController;

    /**
     * Whether the activity itself is resumed; onSelection resumes a newly selected controller only
     * when this is true, so switching tabs while paused does not resume it.
     */
    private boolean mResumed = false;
    
    /**
     * Initializes views, controllers, and ui dialogs.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme has to be set before setContentView further down, because the layout is
        // inflated with the theme that is current at that moment.
        SharedPreferences settings = getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        
        /* (ds use dark skin = true)
         * If it is "true" here the R.style.AppCenterDarkTheme default is used
         */
        boolean ds = settings.getBoolean("ds", false);
        
        /* (dsjc dark skin just changed)
         * If it is true here, the skin was just switched during the last run
         * In this case ds is toggled here
         */
        boolean dsjc = settings.getBoolean("dsjc", false);
        
        // Example: ds false and dsjc true gives ds true, so the dark theme is the fallback.
        if (dsjc) {
            ds = !ds;
        }

        if (ds) {
            // A stored theme_resid wins in both branches; ds only picks which default style is
            // used when that key is absent.
            setTheme(settings.getInt("theme_resid", R.style.AppCenterDarkTheme));
        }
        else {
            setTheme(settings.getInt("theme_resid", R.style.AppCenterDefaultTheme));
        }
        
        setContentView(R.layout.main);
        
        this.mApp = (RenbeRelApp)getApplication();
        DbAdapter dbAdapter = this.mApp.getDbAdapter();
        
        View appsFrame = findViewById(R.id.frameApps);
        View testsFrame = findViewById(R.id.frameTests);
        View blogFrame = findViewById(R.id.frameBlog);
        View forumFrame = findViewById(R.id.frameForum);
        
        this.mAppsController = new AppsController(this, dbAdapter);
        TestsController testsController = new TestsController(this, dbAdapter);
        BlogController blogController = new BlogController(this, dbAdapter);
        // The forum controller receives the saved state so it can restore what its
        // onSaveInstanceState wrote.
        this.mForumController = new ForumController(this, dbAdapter, savedInstanceState);
        
        int[] tabs;
        
        // For the package "de.renberel.app" the tests tab comes first, otherwise the apps tab; the
        // tab titles, frames and controllers are always built in the same order.
        if (getApplication().getPackageName().equals("de.renberel.app")) {
            tabs = new int[] {R.string.tabTitle_tests, R.string.tabTitle_apps, R.string.tabTitle_blog,
                    R.string.tabTitle_forum};
            this.mFrames = new View[] {testsFrame, appsFrame, blogFrame, forumFrame};
            this.mControllers = new Controller[] {testsController, this.mAppsController,
                    blogController, this.mForumController};
        }
        else {
            tabs = new int[] {R.string.tabTitle_apps, R.string.tabTitle_tests, R.string.tabTitle_blog,
                    R.string.tabTitle_forum};
            this.mFrames = new View[] {appsFrame, testsFrame, blogFrame, forumFrame};
            this.mControllers = new Controller[] {this.mAppsController, testsController, blogController,
                    this.mForumController};
        }
        
        // The preferences get the same tab titles and controllers, in the order chosen above.
        this.mApp.mPreferences.mNavigationResIds = tabs;
        this.mApp.mPreferences.mNavigationControllers = this.mControllers;
        
        this.mNavView = (NavView)findViewById(R.id.mainNavigation);
        this.mNavView.setTabResIds(tabs);
        this.mNavView.setOnSelectionListener(this);
            
        boolean showMyApps = false;
        
        // On recreation the saved controller name is restored and the intent extra is not read, so
        // a restored activity does not jump to my apps again.
        if(savedInstanceState != null) {
            this.mControllerToSelect = savedInstanceState.getString(SELECTED_CONTROLLER_KEY);
        }
        else {
            Bundle params = getIntent().getExtras();
            // The FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY test keeps a relaunch from the recent-apps
            // list from reopening my apps.
            showMyApps = params != null &&
                         params.getBoolean(INTENT_KEY_SHOW_MY_APPS) &&
                         (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
        }
        
        String showFirstAppId = this.mApp.mShowFirstAppId;
        // Only a non-null, non-empty id counts as an app to show.
        boolean showFirstApp = (showFirstAppId != null && !showFirstAppId.equals(""));
        
        if(showMyApps) {
            // Controllers are identified by simple class name, which onWindowFocusChanged matches
            // against; tab 3 of the apps controller is set only when no first app is about to be
            // opened.
            this.mControllerToSelect = this.mAppsController.getClass().getSimpleName();
            if(showMyApps && !showFirstApp) {
                this.mAppsController.mTabToSelect = 3;
            }
        }
        
        // Fallback chain: saved or intent choice, then the start preference, where "last" means
        // the name stored by onSelection, then the first controller in tab order. Example: start
        // "last" with nothing stored picks mControllers[0], the TestsController for package
        // "de.renberel.app".
        if(this.mControllerToSelect == null) {
            this.mControllerToSelect = this.mApp.mPreferences.mStartController;
            
            if("last".equals(this.mControllerToSelect)) {
                this.mControllerToSelect = this.mApp.mPreferences.mLastSelectedController;
            }
            
            if(this.mControllerToSelect == null) {
                this.mControllerToSelect = this.mControllers[0].getClass().getSimpleName();
            }
        }
        
        if(showFirstApp) {
            // Opens the app screen on top of this activity right away, while the tab selection
            // still waits for window focus.
            AppActivity.start(this,
                              showFirstAppId,
                              getResources().getString(R.string.a_back),
                              "OTHER:AppCenter:ShowFirstApp");
        }
        
        // extendActiveSession is called for any partner id, but the login dialog only opens for
        // partners listed in forceLoginPartnerIDs whose session could not be extended and who have
        // no login specified.
        if (this.mApp.mPartnerId != null) {
            boolean isSessionActive = this.mApp.mAccountPrefs.extendActiveSession();
            String[] forceLoginPartnerIDs = getResources().getStringArray(R.array.forceLoginPartnerIDs); 
            
            if (forceLoginPartnerIDs != null) {
                for (String s : forceLoginPartnerIDs) {
                    if (s.equals(this.mApp.mPartnerId)) {
                        if (!isSessionActive && !this.mApp.mAccountPrefs.isLoginSpecified()) {
                            showPartnerAuthenticationDialog();
                        }
                        // Stops at the first matching partner id, so the dialog opens at most
                        // once.
                        break;
                    }
                }
            }
        }

        // Prompt on 2nd app start
        //
        // This counts every onCreate. The prompt appears only when the count is exactly 2, never
        // at later values.
        this.mApp.mPreferences.incInvokations();

        if (this.mApp.mPreferences.mInvokations == 2) {

            this.mApp.mPreferences.showNotificationPreferencesDialog(this,
                    R.string.prefs_prompt_title,
                    true);
            }
        }
    
    /**
     * Starts the partner login flow with the application object and this activity.
     */
    void showPartnerAuthenticationDialog() {
        PartnerLogin partnerLogin = new PartnerLogin(this.mApp, this);
        partnerLogin.start(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Every controller is notified on destroy, not only the selected one.
        for(Controller c : this.mControllers) {
            c.onDestroy();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Only the apps controller is told about configuration changes, and only while it is
        // selected.
        if (this.mSelectedController == this.mAppsController) {
            this.mAppsController.onConfigurationChanged();
        }
    }
    
    /**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        boolean showMyApps = false;
        Bundle params = intent.getExtras();

        // Same test as in onCreate: the extra must be true and the intent must not come from
        // history.
        if (params != null && params.getBoolean(INTENT_KEY_SHOW_MY_APPS) &&
            (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            
            showMyApps = true;
        }
        
        if(showMyApps) {
            this.mAppsController.mTabToSelect = 3;
            // The index is looked up because the apps controller's position depends on the tab
            // order chosen in onCreate.
            this.mNavView.setSelection(Arrays.asList(this.mControllers).indexOf(this.mAppsController));
        }
    }
    
    /**
     * Activity gained focus again.
     * The current controller notified.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // The controller's mResumed mirrors whether it last got onResume rather than onPause;
        // onSelection reads it to avoid pausing or resuming twice.
        if(this.mSelectedController != null) {
            this.mSelectedController.onResume();
            this.mSelectedController.mResumed = true;
        }
        
        this.mResumed = true;
    }
    
    /**
     * Activity loses focus.
     * The current controller notified.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        if(this.mSelectedController != null) {
            this.mSelectedController.onPause();
            this.mSelectedController.mResumed = false;
        }
        
        this.mResumed = false;
    }
    
    /**
     * Saves the name of the selected controller, and the state of the forum controller.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Before the first selection (no window focus yet) the pending name is saved instead, so
        // it survives recreation.
        outState.putString(SELECTED_CONTROLLER_KEY, this.mSelectedController != null ? this.mSelectedController.getClass().getSimpleName() : this.mControllerToSelect);
        
        this.mForumController.onSaveInstanceState(outState);
    }
    
    /**
     * Selects the pending controller, or notifies the apps controller of the focus.
     * 
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Selection is deferred until the window has focus; the pending name is then cleared so
        // later focus gains do not select again. A name matching no controller selects nothing but
        // is still cleared.
        if(hasFocus && this.mControllerToSelect != null) {
            for(int i=0; i<this.mControllers.length; i++) {
                if(this.mControllerToSelect.equals(this.mControllers[i].getClass().getSimpleName())) {
                    this.mNavView.setSelection(i);
                }
            }
            
            this.mControllerToSelect = null;
        }
        else if(hasFocus && this.mSelectedController == this.mAppsController) {
            this.mAppsController.focussed();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items are added once here; their visibility is set again every time in
        // onPrepareOptionsMenu.
        menu.add(0, MENU_ALL_POSTS_READ, 0, R.string.menu_all_posts_read)
            .setIcon(R.drawable.ic_menu_mark);
        menu.add(0, MENU_BACK, 0, R.string.menu_back)
            .setIcon(R.drawable.ic_menu_back);
        menu.add(0, MENU_FORWARD, 0, R.string.menu_forward)
            .setIcon(R.drawable.ic_menu_forward);
        menu.add(0, MENU_RELOAD, 0, R.string.menu_reload)
            .setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences)
            .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_ACCOUNT_STATEMENT, 0, R.string.menu_account_statement)
            .setIcon(R.drawable.ic_menu_friendslist);
        // The my-apps ids must stay distinct from the MENU_ constants.
        menu.add(0, AppsMyAppsController.MENU_CANCEL_ALL_INSTALLS, 0, R.string.apps_myApps_mn_cancelInstalls)
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, AppsMyAppsController.MENU_CANCEL_ALL_UNINSTALLS, 0, R.string.apps_myApps_mn_cancelUninstalls)
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = super.onPrepareOptionsMenu(menu);
        
        if(!success) return false;
        
        // Controller-specific items are hidden first, so each controller only has to show the ones
        // it needs.
        prepareStandardMenu(menu);
        
        // Before any selection only the preferences, reload and account statement items are
        // visible.
        if(this.mSelectedController == null) return true;
        
        if(this.mSelectedController == this.mForumController) {
            // The forum controller receives the ids of its items, including the account statement,
            // so it can change their visibility.
            this.mForumController.enableOptionsMenuItems(menu, MENU_ALL_POSTS_READ, MENU_BACK, MENU_FORWARD, MENU_ACCOUNT_STATEMENT);
        }
        else if(this.mSelectedController == this.mAppsController) {
            this.mAppsController.enableOptionsMenuItems(menu);
        }
        
        return true;
    }
    
    private void prepareStandardMenu(Menu menu) {
        menu.findItem(MENU_ALL_POSTS_READ).setVisible(false);
        menu.findItem(MENU_BACK).setVisible(false);
        menu.findItem(MENU_FORWARD).setVisible(false);
        menu.findItem(AppsMyAppsController.MENU_CANCEL_ALL_INSTALLS).setVisible(false);
        menu.findItem(AppsMyAppsController.MENU_CANCEL_ALL_UNINSTALLS).setVisible(false);
        // Visible by default; only the forum branch below is given its id.
        menu.findItem(MENU_ACCOUNT_STATEMENT).setVisible(true);
    }
    
    /**
     * Handles the selected menu item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here leave this false, reporting the item as unhandled.
        boolean success = true;
        
        switch(item.getItemId()) {
            case MENU_PREFERENCES:
                
                // Create preferences dialog
                //
                this.mApp.mPreferences.showPreferencesDialog(this);
                
                break;
            
            case MENU_RELOAD:
                // Reload does nothing before a controller has been selected.
                if(this.mSelectedController != null) {
                    this.mSelectedController.reloadContent();
                }
                break;
            
            case MENU_ALL_POSTS_READ:
                // The forum actions run without checking the selected controller;
                // prepareStandardMenu hides them unless the forum controller's
                // enableOptionsMenuItems shows them.
                this.mForumController.setAllPostsRead();
                break;
                
            case MENU_BACK:
                this.mForumController.mPageController.goBack();
                break;
                
            case MENU_FORWARD:
                this.mForumController.mPageController.goForward();
                break;
                
            case MENU_ACCOUNT_STATEMENT:
                
                // Show the account statement
                Intent intent = new Intent(this, BillingActivity.class);
                
                // Request code 0 matches none of the REQUEST_CODE constants; onActivityResult
                // still forwards the result to both controllers.
                startActivityForResult(intent, 0);
                
                break;
            
            case AppsMyAppsController.MENU_CANCEL_ALL_INSTALLS:
                // The cancel items act only while the apps controller is selected.
                if(this.mSelectedController == this.mAppsController) {
                    this.mAppsController.cancelAllInstallRequests();
                }
                break;
                
            case AppsMyAppsController.MENU_CANCEL_ALL_UNINSTALLS:
                if(this.mSelectedController == this.mAppsController) {
                    this.mAppsController.cancelAllUninstallRequests();
                }
                break;
            
            default:
                success = false;
        }
        
        return success;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        this.mSelectedController.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Falls back to the default handling when the selected controller does not consume the
        // item.
        return this.mSelectedController.onContextItemSelected(item)
                ? true
                : super.onContextItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean success = true;
        
        // The selected controller gets the first chance at every key; only keys it does not
        // consume reach the quit logic or the default handling.
        if(this.mSelectedController == null || !this.mSelectedController.onKeyDown(keyCode, event)) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                // check if we must request confirmation
                if(this.mApp.mPreferences.mConfirmQuit) {
                    // The positive button reports to this activity's onClick, which reads the
                    // don't-ask-again checkbox from the quit_prompt view.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.quit_title);
                    alert.setView(View.inflate(this, R.layout.quit_prompt, null));
                    alert.setPositiveButton(R.string.quit_yes, this);
                    // A null listener just dismisses the dialog and leaves the app running.
                    alert.setNegativeButton(R.string.quit_no, null);
                    alert.setCancelable(false);
                    alert.show();
                }
                // If not then don't show a dialog -> close immediately.
                else {
                    // The tracker is stopped before the process ends.
                    this.mApp.mTracker.stop();
                    
                    System.exit(0);
                    finish();
                }
            }
            else {
                success = super.onKeyDown(keyCode, event);
            }
        }
        
        return success;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity makes the app record the main page view again before the result
        // is forwarded.
        this.mApp.trackAgainLastMainActivityPageView();
        
        this.mForumController.onActivityResult(requestCode, resultCode, data);
        this.mAppsController.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        int msgResId;
        
        switch(dialogId) {
            case ID_DIALOG_SET_ALL_POSTS_READ_SENDER:
                msgResId = R.string.setting_all_posts_read;
                break;

            case ID_DIALOG_CANCELLING_REQUEST:
                msgResId = R.string.apps_myApps_label_cancelingSyncs;
                break;

            default:
                return null;
        }
        
        // Non-cancelable, so the dialog stays until the code that showed it dismisses it.
        ProgressDialog pdlg = new ProgressDialog(this);
        pdlg.setTitle(R.string.please_wait);
        pdlg.setMessage(getResources().getString(msgResId));
        pdlg.setIndeterminate(true);
        pdlg.setCancelable(false);
        
        return pdlg;
    }
    
    /**
     * Shows the selected controller and stops possibly visible last.
     * 
     * @see de.renberel.app.interfaces.OnSelectionListener#onSelection(int)
     */
    @Override
    public void onSelection(int selection) {
        Controller oldController = this.mSelectedController;
        
        // Only the frame at the selected index is visible; INVISIBLE keeps the other frames'
        // layout space.
        for(int i=0; i<this.mFrames.length; i++) {
            this.mFrames[i].setVisibility(i == selection ? View.VISIBLE : View.INVISIBLE);
        }
        
        this.mSelectedController = this.mControllers[selection];
        
        // Pause, resume and the stored choice change only on a real switch; selecting the same tab
        // again skips them.
        if(this.mSelectedController != oldController) {
            if(oldController != null && oldController.mResumed) {
                oldController.onPause();
                oldController.mResumed = false;
            }
            
            // The new controller is resumed only if the activity itself is resumed; otherwise
            // onResume resumes it later.
            if(this.mResumed && this.mSelectedController != null && !this.mSelectedController.mResumed) {
                this.mSelectedController.onResume();
                this.mSelectedController.mResumed = true;
            }
            
            // Stored so that the "last" start option in onCreate can reopen this controller.
            this.mApp.mPreferences.setLastSelectedController(this.mSelectedController.getClass().getSimpleName());
        }
        
        // tabSelected is called on every selection, with true only when the controller changed.
        this.mSelectedController.tabSelected(this.mSelectedController != oldController);
    }
    
    /**
     * Called when the quit dialog was answered.
     * Saves the do not ask again checkbox state.
     * Then quits the application.
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // BUTTON1 is the positive quit button set in onKeyDown; the negative button has no
        // listener, so only a confirmed quit reaches here.
        if(which == DialogInterface.BUTTON1) {
            CheckBox dontAskAgain = (CheckBox)((AlertDialog)dialog).findViewById(R.id.dontAskAgain);
            
            boolean bDontAskAgain = dontAskAgain.isChecked();
            
            // Checking don't-ask-again turns off confirmation, so later back presses quit at once.
            this.mApp.mPreferences.mConfirmQuit = !bDontAskAgain;
            this.mApp.mPreferences.save();
            
            this.mApp.mTracker.stop();
            
            System.exit(0);
            finish();
        }
    }
}
