/*
 * Models tags from the API, with string ids, and provides calls to fetch one tag, the featured
 * tags for the current site, and the galleries under a tag. Every call goes through Client and
 * reports to an API handler. JSON objects become Tag or Gallery instances, and JSONExceptions and
 * transport failures go to onError. getGalleries uses this tag's id, so it needs a tag whose
 * fields parse has filled.
 */
package com.ixdedex.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for Tag objects served by the API
 */
public class Tag extends ModelBase implements Parcelable {

  /**
   * The id is a string, not a number, so it is URI-encoded before it goes into a route.
   */
  private String id;
  private String name;
  private String slug;
  private String site;
  private boolean featured;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getSlug() {
    return slug;
  }

  public String getSite() {
    return site;
  }

  public boolean getFeatured() {
    return featured;
  }

  /**
   * Every key is required, and "featured" must be a boolean. A missing or mistyped value throws
   * JSONException partway through.
   */
  @Override
  public void parse(final JSONObject json) throws JSONException {
    super.parse(json);
    this.id = json.getString("id");
    this.name = json.getString("name");
    this.slug = json.getString("slug");
    this.site = json.getString("site");
    this.featured = json.getBoolean("featured");
  }

  /**
   * Encoding the id keeps any "/" or space in it inside the single segment of "tags/id/<id>".
   */
  public static void get(final Context context, final String id, final API.ObjectResponseHandler<Tag> handler) {
    final String encodedId = Uri.encode(id);
    final String route = String.format("tags/id/%s", encodedId);
    Client.get(context, route,
        new Client.ObjectResponseHandler() {
          @Override
          public void onSuccess(final JSONObject response) {
            try {
              final Tag tag = new Tag(response);
              handler.onSuccess(tag);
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
   * Always asks for featured tags only, filtered by the site value that Site.get gives for this
   * context.
   */
  public static void all(final Context context, final API.ListResponseHandler<Tag> handler) {
    final RequestParams params = new RequestParams();
    params.put("featured", "true");
    params.put("site", Site.get(context));
    Client.get(context, "tags", params, new Client.ListResponseHandler() {
      @Override
      public void onSuccess(final JSONArray response) {
        // A bad element is reported through onError and skipped. onSuccess still runs once at the
        // end with the tags that parsed, so the handler may see both callbacks.
        final List<Tag> objectList = new ArrayList<Tag>();
        for (int i=0; i<response.length(); i++) {
          try {
            final JSONObject obj = response.getJSONObject(i);
            final Tag tag = new Tag(obj);
            objectList.add(tag);
          } catch (JSONException e) {
            handler.onError(e);
          }
        }
        handler.onSuccess(objectList);
      }
      @Override
      public void onFailure(final Throwable throwable, final String error) {
        handler.onError(throwable);
      }
    });
  }

  /**
   * Requests "gallery/tag/<encoded id>" with no parameters. Each array element becomes a Gallery,
   * with the same skip-and-report handling of bad elements as all().
   */
  public void getGalleries(final Context context, final API.ListResponseHandler<Gallery> handler) {
    Client.get(context, "gallery/tag/" + Uri.encode(this.getId()), new Client.ListResponseHandler() {
      @Override
      public void onSuccess(final JSONArray response) {
        final List<Gallery> objectList = new ArrayList<Gallery>();
        for (int i=0; i<response.length(); i++) {
          try {
            final JSONObject obj = response.getJSONObject(i);
            final Gallery gal = new Gallery(obj);
            objectList.add(gal);
          } catch (JSONException e) {
            handler.onError(e);
          }
        }
        handler.onSuccess(objectList);
      }
      @Override
      public void onFailure(final Throwable throwable, final String error) {
        handler.onError(throwable);
      }
    });
  }

  public Tag(final JSONObject json) throws JSONException { super(json); }
  /**
   * Used by CREATOR to rebuild a tag from a Parcel. Reading the fields back is left to ModelBase.
   */
  private Tag(final Parcel p) { super(p); }
  public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
    @Override
    public Tag createFromParcel(final Parcel p) { return new Tag(p); }
    @Override
    public Tag[] newArray(final int size) { return new Tag[size]; }
  };
}
