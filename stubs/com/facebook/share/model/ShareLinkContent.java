// Stand-in for Facebook's shareable link description (see ShareDialog): URL, title, description
// and image URL, set through a chained builder.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri contentUrl;
    private final String contentTitle;
    private final String contentDescription;
    private final Uri imageUrl;

    private ShareLinkContent(Builder b) {
        contentUrl = b.contentUrl;
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        imageUrl = b.imageUrl;
    }

    public Uri getContentUrl() { return contentUrl; }

    public String getContentTitle() { return contentTitle; }

    public String getContentDescription() { return contentDescription; }

    public Uri getImageUrl() { return imageUrl; }

    public static final class Builder {
        private Uri contentUrl;
        private String contentTitle;
        private String contentDescription;
        private Uri imageUrl;

        public Builder setContentUrl(Uri url) { contentUrl = url; return this; }

        public Builder setContentTitle(String title) { contentTitle = title; return this; }

        public Builder setContentDescription(String description) { contentDescription = description; return this; }

        public Builder setImageUrl(Uri url) { imageUrl = url; return this; }

        public ShareLinkContent build() { return new ShareLinkContent(this); }
    }
}
