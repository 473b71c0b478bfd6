/*
 * Sets up app-wide libraries once per process: MultiDex and the ImgLy SDK when the base context is
 * attached, before onCreate, and then Realm in onCreate.
 */
package com.calsatia.hotpot;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import io.realm.Realm;

import ly.img.android.ImgLySdk;

public class HotpotApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        ImgLySdk.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
