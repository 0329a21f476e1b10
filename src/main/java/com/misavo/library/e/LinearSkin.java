/*
 * Builds a translucent top bar over an ad with a countdown label on the left and a click-through
 * button on the right, filled from publisher skin settings while the ad plays. Callers supply
 * publisher data, an adapter, the ad position and a click URL, then call updateVisibility, which
 * decides from the adapter's features and the settings whether each control shows. After that,
 * updateCountdown rewrites the label once per whole second. The skin stays hidden until setAdapter
 * makes it visible, and reset returns every per-ad field to its hidden, empty state. The button's
 * ShadeDrawable and LearnMoreClickListener read clickButton, clickListener and clickUrl directly.
 */
package com.misavo.library.e;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misavo.library.a.PublisherData;
import com.misavo.library.adapters.AbstractAdapter;
import com.misavo.library.adapters.AdapterFeature;
import com.misavo.library.dev.Debug;

// linear ad skin
public class LinearSkin extends RelativeLayout {
    // UI controls
    private ViewGroup container;
    /**
     * Package-visible so ShadeDrawable can read its height and the click listener can use it.
     */
    TextView clickButton;
    private TextView countdownText;
    
    // data objects
    private PublisherData publisherData;
    private AbstractAdapter adapter;
    ClickThroughListener clickListener;
    
    /**
     * Created in every constructor before buildUi, because buildUi installs it as the button
     * background.
     */
    private final ShadeDrawable buttonShade;
    
    // globals
    private final int textSize = 14;
    private final int textColor = Color.LTGRAY;
    /**
     * The text size is in scaled pixels, but the padding values are raw pixels: vertical 14,
     * horizontal (int)(14 * 1.6) = 22.
     */
    private final int verticalPadding = textSize;
    private final int horizontalPadding = (int) (verticalPadding * 1.6);
    
    String clickUrl;
    
    private int adIndex = 0;
    private int adsTotal = 0;
    
    /**
     * Last whole second shown, so the label changes only when the rounded-up value changes; reset
     * sets it back to 0.
     */
    private int lastSeconds = 0;
    
    /**
     * Both flags are computed by updateVisibility and cleared by reset.
     */
    private boolean countdownVisible = false;
    private boolean clickVisible = false;
    
    public LinearSkin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        buttonShade = new ShadeDrawable(this);
        
        buildUi();
    }

    public LinearSkin(Context context, AttributeSet attrs) {
        super(context, attrs);

        buttonShade = new ShadeDrawable(this);

        buildUi();
    }

    public LinearSkin(Context context) {
        super(context);
        
        buttonShade = new ShadeDrawable(this);
        
        buildUi();
    }

    /**
     * Turns whole seconds into minutes and seconds, padding seconds to two digits but not minutes;
     * 75 gives "1:15" and 65 gives "1:05".
     */
    private String formatTime(int seconds) {
        int minutes = seconds / 60;
        seconds = seconds % 60;
        
        String time = minutes + ":" + (seconds > 9 ? seconds : "0" + seconds);
        return time;
    }
    
    private void buildUi() {
        Debug.v("Building UI elements for Linear Skin");
        
        // hide skin till created and un-hid when ad starts
        this.setVisibility(GONE);
        
        // begin container
        container = new RelativeLayout(getContext());
        // Black with alpha 0x99, so the ad shows through the bar.
        container.setBackgroundColor(0x99000000);        
        // Kept hidden until updateVisibility finds a countdown or button to show.
        container.setVisibility(GONE);
        
        LayoutParams containerParams = new LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // The bar spans the full width at the top of the skin.
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        this.addView(container, containerParams);
        
        countdownText = new TextView(getContext());
        countdownText.setTextColor(textColor);
        countdownText.setTextSize(textSize);

        countdownText.setPadding(horizontalPadding, verticalPadding, 
                horizontalPadding, verticalPadding);
        countdownText.setText("");
        
        LayoutParams countdownParams = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        countdownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countdownParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Countdown sits at the bar's top left and the button at its top right.
        container.addView(countdownText, countdownParams);
        
        clickButton = new TextView(getContext());
        clickButton.setTextColor(textColor);
        clickButton.setTextSize(textSize);

        clickButton.setPadding(horizontalPadding, verticalPadding, 
                horizontalPadding, verticalPadding);

        clickButton.setText("");
        
        // The shade draws a one-pixel divider at the button's left edge, sized from the button's
        // height.
        clickButton.setBackgroundDrawable(buttonShade);
        
        LayoutParams clickParams = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        clickParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        clickParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(clickButton, clickParams);
    }

    // show click button if it is enabled and
    // a click URL is available
    private void showClickButton() {
        // clickVisible already requires a non-empty URL and the CLICK_BTN feature, so the button
        // appears only after updateVisibility approves it.
        if (adapter != null && clickVisible) {
            final boolean clickUrlFound = clickUrl != null && clickUrl.length() > 0;
            
            if (clickUrlFound) {
                Debug.i("Init click button playerHandles=" + publisherData.playerHandles + ", url=" + clickUrl);
                
                clickButton.setText(publisherData.skinSettings.clickButtonLabel);
                clickButton.setVisibility(VISIBLE);

                // A new listener is attached on each call; it reads the URL and listener from this
                // skin when clicked.
                clickButton.setOnClickListener(new LearnMoreClickListener(this));                
            } else {
                Debug.d("Not rendering a clickthru button, "
                        + (!clickUrlFound ? "creative has no click URL defined" : "adapter does not support this"));
            }
        }
    }
    
    /**
     * Returns the skin to its constructed state. updateCountdown then does nothing until a new
     * adapter is set and updateVisibility runs again.
     */
    public void reset() {
        setVisibility(GONE);
        container.setVisibility(GONE);

        clickButton.setText("");
        clickButton.setVisibility(GONE);
        
        countdownText.setText("");
        
        adIndex = 0;
        adsTotal = 0;
        // Zeroing this makes the next ad's first tick redraw even if it shows the same second.
        lastSeconds = 0;
        
        clickButton.setOnClickListener(null);
        clickListener = null;
        clickUrl = null;
        
        countdownVisible = false;
        clickVisible = false;
        
        adapter = null;
    }
    
    public void updateCountdown(double secondsLeft, double totalSeconds) {
        
        // Does nothing before updateVisibility has enabled the countdown.
        if (countdownVisible && adapter != null) {
            // Rounds up, so 4.2 seconds left shows 5 and 0.3 shows 1.
            int seconds = (int) Math.ceil(secondsLeft);
            
            if (lastSeconds != seconds) {
                lastSeconds = seconds;
                
                // The ad count is shown only when the break holds more than one ad and its format
                // is non-empty.
                final boolean showAdTotal = adsTotal > 1 && publisherData.skinSettings.adCountFormat != null && publisherData.skinSettings.adCountFormat.length() > 0;
                final boolean showCustomString = publisherData.skinSettings.countdownFormat != null && publisherData.skinSettings.countdownFormat.length() > 0;
    
                // At zero seconds the label is not rewritten, so the last non-zero text stays on
                // screen.
                if ((showCustomString || showAdTotal) && seconds > 0) {
                    // build message for display
                    String message = "";
                    
                    if (showAdTotal)
                        message += publisherData.skinSettings.adCountFormat;
                    
                    // A single space joins the two parts only when both are present.
                    message += (showAdTotal && showCustomString) ? " " : "";
                    
                    if (showCustomString)
                        message += publisherData.skinSettings.countdownFormat;
                    
                    // Example: formats "Ad {ADINDEX} of {ADSTOTAL}" and "{COUNTDOWNTIME}", index
                    // 1, total 3 and 75 seconds give "Ad 1 of 3 1:15".
                    message = message.replace("{COUNTDOWN}", String.valueOf(seconds));
                    message = message.replace("{COUNTDOWNTIME}", formatTime(seconds));
                    message = message.replace("{ADINDEX}", String.valueOf(adIndex));
                    message = message.replace("{ADSTOTAL}", String.valueOf(adsTotal));
                    
                    // display result to user
                    countdownText.setText(message);
                }
            }
        }
    }
    
    // set position of current ad
    public void setAdPosition(int index, int total) {
        // Stored as given, with no offset, and used only in the countdown text and the ad-count
        // check.
        this.adIndex = index;
        this.adsTotal = total;
    }
    
    // apply selected adapter
    public void setAdapter(AbstractAdapter adapter) {
        this.adapter = adapter;
        
        // Only the skin becomes visible; the bar inside stays hidden until updateVisibility.
        this.setVisibility(VISIBLE);
    }
    
    // urlClicked contains the URL to call if the user clicks on the
    // click button
    public void setClickUrl(String urlClicked, ClickThroughListener listener) {
        // Storing the URL does not show the button; updateVisibility must run afterwards.
        clickUrl = urlClicked;
        this.clickListener = listener;
    }
    
    /**
     * Needs publisherData and adapter set beforehand. Call it after setAdPosition and setClickUrl,
     * because it reads adsTotal and clickUrl.
     */
    public void updateVisibility() {
        // check if countdown should show
        final boolean showAdTotal = adsTotal > 1 && publisherData.skinSettings.adCountFormat != null && publisherData.skinSettings.adCountFormat.length() > 0;
        final boolean showCustomString = publisherData.skinSettings.countdownFormat != null && publisherData.skinSettings.countdownFormat.length() > 0;
        
        // The countdown needs both the adapter feature and at least one non-empty format.
        countdownVisible = adapter.supportsFeature(AdapterFeature.COUNTDOWN)
                && (showAdTotal || showCustomString);
        
        // check if click button should show
        clickVisible = adapter.supportsFeature(AdapterFeature.CLICK_BTN)
                && clickUrl != null && clickUrl.length() > 0;
        
        // Must follow the clickVisible assignment above, which it reads.
        showClickButton();
        
        // show skin if click or countdown was available
        if (countdownVisible || clickVisible)
            container.setVisibility(VISIBLE);
    }
    
    public void setPublisherData(PublisherData publisherData) {
        this.publisherData = publisherData;
    }
}
