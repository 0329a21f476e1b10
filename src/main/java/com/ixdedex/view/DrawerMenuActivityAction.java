/*
 * An Action that launches a fixed Intent with the Action's context. It reports itself as always
 * supported, so drawer buttons built with it are never filtered out.
 */
package com.ixdedex.view;

import android.content.Context;
import android.content.Intent;

import com.ixdedex.action.Action;

class DrawerMenuActivityAction extends Action {
    protected Intent intent;

    public DrawerMenuActivityAction(Context context, Intent intent) {
        super(context);

        this.intent = intent;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void performAction() {
        context.startActivity(intent);
    }
}
