/*
 * Holds the reply to Station.getNextSong: the Song to play, a version string, the listen URL and
 * whether the song may be skipped. A StationNextSong is created only from JSON through parse, or
 * from a Parcel through CREATOR.
 */
package com.ixdedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StationNextSong extends ModelBase implements Parcelable {

  private Song song;
  private String version;
  private String listenUrl;
  private boolean skippable;

  public String getVersion() {
    return this.version;
  }
  public Song getSong() {
    return this.song;
  }
  public String getListenUrl() {
    return this.listenUrl;
  }
  public boolean getSkippable() { return this.skippable; }

  /**
   * Every key is required. "song" must be a JSON object, which is parsed into its own Song, and
   * "skippable" must be a boolean, or JSONException is thrown.
   */
  @Override
  public void parse(final JSONObject json) throws JSONException {
    super.parse(json);
    this.song = new Song(json.getJSONObject("song"));
    this.version = json.getString("version");
    this.listenUrl = json.getString("listen_url");
    this.skippable = json.getBoolean("skippable");
  }

  public StationNextSong(final JSONObject json) throws JSONException { super(json); }
  private StationNextSong(final Parcel p) { super(p); }
  public static final Parcelable.Creator<StationNextSong> CREATOR = new Parcelable.Creator<StationNextSong>() {
    @Override
    public StationNextSong createFromParcel(final Parcel p) { return new StationNextSong(p); }
    @Override
    public StationNextSong[] newArray(final int size) { return new StationNextSong[size]; }
  };
}
