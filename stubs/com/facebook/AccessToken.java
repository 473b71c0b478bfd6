// Stand-in for a Facebook access token. Only the stand-in LoginManager makes one, for the profile
// a test signed in; the me request reads that profile back from it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    private final String userId;
    final JSONObject profile;

    /** profile: what the me request answers for this token (may be null). */
    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() { return token; }

    public String getUserId() { return userId; }
}
