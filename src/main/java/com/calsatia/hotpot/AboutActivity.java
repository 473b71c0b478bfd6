/*
 * Fills the about screen with the app name and with the version name and code from this package's
 * PackageInfo. It also turns on the action bar's up arrow, whose press closes the screen.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the application name and its version name and code from the package manager.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView nameLabel = (TextView) findViewById(R.id.appName);
        TextView versionLabel = (TextView) findViewById(R.id.appVersion);
        nameLabel.setText(getString(R.string.app_name));

        // getPackageInfo declares NameNotFoundException; if it is thrown, the version label is
        // never set and keeps its layout text.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionLabel.setText("เวอร์ชัน " + info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate finishes this screen instead of navigating to a parent;
        // other items get the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
