package com.cydetia.sfc.Competition;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Add.AddActivity;
import com.cydetia.sfc.Country.Country;
import com.cydetia.sfc.Country.EmptyHeaderHolder;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.Team.TeamViewHolder;
import com.cydetia.sfc.User.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * Presentation des compétitions
 */
public class CompetitionsListFragment extends SNRecyclerFragment<Competition>
{
    //Si je suis sur la page d’un pays, je presente les compétitions du pays ou les équipes du pays
    public Country country;

    //mode recherche pour ajouter une compétition
    public Boolean forCompetition;

    @Override
    protected int getLimit() {
        // This is the limit handed to the base fragment for the query.
        return 100;
    }

    @Override
    protected String emptyMessage() {
        return getResources().getString(R.string.common_no_content_found);
    }

    @Override
    public String getTitle() {
        return null;
    }

    /*
     * Click sur un item de la liste
     */
    @Override
    protected void onItemClicked(ParseObject object) {

        //sans pays, j'ouvre la page de la compétition
        if (country == null) {
            //ouvre details compétition
            Intent intent = new Intent(getActivity(), CompetitionActivity.class);
            intent.putExtra("objectId", object.getObjectId());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        //recherche de compétition pour ma liste favorite
        else if (forCompetition)
        {
            // The dialog cannot be cancelled, which blocks further clicks until the save callback
            // dismisses it.
            final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.common_loading), true, false);

            Competition competition = (Competition) object;

            //ajoute ou enleve la compétition des favoris de l'utilisateur
            User.setFavorite(ParseUser.getCurrentUser(), competition, !User.isFavorite(ParseUser.getCurrentUser(), competition), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    pd.dismiss();

                    if (e!=null)
                    {
                        SFC.showError(getActivity(), getString(R.string.common_error_message));
                    }
                    else
                    {
                        //notifie la mise a jour des favoris de l'utilisateur
                        SFCPushBroadcastReceiver.sendBroadcast(getActivity(), "_User");
                        //rafraichit l'affichage
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
        //recherche d'équipe pour ma liste favorite
        else if (object instanceof Team)
        {
            final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.common_loading), true, false);

            Team team = (Team) object;

            //ajoute ou enleve l'équipe des favoris de l'utilisateur
            User.setFavorite(ParseUser.getCurrentUser(), team, !User.isFavorite(ParseUser.getCurrentUser(), team), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    pd.dismiss();
                    if (e!=null)
                    {
                        SFC.showError(getActivity(), getString(R.string.common_error_message));
                    }
                    else
                    {
                        //notifie la mise a jour des favoris de l'utilisateur
                        SFCPushBroadcastReceiver.sendBroadcast(getActivity(), "_User");
                        //rafraichit l'affichage
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
        //transmet la selection a l'AddActivity
        else ((AddActivity) getActivity()).onItemClicked(object);
    }

    /*
     * entete de la liste
     */
    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fav_list_header, parent, false);
        return new EmptyHeaderHolder(view);
    }

    /*
     * Retourne la cellule de la liste
     */
    @Override
    public SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        SNCellHolder viewHolder;

        //affiche une équipe d'un pays
        if (country != null && viewType == 0) {
            View view = LayoutInflater.from(getContext()).inflate(!mSelectionMode ? R.layout.list_item : R.layout.suggestion_list_item_selection, parent, false);
            view.findViewById(R.id.right_arrow).setVisibility(View.GONE);
            viewHolder = new TeamViewHolder(view, mBlackMode);
        }
        //affiche une compétition
        else
            {
            View view = LayoutInflater.from(getContext()).inflate(!mSelectionMode ? R.layout.list_item : R.layout.suggestion_list_item_selection, parent, false);
            // The arrow is shown only on a country page outside forCompetition mode.
            // CompetitionViewHolder shows favorite icons only when the arrow is GONE.
            if (country != null && !forCompetition)
                view.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                viewHolder = new CompetitionViewHolder(view, mBlackMode);
        }

        return viewHolder;
    }

    /*
     * Rappatrie les premieres données
     */
    @Override
    protected void retrieveFirstData()
    {
        //sans pays, je fais la requete standard
        if (country == null)
            super.retrieveFirstData();
        //je suis dans un pays, je fais une requete pour recuperer le pays et toutes les données associées
        else
        {
            //Query de recuperation des données d'un pays en background
            ParseQuery<Country> query = Country.queryForTable("All", null);
            Country.defaultIncludeKey(query, "", true, true);

            //recherche le pays en background
            query.getInBackground(country.getObjectId(), new GetCallback<Country>() {
                @Override
                public void done(Country object, ParseException e) {
                    //vérifie si le pays possède des données
                    if (object == null || !((forCompetition && object.allCompetitions().size()!=0) || (!forCompetition && object.competitions().size()!=0) || (object.nationalTeams()!=null && object.nationalTeams().size()!=0 && !forCompetition)))
                    {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        mLoadingLayout.setVisibility(View.GONE);
                        // A country page never pages, so there is no "more" cell in either branch.
                        mHasMoreCell = false;

                        mContentArray = new ArrayList<>();
                    }
                    //affiche les données du pays
                    else
                    {
                        // The country is replaced with the fetched object, which holds the
                        // included lists sortContentArray reads.
                        country = object;
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                        mLoadingLayout.setVisibility(View.GONE);
                        mHasMoreCell = false;

                        mContentArray = new ArrayList<>();
                        // A placeholder keeps mContentArray non-empty. With a country set,
                        // sortContentArray ignores its contents and reads the country's lists.
                        mContentArray.add(Competition.create(Competition.class));
                        mContentSortedArray = sortContentArray(mContentArray);
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /*
     * Recherche dans la base de donnees les Competition qui correspondent au filtrage
     */
    @Override
    protected ParseQuery<Competition> getParseQuery() {
        return Competition.queryForTable(mFilterCriteria, mSearchTerm);
    }

    /*
     * Trie les données avant de les afficher
     */
    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Competition> contentArray) {
        ArrayList<ArrayList<Object>> result = new ArrayList<>();
        ArrayList<Competition> competitionSortedArray = new ArrayList<>();

        //affiche les compétitions et les équipes du pays
        if (country != null) {
            ArrayList<Object> teamSortedArray = new ArrayList<>();

            //compétitions du pays
            if (forCompetition)
                for (Competition competition : country.allCompetitions()) {
                    // Unpublished competitions are dropped here because these lists come from the
                    // country, not from queryForTable's isPublished filter.
                    if (competition.isPublished())
                        competitionSortedArray.add(competition);
                }
            else
                for (Competition competition : country.competitions()) {
                    if (competition.isPublished())
                        competitionSortedArray.add(competition);
                }


            //équipe d'un pays
            if (country.nationalTeams() != null && country.nationalTeams().size() != 0 && !forCompetition) {
                for (Team team : country.nationalTeams()) {
                    teamSortedArray.add(team);
                }
            }
            result.add(teamSortedArray);
        }
        //ne conserve que les compétition d'un tableau de compétitions
        else {
            //aucun résultat
            if (contentArray == null || contentArray.size() == 0)
                return result;

            for (Competition competition : contentArray) {
                competitionSortedArray.add(competition);
            }
        }

        // The sort is case-insensitive on the localized name, e.g. "ligue 1" and "Ligue 1" compare
        // as equal.
        Collections.sort(competitionSortedArray, new Comparator<Competition>()
        {
            @Override
            public int compare(Competition lhs, Competition rhs)
            {
                return lhs.name().compareToIgnoreCase(rhs.name());
            }
        });

        ArrayList<Object> competitionObjectSortedArray = new ArrayList<>();
        competitionObjectSortedArray.addAll(competitionSortedArray);
        result.add(competitionObjectSortedArray);
        return result;
    }

    /*
     * Retourne l'UserInterfaceCell utilise pour cette page
     */
    @Override
    protected int getCellType() {
        return country != null ? WITH_HEADER : ONLY_CELL;
    }
}
