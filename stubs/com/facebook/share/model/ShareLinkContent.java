// Stand-in for Facebook's shareable link description (see ShareDialog), set through a chained
// builder. Only the URL is kept; title, description and image URL are accepted and dropped.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri contentUrl;

    private ShareLinkContent(Builder b) {
        contentUrl = b.contentUrl;
    }

    public Uri getContentUrl() { return contentUrl; }

    public static final class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri url) { contentUrl = url; return this; }

        public Builder setContentTitle(String title) { return this; }

        public Builder setContentDescription(String description) { return this; }

        public Builder setImageUrl(Uri url) { return this; }

        public ShareLinkContent build() { return new ShareLinkContent(this); }
    }
}
