package com.misavo.library.e;

// listener for user clicking through to view more info
public interface ClickThroughListener {
    /**
     * Receives the click URL that was current when the button was tapped.
     */
    public void onUrlClicked(String url);
}
