// Stand-in for the misavo video ad SDK (com.misavo.library), which no package registry serves.
// Only the members the app calls are written here.
package com.misavo.library.events;

/**
 * Receives the ad events of one type registered with AdView.addEventListener.
 */
public interface VPAIDEventListener {
    void onEvent(VPAIDEvent event);
}
