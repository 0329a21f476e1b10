/*
 * Keeps one shared Picasso instance whose memory cache is a fixed-size LRU cache, loads song cover
 * art through it, and can empty a given instance's memory cache.
 */
package com.squareup.picasso;

import android.content.Context;

import com.ixdedex.model.Song;

/**
 * Utility for a shared high resolution Picasso instance.
 */
public class PicassoUtil {

    private static Picasso highRes;
    public static Picasso getHighRes( Context context ) {
        // Built on the first call and reused after that, so later calls ignore their context
        // argument.
        if( highRes != null ) {
            return highRes;
        }

        int maxHighResCacheSize = 16498688;
        Cache cache = new LruCache(maxHighResCacheSize);
        highRes = new Picasso.Builder( context ).memoryCache( cache ).build();
        return highRes;
    }

    public static RequestCreator loadSongCoverArt( Context context, Song song ) {
        Picasso picasso = getHighRes( context );
        return picasso.load( song.getCoverUrl() );
    }

    public static void clearCache( Picasso picasso ) {
        // Empties the instance's memory cache, which affects every caller sharing that instance.
        picasso.cache.clear();
    }

}
