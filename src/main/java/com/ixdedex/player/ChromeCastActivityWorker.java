/*
 * Binds the cast menu button to an activity's lifecycle for the shared cast manager, and each
 * lifecycle step does nothing unless the cast feature resource is on. onCreate initializes the
 * manager. The menu callbacks look up the cast item and give its button the manager's route
 * selector, and the item is shown only while a matching route exists. Visibility is rechecked on
 * every device-list-changed event, which the receiver hears only between onStart and onStop, while
 * active scanning runs only between onResume and onPause.
 */
package com.ixdedex.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.util.Feature;
import com.ixdedex.util.Foreman;

public class ChromeCastActivityWorker implements Foreman.Worker {
  private static final String LOG_TAG = ChromeCastActivityWorker.class.getSimpleName();

  private MediaRouteButton mediaRouteButton;
  private BroadcastReceiver receiver;
  private Context context;
  private MenuItem mediaRouteMenuItem;

  public ChromeCastActivityWorker() {
    // One receiver instance is kept for the worker's whole life, so onStop unregisters the same
    // object that onStart registered.
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        setMediaRouteButtonVisible();
      }
    };
  }

  @Override
  public void onAttach(Activity activity) {
    this.context = activity.getApplicationContext();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (ChromeCastManager.isEnabled()) {
      ChromeCastManager.maybeInit();
    }
  }

  /**
   * Called from both menu callbacks so a rebuilt toolbar menu gets its button rebound; the menu
   * must contain the cast item, and that item's action view must be a MediaRouteButton.
   */
  private void syncCastButton(Menu menu) {
    if (ChromeCastManager.isEnabled()) {
      mediaRouteMenuItem = menu.findItem(R.id.action_chrome_cast);
      mediaRouteButton = (MediaRouteButton) MenuItemCompat.getActionView(mediaRouteMenuItem);
      mediaRouteButton.setRouteSelector(ChromeCastManager.getMediaRouteSelector());
      setMediaRouteButtonVisible();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu) {
    syncCastButton(menu);
  }

  @Override
  public void onSyncToolbarMenu(Menu menu) {
    syncCastButton(menu);
  }

  @Override
  public void onStart() {
    if (ChromeCastManager.isEnabled()) {
      Event.registerReceiver(receiver, Event.CHROME_CAST_DEVICE_LIST_CHANGED);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
  }

  @Override
  public void onPause() {
    if (ChromeCastManager.isEnabled()) {
      ChromeCastManager.stopScanning();
    }
  }

  @Override
  public void onRestart() {
  }

  @Override
  public void onResume() {
    if (ChromeCastManager.isEnabled()) {
      ChromeCastManager.startScanning();
    }
  }

  @Override
  public void onStop() {
    if (ChromeCastManager.isEnabled()) {
      Event.unregisterReceiver(receiver);
    }
  }

  @Override
  public void onDestroy() {
  }

  private void setMediaRouteButtonVisible() {
    // The item is null until a menu has been synced, so an event that arrives earlier is ignored;
    // flags 0 asks for any available route that matches the selector.
    if (mediaRouteMenuItem != null) {
      MediaRouter mediaRouter = ChromeCastManager.getMediaRouter();
      MediaRouteSelector mediaRouteSelector = ChromeCastManager.getMediaRouteSelector();
      boolean routeAvailable = mediaRouter.isRouteAvailable(mediaRouteSelector, 0);
      mediaRouteMenuItem.setVisible(routeAvailable);
    }
  }

  private boolean isEnabled() {
    return Feature.chromeCast();
  }
}
