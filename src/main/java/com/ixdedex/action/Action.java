package com.ixdedex.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Something the user can do from a menu item or drawer button. Menus show the item only while the
 * action is supported.
 */
public abstract class Action {
    /**
     * Used to start activities and read strings.
     */
    protected Context context;

    public Action(Context context) {
        this.context = context;
    }

    /**
     * While this returns false, MenuActionManager hides the item and skips performAction.
     */
    public abstract boolean isSupported();

    public abstract void performAction();

    /**
     * Starts an outside app's activity; nothing happens if the device has none for the intent.
     */
    protected void startActivity(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
