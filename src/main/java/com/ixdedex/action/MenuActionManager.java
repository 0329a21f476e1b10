package com.ixdedex.action;

import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Binds menu item ids to actions: shows each bound item only while its action is supported, and
 * runs the bound action on a click.
 */
public class MenuActionManager {
    /**
     * Keyed by menu item id, so adding the same id again replaces the earlier action.
     */
    private final SparseArray<Action> actions = new SparseArray<Action>();

    public void addAction(int itemId, Action action) {
        actions.put(itemId, action);
    }

    /**
     * Items without a bound action are left as they are.
     */
    public void sync(Menu menu) {
        for (int i = 0; i < actions.size(); i++) {
            MenuItem item = menu.findItem(actions.keyAt(i));
            if (item != null) {
                // Support is checked only when sync runs, so sync must run again after state
                // changes.
                item.setVisible(actions.valueAt(i).isSupported());
            }
        }
    }

    /**
     * Returns false when no action is bound to the item, so the caller can handle it.
     */
    public boolean onClick(MenuItem item) {
        Action action = actions.get(item.getItemId());
        if (action == null) {
            return false;
        }
        // A bound but unsupported action still returns true: the click is consumed and nothing is
        // done.
        if (action.isSupported()) {
            action.performAction();
        }
        return true;
    }
}
