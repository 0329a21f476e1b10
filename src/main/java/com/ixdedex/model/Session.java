/*
 * Wraps the server's session JSON and exposes typed views of it: the signed-in user, ad keyword
 * pairs, feature flags and the Google account-linking configuration. parse builds the user and
 * keyword list up front. showAds, needsTOSUpdate, isLinkedToGoogle and
 * getGoogleLinkingConfiguration read the raw JSON on each call and fall back to a default when a
 * key is missing or malformed. getCurrent and logOut run requests through Client and report back
 * through an API.ObjectResponseHandler, while newDefault builds a session from a built-in JSON
 * literal. The nested classes parse the linking block and its dialog strings.
 */
package com.ixdedex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session extends ModelBase implements Parcelable {

    private static final String LOG_TAG = Session.class.getSimpleName();

    /**
     * Built by parse from the required "user" object.
     */
    private User user;
    /**
     * Key/value pairs taken from configuration.mo_pub.keywords; parse replaces this with a new
     * list each time it runs.
     */
    private List<Pair<String, String>> moPubKeywords;

    /**
     * Holds the configuration.google.linking block; its private fields are set only by fromJSON or
     * newDefaultConfiguration.
     */
    public static class GoogleLinkingConfiguration {
        private String mode;
        private String pcampaignId;
        private GoogleLinkingStrings linkingStrings;
        private long frequencyCapSeconds;
        private boolean attemptToLink;

        /**
         * "mode" and "frequency_cap_seconds" are required and throw JSONException when absent,
         * while pcampaign_id falls back to an empty string and attempt_to_link to true.
         */
        public static GoogleLinkingConfiguration fromJSON(JSONObject json) throws JSONException {
            GoogleLinkingConfiguration linkingConfig = new GoogleLinkingConfiguration();

            linkingConfig.mode = json.getString("mode");
            linkingConfig.pcampaignId = json.optString("pcampaign_id", "");
            linkingConfig.frequencyCapSeconds = json.getLong("frequency_cap_seconds");
            linkingConfig.attemptToLink = json.optBoolean("attempt_to_link", true);
            // Strings are skipped when mode is "none" even if the server sent them. A non-none
            // mode without a "strings" key also leaves them null, and getLinkingStrings then
            // throws.
            if (!json.has("strings") || "none".equals(linkingConfig.mode)) {
                // Use the null strings to express no strings.
                linkingConfig.linkingStrings = null;
            } else {
                // All four string keys are required, so one missing key fails the whole linking
                // configuration.
                linkingConfig.linkingStrings = GoogleLinkingStrings.fromJSON(json.getJSONObject("strings"));
            }
            return linkingConfig;
        }

        /**
         * @return Sane default linking parameters to fall back on for any case.
         */
        public static GoogleLinkingConfiguration newDefaultConfiguration() {
            // Used by getGoogleLinkingConfiguration when parsing fails; mode "none" makes
            // shouldOfferLinking return false.
            GoogleLinkingConfiguration linkingConfig = new GoogleLinkingConfiguration();
            linkingConfig.mode = "none";
            linkingConfig.pcampaignId = "";
            // One day, that is 86400 seconds.
            linkingConfig.frequencyCapSeconds = TimeUnit.DAYS.toSeconds(1);
            // Unlike fromJSON, where a missing attempt_to_link becomes true, the fallback never
            // attempts to link.
            linkingConfig.attemptToLink = false;
            linkingConfig.linkingStrings = null;
            return linkingConfig;
        }

        /**
         * True for any mode other than exactly "none", including values that are neither
         * "permanent" nor "transition".
         */
        public boolean shouldOfferLinking() {
            return !mode.equals("none");
        }

        public boolean modeIsPermanent() {
            return mode.equals("permanent");
        }

        public boolean modeIsTransition() {
            return mode.equals("transition");
        }
        public String getMode() {
            return mode;
        }

        public String getPcampaignId() {
            return pcampaignId;
        }

        /**
         * Throws instead of returning null, so callers should only ask for strings when the server
         * sent them with a mode other than "none".
         */
        public GoogleLinkingStrings getLinkingStrings() {
            if (linkingStrings == null) {
                throw new IllegalStateException("Linking strings are not available for mode: " + mode);
            }

            return linkingStrings;
        }
        public long getFrequencyCapSeconds() {
            return frequencyCapSeconds;
        }
        public boolean shouldAttemptToLink() {
            return attemptToLink;
        }
    }

    /**
     * The four dialog texts for the linking prompt; fromJSON requires every one of them.
     */
    public static class GoogleLinkingStrings {
        private String title;
        private String body;
        private String affirmativeButton;
        private String dismissiveButton;

        public static GoogleLinkingStrings fromJSON(JSONObject json) throws JSONException {
            GoogleLinkingStrings linkingStrings = new GoogleLinkingStrings();
            linkingStrings.title = json.getString("title");
            linkingStrings.body = json.getString("body");
            linkingStrings.affirmativeButton = json.getString("affirmative_button");
            linkingStrings.dismissiveButton = json.getString("dismissive_button");
            return linkingStrings;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getAffirmativeButton() {
            return affirmativeButton;
        }

        public String getDismissiveButton() {
            return dismissiveButton;
        }

    }

    /**
     * Fallback JSON parsed by newDefault. It carries the keys parse needs ("user" and
     * configuration.mo_pub.keywords) and turns on advertising.display. It has no google linking
     * block and no is_linked_to_google key, so those getters return their defaults.
     */
    private static final String DEFAULT_SESSION = "{\"configuration\": {\"mo_pub\": {\"keywords\": []}, \"dfp\": {\"keywords\": []}, \"apple_itunes\": {\"product_id\": \"PRODUCT_ID_PLACEHOLDER\", \"strings\": {\"skip_limit_reached\": \"You've hit your skip limit. To get twice as many skips and an ad-free experience, upgrade to Club Premium.\", \"price\": \"Only $3.99 per month\", \"fine_print\": \"Your subscription will be charged through your iTunes account. You can unsubscribe at any time from your iTunes account settings. Enjoy!\", \"offer\": \"Upgrade to remove all ads and enjoy exclusive content updated weekly!\"}}}, \"features\": {\"advertising.display\": true}, \"user\": {\"username\": \"\", \"website\": \"\", \"about\": \"\", \"display_name\": \"\", \"site\": \"\", \"admin_sites\": [], \"black_planet_id\": null, \"email\": \"\", \"image_url\": \"http://media.example/api/1/static/images/profiles/default-large.png\", \"facebook_id\": null, \"images\": {\"small\": \"http://media.example/api/1/static/images/profiles/default-large.png\", \"large\": \"http://media.example/api/1/static/images/profiles/default-large.png\", \"medium\": \"http://media.example/api/1/static/images/profiles/default-large.png\", \"square\": \"http://media.example/api/1/static/images/profiles/default-large.png\"}, \"image_default\": true, \"id\": 0, \"is_admin\": false}, \"session_id\": \"\", \"user_subscription\": null}";

    public Session(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public User getUser() {
        return this.user;
    }

    /**
     * A missing "features" object throws inside the try. A missing or non-boolean flag gets
     * optBoolean's default. Both cases give false.
     */
    public boolean showAds() {
        boolean showAds = false;
        try {
            showAds = getJSONObject().getJSONObject("features").optBoolean("advertising.display", false);
        } catch (JSONException e) {
        }
        return showAds;
    }

    public boolean needsTOSUpdate() {
        // False when "tos_update" is absent or is not a boolean.
        return this.getJSONObject().optBoolean("tos_update", false);
    }

    /**
     * If server data is malformed, just send back sane defaults.
     */
    public GoogleLinkingConfiguration getGoogleLinkingConfiguration() {
        GoogleLinkingConfiguration linkingConfig;
        // A missing level among configuration, google and linking, or a missing required field
        // inside it, lands in the catch. The catch logs the error and returns the default
        // configuration, so callers never receive null.
        try {
            JSONObject json = getJSONObject().getJSONObject("configuration").getJSONObject("google").getJSONObject("linking");
            linkingConfig =  GoogleLinkingConfiguration.fromJSON(json);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse google linking configuration: " + e, e);
            linkingConfig = GoogleLinkingConfiguration.newDefaultConfiguration();
        }
        return linkingConfig;
    }

    public boolean isLinkedToGoogle() {
        boolean linked = false;
        try {
            // getBoolean throws when the key is missing or not a boolean, so the result stays
            // false.
            linked = getJSONObject().getBoolean("is_linked_to_google");
        } catch (JSONException e) {
        }
        return linked;
    }

    public static Session newDefault() {
        try {
            // The literal is a constant, so a JSONException is rethrown unchecked and callers need
            // no try block.
            JSONObject json = new JSONObject(Session.DEFAULT_SESSION);
            return new Session(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        // ModelBase's parsing runs first, before the typed fields are read.
        super.parse(jsonObject);
        // Requires a "user" object; without it parse throws before any keyword list is built.
        this.user = new User(jsonObject.getJSONObject("user"));
        // The full path configuration.mo_pub.keywords must exist, even if it is only an empty
        // array as in DEFAULT_SESSION; an empty array yields an empty list.
        JSONArray moPubKeywords = jsonObject.getJSONObject("configuration").getJSONObject("mo_pub").getJSONArray("keywords");
        this.moPubKeywords = new ArrayList<Pair<String, String>>();

        // Each entry must be an object with string "key" and "value", and one bad entry aborts the
        // parse. For example, [{"key":"a","value":"b"}] yields the single pair ("a","b").
        for (int i = 0; i < moPubKeywords.length(); i++) {
            JSONObject keyword = moPubKeywords.getJSONObject(i);
            this.moPubKeywords.add(new Pair<String, String>(keyword.getString("key"), keyword.getString("value")));
        }
    }

    public List<Pair<String, String>> getMoPubKeywords() {
        // A read-only view, so callers cannot add pairs. A later parse swaps in a new list rather
        // than changing the one this view wraps.
        return Collections.unmodifiableList(this.moPubKeywords);
    }

    public static void getCurrent(Context context, final API.ObjectResponseHandler<Session> handler) {
        RequestParams params = new RequestParams();
        // Requests the "session" route. A transport failure and a response that cannot be parsed
        // into a Session both end in handler.onError, so each Client callback becomes exactly one
        // handler call.
        Client.get(context, "session", params, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The Session is built inside the success callback, so a parse error reaches
                    // the handler the same way a request error does.
                    Session session = new Session(jsonObject);
                    handler.onSuccess(session);
                } catch (JSONException e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                handler.onError(throwable);
            }
        });
    }

    public static void logOut(Context context, final API.ObjectResponseHandler<JSONObject> handler) {
        RequestParams params = new RequestParams();
        // Hits the "logout" route and passes the raw response JSON through unchanged.
        Client.get(context, "logout", params, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                handler.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                handler.onError(error);
            }
        });

    }

    public static void sendFeedback(Context context, String feedback, Bitmap screenshot, Map<String, String> extra, String debugLog) {
    }

    private Session(Parcel in) {
        super(in);
    }

    /**
     * Lets Android rebuild a Session from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Session> CREATOR
            = new Parcelable.Creator<Session>() {
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
