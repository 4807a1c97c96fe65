/*
 * Stores recent search queries as suggestions under the "SuggestionProvider" authority, registered
 * in query-only mode on construction.
 */
package com.nortetia.organizer;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;
	
	public SearchSuggestionProvider(){
		setupSuggestions(AUTHORITY, MODE);
	}
}
