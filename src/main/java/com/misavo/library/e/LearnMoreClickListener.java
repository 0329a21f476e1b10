/*
 * Forwards a click on the skin's learn-more button to the skin's current click-through listener,
 * passing the skin's stored click URL.
 */
package com.misavo.library.e;

import android.view.View;

import com.misavo.library.dev.Debug;

class LearnMoreClickListener implements View.OnClickListener {
    final LinearSkin owner;
    
    LearnMoreClickListener(LinearSkin owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(View v) {
        Debug.v("User has clicked on the learn more button");
        
        // Both fields are read at click time, so after reset clears the listener a click only
        // logs.
        if (owner.clickListener != null)
            owner.clickListener.onUrlClicked(owner.clickUrl);
    }
}
