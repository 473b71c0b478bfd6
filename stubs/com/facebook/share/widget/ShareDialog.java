// Stand-in for Facebook's share dialog, which needs Facebook's app or SDK servers. Showing it opens
// Facebook's public web share page for the content URL with ACTION_VIEW, from the given activity.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC }

    private final Activity activity;

    public ShareDialog(Activity activity) { this.activity = activity; }

    public void show(ShareLinkContent content, Mode mode) {
        Uri url = content.getContentUrl();
        Uri page = Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url == null ? "" : url.toString()));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
        } catch (ActivityNotFoundException e) {
            Log.w("ShareDialog", "No browser for " + page, e);
        }
    }
}
