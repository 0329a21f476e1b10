// Stand-in for Google Play services (cast): that SDK is not served by any public registry.
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * A cast device, read from a media route's extras (the stand-in media router puts the device id
 * there under EXTRA_DEVICE_ID).
 */
public final class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    private final String deviceId;

    private CastDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        // Play services stores a parcelled device under its extra, not an id.
        String deviceId = extras == null ? null : extras.getString(EXTRA_DEVICE_ID);
        return deviceId == null ? null : new CastDevice(deviceId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CastDevice && deviceId.equals(((CastDevice) other).deviceId);
    }

    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }

    @Override
    public String toString() {
        return "CastDevice<" + deviceId + ">";
    }
}
