/*
 * Turns a station JSON object into a Parcelable model and wraps each station endpoint in static or
 * instance calls that report through API handlers. Each network call builds a route and, where
 * needed, RequestParams, then passes an anonymous Client handler or the nested
 * ListResponseHandler. That handler turns a successful JSON response into Station,
 * StationNextSong, NotifyPlayResponse or SongVote objects. A JSONException from that conversion
 * goes to handler.onError, and so does a transport failure. Instance calls such as
 * getSimilarStations, getNextSong, notifyPlay and vote put this station's id in the route, so they
 * need a station built from parsed JSON.
 */
package com.ixdedex.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is the numeric id alone: equals and hashCode ignore every other field, so two copies of
 * one station fetched at different times compare equal.
 */
public final class Station extends ModelBase implements Parcelable {

  private int id;
  private String name;
  private String type;
  private String url;
  private String dasherizedName;
  private String description;
  private String coverUrl;
  private Integer songCount;
  private Integer creatorId;
  private String creatorName;
  private String status;
  /**
   * Built anew on each parse call, holding Artist objects in the order of the JSON array.
   */
  private ArrayList<Artist> featuredArtists;

  /**
   * Each constant maps to the short code that getNextSong sends as the cover_size request
   * parameter.
   */
  public enum CoverArtSize {
    SIZE_75("s"),
    SIZE_150("m"),
    SIZE_200("a"),
    SIZE_800("g");

    private String param;
    CoverArtSize(String param) {
      this.param = param;
    }
    public String getParam() { return this.param; }
  }

  /**
   * Each constant maps to the hyphenated style name that getCoverUrl appends as the style query
   * value.
   */
  public enum CoverArtStyle {
    VERTICAL_TRIPLE_FLUSH("vertical-triple-flush"),
    QUAD_FLUSH("quad-flush"),
    QUAD_SEPARATED("quad-separated"),
    THREE_BY_TWO_FLUSH("three-by-two-flush");

    private String param;
    CoverArtStyle(String param) {
      this.param = param;
    }
    public String getParam() { return this.param; }
  }

  public int getId() {
    return this.id;
  }
  public String getName() {
    return this.name;
  }
  public String getType() {
    return this.type;
  }
  public String getUrl() {
    return this.url;
  }
  public String getDasherizedName() {
    return this.dasherizedName;
  }
  public String getDescription() {
    return this.description;
  }
  /**
   * Appends the query to the stored base URL, so size 150 with QUAD_FLUSH gives
   * "<cover_url>?size=150&style=quad-flush". The size is any int and is not limited to the
   * CoverArtSize values.
   */
  public String getCoverUrl(int size, CoverArtStyle style) {
    return String.format("%s?size=%s&style=%s", this.coverUrl, size, style.getParam());
  }
  public Integer getSongCount() {
    return this.songCount;
  }
  public Integer getCreatorId() {
    return this.creatorId;
  }
  public String getCreatorName() {
    return this.creatorName;
  }
  public String getStatus() {
    return this.status;
  }
  public List<Artist> getFeaturedArtists() {
    // Returns a read-only view, so callers cannot add or remove artists, but later changes to the
    // backing list still show through it.
    return Collections.unmodifiableList(this.featuredArtists);
  }
  /**
   * Gives an empty string when there are no featured artists, so the prefix appears only when at
   * least one name follows it. For example, prefix "feat. " and separator ", " with artists A and
   * B give "feat. A, B", with no separator after the last name.
   */
  public String getFeaturedArtistsString(String prefix, String separator) {
    String res;
    if (this.featuredArtists.size() == 0) {
      res = "";
    } else {
      final StringBuilder builder = new StringBuilder();
      builder.append(prefix);
      for (int i=0; i<this.featuredArtists.size(); i++) {
        builder.append(this.featuredArtists.get(i).getName());
        // The separator goes only between names, so it is skipped after the last index.
        if (i+1 != this.featuredArtists.size())
          builder.append(separator);
      }
      res = builder.toString();
    }
    return res;
  }

  /**
   * Reads from the inherited jsonObject. A missing "advertising" object, or a missing or
   * non-boolean "interstitial_ad" key, both give false.
   */
  public boolean hasInterstitialAd() {
    JSONObject obj = jsonObject.optJSONObject("advertising");
    if (obj != null)
      return obj.optBoolean("interstitial_ad", false);
    else
      return false;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Station && this.getId() == ((Station) o).getId();
  }

  @Override
  public int hashCode() {
    return this.getId();
  }

  @Override
  public void parse(final JSONObject json) throws JSONException {
    // The base class parses first, then each key below is read with a strict getter, so a missing
    // or mistyped key throws JSONException and stops parsing partway.
    super.parse(json);
    this.id = json.getInt("id");
    this.name = json.getString("name");
    this.type = json.getString("type");
    this.url = json.getString("url");
    this.dasherizedName = json.getString("dasherized_name");
    this.description = json.getString("description");
    this.coverUrl = json.getString("cover_url");
    // songCount and creatorId are boxed from getInt, so after a successful parse they are never
    // null.
    this.songCount = json.getInt("song_count");
    this.creatorId = json.getInt("creator_id");
    this.creatorName = json.getString("creator_name");
    this.status = json.getString("status");
    this.featuredArtists = new ArrayList<Artist>();
    // "featured_artists" must be present as an array, even if it is empty.
    final JSONArray jsonFeaturedArtists = json.getJSONArray("featured_artists");
    for (int i=0; i<jsonFeaturedArtists.length(); i++) {
      final Artist artist = new Artist(jsonFeaturedArtists.getJSONObject(i));
      this.featuredArtists.add(artist);
    }
  }

  /**
   * A bad element is reported through onError and then skipped, and the loop goes on. onSuccess is
   * still called once at the end with the stations that parsed, so a handler can get several
   * onError calls followed by one onSuccess.
   */
  private static void handleJSONListResponse(final JSONArray response, final API.ListResponseHandler<Station> handler) {
    final List<Station> stations = new ArrayList<Station>();
    for (int i=0; i<response.length(); i++) {
      try {
        final JSONObject jsonObject = response.getJSONObject(i);
        final Station station = new Station(jsonObject);
        stations.add(station);
      } catch (JSONException e) {
        handler.onError(e);
      }
    }
    handler.onSuccess(stations);
  }

  /**
   * The lazy group followed by an optional slash drops one trailing slash: "/listen/deep-house/"
   * gives "deep-house". Because "." also matches "/", "/listen/a/b" gives "a/b", and "/listen/"
   * gives null because the group needs at least one character. The match runs on the encoded path,
   * and the result is decoded afterwards.
   */
  private static String extractDasherizedName(final Uri uri) {
    final Pattern patt = Pattern.compile("^/listen/(.+?)/?$");
    final Matcher m = patt.matcher(uri.getEncodedPath());
    if (m.matches())
      return Uri.decode(m.group(1));
    else
      return null;
  }

  /**
   * A URI is valid exactly when extractDasherizedName finds a name, so both methods share one
   * pattern.
   */
  public static boolean isValidListenUri(final Uri uri) {
    final String dasherizedName = Station.extractDasherizedName(uri);
    if (dasherizedName != null)
      return true;
    else
      return false;
  }

  public static void get(final Context context, final int id, final API.ObjectResponseHandler<Station> handler) {
    final String route = String.format("station/%s", id);
    Client.get(context, route,
        new Client.ObjectResponseHandler() {
          @Override
          public void onSuccess(final JSONObject response) {

            try {
              final Station station = new Station(response);
              handler.onSuccess(station);
            } catch (JSONException e) {
              handler.onError(e);
            }
          }
          @Override
          public void onFailure(final Throwable throwable, final String error) {
            handler.onError(throwable);
          }
        }
    );
  }

  /**
   * Invalid URIs are rejected through onError with a RuntimeException, and no request is made.
   */
  public static void getFromListenUri(final Context context, final Uri uri, final API.ObjectResponseHandler<Station> handler) {
    if (!isValidListenUri(uri)) {
      handler.onError(new RuntimeException("Invalid listen uri"));
      return;
    }
    // The name comes out decoded here, and getFromDasherizedName encodes it again for the route.
    final String dasherizedName = Station.extractDasherizedName(uri);
    Station.getFromDasherizedName(context, dasherizedName, handler);
  }

  /**
   * Encoding keeps characters such as "/" or spaces in the name inside a single path segment of
   * "station/dname/<name>".
   */
  public static void getFromDasherizedName(final Context context, final String dasherizedName, final API.ObjectResponseHandler<Station> handler) {
    final String encodedDasherizedName = Uri.encode(dasherizedName);
    final String route = String.format("station/dname/%s", encodedDasherizedName);
    Client.get(context, route,
        new Client.ObjectResponseHandler() {
          @Override
          public void onSuccess(final JSONObject jsonObject) {
            try {
              final Station station = new Station(jsonObject);
              handler.onSuccess(station);
            } catch (JSONException e) {
              handler.onError(e);
            }
          }
          @Override
          public void onFailure(final Throwable throwable, final String error) {
            handler.onError(throwable);
          }
        });
  }

  /**
   * Performs a search query for stations
   * @param query the query string
   * @param autocomplete whether to autocomplete
   * @param limit the limit of results to return
   * @param handler this handler will receive the output on success or error
   */
  public static void search(final Context context, final String query, final boolean autocomplete, final int limit, final API.ListResponseHandler<Station> handler) {
    // The API takes flags and numbers as strings, so autocomplete becomes "1" or "0" and limit
    // becomes its decimal text.
    final RequestParams params = new RequestParams();
    params.put("query", query);
    params.put("autocomplete", autocomplete ? "1" : "0");
    params.put("limit", ""+limit);
    Client.get(context, "search/station", params, new ListResponseHandler(handler));
  }

  /**
   * Fetches multiple station models base on the provided list of ids
   * @param context the context
   * @param ids the list of station ids to fetch
   * @param handler this handler will receive the stations on success or error
   */
  public static void getMulti(final Context context, final List<Integer> ids, final API.ListResponseHandler<Station> handler) {
    // Each id becomes its string form before being put under the single "id" key. A null entry in
    // ids throws NullPointerException at toString.
    final RequestParams params = new RequestParams();
    final ArrayList<String> stringIds = new ArrayList<String>();
    for (final Integer id : ids) {
      stringIds.add(id.toString());
    }
    params.put("id", stringIds);
    Client.get(context, "station/multi", params, new ListResponseHandler(handler));
  }

  /**
   * Returns the stations similar to the current one.
   * @param context the context
   * @param limit the limit of results to return
   * @param handler this handler will receive the output on success or error
   */
  public void getSimilarStations(final Context context, final int limit, final API.ListResponseHandler<Station> handler) {
    // The route uses this station's id, so the call needs a station with a parsed id.
    final RequestParams params = new RequestParams();
    final String route = String.format("station/%s/similar", this.getId());
    params.put("limit", ""+limit);
    Client.get(context, route, params, new ListResponseHandler(handler));
  }


  /**
   * Sent as a POST to "station/<id>/next". buffer goes as "true" or "false", and cover_size as the
   * CoverArtSize code, for example "m" for SIZE_150. request_artist is added only when both the
   * artist and its id are non-null, so a null artist just leaves the parameter out.
   */
  public void getNextSong(final Context context, final String format, final CoverArtSize coverArtSize, final boolean buffer, final Artist requestArtist, final API.ObjectResponseHandler<StationNextSong> handler) {
    final RequestParams params = new RequestParams();
    params.put("format", format);
    params.put("buffer", buffer ? "true" : "false");
    params.put("cover_size", coverArtSize.getParam());
    if (requestArtist != null && requestArtist.getId() != null)
      params.put("request_artist", requestArtist.getId());
    final String nextUrl = String.format("station/%s/next", this.getId());
    Client.post(context, nextUrl, params, new Client.ObjectResponseHandler() {
      @Override
      public void onSuccess(final JSONObject response) {
        try {
          final StationNextSong nextSong = new StationNextSong(response);
          handler.onSuccess(nextSong);
        } catch (JSONException e) {
          handler.onError(e);
        }
      }
      @Override
      public void onFailure(final Throwable throwable, final String error) {
        handler.onError(throwable);
      }
    });
  }


  /**
   * skip goes as "1" or "0" in a POST to "station/<station id>/song/<song id>/notify-play", and
   * the reply is parsed into a NotifyPlayResponse.
   */
  public void notifyPlay(final Context context, final Song song, final boolean skip, final API.ObjectResponseHandler<NotifyPlayResponse> handler) {
    final RequestParams params = new RequestParams();
    params.put("skip", skip ? "1" : "0");
    final String url = String.format("station/%s/song/%s/notify-play", this.getId(), song.getId());
    Client.post(context, url, params, new Client.ObjectResponseHandler() {
      @Override
      public void onSuccess(final JSONObject response) {
        try {
          final NotifyPlayResponse notifyPlayResponse = new NotifyPlayResponse(response);
          handler.onSuccess(notifyPlayResponse);
        } catch (JSONException e) {
          handler.onError(e);
        }
      }
      @Override
      public void onFailure(final Throwable throwable, final String error) {
        handler.onError(throwable);
      }
    });
  }

  /**
   * The vote is carried entirely in the route, "station/<station id>/song/<song id>/vote/<vote
   * param>", and the POST has no body parameters.
   */
  public void vote(final Context context, final Song song, final SongVote.Vote vote, final API.ObjectResponseHandler<SongVote> handler) {
    final String url = String.format("station/%s/song/%s/vote/%s", this.getId(), song.getId(), vote.getParam());
    Client.post(context, url, new Client.ObjectResponseHandler() {
      @Override
      public void onSuccess(final JSONObject response) {
        try {
          final SongVote songVote = new SongVote(response);
          handler.onSuccess(songVote);
        } catch (JSONException e) {
          handler.onError(e);
        }
      }

      @Override
      public void onFailure(Throwable throwable, String error) {
        handler.onError(throwable);
      }
    });
  }

  /**
   * Implementation of the Object method
   * @return String with station id and name
   */
  @Override
  public String toString() {
    return String.format("Station<%s - %s>", this.getId(), this.getName());
  }

  /**
   * Bridges Client list callbacks to an API list handler, so search, getMulti and
   * getSimilarStations share one parsing path through handleJSONListResponse.
   */
  public static class ListResponseHandler extends Client.ListResponseHandler {
    private API.ListResponseHandler<Station> handler;
    /**
     * The constructor is package-private, so only code in this package can wrap a handler.
     */
    ListResponseHandler(final API.ListResponseHandler<Station> handler) { this.handler = handler; }
    @Override
    public void onSuccess(final JSONArray response) {
      Station.handleJSONListResponse(response, this.handler);
    }
    @Override
    public void onFailure(final Throwable throwable, final String error) {
      handler.onError(throwable);
    }
  }

  public Station(final JSONObject json) throws JSONException { super(json); }
  /**
   * Used only by CREATOR when a station is rebuilt from a Parcel. Restoring the state is left to
   * ModelBase.
   */
  private Station(final Parcel p) { super(p); }
  public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
    @Override
    public Station createFromParcel(final Parcel p) { return new Station(p); }
    @Override
    public Station[] newArray(final int size) { return new Station[size]; }
  };
}
