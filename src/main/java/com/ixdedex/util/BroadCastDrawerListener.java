/*
 * Fans each drawer callback out, with its arguments unchanged, to every listener added so far, in
 * the order they were added.
 */
package com.ixdedex.util;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts all drawer events to its registered listeners.
 */
public class BroadCastDrawerListener implements DrawerLayout.DrawerListener {

    /**
     * Grows only: there is no removal, and adding the same listener twice makes it receive each
     * event twice.
     */
    private List<DrawerLayout.DrawerListener> listenerList;

    public BroadCastDrawerListener() {
        listenerList = new ArrayList<DrawerLayout.DrawerListener>();
    }

    /**
     * Avoid calling this from inside a drawer callback: the for-each loops iterate this ArrayList,
     * and changing it mid-loop throws ConcurrentModificationException.
     */
    public void addListener(DrawerLayout.DrawerListener listener) {
        listenerList.add(listener);
    }

    @Override
    public void onDrawerOpened(View view) {
        for (DrawerLayout.DrawerListener listener : listenerList) {
            listener.onDrawerOpened(view);
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        for (DrawerLayout.DrawerListener listener : listenerList) {
            listener.onDrawerClosed(view);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        for (DrawerLayout.DrawerListener listener : listenerList) {
            listener.onDrawerStateChanged(newState);
        }
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
        for (DrawerLayout.DrawerListener listener : listenerList) {
            listener.onDrawerSlide(view, slideOffset);
        }
    }

}
