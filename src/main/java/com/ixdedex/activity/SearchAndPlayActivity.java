/*
 * Handles play-from-search requests. On creation and on each new intent it checks the action and
 * reads the media focus. For an artist it looks up that artist, then that artist's stations; for a
 * genre it searches stations by the genre name. When the lookup yields exactly one station, it
 * starts that station through the application and opens the player. Requests still pending are
 * cancelled when the activity stops.
 */
package com.ixdedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.model.API;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Client;
import com.ixdedex.model.Station;

import java.util.List;

public class SearchAndPlayActivity extends PlayerButtonActivityBase {

    private static String LOG_TAG = SearchAndPlayActivity.class.getSimpleName();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The layout is placed in the content frame supplied by the base activity, not set as the
        // whole window.
        setContentFrameView( R.layout.activity_search );

        Intent searchIntent = getIntent();

        setupSearch( searchIntent );
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );

        // getIntent would still return the old intent here, so the new one is passed in directly
        // and the query runs again.
        setupSearch( intent );
    }

    private void setupSearch( Intent searchIntent ) {
        Log.v( LOG_TAG, "Search intent " + searchIntent.getExtras() );

        // Any action other than play-from-search closes the activity without playing anything.
        if( !MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals( searchIntent.getAction() ) ) {
            finish();
            return;
        }

        String mediaFocus = searchIntent.getStringExtra( MediaStore.EXTRA_MEDIA_FOCUS );
        // Only artist and genre focus lead to playback; any other focus, or none, leaves the
        // activity open and idle.
        if( MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals( mediaFocus ) ) {
            String artistName = searchIntent.getStringExtra( MediaStore.EXTRA_MEDIA_ARTIST );

            playArtistStation( artistName );
        } else if( MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE.equals( mediaFocus ) ) {
            String genreName = searchIntent.getStringExtra( MediaStore.EXTRA_MEDIA_GENRE );
            // The genre name is used as a plain station search query.
            playStation( genreName );
        }
    }

    private void playArtistStation( String artistName ) {
        Artist.search( this, artistName, false, 1, new API.ListResponseHandler<Artist>() {
            @Override
            public void onSuccess( List<Artist> artists ) {
                // Playback goes ahead only on exactly one artist match; zero or several matches
                // end the flow silently.
                if( artists.size() == 1 ) {
                    Artist artist = artists.get( 0 );

                    artist.getStations( SearchAndPlayActivity.this, 1, new API.ListResponseHandler<Station>() {
                                @Override
                                public void onSuccess( List<Station> stations ) {
                                    // The artist's station list must also hold exactly one entry
                                    // before anything plays.
                                    if( stations.size() == 1 ) {
                                        Station station = stations.get( 0 );

                                        startStation( station );
                                    }
                                }

                                @Override
                                public void onError( Throwable e ) {

                                }
                            }
                    );
                }
            }

            // A failed artist lookup ends the flow with no playback and no message.
            @Override
            public void onError( Throwable e ) {

            }
        } );
    }

    private void playStation( String stationName ) {
        Station.search( this, stationName, false, 1, new API.ListResponseHandler<Station>() {
                    @Override
                    public void onSuccess( List<Station> stations ) {
                        if( stations.size() == 1 ) {
                            Station station = stations.get( 0 );

                            startStation( station );
                        }
                    }

                    @Override
                    public void onError( Throwable e ) {

                    }
                }
        );
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels requests made for this activity, so a search still pending when it stops does
        // not go on to reach startStation.
        Client.cancelAllRequests( this );
    }

    private void startStation( Station station ) {
        // Playback starts in the application first, then the player screen opens for the same
        // station.
        MainApplication.getInstance().startStation( station, null );

        startActivity( PlayerActivity.newIntent( this, station ) );
    }
}
