/*
 * Records past search queries with Android's recent-suggestions framework so that search UI can
 * offer them again. The constructor registers the authority and query mode with the base provider,
 * and saveRecentQuery writes using the same pair so the entries reach this provider.
 */
package com.ixdedex.util;

import android.content.Context;
import android.provider.SearchRecentSuggestions;

public class SearchRecentSuggestionsProvider extends android.content.SearchRecentSuggestionsProvider {
    public final static int MODE = DATABASE_MODE_QUERIES;
    private final static String AUTHORITY = "com.ixdedex.SearchRecentSuggestionsProvider";

    public SearchRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    public static void saveRecentQuery(Context context, String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                AUTHORITY, MODE);
        // A null second argument stores the query with no second display line.
        suggestions.saveRecentQuery(query, null);
    }
}
