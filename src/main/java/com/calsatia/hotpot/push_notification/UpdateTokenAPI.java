/*
 * Retrofit definition that registers a push token with the server. It sends a form-encoded POST to
 * notification/token_register with the token, device uuid, platform, version, build number and
 * channel, and the server answers with a Result.
 */
package com.calsatia.hotpot.push_notification;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class UpdateTokenAPI {
    public interface API {
        @FormUrlEncoded
        @POST("notification/token_register")
        public Call<Result> updateToken(
                @Field("token") String token,
                @Field("uuid") String uuid,
                @Field("platform") String platform,
                @Field("version") String version,
                @Field("build_number") String buildNumber,
                @Field("channel") String channel
        );
    }

    /**
     * Response body holding status and results strings, readable only through getters.
     */
    public static class Result {
        private String status;
        private String results;

        public String getStatus() {
            return status;
        }

        public String getResults() {
            return results;
        }

    }
}
