// Stand-in for Google Play services (cast): that SDK is not served by any public registry.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * The Cast API. The stand-in receiver runs in memory: launches and messages succeed while the
 * client is connected, and it sends no messages back.
 */
public final class Cast {
    public static final Api<CastOptions> API = new Api<>(false);

    private static final int ERROR = 13;
    private static int sessionCount;

    private Cast() {
    }

    private static Status statusFor(GoogleApiClient client) {
        return new Status(client.isConnected() ? 0 : ERROR);
    }

    public static final class CastApi {
        private CastApi() {
        }

        /**
         * The applicationId and relaunchIfRunning arguments are ignored, so any id launches while
         * the client is connected, whereas the library fails for an id the receiver cannot find.
         */
        public static PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            final Status status = statusFor(client);
            final String sessionId = "standin-session-" + (++sessionCount);
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public String getSessionId() {
                    return status.isSuccess() ? sessionId : null;
                }
            });
        }

        public static PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            return new PendingResult<>(statusFor(client));
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callback) throws IOException {
            if (!client.isConnected()) {
                throw new IOException("Not connected to the cast device");
            }
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException {
        }

        public static PendingResult<Status> sendMessage(GoogleApiClient client, String namespace,
                String message) {
            return new PendingResult<>(statusFor(client));
        }

        public static void setVolume(GoogleApiClient client, double volume) throws IOException {
            if (!client.isConnected()) {
                throw new IOException("Not connected to the cast device");
            }
        }
    }

    public static final class CastOptions {
        private CastOptions() {
        }

        /**
         * Both arguments are ignored and may be null, whereas the library's builder keeps them and
         * rejects null.
         */
        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder();
        }

        public static final class Builder {
            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    /** Receiver events; the stand-in receiver never disconnects on its own. */
    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }
}
