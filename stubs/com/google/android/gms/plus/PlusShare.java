// Stand-in for Google+ sharing, a service that no longer exists. The builder makes a plain
// ACTION_SEND intent: the text as EXTRA_TEXT (the link when there is no text) and the link also
// under EXTRA_CONTENT_URL.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    public static final String EXTRA_CONTENT_URL = "com.google.android.gms.plus.CONTENT_URL";

    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) { intent.setType(mimeType); return this; }

        public Builder setText(CharSequence text) { this.text = text; return this; }

        public Builder setContentUrl(Uri url) { this.contentUrl = url; return this; }

        public Intent getIntent() {
            Intent out = new Intent(intent);
            if (contentUrl != null) out.putExtra(EXTRA_CONTENT_URL, contentUrl);
            CharSequence t = text != null ? text : contentUrl != null ? contentUrl.toString() : null;
            if (t != null) out.putExtra(Intent.EXTRA_TEXT, t);
            return out;
        }
    }
}
