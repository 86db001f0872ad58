package com.cydetia.sfc.Competition;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Parse.Config;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************************************
 ************************************* Compétition football ****************************************
 */


@ParseClassName("Competition")
public class Competition extends LBParseObject
{
    /************************************* Colonnes ***************************************/
    //retourne le nom de la compétition dans la langue de l'utilisateur
    public String name() {
        return localizedTextForKey("name");
    }

    //retourne le nom français de la compétition
    public String nameFR() {
        return frTextForKey("name");
    }

    //retourne le nom court de la compétition
    public String shortName() {
        return localizedTextForKey("shortName");
    }

    //retourne le logo de la compétition
    public ParseFile logo(View view) {
        // This returns null when Config.showLogo() is off, so callers must handle null. blurLogo
        // ignores that setting.
        return Config.showLogo() ? bestParseFile("mainPicture", view, false) : null;
    }

    //retourne le logo flouté de la compétition
    public ParseFile blurLogo(View view) {
        return bestParseFile("mainPicture", view, true);
    }

    //retourne vrai si la compétition est publiée
    public boolean isPublished() {
        // A missing column counts as published. Only an explicit false hides a competition.
        return get("isPublished") == null || getBoolean("isPublished");
    }

    //retourne la liste des équipes de la compétition
    public List<Team> teams() {
        // This never returns null. The list must hold Team objects.
        return getList("teams")!=null ? this.<Team>getList("teams") : new ArrayList<Team>();
    }

    //retourne la couleur
    public int color(Context context) {
        String colorString = getString("color");

        // The color is stored without '#', e.g. "1E90FF" is parsed as "#1E90FF". A null, empty or
        // unparsable value falls through to black.
        if (colorString != null && colorString.length()>0)
        {
            try {
                return Color.parseColor("#" + colorString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Context.getColor(int) only exists from API 23 (M), so older devices use
        // Resources.getColor.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? context.getColor(android.R.color.black) : context.getResources().getColor(android.R.color.black);
    }

    /*************************************** Query *****************************************/
    /*
     * Retourne la requete qui recupere les compétitions
     * @filter: Favorite ou ExceptFavorite pour séparer les compétitions favorites de l'utilisateur
     *        des autres compétitions
     * @search: filtre les compétition qui contiennent le mot clé dans leur nom
    */
    public static ParseQuery<Competition> queryForTable(String filter,
                                                        String search)
    {
        ParseQuery<Competition> query = new ParseQuery<>(Competition.class);
        // The network is tried first, and the local cache is used only if the network fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        Competition.defaultIncludeKey(query, "", false);

        //filter
        if (filter != null && filter.equals("Favorite"))
        {
            query.whereContainedIn("objectId", User.favoriteIdForClass("Competition"));
        }
        else if (filter != null && filter.equals("ExceptFavorite"))
        {
            query.whereNotContainedIn("objectId", User.favoriteIdForClass("Competition"));
        }

        //search
        if (search != null)
            query.whereContains("searchString", LBStringUtils.stringForSearch(search));

        query.whereNotEqualTo("isPublished", false);

        return query;
    }


    /*********************************** Include Key **************************************/
    /*
     * Definit les fichier a telecharger
     * @prefix: utilise pour rappatrier les objet de la competition depuis une autre requete et non depuis la classe compétition elle-même
     * @getTeams: rappatrie la liste des équipes
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String prefix, boolean getTeams)
    {
        //colonnes de la classe elle-même
        query.include(prefix + "name_label");
        query.include(prefix + "shortName_label");
        query.include(prefix + "mainPicture_image");

        //rappatrie la liste des équipes
        if (getTeams)
        {
            query.include(prefix + "teams");
            // The nested prefix builds on the caller's prefix, e.g. "" becomes "teams." and
            // "competition." becomes "competition.teams.".
            Team.defaultIncludeKey(query, prefix + "teams.");
        }

        return query;
    }
}
