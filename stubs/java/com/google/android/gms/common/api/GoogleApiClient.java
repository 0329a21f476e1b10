// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects in memory, answering on the main thread. An API that needs sign-in (Plus) connects
 * with the first Google account on the device and fails with SIGN_IN_REQUIRED when there is none.
 */
public class GoogleApiClient {
    private final Context context;
    private final boolean signInRequired;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingConnect;
    private boolean connected;
    private String accountName;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        signInRequired = builder.signInRequired;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public void connect() {
        if (connected || pendingConnect != null) {
            return;
        }
        pendingConnect = new Runnable() {
            @Override
            public void run() {
                pendingConnect = null;
                finishConnect();
            }
        };
        handler.post(pendingConnect);
    }

    private void finishConnect() {
        if (signInRequired) {
            Account[] accounts = AccountManager.get(context)
                    .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            if (accounts.length == 0) {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
                return;
            }
            accountName = accounts[0].name;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Stand-in helper behind Plus.AccountApi: the signed-in account, null once cleared. */
    public String getAccountName() {
        return accountName;
    }

    /** Stand-in helper behind Plus.AccountApi.clearDefaultAccount. */
    public void clearDefaultAccount() {
        accountName = null;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private boolean signInRequired;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            signInRequired |= api.isSignInRequired();
            return this;
        }

        /**
         * The options are dropped in this stub, unlike Play services, which hands them to the API
         * being added.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return addApi(api);
        }

        /**
         * The scope is ignored in this stub, unlike Play services, which adds it to the OAuth
         * scopes the client requests.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
