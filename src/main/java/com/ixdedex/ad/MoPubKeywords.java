/*
 * Static helpers that gather MoPub targeting keywords and flatten them into one string. Each
 * source returns a list of key/value Pairs: application facts, session keywords, or the playing
 * station and its concierge situations. Callers join these lists and pass the result to
 * buildKeywordString, which renders them as key:value entries separated by commas.
 */
package com.ixdedex.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.ixdedex.MainApplication;
import com.ixdedex.model.Session;
import com.ixdedex.model.TargetedSituation;
import com.ixdedex.player.model.ConciergeStationStartContext;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.service.PlayerService;
import com.ixdedex.util.Feature;

import java.util.ArrayList;
import java.util.List;

public final class MoPubKeywords {
    public static final String KEY_SCREEN = "screen";
    public static final String KEY_STATION_ID = "station";
    public static final String KEY_DEV_MODE = "devMode";
    public static final String KEY_PERIOD = "period";
    public static final String KEY_DAY = "day";
    public static final String KEY_TOP_LEVEL_SITUATION_ID = "situation0";
    public static final String KEY_FILTER_LEVEL_SITUATION_ID = "situation1";
    public static final String KEY_IXDEDEX_VERSION = "ixdedexVersion";
    
    /**
     * Keywords bound to a session or user.
     * <ul>
     * <li> {@code Session.getMoPubKeywords()}
     * </ul>
     */
    public static List<Pair<String, String>> sessionKeywords() {
        final Session session = MainApplication.getInstance().getSession();
        // The session's own keyword list is returned as is.
        return session.getMoPubKeywords();
    }

    /**
     * Keywords bound to the system or environment being run in
     * <ul>
     * <li> {@code KEY_DEV_MODE}
     * <li> {@code KEY_IXDEDEX_VERSION}
     * </ul>
     */
    public static List<Pair<String, String>> applicationKeywords(Context context) {
        final List<Pair<String, String>> keywords = new ArrayList<Pair<String, String>>();
        try {
            // If the package lookup throws, the exception is swallowed and an empty list is
            // returned. In that case the dev-mode key is skipped too.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            keywords.add(new Pair<String, String>(KEY_IXDEDEX_VERSION, packageInfo.versionName));
            if (Feature.adDevMode()) {
                keywords.add(new Pair<String, String>(KEY_DEV_MODE, "true"));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return keywords;
    }

    /**
     * Keywords applied to a station and station level ads
     * <ul>
     * <li> {@code KEY_STATION_ID}
     * <li> {@code parentSituationListKeywords}
     * </ul>
     */
    public static List<Pair<String, String>> playbackKeywords() {
        final List<Pair<String, String>> keywords = new ArrayList<Pair<String, String>>();
        final PlayerService playerService = MainApplication.getInstance().getPlayerService();
        // Without a player service the list is empty, and no station key is added.
        if (playerService != null) {
            keywords.add(new Pair<String, String>(KEY_STATION_ID, String.valueOf(playerService.getStation().getId())));
            final StationStartContext stationStartContext = playerService.getStationStartContext();
            // Situation keys are added only when the station was started from a concierge context.
            if (stationStartContext instanceof ConciergeStationStartContext) {
                final ConciergeStationStartContext conciergeStationStartContext = (ConciergeStationStartContext)stationStartContext;
                final List<TargetedSituation> parentSituationList = conciergeStationStartContext.getParentSituationList();
                keywords.addAll(parentSituationListKeywords(parentSituationList));
            }
        }
        return keywords;
    }

    /**
     * @return a list of keywords from up to two {@code TargetedSituation} objects.
     */
    public static List<Pair<String, String>> parentSituationListKeywords(List<TargetedSituation> parentSituationList) {
        final List<Pair<String, String>> keywords = new ArrayList<Pair<String, String>>();

        final String[] situationKeyList = {KEY_TOP_LEVEL_SITUATION_ID, KEY_FILTER_LEVEL_SITUATION_ID};

        // The loop stops at whichever list is shorter. Three situations give situation0 and
        // situation1 from the first two, one gives only situation0, and none gives nothing.
        for (int i = 0; i < situationKeyList.length && i < parentSituationList.size(); i++) {
            final String key = situationKeyList[i];
            final String value = parentSituationList.get(i).getId();
            keywords.add(new Pair<String, String>(key, value));
        }

        return keywords;
    }

    /**
     * @return a string of comma separated key value pairs
     */
    public static String buildKeywordString(List<Pair<String, String>> keywordList) {
        final StringBuilder keywordString = new StringBuilder();
        for (Pair<String, String> keyword : keywordList) {
            keywordString.append(String.format("%s:%s,", keyword.first, keyword.second));
        }
        // Each entry is written with a trailing comma, and the final one is removed here. For
        // example, [(screen,home),(station,9)] becomes "screen:home,station:9", and an empty list
        // gives an empty string.
        if (keywordString.length() > 0) {
            keywordString.deleteCharAt(keywordString.length() - 1);
        }
        return keywordString.toString();
    }
}
