// Stand-in for Facebook's activity-result router. The stand-in LoginManager reports to its
// callback directly, so no activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    /** Returns whether the result was Facebook's; never, here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
