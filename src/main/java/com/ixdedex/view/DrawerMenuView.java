/*
 * Builds the navigation drawer's contents as three groups of buttons: main features, tag browsing,
 * and a small misc group. Each button stores its Action as its view tag, and onClick runs that
 * Action and then notifies the optional ClickListener. The tag list comes from a static cache that
 * all instances share, and the cache is refreshed from the network when it is empty or at least a
 * day old. A fetch is started from the constructor and fills the view when it returns, and destroy
 * cancels requests still pending for the context.
 */
package com.ixdedex.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixdedex.R;
import com.ixdedex.action.Action;
import com.ixdedex.action.FeedbackAction;
import com.ixdedex.activity.BrowseActivity;
import com.ixdedex.activity.ConciergeActivity;
import com.ixdedex.activity.SettingsActivity;
import com.ixdedex.activity.UserFavoritesActivity;
import com.ixdedex.activity.UserRecentStationsActivity;
import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrawerMenuView extends FrameLayout implements View.OnClickListener {
    public static interface ClickListener {
        void onClick();
    }

    /**
     * Static, so every DrawerMenuView in the process reuses one fetched tag list. The two fields
     * are set together in the fetch callback, so a non-null cache always has a timestamp.
     */
    private static List<Tag> tagCache = null;
    private static Date tagCacheLastRefreshed = null;

    private ClickListener clickListener;

    public DrawerMenuView(Context context) {
        this(context, null);
    }

    public DrawerMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_drawer_menu, this, true);

        // The main and misc groups come from local resources and appear at once, whereas the tag
        // group waits for the cache or the network.
        resetMainMenu();

        if (tagCacheIsValid()) {
            resetTags(tagCache);
        } else {
            // If the fetch fails, the tag group is left as the layout provides it, and no retry
            // happens until another DrawerMenuView is constructed.
            Tag.all(getContext(), new API.ListResponseHandler<Tag>() {
                @Override
                public void onSuccess(List<Tag> tags) {
                    // A new list is made rather than keeping the response list, so the cache does
                    // not share a list with the caller's response.
                    tagCache = new ArrayList<Tag>();
                    tagCache.addAll(tags);
                    tagCacheLastRefreshed = new Date();

                    resetTags(tags);
                }

                @Override
                public void onError(Throwable error) {
                    // We don't care about an error in this case.
                }
            });
        }
    }

    private boolean tagCacheIsValid() {
        boolean valid = false;

        if (tagCache != null) {
            Date now = new Date();
            // Milliseconds are divided into whole seconds. For example, a refresh 23 hours ago
            // gives 82800, which is under 86400, so the cache stays valid; at 25 hours it gives
            // 90000 and a new fetch starts.
            long elapsedSeconds = (now.getTime() - tagCacheLastRefreshed.getTime()) / 1000;
            long oneDay = 60 * 60 * 24;
            if (elapsedSeconds < oneDay) {
                valid = true;
            }
        }

        return valid;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Each button's tag was set to its Action in newButton, so the cast holds for every button
        // this view creates.
        Action action = (Action) view.getTag();
        action.performAction();

        if (clickListener != null) {
            clickListener.onClick();
        }
    }

    private void resetMainMenu() {
        Context context = getContext();
        Resources resources = getContext().getResources();

        // main features
        final Button conciergeButton = newMenuButton(resources.getString(R.string.action_concierge),
                resources.getDrawable(R.drawable.navigation_concierge_icon),
                new DrawerMenuActivityAction(context, ConciergeActivity.newIntent(context)));
        Button usersRecentStationsButton = newMenuButton(resources.getString(R.string.action_user_recents),
                resources.getDrawable(R.drawable.navigation_recents_icon),
                new DrawerMenuActivityAction(context, UserRecentStationsActivity.newIntent(context)));
        Button usersFavoritesButton = newMenuButton(resources.getString(R.string.action_user_favorites),
                resources.getDrawable(R.drawable.navigation_favorites_icon),
                new DrawerMenuActivityAction(context, UserFavoritesActivity.newIntent(context)));

        // primary list view
        ViewGroup primaryListView = (ViewGroup) findViewById(R.id.main_drawer_primary_list);

        List<View> listViews = new ArrayList<View>();
        listViews.add(conciergeButton);
        listViews.add(usersRecentStationsButton);
        listViews.add(usersFavoritesButton);

        setMenuButtons(primaryListView, listViews);

        // misc features
        Button sendFeedbackButton = newSmallMenuButton(resources.getString(R.string.action_feedback),
                resources.getDrawable(R.drawable.nav_send_feedback),
                new FeedbackAction(context));
        Button settingsButton = newSmallMenuButton(resources.getString(R.string.action_settings),
                resources.getDrawable(R.drawable.nav_settings),
                new DrawerMenuActivityAction(context, SettingsActivity.newIntent(context)));

        // misc list view
        ViewGroup miscListView = (ViewGroup) findViewById(R.id.main_drawer_misc);

        // setMenuButtons has already added the first buttons to their container, so the list can
        // be cleared and reused for the misc group.
        listViews.clear();
        listViews.add(sendFeedbackButton);
        listViews.add(settingsButton);

        setMenuButtons(miscListView, listViews);
    }

    private Drawable getDrawableForTag(Tag tag) {
        int resId;

        String tagSlug = tag.getSlug();
        switch (tagSlug) {
            case "genres":
                resId = R.drawable.navigation_tag_genres;
                break;
            case "decades":
                resId = R.drawable.navigation_tag_decades;
                break;
            case "moods":
                resId = R.drawable.navigation_tag_moods;
                break;
            case "activities":
                resId = R.drawable.navigation_tag_activities;
                break;
            // An unknown slug falls back to the genres icon, so a new tag type still gets an icon.
            default:
                resId = R.drawable.navigation_tag_genres;
                break;
        }

        return getContext().getResources().getDrawable(resId);
    }

    private void resetTags(List<Tag> tagList) {
        ViewGroup tagListView = (ViewGroup) findViewById(R.id.main_drawer_tag_list);

        List<View> listViews = new ArrayList<View>();

        Button tagButton;
        for (Tag tag : tagList) {
            Intent intent = BrowseActivity.newIntent(getContext(), tag);
            Action action = new DrawerMenuActivityAction(getContext(), intent);
            // Each tag gets one button, which opens BrowseActivity filtered to that tag.
            tagButton = newMenuButton(tag.getName(), getDrawableForTag(tag), action);
            listViews.add(tagButton);
        }

        setMenuButtons(tagListView, listViews);
    }

    private Button newButton(int layoutId, String label, Drawable icon, Action action) {
        // fade the icons out a bit
        int alpha = getContext().getResources().getInteger(R.integer.drawer_icon_alpha);
        // Alpha comes from an integer resource, so the icon fade can be tuned without code
        // changes.
        icon.setAlpha(alpha);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so that the button is returned detached; setMenuButtons adds it
        // to a container later.
        Button button = (Button) inflater.inflate(layoutId, null);

        button.setText(label);
        button.setTag(action);
        button.setOnClickListener(this);

        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        return button;
    }

    private Button newMenuButton(String label, Drawable icon, Action action) {
        return newButton(R.layout.button_main_menu, label, icon, action);
    }

    private Button newSmallMenuButton(String label, Drawable icon, Action action) {
        return newButton(R.layout.button_main_menu_small, label, icon, action);
    }

    private void setMenuButtons(ViewGroup listView, List<View> listViews) {
        listView.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) DrawerMenuView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < listViews.size(); ++i) {
            View view = listViews.get(i);
            listView.addView(view);

            // Add a separator if needed
            if (i + 1 < listViews.size()) {
                view = inflater.inflate(R.layout.horizontal_line, null);
                listView.addView(view);
            }
        }
    }

    public void destroy() {
        // Cancels requests still pending for this context, including a tag fetch that has not
        // returned yet.
        Client.cancelAllRequests(getContext());
    }
}
