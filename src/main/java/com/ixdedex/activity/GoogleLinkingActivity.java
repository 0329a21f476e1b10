/*
 * Offers to link the user's account to a Google music service. On acceptance, it either runs the
 * token flow or opens the music app. Other activities call maybeStartLinkingFlow, which checks the
 * session's linking configuration and a frequency cap kept in SharedPreferences before starting
 * this screen. syncState fills the title, body and buttons from the configuration's strings, or
 * from the strings returned by a successful link. The affirm button may start
 * GooglePlusTokenActivity; onActivityResult passes the token to attemptLink. Impressions, both
 * button clicks and both link outcomes are broadcast as tracking events.
 */
package com.ixdedex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.fragment.ErrorDialogFragment;
import com.ixdedex.fragment.ProgressDialogFragment;
import com.ixdedex.model.API;
import com.ixdedex.model.Session;
import com.ixdedex.model.User;
import com.ixdedex.util.Feature;

import java.util.Date;

public class GoogleLinkingActivity extends ActionBarActivity {

    private static final String LOG_TAG = GoogleLinkingActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the token activity's result.
     */
    private static final int REQUEST_CODE_TOKEN = 1;

    /**
     * Tags under which dialogs are shown, so hideProgressDialog can find the progress dialog again
     * by tag.
     */
    private static final String DIALOG_PROGRESS = "dialog-progress";
    private static final String DIALOG_ERROR = "dialog-error";

    /**
     * Preference key holding the last offer time as epoch milliseconds.
     */
    private static final String LAST_LINKING_OFFER_TIMESTAMP_KEY = "last-linking-offer-date";
    /**
     * The last offer time, read back from the stored preference when empty, so the frequency cap
     * holds across process restarts.
     */
    private static Date cachedLastLinkingOfferDate;

    private Session.GoogleLinkingStrings overrideLinkingStrings; // Set after a successful link; the user counts as linked from then on

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_linking);

        Session.GoogleLinkingConfiguration config = MainApplication.getInstance().getSession().getGoogleLinkingConfiguration();
        // The screen checks the configuration itself as well, so it closes without showing
        // anything when linking is not offered.
        if (!config.shouldOfferLinking()) {
            finish();
            return;
        }

        Button affirmButton = (Button)findViewById(R.id.affirm_button);
        affirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAffirmButtonClick();
            }
        });
        Button dismissButton = (Button)findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDismissButtonClick();
            }
        });

        syncState();

        // Sent on every onCreate, after the texts are filled, so a re-created activity sends
        // another impression.
        Intent impression = Event.newGoogleLinkingImpression(getTrackingMode(), getTrackingPcampaignId(), getTrackingIsLinked());
        Event.sendBroadcastSync(impression);
    }

    /**
     * The configuration's strings are read first even when override strings exist. A configuration
     * that cannot supply strings therefore still closes the screen, and only otherwise do the
     * override strings replace them.
     */
    private void syncState() {
        Session session = MainApplication.getInstance().getSession();
        Session.GoogleLinkingConfiguration config = session.getGoogleLinkingConfiguration();
        Session.GoogleLinkingStrings strings;
        try {
            strings = config.getLinkingStrings();
        } catch (IllegalStateException e) {
            finish();
            return;
        }
        if (overrideLinkingStrings != null) {
            strings = overrideLinkingStrings;
        }

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(strings.getTitle());

        TextView body = (TextView)findViewById(R.id.body);
        body.setText(strings.getBody());

        Button affirmButton = (Button)findViewById(R.id.affirm_button);
        affirmButton.setText(strings.getAffirmativeButton());

        Button dismissButton = (Button)findViewById(R.id.dismiss_button);
        dismissButton.setText(strings.getDismissiveButton());

        // Hiding is one-way: nothing here makes the dismiss button visible again. In permanent
        // mode, maybeStartLinkingFlow also finishes the calling activity.
        if (config.modeIsPermanent()) {
            dismissButton.setVisibility(View.GONE);
        }
    }

    /**
     * If the user is already linked, either in the session or through a link made on this screen,
     * the music app opens. Otherwise the linking flow starts only when the configuration says to
     * attempt it; if not, the music app still opens. The click event goes out right after, and the
     * link completes asynchronously. So its isLinked value reports the state before any link
     * result.
     */
    private void handleAffirmButtonClick() {
        Session session = MainApplication.getInstance().getSession();
        Session.GoogleLinkingConfiguration config = session.getGoogleLinkingConfiguration();
        if (session.isLinkedToGoogle() || overrideLinkingStrings != null) {
            startGooglePlayMusic();
        } else if (config.shouldAttemptToLink()) {
            startLinkingFlow();
        } else {
            startGooglePlayMusic();
        }


        Intent click = Event.newGoogleLinkingClickAffirmative(getTrackingMode(), getTrackingPcampaignId(), getTrackingIsLinked());
        Event.sendBroadcastSync(click);
    }

    private void handleDismissButtonClick() {
        // The event is broadcast before finish so it is sent while the activity is still running.
        Intent click = Event.newGoogleLinkingClickDismissive(getTrackingMode(), getTrackingPcampaignId(), getTrackingIsLinked());
        Event.sendBroadcastSync(click);

        finish();
    }

    /**
     * ACTION_VIEW restricted by setPackage to the music app's package. The campaign id is appended
     * directly to the query; for example, id abc gives ...&pcampaignid=abc.
     */
    private void startGooglePlayMusic() {
        Session.GoogleLinkingConfiguration config = getSession().getGoogleLinkingConfiguration();
        String url = "https://play.google.com/music/listen?welcome=0&pcampaignid=" + config.getPcampaignId();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.music");
        startActivity(intent);
    }

    private void startLinkingFlow() {
        Intent serviceIntent = GooglePlusTokenActivity.newGoogleLinkingIntent(this);
        // The token comes back in onActivityResult under REQUEST_CODE_TOKEN.
        startActivityForResult(serviceIntent, REQUEST_CODE_TOKEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful token result is handled. A cancelled token flow leaves the screen as
        // it was, so the user can press either button again.
        if (requestCode == REQUEST_CODE_TOKEN && resultCode == RESULT_OK) {
            String accessToken = data.getStringExtra(GooglePlusTokenActivity.ARG_ACCESS_TOKEN);
            attemptLink(accessToken);
        }
    }

    /**
     * Shows the progress dialog, then sends the token and the campaign id. Both callbacks hide the
     * dialog; success redraws the screen first and failure shows an error dialog afterwards.
     */
    private void attemptLink(String accessToken) {
        Session.GoogleLinkingConfiguration config = getSession().getGoogleLinkingConfiguration();
        showProgressDialog();
        User.linkToGoogle(this, accessToken, config.getPcampaignId(), new API.ObjectResponseHandler<Session.GoogleLinkingStrings>() {
            @Override
            public void onSuccess(final Session.GoogleLinkingStrings linkingStrings) {
                // Setting this makes syncState show the returned strings, and makes
                // getTrackingIsLinked and handleAffirmButtonClick treat the user as linked.
                overrideLinkingStrings = linkingStrings;
                syncState();

                hideProgressDialog();

                if (Feature.googleLinkingAutomaticallyOpenPlayMusic()) {
                    startGooglePlayMusic();
                }
                MainApplication.getInstance().validateSession();

                // Built after overrideLinkingStrings is set, so the event's isLinked value is
                // true.
                Intent success = Event.newGoogleLinkingLinkSuccess(getTrackingMode(), getTrackingPcampaignId(), getTrackingIsLinked());
                Event.sendBroadcastSync(success);
            }

            @Override
            public void onError(final Throwable throwable) {
                Log.e(LOG_TAG, "Unable to link user: " + throwable);
                hideProgressDialog();

                showErrorDialog(throwable);

                // overrideLinkingStrings is untouched on failure, so isLinked reports the state
                // from before the attempt.
                Intent error = Event.newGoogleLinkingLinkFailure(getTrackingMode(), getTrackingPcampaignId(), getTrackingIsLinked());
                Event.sendBroadcastSync(error);
            }
        });
    }

    private Session getSession() {
        return MainApplication.getInstance().getSession();
    }

    /**
     * The offer is shown when the configuration offers linking and either the mode is not
     * transition or the frequency cap has passed; the cap applies only in transition mode. The
     * offer time is recorded before the screen starts. In permanent mode the calling activity is
     * finished, so the linking screen takes its place.
     */
    public static void maybeStartLinkingFlow(Activity callingActivity) {
        Session session = MainApplication.getInstance().getSession();
        Session.GoogleLinkingConfiguration config = session.getGoogleLinkingConfiguration();
        if (config.shouldOfferLinking()) {
            if (!config.modeIsTransition() || !haveShownOfferRecently(config)) {
                setLinkingOffered(callingActivity);
                Intent intent = newIntent(callingActivity);
                callingActivity.startActivity(intent);

                if (config.modeIsPermanent()) {
                    callingActivity.finish();
                }
            }
        }
    }

    /**
     * Returns true when an offer was recorded less than the cap ago. Example: an offer 3600 s ago
     * with a cap of 86400 s gives 3600 < 86400, so true and the offer is suppressed. With no
     * recorded offer it returns false. Milliseconds become seconds by integer division, so 1999 ms
     * counts as 1 s.
     */
    private static boolean haveShownOfferRecently(Session.GoogleLinkingConfiguration config) {
        boolean frequencyCapOffer = false;
        Date lastOfferDate = getLastLinkingOfferDate();
        if (lastOfferDate != null) {
            Date now = new Date();
            long timeSinceLastOfferMillis = now.getTime() - lastOfferDate.getTime();
            long timeSinceLastOfferSeconds = timeSinceLastOfferMillis / 1000;
            frequencyCapOffer = timeSinceLastOfferSeconds < config.getFrequencyCapSeconds();
        }
        return frequencyCapOffer;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("google-linking", MODE_PRIVATE);
    }

    /**
     * A stored value of 0, which is also the default when the key is absent, counts as no recorded
     * offer and leaves the result null.
     */
    private static Date getLastLinkingOfferDate() {
        if (cachedLastLinkingOfferDate == null) {
            long timestamp = getSharedPreferences(MainApplication.getInstance()).getLong(LAST_LINKING_OFFER_TIMESTAMP_KEY, 0);
            if (timestamp > 0) {
                cachedLastLinkingOfferDate = new Date(timestamp);
            }
        }
        return cachedLastLinkingOfferDate;
    }

    private static void setLinkingOffered(Context context) {
        // Updates the in-memory cache and the preference together. commit writes synchronously, so
        // a later read after a restart sees the new time.
        cachedLastLinkingOfferDate = new Date();
        getSharedPreferences(context).edit().putLong(LAST_LINKING_OFFER_TIMESTAMP_KEY, cachedLastLinkingOfferDate.getTime()).commit();
    }

    protected void showErrorDialog(Throwable throwable) {
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(this, R.string.error_google_linking_title, throwable);
        errorDialogFragment.show(getSupportFragmentManager(), DIALOG_ERROR);
    }

    protected void showProgressDialog() {
        DialogFragment dialogFragment = ProgressDialogFragment.newInstance(this, R.string.dialog_google_linking_in_progress);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_PROGRESS);
    }

    protected void hideProgressDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag rather than by a held reference; does nothing when no progress dialog
        // is attached.
        DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(DIALOG_PROGRESS);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, GoogleLinkingActivity.class);
    }

    /**
     * The tracking getters read the current session configuration on each call rather than caching
     * it.
     */
    private String getTrackingMode() {
        Session.GoogleLinkingConfiguration config = MainApplication.getInstance().getSession().getGoogleLinkingConfiguration();
        return config.getMode();
    }

    private String getTrackingPcampaignId() {
        Session.GoogleLinkingConfiguration config = MainApplication.getInstance().getSession().getGoogleLinkingConfiguration();
        return config.getPcampaignId();
    }

    private boolean getTrackingIsLinked() {
        Session session = MainApplication.getInstance().getSession();
        // Counts as linked if the session says so or a link has succeeded on this screen.
        return session.isLinkedToGoogle() || overrideLinkingStrings != null;
    }
}
