// Stand-in for Facebook sign-in, which needs Facebook's app or servers. It signs nobody in: a
// sign-in reports onCancel to the last registered callback, unless a test has set a signed-in
// profile with setSignedInProfile, in which case it reports onSuccess with a token for that profile.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject signedInProfile;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() { return INSTANCE; }

    /** Test hook: the Facebook user (Graph "me" JSON, e.g. id, first_name, email) whose sign-in succeeds; null for none. */
    public static synchronized void setSignedInProfile(JSONObject profile) { signedInProfile = profile; }

    public static synchronized JSONObject getSignedInProfile() { return signedInProfile; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> cb = callback;
        if (cb == null) return;
        JSONObject profile = getSignedInProfile();
        if (profile == null) {
            cb.onCancel();
            return;
        }
        cb.onSuccess(new LoginResult(new AccessToken("local-" + UUID.randomUUID(), profile)));
    }
}
