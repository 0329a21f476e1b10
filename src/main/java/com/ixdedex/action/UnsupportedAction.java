package com.ixdedex.action;

import android.content.Context;

/**
 * Placeholder for an item that cannot be used right now; it is never supported and does nothing.
 */
public class UnsupportedAction extends Action {

    public UnsupportedAction(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        // Keeps the item hidden on sync, and a click is consumed without any effect.
        return false;
    }

    @Override
    public void performAction() {
    }
}
