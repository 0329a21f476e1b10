/*
 * Square image view that loads a station's cover through Picasso, with its size taken from the
 * measured width alone.
 */
package com.ixdedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixdedex.model.Station;
import com.squareup.picasso.Picasso;

public class StationCardImage extends ImageView {

    public StationCardImage(Context context, AttributeSet attributeSet) {
	this(context);
	if (!isInEditMode()) {
	    // Inflating from XML fails fast outside the layout editor; only the layout preview may use
	    // this constructor.
	    throw new AssertionError("use StationCardImage(Context, ImageStyle)");
	}
    }

    public StationCardImage(Context context) {
	super(context, null);
	this.setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int w = MeasureSpec.getSize(widthMeasureSpec);
	// The height spec is ignored, so a 200 px width spec yields a 200 by 200 view.
	setMeasuredDimension(w, w);
    }

    public void setStation(Station station) {
	Picasso.with(getContext()).load(station.getCoverUrl(400, Station.CoverArtStyle.QUAD_FLUSH)).into(this);
    }
}
