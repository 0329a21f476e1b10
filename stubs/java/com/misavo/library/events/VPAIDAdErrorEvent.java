// Stand-in for the misavo video ad SDK (com.misavo.library), which no package registry serves.
// Only the members the app calls are written here.
package com.misavo.library.events;

/**
 * The "AdError" event: the ad could not be loaded or started.
 */
public class VPAIDAdErrorEvent extends VPAIDEvent {
    public VPAIDAdErrorEvent() {
        super("AdError");
    }
}
