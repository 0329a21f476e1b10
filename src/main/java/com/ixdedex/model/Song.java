/*
 * Models a song parsed from JSON, with its artist built as a nested Artist. Songs are identified
 * by numeric id for equality and hashing. getYouTubeId reads the raw JSON on each call, looking
 * for an optional external_media.youtube.id.
 */
package com.ixdedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Song extends ModelBase implements Parcelable {
    private Integer id;
    private String title;
    private Artist artist;
    private String album;
    private Integer duration;
    private String genre;
    private String coverUrl;

    public Song(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public Integer getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public Artist getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public String getGenre() {
        return this.genre;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public String getYouTubeId() {
        // Returns null when external_media, youtube or id is missing, because the org.json getters
        // throw in that case and the exception is swallowed.
        String youTubeId = null;
        try {
            final JSONObject externalMedia = this.getJSONObject().getJSONObject("external_media");
            if (externalMedia != null) {
                final JSONObject youTube = externalMedia.getJSONObject("youtube");
                if (youTube != null) {
                    youTubeId = youTube.getString("id");
                }
            }
        } catch (JSONException e) {
        }

        return youTubeId;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares ids only, so two Songs with the same id but different titles are
        // equal; hashCode agrees with this.
        if (o instanceof Song) {
            Song other = (Song) o;
            return this.getId().equals(other.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);
        // Every key is required, so a song missing cover_url or album fails to parse as a whole.
        this.id = jsonObject.getInt("id");
        this.title = jsonObject.getString("title");
        this.artist = new Artist(jsonObject.getJSONObject("artist"));
        this.album = jsonObject.getString("album");
        this.duration = jsonObject.getInt("duration");
        this.genre = jsonObject.getString("genre");
        this.coverUrl = jsonObject.getString("cover_url");
    }

    @Override
    public String toString() {
        // Needs artist to have been set by parse.
        return String.format("Song<%s - %s - %s>", this.getId(), this.getArtist().getName(), this.getTitle());
    }

    private Song(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Song> CREATOR
            = new Parcelable.Creator<Song>() {
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
