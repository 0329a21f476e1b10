/*
 * Opens an e-mail draft to the feedback address from resources, with the subject formatted from
 * the app version; always supported.
 */
package com.ixdedex.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdedex.R;
import com.ixdedex.util.VersionUtil;

/**
 * Opens an e-mail to the feedback address, with the app version in the subject.
 */
public class FeedbackAction extends Action {

    public FeedbackAction(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void performAction() {
        // ACTION_SENDTO with a mailto URI offers only e-mail apps; the helper ignores a device
        // that has none.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", context.getString(R.string.feedback_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject,
                VersionUtil.getApplicationVersion(context)));
        startActivity(intent);
    }
}
