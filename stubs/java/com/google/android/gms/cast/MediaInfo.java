// Stand-in for Google Play services (cast): that SDK is not served by any public registry.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Describes the media loaded on the cast device.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private final String contentType;
    private final int streamType;
    private final JSONObject customData;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        contentType = builder.contentType;
        streamType = builder.streamType;
        customData = builder.customData;
    }

    @Override
    public String toString() {
        return String.format("MediaInfo<%s, %s, %s, %s>", contentId, contentType, streamType, customData);
    }

    public static final class Builder {
        private final String contentId;
        private String contentType;
        private int streamType;
        private JSONObject customData;

        public Builder(String contentId) {
            if (contentId == null) {
                throw new IllegalArgumentException("contentId cannot be null");
            }
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        /**
         * It builds without checks, whereas the library's build throws IllegalArgumentException
         * for a missing or empty content type.
         */
        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
