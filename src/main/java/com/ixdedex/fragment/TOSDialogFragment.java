/*
 * Non-cancelable dialog that shows terms of service in a WebView and reports agree or disagree to
 * a listener. The TOS type given to newInstance chooses between the new and the existing URL. The
 * TOS object is restored from saved state or else fetched in onStart, and syncTOS loads its page
 * and enables the agree button only once a TOS is held. Requests go through a ContextWrapper made
 * in onCreateDialog, and onDestroyView cancels the requests made with it.
 */
package com.ixdedex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;

import com.ixdedex.R;
import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.TOS;

public class TOSDialogFragment extends DialogFragment
{
    public static final int TOS_TYPE_NEW = 0;
    public static final int TOS_TYPE_EXISTING = 1;

    public static final int TOS_CONTEXT_SESSION_SETUP = 0;
    public static final int TOS_CONTEXT_MID_SESSION = 1;

    private static final String ARG_TOS = "com.ixdedex.TOS";
    private static final String ARG_TOS_TYPE = "com.ixdedex.TOS_TYPE";

    /**
     * tosType should be TOS_TYPE_NEW or TOS_TYPE_EXISTING; syncTOS treats any value other than
     * TOS_TYPE_NEW as existing.
     */
    public static TOSDialogFragment newInstance(int tosType)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_TOS_TYPE, tosType);
        TOSDialogFragment fragment = new TOSDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static interface Listener
    {
        public void onTOSAgree(String version);

        public void onTOSDisagree();
    }

    private WebView webView;
    private Context context;
    private TOS tos;
    private int tosType;

    /**
     * Resolved again at each click, parent fragment first and then activity, so after recreation
     * the current host is found; with neither a Listener, a no-op listener makes the click have no
     * effect.
     */
    private Listener getListener()
    {
        Fragment fragment = getParentFragment();

        if (fragment != null && fragment instanceof Listener)
        {
            return (Listener)fragment;
        }

        Activity activity = getActivity();

        if (activity != null && activity instanceof Listener)
        {
            return (Listener)activity;
        }

        return new DefaultListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A bundle without this key yields 0, which equals TOS_TYPE_NEW.
        tosType = getArguments().getInt(ARG_TOS_TYPE);

        if (savedInstanceState != null)
        {
            // A restored TOS lets the syncTOS call in onStart show it at once, and onStart then
            // skips the network fetch.
            tos = savedInstanceState.getParcelable(ARG_TOS);
        }

        // Back presses and outside touches do not dismiss the dialog, so it closes only through
        // the agree or disagree button.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context listContext = getActivity();
        // Created here because onStart passes it to TOS.getCurrent and onDestroyView cancels
        // requests by it; the dialog is created before onStart runs.
        context = new ContextWrapper(listContext);

        AlertDialog.Builder builder = new AlertDialog.Builder(listContext);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        webView = new WebView(listContext);
        // JavaScript is enabled and may open windows on its own for the loaded terms page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String positiveButtonText = getString(R.string.action_tos_agree);
        String negativeButtonText = getString(R.string.action_tos_disagree);

        builder.setView(webView);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // tos is non-null here because syncTOS leaves this button enabled only when a TOS
                // is held; AlertDialog buttons also dismiss the dialog after this runs.
                getListener().onTOSAgree(tos.getVersion());
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                getListener().onTOSDisagree();
            }
        });

        return builder.create();
    }

    @Override
    public void onStart()
    {
        // DialogFragment shows its dialog in super.onStart, and AlertDialog.getButton returns the
        // buttons only once the dialog is set up, so syncTOS must come after this call.
        super.onStart();

        // When the dialog is first shown, we hide the soft keyboard so it
        // doesn't obscure any buttons
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when nothing in the activity has focus, and then there is no
        // window token to hide the keyboard from.
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // If we've already fetched the TOS, display it immediately
        // Otherwise, wait for the network request to finish, and then show the first one we fetch
        syncTOS();

        if (tos == null)
        {
            TOS.getCurrent(context, new API.ObjectResponseHandler<TOS>()
            {
                @Override
                public void onSuccess(TOS object)
                {
                    // Stored in the field so onSaveInstanceState can parcel it and a recreated
                    // dialog need not fetch again.
                    tos = object;
                    syncTOS();
                }

                @Override
                public void onError(Throwable throwable)
                {
                    // The agree button stays disabled on this path because tos is still null.
                    webView.loadData("Error loading TOS", "text/plain", null);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // tos may still be null here, in which case the recreated dialog fetches it again in
        // onStart.
        outState.putParcelable(ARG_TOS, tos);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cancels requests made with the wrapper from onCreateDialog, including a TOS.getCurrent
        // call that has not yet answered.
        Client.cancelAllRequests(context);
    }

    private void syncTOS()
    {
        boolean haveTos = tos != null;

        if (haveTos)
        {
            if (tosType == TOS_TYPE_NEW)
            {
                webView.loadUrl(tos.getNewUrl());
            }
            else
            {
                webView.loadUrl(tos.getExistingUrl());
            }
        }

        // Enable the positive button if we know the version
        AlertDialog dialog = (AlertDialog)getDialog();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // For example, the first call in onStart with no TOS disables the button, and the call
        // after a successful fetch enables it.
        positiveButton.setEnabled(haveTos);
    }

    /**
     * Fallback for getListener when neither the parent fragment nor the activity implements
     * Listener; both callbacks do nothing.
     */
    private class DefaultListener implements Listener
    {
        @Override
        public void onTOSAgree(String version)
        { }

        @Override
        public void onTOSDisagree()
        { }
    }
}
