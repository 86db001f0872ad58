/*
 * A list screen of countries hosted by AddActivity, which receives each tapped row. Rows come from
 * Country.queryForTable using the base fragment's filter and search term. sortContentArray then
 * turns the flat result into sections: fake countries, only when forCompetition is set, followed
 * by real countries, each sorted by name ignoring case. The header is an empty holder and each row
 * is a CountryViewHolder.
 */
package com.cydetia.sfc.Country;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydetia.sfc.Add.AddActivity;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountryListFragment extends SNRecyclerFragment<Country> {

    /**
     * When true, fake countries get their own first section; when false they are left out of the
     * list entirely.
     */
    public boolean forCompetition = false;

    @Override
    protected int getCellType() {
        return WITH_HEADER;
    }

    @Override
    protected int getLimit() {
        // Row limit handed to the base fragment for its query.
        return 100;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * The host activity must be an AddActivity; the cast fails in any other host.
     */
    @Override
    protected void onItemClicked(ParseObject obj) {
        ((AddActivity) getActivity()).onItemClicked(obj);
    }

    @Override
    protected String emptyMessage() {
        return this.getResources().getString(R.string.common_no_content_found);
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(this.getContext())
                .inflate(R.layout.fav_list_header, parent, false);
        // The header only shows its inflated layout; no data is bound to it.
        return new EmptyHeaderHolder(v);
    }

    @Override
    public SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext())
                .inflate(mSelectionMode ? R.layout.suggestion_list_item_selection : R.layout.list_item, parent, false);
        return new CountryViewHolder(v);
    }

    @Override
    protected ParseQuery<Country> getParseQuery() {
        return Country.queryForTable(mFilterCriteria, mSearchTerm);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Country> contentArray) {
        ArrayList<ArrayList<Object>> sections = new ArrayList<>();

        // A null or empty result yields an empty section list rather than one empty section.
        if (contentArray != null && contentArray.size() != 0) {
            ArrayList<Country> countries = new ArrayList<>();
            ArrayList<Country> fakeCountries = new ArrayList<>();
            for (Country country : contentArray) {
                if (country.isFakeCountry()) {
                    fakeCountries.add(country);
                } else {
                    countries.add(country);
                }
            }

            Collections.sort(fakeCountries, new Comparator<Country>() {
                @Override
                public int compare(Country c1, Country c2) {
                    // Case-insensitive order, e.g. "france" sorts before "Germany" even though a
                    // plain compareTo would put the capital G first.
                    return c1.name().compareToIgnoreCase(c2.name());
                }
            });

            ArrayList<Object> objectsFakeCountry = new ArrayList<>();
            objectsFakeCountry.addAll(fakeCountries);

            Collections.sort(countries, new Comparator<Country>() {
                @Override
                public int compare(Country c1, Country c2) {
                    return c1.name().compareToIgnoreCase(c2.name());
                }
            });
            ArrayList<Object> objectsCountry = new ArrayList<>();
            objectsCountry.addAll(countries);

            // Example: with forCompetition false and results [Spain, World (fake), Brazil],
            // sections is [[Brazil, Spain]]; with it true, sections is [[World], [Brazil, Spain]].
            if (forCompetition) {
                sections.add(objectsFakeCountry);
            }
            sections.add(objectsCountry);
        }
        return sections;
    }
}
