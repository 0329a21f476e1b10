/*
 * Guides the user through nested situation screens to a station. A fresh start builds a
 * SituationContext for the current moment and shows the top-level situation list. Each tapped
 * situation pushes either a filter-level screen or a station-level screen and is appended to
 * selectedSituations, which is trimmed whenever the back stack pops so it stays one shorter than
 * the stack. A station tap starts playback with the context and that path. The context also drives
 * the background gradient and the ad keywords. The terms-of-service dialog's answers either record
 * acceptance or sign the user out.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;

import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.ad.MoPubKeywords;
import com.ixdedex.fragment.RetriableObjectListFragment;
import com.ixdedex.fragment.SituationFilterLevelFragment;
import com.ixdedex.fragment.SituationStationLevelFragment;
import com.ixdedex.fragment.SituationTopLevelFragment;
import com.ixdedex.fragment.TOSDialogFragment;
import com.ixdedex.model.API;
import com.ixdedex.model.Session;
import com.ixdedex.model.SituationContext;
import com.ixdedex.model.Station;
import com.ixdedex.model.TOS;
import com.ixdedex.model.TargetedSituation;
import com.ixdedex.player.model.ConciergeStationStartContext;
import com.ixdedex.util.ConciergeBackground;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ConciergeActivity extends PlayerButtonActivityBase implements FragmentManager.OnBackStackChangedListener, RetriableObjectListFragment.OnClickListener<Object>, TOSDialogFragment.Listener {
    private static final String TAG = ConciergeActivity.class.getSimpleName();
    private static final String LOG_TAG = ConciergeActivity.class.getSimpleName();
    public static final String SITUATION_CONTEXT = "com.ixdedex.situation-context";
    public static final String SELECTED_SITUATIONS = "com.ixdedex.selected-situations";

    /**
     * Fragment-manager tag used to find a terms dialog that is already showing, so it can be
     * replaced.
     */
    private static final String DIALOG_TOS = "dialog-tos";

    /**
     * Built fresh on each new start or new intent and carried across recreation; it feeds the
     * gradient, the child fragments, the day and period keywords and station starts.
     */
    private SituationContext situationContext;
    /**
     * Situations opened so far, in order; entry i is the situation whose screen sits at back-stack
     * position i+1, so the top-level screen has none.
     */
    private ArrayList<TargetedSituation> selectedSituations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFrameView(R.layout.activity_concierge);

        // Recreation restores both fields from the bundle, and the fragment manager restores the
        // screens, so nothing is pushed on that path.
        if (savedInstanceState == null) {
            initContextAndInitialView();
        } else {
            situationContext = savedInstanceState.getParcelable(SITUATION_CONTEXT);
            selectedSituations = savedInstanceState.getParcelableArrayList(SELECTED_SITUATIONS);
        }

        this.getSupportFragmentManager().addOnBackStackChangedListener(this);

        syncBackground();
        syncTitle();
        // The breadcrumb title is still synced, but its text is drawn transparent, so it doesn't
        // show in the toolbar.
        getToolbar().setTitleTextColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.view_toolbar_concierge;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // We've re-initialized the activity. This is equivalent to
        // recreating the whole activity. Don't respond to
        // back stack changes while we do this.
        fragmentManager.removeOnBackStackChangedListener(this);
        // With the listener detached, popping down to zero neither finishes the activity nor trims
        // the path; the path is then replaced wholesale by initContextAndInitialView.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }

        // The new top screen's commit runs asynchronously, so the listener re-added below still
        // sees that push and syncs the title.
        this.initContextAndInitialView();
        syncBackground();
        fragmentManager.addOnBackStackChangedListener(this);
    }

    /**
     * A fresh context is always paired with an empty path, matching a back stack that will hold
     * just the top-level screen.
     */
    private void initContextAndInitialView() {
        situationContext = SituationContext.newForContext(this);
        selectedSituations = new ArrayList<> ();
        setFragment(SituationTopLevelFragment.newInstance(situationContext), getString(R.string.title_activity_concierge));
        maybeShowTOS();
    }

    /**
     * Any terms dialog already under the tag is removed before a new one is shown, so re-entering
     * through onNewIntent does not leave two dialogs stacked.
     */
    private void maybeShowTOS() {
        Session session = MainApplication.getInstance().getSession();
        if (session.needsTOSUpdate()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment existingDialog = fragmentManager.findFragmentByTag(DIALOG_TOS);
            if (existingDialog != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(existingDialog);
                fragmentTransaction.commit();
            }

            TOSDialogFragment.newInstance(TOSDialogFragment.TOS_TYPE_EXISTING)
                             .show(fragmentManager, DIALOG_TOS);
        }
    }

    protected void syncTitle() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry topEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
            getToolbar().setTitle(topEntry.getBreadCrumbTitle());
        }
    }

    @Override
    public void onBackStackChanged() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // The top-level screen is itself a back-stack entry, so zero entries means the user backed
        // out of the first screen.
        if (backStackEntryCount == 0) {
            finish();
        }
        else {
            // Unselect any selected situations that are not in the back stack
            int targetSelectedSituationsSize = backStackEntryCount - 1;
            while (selectedSituations.size() > targetSelectedSituationsSize) {
                selectedSituations.remove(selectedSituations.size() - 1);
            }
            syncTitle();
        }
    }

    private void syncBackground() {
        getWindow().setBackgroundDrawable(ConciergeBackground.verticalGradientForContext(situationContext));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(SITUATION_CONTEXT, situationContext);
        outState.putParcelableArrayList(SELECTED_SITUATIONS, selectedSituations);
    }

    @Override
    public void onClick(Fragment currentFragment, Object clickedObject) {
        if (clickedObject instanceof TargetedSituation) {
            onClick((TargetedSituation) clickedObject);
        } else if (clickedObject instanceof Station) {
            onClick((Station) clickedObject);
        }
    }

    /**
     * The copy holds only the tapped situation's parents, because it is taken before the add
     * below, and it is a list separate from the field.
     */
    public void onClick(TargetedSituation situation) {
        final List<TargetedSituation> parentSituationList = new ArrayList<TargetedSituation> (selectedSituations);

        // A situation with no station ids narrows further into a filter screen; otherwise its
        // stations are listed.
        setFragment((situation.getStationIds().isEmpty() ?
                        SituationFilterLevelFragment.newInstance(situationContext, parentSituationList, situation) :
                        SituationStationLevelFragment.newInstance(situationContext, parentSituationList, situation)
                    ),
                situation.getTitle());

        // Appended after the push, so the path stays one shorter than the stack: pushing from
        // depth 2 with 1 selected gives depth 3 with 2 selected.
        selectedSituations.add(situation);
    }

    public void onClick(Station station) {
        // The start context carries the time context and the full path of situations that led to
        // this station.
        ConciergeStationStartContext startContext = new ConciergeStationStartContext(situationContext, selectedSituations);
        this.startStation(station, startContext);
    }

    private void setFragment(Fragment fragment, String breadCrumbTitle) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.scroll_view, fragment)
                .setBreadCrumbTitle(breadCrumbTitle)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Situation-id keywords from the base are dropped and rebuilt from this screen's own path. The
     * screen value is home0 at the top level and home2 whenever the last situation lists stations.
     * Otherwise it is "home" plus the path length: one filter-level pick gives home1, and two give
     * home2.
     */
    @Override
    public List<Pair<String, String>> getMoPubKeywords() {
        List<Pair<String, String>> superKeywordList = super.getMoPubKeywords();
        List<Pair<String, String>> keywordList = new ArrayList<>();

        for (Pair<String, String> keywordParameter : superKeywordList) {
            if ((! MoPubKeywords.KEY_TOP_LEVEL_SITUATION_ID.equals(keywordParameter.first)) &&
                    (! MoPubKeywords.KEY_FILTER_LEVEL_SITUATION_ID.equals(keywordParameter.first))) {
                keywordList.add(keywordParameter);
            }
        }

        if (selectedSituations.size() == 0) {
            keywordList.add(new Pair<String, String>(MoPubKeywords.KEY_SCREEN, "home0"));
        }
        else {
            TargetedSituation lastTargetedSituation = selectedSituations.get(selectedSituations.size() - 1);
            if (lastTargetedSituation.getStationIds().size() > 0) {
                keywordList.add(new Pair<String, String>(MoPubKeywords.KEY_SCREEN, "home2"));
            } else {
                keywordList.add(new Pair<String, String>(MoPubKeywords.KEY_SCREEN, String.format("home%d", selectedSituations.size())));
            }
        }

        // Day and period are sent as the numeric value fields of the context's day and period.
        keywordList.add(new Pair<String, String>(MoPubKeywords.KEY_DAY, String.valueOf(situationContext.getDay().value)));
        keywordList.add(new Pair<String, String>(MoPubKeywords.KEY_PERIOD, String.valueOf(situationContext.getPeriod().value)));
        keywordList.addAll(MoPubKeywords.parentSituationListKeywords(selectedSituations));

        return keywordList;
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, ConciergeActivity.class);
    }

    @Override
    public void onTOSAgree(String tosVersion) {
        // Sends acceptance of the shown version; only a successful response leads to revalidating
        // the session.
        TOS.accept(this, tosVersion, new API.ObjectResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                MainApplication.getInstance().validateSession();
            }

            @Override
            public void onError(Throwable throwable) {
                // Failures are ignored.
            }
        });
    }

    @Override
    public void onTOSDisagree() {
        // Disagreeing signs the user out without sending anything about the terms.
        MainApplication app = MainApplication.getInstance();
        app.signOut();
    }
}
