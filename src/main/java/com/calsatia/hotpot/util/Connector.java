/*
 * A process-wide singleton that holds the app context, the stored access token and a per-install
 * device UUID, and builds Retrofit clients that add those values to request headers.
 * initialContext must run first: it loads the token and UUID from the "HOTPOT" preferences,
 * creates and saves a random UUID on first run, and sets remote-config defaults. forceUpdateToken
 * then fetches remote config and, whether or not the fetch succeeded, calls updateChannelAndToken.
 * That method moves the messaging topic subscription to the configured global topic and reports
 * the push token, UUID and topic to the backend asynchronously.
 */
package com.calsatia.hotpot.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calsatia.hotpot.R;
import com.calsatia.hotpot.push_notification.UpdateTokenAPI;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.UUID;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class Connector {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static Connector ourInstance = new Connector();
    public Context mContext;
    public String mAccessToken;
    private String mUuid;
    public static String API_END_POINT = "https://backend.example";

    public static Connector getInstance() {
        return ourInstance;
    }

    private Connector() {
    }

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    public static String TAG = "Connector";
    public void initialContext(Context ctx) {
        mContext = ctx;
        // The same "HOTPOT" preferences file is read again in updateChannelAndToken for the stored
        // channel.
        SharedPreferences settings = ctx.getSharedPreferences("HOTPOT", Context.MODE_PRIVATE);
        mAccessToken = settings.getString("access_token", null);
        mUuid = settings.getString("device_uuid", null);
        // On first run a random UUID is generated; the field is set at once, while apply writes it
        // to disk asynchronously.
        if (mUuid == null) {
            mUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("device_uuid", mUuid);
            editor.apply();
        }
        Log.d("Token",mUuid);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // These defaults let getString("global_topic") return the bundled value before any fetched
        // config has been activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.default_config);
    }

    public Boolean isLogin() {
        if (mAccessToken == null) {
            return false;
        }
        return true;
    }

    public void forceUpdateToken(final String token){

        // A fetch within 3600 seconds of the last one may be answered from the cached config.
        long cacheExpirationSeconds = 3600;

        try {
            // The listener is bound to mContext cast to Activity, so initialContext must have been
            // given an Activity; a failed cast lands in the catch below and no token is sent.
            mFirebaseRemoteConfig.fetch(cacheExpirationSeconds)
                    .addOnCompleteListener((Activity)mContext, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                Log.d(TAG,"Firebase fetch done");
                                mFirebaseRemoteConfig.activateFetched();
                            }
                            // Runs on failure too, so the topic comes from the last activated
                            // values or the defaults.
                            updateChannelAndToken(token);
                        }
                    });
        }catch(Exception e){

        }
    }
    private void updateChannelAndToken(final String token){
        SharedPreferences settings = mContext.getSharedPreferences("HOTPOT", Context.MODE_PRIVATE);
        String latestChannel = settings.getString("latest_channel", null);
        String topic = mFirebaseRemoteConfig.getString("global_topic");
        try {
            // With stored "a" and topic "b", "a" is unsubscribed and "b" is stored; if they match,
            // nothing changes; on first run the topic is simply stored.
            if (latestChannel != null) {
                if (!latestChannel.equals(topic)) {

                    FirebaseMessaging.getInstance().unsubscribeFromTopic(latestChannel);
                    Log.d(TAG, "Unsubscribe " + latestChannel);

                    settings.edit().putString("latest_channel", topic).apply();
                }
            } else {
                settings.edit().putString("latest_channel", topic).apply();
            }
            // Subscribes on every call, even when the topic is unchanged.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }catch (Exception err){
            err.printStackTrace();
        }
        Retrofit retrofit = Connector.getInstance().getRetrofit();

        UpdateTokenAPI.API api = retrofit.create(UpdateTokenAPI.API.class);

        // Platform, version and build are fixed literals sent with each report.
        Call<UpdateTokenAPI.Result> call = api.updateToken(token,mUuid, "android",
                "1.6.2","125",topic
        );


        // Asynchronous; the result is only logged and never changes stored state.
        call.enqueue(new Callback<UpdateTokenAPI.Result>() {
            @Override
            public void onResponse(Response<UpdateTokenAPI.Result> response) {
                if (response.body() != null) {
                    Log.d(TAG, response.body().toString());
                } else {
                    Log.d(TAG,"?");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public String getUUID(){
        return mUuid;
    }

    public static String generateMediaUrl(String path){
        return API_END_POINT + path;
    }

    /**
     * An inner class that reads the singleton's fields on each request, so a new access token
     * applies to later requests without rebuilding the client.
     */
    public class CustomInterceptor implements Interceptor {
        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Request.Builder ongoing = request.newBuilder();
            ongoing.addHeader("Content-Type", "application/json");
            ongoing.addHeader("Cache-Control", "no-cache");
            // Null values are left out, so a request made before login carries only the UUID
            // header, and none before initialContext.
            if (mAccessToken != null) {
                ongoing.addHeader("Access-Token", mAccessToken);
            }
            if (mUuid != null) {
                ongoing.addHeader("UUID", mUuid);
            }


            com.squareup.okhttp.Response response = chain.proceed(ongoing.build());

            return response;
        }
    }

    public Retrofit getRetrofit() {
        // Each call builds a new client and Retrofit instance; nothing is cached.
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.interceptors().add(new Connector.CustomInterceptor());

        Gson gson = new GsonBuilder()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_END_POINT)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        return retrofit;
    }
}
