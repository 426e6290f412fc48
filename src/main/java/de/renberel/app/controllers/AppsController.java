/*
 * Hosts the four app sub-screens behind one sub-navigation bar and routes everything to whichever
 * is active. A selection from SubNavView arrives in onSelection, which shows only the matching
 * frame, pauses the previous child, resumes the new one if this container is resumed, and calls
 * its tabSelected. Lifecycle calls, keys, context menus and reloads are forwarded to the active
 * child, and each child's mResumed flag tracks whether it has been resumed. A currency change
 * reloads all four children, not only the visible one.
 */
package de.renberel.app.controllers;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.OnCurrencyChangeListener;
import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.app.views.SubNavView;
import de.renberel.appcenter.R;

public class AppsController extends Controller implements OnSelectionListener, OnCurrencyChangeListener {

  private final AppsRecommendationsController mRecommendationsController;
  private final AppsCategoriesController mCategoriesController;
  private final AppsSearchController mSearchController;
  private final AppsMyAppsController mMyAppsController;
  private final Controller[] mControllers;
  private Controller mActiveController;

  protected final SubNavView appsSubNav;

  public int mTabToSelect;

  public AppsController(MainActivity mainActivity, DbAdapter dbAdapter) {
    mMainActivity = mainActivity;
    mSearchController = new AppsSearchController(mainActivity);
    mRecommendationsController = new AppsRecommendationsController(mainActivity, dbAdapter);
    mCategoriesController = new AppsCategoriesController(mainActivity, dbAdapter);
    mMyAppsController = new AppsMyAppsController(mainActivity, dbAdapter);

    // Array indexes are the selection values: 0 recommendations, 1 categories, 2 search, 3 my
    // apps, matching the frame order in onSelection and the search-key jump in onKeyDown.
    mControllers = new Controller[4];
    mControllers[0] = mRecommendationsController;
    mControllers[1] = mCategoriesController;
    mControllers[2] = mSearchController;
    mControllers[3] = mMyAppsController;

    appsSubNav = (SubNavView)mainActivity.findViewById(R.id.appsSubNav);
    appsSubNav.init();
    appsSubNav.setOnSelectionListener(this);

    // A pending sub-tab index; -1 means none is pending.
    mTabToSelect = 0;

    mMainActivity.mApp.mPreferences.addOnCurrencyChangeListener(this);

    registerListeners();
  }

  public void tabSelected(boolean tabChanged) {
    // A pending index is applied once through the sub-navigation and then cleared, so later calls
    // go straight to the active child.
    if (mTabToSelect != -1) {
      appsSubNav.setSelection(mTabToSelect);
      // Reset
      mTabToSelect = -1;
    } else {
      mActiveController.tabSelected(tabChanged);
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back is consumed only as far as the sub-navigation's goBack result says.
      return appsSubNav.goBack();
    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      // The search key always jumps to index 2, the search sub-screen.
      appsSubNav.setSelection(2);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  protected long[] getLastUpdateLocalAndServer() {
    return null;
  }

  public void onResume() {
    // Null until the first selection has been made.
    if (mActiveController != null) {
      mActiveController.onResume();
      mActiveController.mResumed = true;
    }
  }

  public void onPause() {
    if (mActiveController != null) {
      mActiveController.onPause();
      mActiveController.mResumed = false;
    }
  }

  public void onDestroy() {
    super.onDestroy();
    mMainActivity.mApp.mPreferences.removeOnCurrencyChangeListener(this);
    // Every child is destroyed, not only the active one.
    for (Controller controller : mControllers) {
      controller.onDestroy();
    }
  }

  public void updateView() {
  }

  public void reloadContent() {
    if (mActiveController != null) {
      mActiveController.reloadContent();
    }
  }

  public void onSelection(int selection) {
    mMainActivity.findViewById(R.id.frameAppsStoreScroller).setVisibility(selection == 0 ? View.VISIBLE : View.GONE);
    mMainActivity.findViewById(R.id.frameAppsCategoriesScroller).setVisibility(selection == 1 ? View.VISIBLE : View.GONE);
    mMainActivity.findViewById(R.id.frameAppsSearchScroller).setVisibility(selection == 2 ? View.VISIBLE : View.GONE);
    mMainActivity.findViewById(R.id.frameAppsMyAppsScroller).setVisibility(selection == 3 ? View.VISIBLE : View.GONE);

    final Controller oldController = mActiveController;
    mActiveController = mControllers[selection];
    // Reselecting the current child skips the pause/resume swap but still calls tabSelected below.
    if (mActiveController != oldController) {
      // Pause old controller and unpause new one (but not if AppsContoller is not resumed now)
      if (oldController != null && oldController.mResumed) {
        oldController.onPause();
        oldController.mResumed = false;
      }

      // A child is resumed only if this container is itself resumed; a selection made while paused
      // leaves it unresumed until onResume.
      if (mResumed && !mActiveController.mResumed) {
        mActiveController.onResume();
        mActiveController.mResumed = true;
      }
    }
    // True only when a different child became active.
    boolean jumpToTab = mActiveController != oldController;
    mActiveController.tabSelected(jumpToTab);
  }

  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Only the search child receives activity results.
    mSearchController.onActivityResult(requestCode, resultCode, data);
  }

  public void focussed() {
    if (mActiveController != null) {
      mActiveController.tabSelected(false);
    }
  }

  public void onConfigurationChanged() {
    if (mActiveController == mRecommendationsController) {
      mRecommendationsController.onConfigurationChanged();
    }
  }

  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    if (mActiveController != null) {
      mActiveController.onCreateContextMenu(menu, v, menuInfo);
    }
  }

  public boolean onContextItemSelected(final MenuItem item) {
    // Falls back to the base implementation while no child is active.
    return mActiveController != null ? mActiveController.onContextItemSelected(item) : super.onContextItemSelected(item);
  }

  public void enableOptionsMenuItems(final Menu menu) {
    if (mActiveController == mMyAppsController) {
      mMyAppsController.enableOptionsMenuItems(menu);
    }
  }

  public void cancelAllInstallRequests() {
    if (mActiveController == mMyAppsController) {
      mMyAppsController.cancelAllInstallRequests();
    }
  }

  public void cancelAllUninstallRequests() {
    if (mActiveController == mMyAppsController) {
      mMyAppsController.cancelAllUninstallRequests();
    }
  }

  public void onCurrencyChange() {
    // Show loading indicator for recommendations controller
    // Then do reloadContent() for all controllers
    for (Controller controller : mControllers) {
      // Only the recommendations child shows a loading indicator before its reload; every child is
      // reloaded, whether or not it is visible.
      if (controller instanceof AppsRecommendationsController) {
        ((AppsRecommendationsController)controller).showLoadingOnce();
      }
      controller.reloadContent();
    }
  }
}
