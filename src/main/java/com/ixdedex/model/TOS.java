/*
 * Fetches the current terms of service into a Parcelable model and records that the user accepted
 * a version. getCurrent parses the GET "tos" reply with parse, and accept posts the version it is
 * given. The caller normally passes the version from getVersion back into accept.
 */
package com.ixdedex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TOS extends ModelBase implements Parcelable {

  private String version;
  private String html;
  private String newUrl;
  private String existingUrl;

  public String getVersion() {
    return version;
  }

  public String getHTML() {
    return html;
  }

  public String getNewUrl() {
    return newUrl;
  }

  public String getExistingUrl() {
    return existingUrl;
  }

  /**
   * All four keys are required strings, and the version read here is the value accept expects as
   * tosVersion.
   */
  @Override
  public void parse(final JSONObject json) throws JSONException {
    super.parse(json);
    version = json.getString("version");
    html = json.getString("html");
    newUrl = json.getString("new_url");
    existingUrl = json.getString("existing_url");
  }

  public static void getCurrent(final Context context, final API.ObjectResponseHandler<TOS> handler) {
    final RequestParams params = new RequestParams();
    // The params object is empty, so the request carries no query values.
    Client.get(context, "tos", params, new Client.ObjectResponseHandler() {
      @Override
      public void onSuccess(final JSONObject response) {
        try {
          final TOS tos = new TOS(response);
          handler.onSuccess(tos);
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
   * Posts tos_version to "tos/accept" and hands the raw JSON reply to the handler unparsed, so no
   * JSONException path exists here.
   */
  public static void accept(final Context context, final String tosVersion, final API.ObjectResponseHandler<JSONObject> handler) {
    final RequestParams params = new RequestParams();
    params.put("tos_version", tosVersion);
    Client.post(context, "tos/accept", params, new Client.ObjectResponseHandler() {
      @Override
      public void onSuccess(final JSONObject object) {
        handler.onSuccess(object);
      }
      @Override
      public void onFailure(final Throwable throwable, final String error) {
        handler.onError(throwable);
      }
    });
  }

  public TOS(final JSONObject json) throws JSONException { super(json); }
  private TOS(final Parcel p) { super(p); }
  public static final Parcelable.Creator<TOS> CREATOR = new Parcelable.Creator<TOS>() {
    @Override
    public TOS createFromParcel(final Parcel p) { return new TOS(p); }
    @Override
    public TOS[] newArray(final int size) { return new TOS[size]; }
  };
}
