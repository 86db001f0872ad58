/*
 * Empty fragment that SuggestionFragment returns for the suggestionIntro page.
 */
package com.cydetia.sfc.Suggestion;

import android.support.v4.app.Fragment;

public class SuggestionIntroFragment extends Fragment  {}
