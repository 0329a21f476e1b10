/*
 * Hosts a SearchFragment for the query of a search intent, accepting both the platform search
 * action and the Google search action. The first intent fills the fragment from onCreate. Later
 * intents arrive through onNewIntent, replace the fragment and join the back stack, so Back
 * returns to the earlier results.
 */
package com.ixdedex.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixdedex.R;
import com.ixdedex.fragment.SearchFragment;

public class SearchActivity extends PlayerButtonActivityBase
{
    private static String LOG_TAG = SearchActivity.class.getSimpleName();
    private static String OK_GOOGLE_SEARCH_ACTION = "com.google.android.gms.actions.SEARCH_ACTION";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentFrameView(R.layout.activity_search);

        Intent intent = getIntent();

        setupSearch(intent, false);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setupSearch(intent, true);
    }

    private boolean isSearchIntent(Intent intent)
    {
        return OK_GOOGLE_SEARCH_ACTION.equals(intent.getAction()) || Intent.ACTION_SEARCH.equals(intent.getAction());
    }

    private void setupSearch(Intent intent, boolean addBackStack)
    {
        // A non-search intent finishes the activity with no search.
        if (!isSearchIntent(intent))
        {
            // This also applies in onNewIntent, so a later non-search intent closes the whole
            // screen.
            finish();
            return;
        }

        // Passed through as is, even when the extra is missing.
        String searchQuery = intent.getStringExtra(SearchManager.QUERY);
        SearchFragment searchFragment = SearchFragment.newInstance(searchQuery);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.search_fragment, searchFragment);
        if(addBackStack)
        {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    public static Intent newIntent(Context context, String query)
    {
        Intent intent = new Intent(context, SearchActivity.class);
        // Sets the platform search action so that isSearchIntent accepts the intent.
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);

        return intent;
    }
}
