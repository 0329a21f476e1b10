// Stand-in for the misavo video ad SDK (com.misavo.library), which no package registry serves.
// Only the members the app calls are written here.
package com.misavo.library.events;

/**
 * An ad event such as "AdLoaded", "AdStarted" or "AdStopped".
 */
public class VPAIDEvent {
    private final String type;

    public VPAIDEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
