/*
 * Receives Picasso image-load callbacks for one URL and records both the resulting bitmap and a
 * load state. The state starts at CREATED, becomes IN_PROGRESS when Picasso calls onPrepareLoad,
 * and ends at LOADED or ERROR. Subclasses and callers read getState and getBitmap; the bitmap
 * stays null until a load succeeds.
 */
package com.ixdedex.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public abstract class UrlTarget implements Target {

    public static enum State {
        CREATED,
        IN_PROGRESS,
        LOADED,
        ERROR
    }

    protected String imageUrl;
    protected Bitmap bitmap;
    protected boolean copyOnLoad;
    protected State state = State.CREATED;

    public UrlTarget(String imageUrl) {
        this.imageUrl = imageUrl;
        this.copyOnLoad = false;
    }

    public void setCopyOnLoad(boolean copyOnLoad) {
        this.copyOnLoad = copyOnLoad;
    }

    public boolean getCopyOnLoad() {
        return copyOnLoad;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        state = State.LOADED;
        if (copyOnLoad) {
            // When copying is on, the target keeps its own bitmap with the same config, made
            // immutable by the false flag, instead of holding Picasso's instance.
            this.bitmap = bitmap.copy(bitmap.getConfig(), false);
        } else {
            this.bitmap = bitmap;
        }
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        state = State.ERROR;
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        state = State.IN_PROGRESS;
    }

    public State getState() {
        return state;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
