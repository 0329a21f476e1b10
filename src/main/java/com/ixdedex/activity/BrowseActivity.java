/*
 * Lets the user drill from a tag into galleries and then into stations. The first screen is a
 * TagFragment for the tag extra. Each gallery tap pushes a GalleryFragment onto the back stack
 * with the gallery name as its breadcrumb title, and the toolbar title always follows the top
 * entry. Popping the last entry finishes the activity. A station tap starts playback with a
 * context naming the gallery currently shown. The ad keywords add a "browse" screen value.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import com.ixdedex.R;
import com.ixdedex.ad.MoPubKeywords;
import com.ixdedex.fragment.GalleryFragment;
import com.ixdedex.fragment.RetriableObjectListFragment;
import com.ixdedex.fragment.TagFragment;
import com.ixdedex.model.Gallery;
import com.ixdedex.model.Station;
import com.ixdedex.model.Tag;
import com.ixdedex.player.model.GalleryStationStartContext;

import java.util.List;

public class BrowseActivity extends PlayerButtonActivityBase implements FragmentManager.OnBackStackChangedListener, RetriableObjectListFragment.OnClickListener<Object> {
    public static final String TAG_KEY = "com.ixdedex.tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFrameView(R.layout.activity_browse);

        // Only first creation pushes the tag screen; after recreation the fragment manager
        // restores the back stack with its entries and breadcrumb titles.
        if (savedInstanceState == null) {
            Tag tag = getIntent().getParcelableExtra(TAG_KEY);
            setFragment(TagFragment.newInstance(tag), tag.getName());
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The listener is registered on every creation, and syncTitle runs directly here because
        // restoring the back stack fires no change event to set the title.
        syncTitle();
    }

    protected void syncTitle() {
        FragmentManager manager = getSupportFragmentManager();
        // With an empty stack the toolbar keeps whatever title it already has.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry topEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
            getToolbar().setTitle(topEntry.getBreadCrumbTitle());
        }
    }

    @Override
    public void onBackStackChanged() {
        // Even the first screen is on the back stack, so a count of zero means the user backed out
        // of the tag screen; the activity closes instead of leaving an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            syncTitle();
        }
    }

    /**
     * Every screen, including the first, is added to the back stack with its title as breadcrumb;
     * syncTitle reads that title, and the last two animations play when the entry is popped.
     */
    private void setFragment(Fragment fragment, String breadCrumbTitle) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.browse, fragment)
                .setBreadCrumbTitle(breadCrumbTitle)
                .addToBackStack(null)
                .commit();
    }

    public static Intent newIntent(Context context, Tag tag) {
        Intent intent = new Intent(context, BrowseActivity.class);
        intent.putExtra(TAG_KEY, tag);
        return intent;
    }

    @Override
    public void onClick(Fragment fragment, Object object) {
        if (object instanceof Gallery) {
            Gallery gallery = (Gallery) object;
            setFragment(GalleryFragment.newInstance(gallery), gallery.getName());
        } else if (object instanceof Station) {
            // Station clicks are expected only while a GalleryFragment fills the browse container,
            // and that gallery becomes the start context.
            GalleryFragment galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.browse);
            GalleryStationStartContext startContext = new GalleryStationStartContext(galleryFragment.getGallery());
            this.startStation((Station) object, startContext);
        }
    }

    @Override
    public List<Pair<String, String>> getMoPubKeywords() {
        // The base keywords are kept, and the screen name is appended to them.
        List<Pair<String, String>> keywordList = super.getMoPubKeywords();
        keywordList.add(new Pair<String, String>(MoPubKeywords.KEY_SCREEN, "browse"));
        return keywordList;
    }

}
