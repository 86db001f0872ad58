/*
 * Empty fragment that SuggestionFragment returns for the suggestionLast page.
 */
package com.cydetia.sfc.Suggestion;

import android.support.v4.app.Fragment;

public class SuggestionLastFragment extends Fragment  {}
