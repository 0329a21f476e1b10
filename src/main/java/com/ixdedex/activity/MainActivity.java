/*
 * Launch screen with no layout of its own. On creation it checks whether stored data needs the
 * V1-to-V2 migration and, if so, runs it behind a progress dialog. It then opens sign-in or the
 * concierge screen based on the session name and finishes itself. When migrating, routing waits
 * for the onMigrated callback; otherwise it happens at once.
 */
package com.ixdedex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.session.SessionManager;
import com.ixdedex.util.DataUpgradeV1ToV2;
import com.ixdedex.view.DialogUtil;

public class MainActivity extends Activity
{
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    //Member vars
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate and kept so that onDestroy can release it, whether or not a migration
     * was started.
     */
    private DataUpgradeV1ToV2 dataUpgrade;

    //Lifecycle
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dataUpgrade = new DataUpgradeV1ToV2(this);

        if (dataUpgrade.needsMigration())
        {
            progressDialog = DialogUtil.showProgress(MainActivity.this, getString(R.string.dialog_migrating_data));
            dataUpgrade.migrate(new DataUpgradeV1ToV2.Handler()
            {
                @Override
                public void onMigrated()
                {
                    progressDialog.dismiss();
                    startFirstActivity();
                }
            });
        }
        else
        {
            startFirstActivity();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs on every destroy, including one that arrives before onMigrated has fired.
        dataUpgrade.destroy();
    }

    //Helpers
    protected void startFirstActivity()
    {
        MainApplication application = (MainApplication)this.getApplicationContext();
        SessionManager sessionManager = application.getSessionManager();

        // Only a stored name equal to the text "null" opens sign-in; every other value opens the
        // concierge screen.
        if ("null".equals(sessionManager.getName()))
        {
            //signInIntent
            Intent signInIntent = new Intent(this, AuthActivity.class);
            startActivity(signInIntent);
        }
        else
        {
            Intent mainIntent = new Intent(this, ConciergeActivity.class);
            startActivity(mainIntent);
        }

        // Finishing removes this screen, so Back from the next screen does not return here.
        finish();
    }

    public static Intent newIntent(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets callers without an activity context start this screen. On API 11 and
        // above, CLEAR_TASK also empties the existing task, so once startFirstActivity finishes
        // this screen only the next screen remains; below API 11 only NEW_TASK is set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        return intent;
    }
}
