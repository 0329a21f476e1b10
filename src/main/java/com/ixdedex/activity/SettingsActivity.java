/*
 * Settings screen that lists the signed-in user as "name <email>", the installed version name and
 * a fixed build-time text. The sign-out button asks the application to sign out and closes the
 * screen, and a second button opens the open source licenses dialog. The home button also closes
 * the screen.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.fragment.OpenSourceLicenseDialogFragment;
import com.ixdedex.model.User;

/**
 * Shows the signed in account, version and build time, with buttons to sign out
 * and to view the open source licenses.
 */
public class SettingsActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        TextView accountInfo = (TextView) findViewById(R.id.account);
        MainApplication app = MainApplication.getInstance();
        // Requires a session that has a user, because the user is dereferenced at once.
        User user = app.getSession().getUser();
        accountInfo.setText(String.format("%s <%s>", user.getDisplayName(), user.getEmail()));

        TextView version = (TextView) findViewById(R.id.version);

        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version view keeps its layout text.
            version.setText(info.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        TextView buildTime = (TextView) findViewById(R.id.build_time);
        // Fixed text set here, not read from the package at runtime.
        buildTime.setText("2015-12-04T00:12Z");

        Button signOut = (Button) findViewById(R.id.sign_out);
        styleButton(signOut);
        signOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainApplication.getInstance().signOut();

                finish();
            }
        });

        Button openSourceLicenses = (Button) findViewById(R.id.open_source_licenses);
        styleButton(openSourceLicenses);
        openSourceLicenses.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OpenSourceLicenseDialogFragment dialog = OpenSourceLicenseDialogFragment.newInstance();
                dialog.show(getSupportFragmentManager(), "foo");
            }
        });

        // The up arrow only finishes this activity, as handled in onOptionsItemSelected; it does
        // not start a parent screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void styleButton(Button button)
    {
        Drawable drawable = button.getBackground();
        // Multiplying the background by the accent color tints the button while keeping the
        // drawable's shading.
        drawable.setColorFilter(getResources().getColor(R.color.color_accent), PorterDuff.Mode.MULTIPLY);
    }

    public static Intent newIntent(Context context)
    {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                // Every other item goes to the default handling.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
