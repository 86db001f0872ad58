package com.cydetia.sfc.Search;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Match.MatchListFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.UsersListFragment;
import com.cydetia.sfc.Utils.Activity.LBActivity;

/**
 * Searches matches ("parseObjectToSearch" = "match") or users ("user"): the list fragment of that
 * class gets "goNext" and "action" as arguments, and every change of the search field restarts its
 * query with the typed text.
 */
public class SearchActivity extends LBActivity {

    private SNRecyclerFragment mListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
        }

        boolean users = "user".equals(getIntent().getStringExtra("parseObjectToSearch"));
        mListFragment = users ? new UsersListFragment() : new MatchListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("filterCriteria", "All");
        arguments.putBoolean("goNext", getIntent().getBooleanExtra("goNext", true));
        arguments.putString("action", getIntent().getStringExtra("action"));
        mListFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_view, mListFragment).commit();

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(users ? R.string.chat_search_a_user : R.string.common_search_match));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mListFragment.setSearchTerm(newText.isEmpty() ? null : newText);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }
}
