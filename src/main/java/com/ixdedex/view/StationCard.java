/*
 * Builds a station card entirely in code: a white horizontal row holding a square cover image and
 * a fixed-width text column, with a full-size overlay drawable on top. The text column has a
 * one-line title and a description capped at a line count taken from resources. The constructor
 * creates and wires all child views and keeps references to the name, description and image.
 * setStation only pushes a station's name, description and cover into those views, so the same
 * card can be refilled for another station.
 */
package com.ixdedex.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedex.R;
import com.ixdedex.model.Station;

public class StationCard extends FrameLayout {

    private final TextView mNameView;
    private final TextView mDescriptionView;

    private final StationCardImage mImageView;

    public StationCard(Context context, AttributeSet attrs) {
	super(context, attrs);

	// The card's attributes are passed to the inner row too; its layout params are replaced by the
	// ones given to addView further down.
	LinearLayout container = new LinearLayout(context, attrs);
	container.setOrientation(LinearLayout.HORIZONTAL);
	container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	container.setBackgroundColor(Color.WHITE);

	// The image gets the same width and height here, but StationCardImage ignores the height spec
	// and squares itself from the width.
	final int dim = getResources().getDimensionPixelSize(R.dimen.concierge_station_card_image_side);
	mImageView = new StationCardImage(context);
	container.addView(mImageView, new FrameLayout.LayoutParams(dim, dim));
	mImageView.setId(R.id.image);

	LinearLayout textContainer = new LinearLayout(getContext());
	textContainer.setOrientation(LinearLayout.VERTICAL);

	// padding only applies to the text-side of the card (excludes image)
	int padding = getResources().getDimensionPixelOffset(R.dimen.concierge_station_card_padding);
	// The right side uses its own dimension, while left, top and bottom share the common padding.
	int paddingRight = getResources().getDimensionPixelOffset(R.dimen.concierge_station_card_padding_right);
	textContainer.setPadding(padding, padding, paddingRight, padding);

	mNameView = new TextView(getContext());
	mNameView.setTextAppearance(getContext(), R.style.ConciergeStationCardTitle);
	// setLines fixes the height at one line even for an empty name, and with END ellipsizing a
	// long name is cut off with an ellipsis.
	mNameView.setLines(1);
	mNameView.setMaxLines(1);
	mNameView.setEllipsize(TextUtils.TruncateAt.END);
	textContainer.addView(mNameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	mDescriptionView = new TextView(getContext());
	mDescriptionView.setTextAppearance(getContext(), R.style.ConciergeStationCardDescription);
	// Using the same count for setLines and setMaxLines keeps every card's description block the
	// same height, whether the text is short or long.
	mDescriptionView.setLines(getResources().getInteger(R.integer.concierge_station_card_description_lines));
	mDescriptionView.setMaxLines(getResources().getInteger(R.integer.concierge_station_card_description_lines));
	mDescriptionView.setEllipsize(TextUtils.TruncateAt.END);
	textContainer.addView(mDescriptionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	int titleWidth = getResources().getDimensionPixelSize(R.dimen.concierge_station_card_title_width);
	// The text column gets a fixed width from resources instead of stretching to fill the row.
	container.addView(textContainer, new FrameLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

	addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	// light overlay drawn on top of the whole card
	View overlay = new View(context, null);
	overlay.setBackgroundResource(R.drawable.station_card_overlay_light);
	// FrameLayout draws later children above earlier ones, so this view must stay after the row to
	// cover it.
	addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setStation(Station station) {
	mNameView.setText(station.getName());
	mDescriptionView.setText(station.getDescription());
	// Cover loading is delegated to the image view, which fetches a fixed-size cover through
	// Picasso asynchronously.
	mImageView.setStation(station);
    }
}
