// Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which no package registry serves.
// Only the members the app's SDK fragment HttpResponses calls are written here.
package com.mopub.nativeads;

/**
 * The body of a finished download.
 */
public class DownloadResponse {
    private final byte[] bytes;

    public DownloadResponse(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getByteArray() {
        return bytes;
    }

    public long getContentLength() {
        return bytes.length;
    }
}
