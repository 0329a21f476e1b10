/*
 * Shows one gallery's name in a layout inflated into this FrameLayout. The name TextView is found
 * once in the constructor, and setGallery then updates it.
 */
package com.ixdedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdedex.R;
import com.ixdedex.model.Gallery;

public class GalleryView extends FrameLayout {
    private TextView nameView;

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_gallery, this, true);

        nameView = (TextView) findViewById(R.id.name);
    }

    public void setGallery(Gallery gallery) {
        // The gallery is not stored; only its name is copied into the view.
        nameView.setText(gallery.getName());
    }
}
