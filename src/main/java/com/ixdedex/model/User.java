/*
 * Represents an account returned by the server and runs the account-related requests: fetching
 * recent stations, song votes and collections, registering, logging in by password, Facebook or
 * Google, and linking to Google. The instance methods use the user's numeric `id` to build REST
 * paths. They refuse early through the handler when the id is 0, which `isAnonymous` treats as "no
 * account". Every response is parsed into model objects, and each outcome goes to either
 * `onSuccess` or `onError` on the caller's handler. Identity, hashing and `toString` all depend
 * only on `id`.
 */
package com.ixdedex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;
import com.ixdedex.R;
import com.ixdedex.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends ModelBase implements Parcelable {
	private final static String LOG_TAG = "User";
	private int id;
	private String username;

    private String displayName;
    private String email;
    private String imageUrl;

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

	public User(JSONObject jsonModel) throws JSONException {
		super(jsonModel);
	}

	private User(Parcel source) {
		super(source);
	}

	/**
	 * Every key read here is required: a missing `id`, `username`, `display_name`, `email` or
	 * `image_url` throws `JSONException`.
	 */
	@Override
	public void parse(JSONObject jsonModel) throws JSONException {
		super.parse(jsonModel);
		id = jsonModel.getInt("id");
		username = jsonModel.getString("username");

        displayName = jsonModel.getString("display_name");
        email = jsonModel.getString("email");
        imageUrl = jsonModel.getString("image_url");
	}
	
	/**
	 * An id of 0 is the marker for a user without an account. The fetch methods rely on it to skip
	 * network calls, and `newUser` and `loginWithPassword` use it to detect a rejected request.
	 */
	public boolean isAnonymous() {
		return id == 0;
	}

	/**
	 * Equality uses only `id`, so two `User` objects with the same id are equal even if their
	 * names or emails differ. `hashCode` returns that same id to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o || (o != null && (o instanceof User) && id == ((User) o).id);
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * An anonymous user gets an immediate `onError`, reported synchronously on the calling thread,
	 * and no request is made.
	 */
	public void getRecentStations(Context context, int limit, final API.ListResponseHandler<Station> handler) {
		if (isAnonymous()) {
			handler.onError(new RuntimeException("Anonymous users do not have recent stations"));
			return;
		}

		// The id is formatted into the path; for example, id 42 gives "user/42/stations".
		String restCall = String.format("user/%s/stations", id);
		RequestParams requestParams = new RequestParams();
		requestParams.put("recent", "1");
		requestParams.put("limit", "" + limit);

		Client.get(context, restCall, requestParams, new Client.ObjectResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					// The reply is an object, and the station list sits at `recent.stations`.
					// Either key missing raises `JSONException` and is reported through `onError`.
					JSONArray recentJSONArray = object.getJSONObject("recent").getJSONArray("stations");
					List<Station> stations = new ArrayList<Station>();

					for (int i = 0; i < recentJSONArray.length(); ++i) {
						JSONObject stationJSON = recentJSONArray.getJSONObject(i);
						Station station = new Station(stationJSON);
						stations.add(station);
					}

					handler.onSuccess(stations);
				} catch (JSONException e) {
					handler.onError(e);
				}
			}

			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

	public void getSongVotes(Context context, SongVote.Vote vote, int limit, final API.ListResponseHandler<SongVote> handler) {
		if (isAnonymous()) {
			handler.onError(new RuntimeException("Anonymous users do not have song votes"));
			return;
		}

		String restCall = String.format("user/%s/song-votes", getId());
		RequestParams requestParams = new RequestParams();
		requestParams.put("limit", "" + limit);
		// Only `SongVote.Vote.UP` maps to "UP". Any other value, including null, is sent as
		// "DOWN".
		String voteKey = vote == SongVote.Vote.UP ? "UP" : "DOWN";
		requestParams.put("vote", voteKey);

		Client.get(context, restCall, requestParams, new Client.ListResponseHandler() {
			@Override
			public void onSuccess(JSONArray listJSON) {
				List<SongVote> songVotes = new ArrayList<SongVote>();
				try {
					for (int i = 0; i < listJSON.length(); ++i) {
						JSONObject songVoteJSON = listJSON.getJSONObject(i);
						SongVote songVote = new SongVote(songVoteJSON);
						songVotes.add(songVote);
					}
					handler.onSuccess(songVotes);
				} catch (JSONException e) {
					handler.onError(e);
				}
			}

			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

	public void getCollections(Context context, final API.ListResponseHandler<Collection> handler) {
		if (isAnonymous()) {
			handler.onError(new RuntimeException("Anonymous users do not have recent stations"));
			return;
		}

		String restCall = String.format("collection/user/%s", getId());
		// Unlike the other fetches, this request sends no query parameters. Each element is built
		// with `Collection.parse` rather than a constructor.
		Client.get(context, restCall, new Client.ListResponseHandler() {
			@Override
			public void onSuccess(JSONArray array) {
				try {
					List<Collection> collections = new ArrayList<Collection>();
					for (int i = 0; i < array.length(); ++i) {
						JSONObject collectionJSON = array.getJSONObject(i);
						Collection collection = Collection.parse(collectionJSON);
						collections.add(collection);
					}
					handler.onSuccess(collections);
				} catch (JSONException e) {
					handler.onError(e);
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

	/**
	 * Registers over HTTPS. `birthYear` is sent as a decimal string, and `tos_version` is included
	 * only when non-null.
	 */
	public static void newUser(Context context, String username, String email, String password, int birthYear, String tosVersion, final API.ObjectResponseHandler<User> handler) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("username", username);
        requestParams.put("email", email);
		requestParams.put("password", password);
		requestParams.put("birth_year", String.valueOf(birthYear));
		if (tosVersion != null) {
			requestParams.put("tos_version", tosVersion);
		}

		Client.postHTTPS(context, "new-user", requestParams, new Client.ObjectResponseHandler() {
			@Override
			public void onSuccess(JSONObject userJSON) {
				try {
					// The reply is first turned into a `User`. An id of 0 means the server
					// refused, and its `message` text becomes the `API.Exception`. If `message` is
					// also missing, the resulting `JSONException` is what reaches `onError`.
					User user = new User(userJSON);
					if (user.isAnonymous()) {
						String error = userJSON.getString("message");
						handler.onError(new API.Exception(error));
					} else {
						handler.onSuccess(user);
					}
				} catch (JSONException e) {
					handler.onError(e);
				}
			}

			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

	public static void loginWithPassword(Context context, String email, String password, String tosVersion, final API.ObjectResponseHandler<User> handler) {
		RequestParams requestParams = new RequestParams();
		// The email value is sent under the `username` key.
		requestParams.put("username", email);
		requestParams.put("password", password);
		if (tosVersion != null) {
			requestParams.put("tos_version", tosVersion);
		}
        // The error text is read from resources before the request starts and captured as a final
        // local, so the callback does not need the `Context`.
        final String incorrectCredentials = context.getString(R.string.error_incorrect_credentials);
		Client.postHTTPS(context, "login/pw", requestParams, new Client.ObjectResponseHandler() {
			@Override
			public void onSuccess(JSONObject userJSON) {
				try {
					User user = new User(userJSON);
					// An anonymous user in the reply is treated as a login failure and reported
					// with the localized incorrect-credentials message.
					if (user.isAnonymous()) {
						handler.onError(new API.Exception(incorrectCredentials));
					} else {
						handler.onSuccess(user);
					}
				} catch (JSONException e) {
					handler.onError(e);
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

	public static void loginWithFacebook(Context context, String fbToken, String tosVersion, final API.ObjectResponseHandler<User> handler) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("fb_token", fbToken);
		if (tosVersion != null) {
			requestParams.put("tos_version", tosVersion);
		}
		Client.postHTTPS(context, "login/fb", requestParams, new Client.ObjectResponseHandler() {
			@Override
			public void onSuccess(JSONObject userJSON) {
				try {
					// This callback does not check `isAnonymous`, so any reply that parses as a
					// user, including one with id 0, is delivered through `onSuccess`.
					User user = new User(userJSON);
					handler.onSuccess(user);
				} catch (JSONException e) {
					handler.onError(e);
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

	public static void loginWithGoogle(Context context, String accessToken, String tosVersion, final API.ObjectResponseHandler<User> handler) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("access_token", accessToken);
		if (tosVersion != null) {
			requestParams.put("tos_version", tosVersion);
		}
		Client.postHTTPS(context, "login/google", requestParams, new Client.ObjectResponseHandler() {
			@Override
			public void onSuccess(JSONObject userJSON) {
				try {
					// As with the Facebook login, the parsed user goes straight to `onSuccess`
					// without an anonymity check.
					User user = new User(userJSON);
					handler.onSuccess(user);
				} catch (JSONException e) {
					handler.onError(e);
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

    /**
     * Links a Google account. Only the `strings` object from the reply is used, converted by
     * `Session.GoogleLinkingStrings.fromJSON`.
     */
    public static void linkToGoogle(Context context, String accessToken, String pcampaignID, final API.ObjectResponseHandler<Session.GoogleLinkingStrings> handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("access_token", accessToken);
        requestParams.put("pcampaign_id", pcampaignID);
        // The offset is sent as a decimal string, with its sign kept; for example, -18000 becomes
        // "-18000".
        requestParams.put("timezone_offset_seconds", Integer.toString(DateUtil.getUTCOffsetSeconds()));
        Client.postHTTPS(context, "link/google", requestParams, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject userJSON) {
                try {
                    Session.GoogleLinkingStrings strings = Session.GoogleLinkingStrings.fromJSON(userJSON.getJSONObject("strings"));
                    handler.onSuccess(strings);
                } catch (JSONException e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorResponse) {
                handler.onError(throwable);
            }
        });
    }

	@Override
	public String toString() {
		return String.format("User<%s>", id);
	}

	/**
	 * Required by Android's `Parcelable` contract under this exact name. It rebuilds users through
	 * the private `Parcel` constructor.
	 */
	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
