/*
 * Shows one song vote as a row with cover art, title and artist, plus an overflow button that
 * opens a popup menu of song actions. The constructor inflates the layout once and looks up the
 * child views. setSongVote fills those views and builds a MenuActionManager keyed by menu item
 * ids. showMenu later uses that manager to sync the inflated menu and to route item clicks.
 * setSongVote must run before the menu button is tapped, because showMenu reads menuActionManager,
 * which stays null until then.
 */
package com.ixdedex.view;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedex.R;
import com.ixdedex.action.AmazonPurchaseSongAction;
import com.ixdedex.action.ArtistSongAction;
import com.ixdedex.action.GooglePurchaseSongAction;
import com.ixdedex.action.MenuActionManager;
import com.ixdedex.action.YouTubeSongAction;
import com.ixdedex.model.Song;
import com.ixdedex.model.SongVote;
import com.squareup.picasso.Picasso;

public class SongVoteSimpleView extends FrameLayout {
    private SongVote songVote;
    /**
     * Rebuilt on every setSongVote call, so the registered actions always target the song shown
     * now.
     */
    private MenuActionManager menuActionManager;

    private ImageView imageView;
    private TextView titleView;
    private TextView artistView;
    private View menuButtonView;

    public SongVoteSimpleView(Context context) {
        this(context, null);
    }

    public SongVoteSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root with attach set to true makes the inflated views children of this
        // FrameLayout, which lets the findViewById calls below find them.
        inflater.inflate(R.layout.view_song_vote_simple, this, true);

        imageView = (ImageView) findViewById(R.id.image);
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.artist);
        menuButtonView = findViewById(R.id.menu);

        menuButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    public void setSongVote(SongVote songVote) {
        Song song = songVote.getSong();
        Context context = getContext();

        this.songVote = songVote;

        // A fresh manager per call replaces the previous song's actions instead of adding to them;
        // each action is registered under the menu item id that triggers it.
        this.menuActionManager = new MenuActionManager();
        this.menuActionManager.addAction(R.id.action_watch_on_youtube, new YouTubeSongAction(context, song));
        this.menuActionManager.addAction(R.id.action_purchase_from_amazon, new AmazonPurchaseSongAction(context, song));
        this.menuActionManager.addAction(R.id.action_purchase_from_google, new GooglePurchaseSongAction(context, song, GooglePurchaseSongAction.Source.OVERFLOW));
        this.menuActionManager.addAction(R.id.action_go_to_artist, new ArtistSongAction(context, song));

        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist().getName());
        Picasso.with(getContext()).load(song.getCoverUrl()).into(imageView);
    }

    public void showMenu() {
        PopupMenu popup = new PopupMenu(getContext(), menuButtonView);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.song_vote, menu);
        // Runs after inflation so the manager sees the items from R.menu.song_vote before the
        // popup is shown.
        this.menuActionManager.sync(menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuActionManager.onClick(menuItem);
                // Returning true marks every item click as handled, with the manager doing the
                // work.
                return true;
            }
        });
        popup.show();
    }
}
