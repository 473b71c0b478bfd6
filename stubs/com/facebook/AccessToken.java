// Stand-in for a Facebook access token. Only the stand-in LoginManager makes one, for the profile
// a test signed in; the me request reads that profile back from it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    final JSONObject profile;

    /** profile: what the me request answers for this token (may be null). */
    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() { return token; }
}
