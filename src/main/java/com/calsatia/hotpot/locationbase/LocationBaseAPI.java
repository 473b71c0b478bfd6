/*
 * Declares the request and response shapes and the Retrofit endpoints behind the location
 * features: the branch list, reporting a nearby branch, and listing, claiming and viewing special
 * privileges. It also holds a helper that turns a deadline into countdown text. Code and
 * PrivilegePackage parse their text expiry timestamps into Date objects for the countdown and
 * expiry checks.
 */
package com.calsatia.hotpot.locationbase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.parceler.apache.commons.lang.StringUtils;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class LocationBaseAPI {
    /**
     * Hours are total hours and are not wrapped at 24. Minutes and seconds wrap at 60. Example:
     * 3,725,000 ms ahead gives 1 h, 2 min, 5 s, joined by spaces with their unit words. Parts that
     * are zero are left out.
     */
    public static String getCountDownTimer(Date date) {

        long diffTime = date.getTime() - Calendar.getInstance().getTimeInMillis();

        long hours = TimeUnit.MILLISECONDS.toHours(diffTime);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diffTime) % 60;
        long sec = TimeUnit.MILLISECONDS.toSeconds(diffTime) % 60;

        List<String> tempTime = new ArrayList<>();
        if (hours > 0) tempTime.add(String.format("%d ชั่วโมง", hours));
        if (minutes > 0) tempTime.add(String.format("%d นาที", minutes));
        if (sec > 0) tempTime.add(String.format("%d วินาที", sec));

        // A deadline already past, or less than a second away, makes every part zero or negative,
        // so null is returned. Callers read null as expired.
        return tempTime.size() == 0 ? null : StringUtils.join(tempTime, " ");

    }

    /**
     * Response of getBranchData. LocationBase only accepts it when result is "success".
     */
    public class BranchResult {
        public String result;
        public List<BrandData> data;
    }

    public class BrandData {
        /*
 id: int,
    category: string,
    image: string,
    branch: List[Branch]
    */

        public int id;
        public String category;
        public String image;
        public List<Branch> branch;
    }

    public class Branch {
        /* id: int
        name: string
        detail: string
        location: LatLng*/

        public int id;
        public String name;
        public String detail;
        public String mobile;
        public LatLng location;
    }

    public class LatLng {
        public double latitude;
        public double longitude;
    }

    /**
     * Sent as the request body of findPrivilege with the nearest branch's stored coordinates and
     * id.
     */
    public static class FindLocation {
        public FindLocation(double lat, double lng, int branch_id) {
            this.lat = lat;
            this.lng =lng;
            this.branch_id = branch_id;
        }

        public double lat;
        public double lng;
        public int branch_id;
    }

    public static class HasSpecialPrivilege {
    }

    /**
     * Empty message class. SpecialPrivilegeFragment reloads its list when one is posted on the
     * event bus.
     */
    public static class ReloadSpecialPrivilege {
    }

    public class FindResult {
        public String status;
        public String results;
    }

    /**
     * Paths are relative to the base URL of the Retrofit client from Connector. {eventId} is
     * filled from the int argument.
     */
    public interface API {
        @GET("branch")
        Call<BranchResult> getBranchData();

        @POST("lb/privilege")
        Call<FindResult> findPrivilege(@Body FindLocation location);

        @GET("lb/privilege")
        Call<PrivilegeResult> getActiveSpecialPrivilege();

        @POST("lb/privilege/{eventId}")
        Call<ClaimResult> claimSpecialPrivilege(@Path("eventId") int eventId);

        @GET("lb/privilege/{eventId}")
        Call<DetailResult> getSpecialPrivilegeDetail(@Path("eventId") int eventId);
    }

    public class ClaimResult {
        public String status;
        public Code results;
    }


    public class Code {
        public String code;
        public String expired_at;

        private Date convertedExpireDate;

        /**
         * The parsed value is cached after the first successful parse. If parsing fails, null is
         * returned and the parse is retried on the next call. The pattern expects a numeric offset
         * such as +0700.
         */
        public Date getExpireDate(){
            if (convertedExpireDate != null) {
                return convertedExpireDate;
            }

            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                convertedExpireDate = formatter.parse(expired_at);
            } catch (Exception e){
                e.printStackTrace();
            }

            return convertedExpireDate;
        }

    }

    public class DetailResult {
        public String status;
        public PrivilegeDetail results;
    }

    public class PrivilegeDetail {
        public int id;
        public String topic;
        public String thumb;
        public String image;
        public String warning;
        public String detail;
        public int privilege_id;

        public Code active_code;
    }

    public class PrivilegeResult {
        public String status;
        public List<PrivilegePackage> results;
    }

    public class PrivilegePackage {
        public int id;
        public String expired_at;

        public String message;

        public PrivilegeData data;

        /**
         * Prefers the active code's expiry over the package's own. The result is not cached. A
         * parse failure, or a missing data or detail, ends in the catch and returns null.
         */
        public Date getExpireDate(){
            Date temp = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            try {
                if (data.detail.active_code != null) {
                    temp = formatter.parse(data.detail.active_code.expired_at);
                } else {
                    temp = formatter.parse(expired_at);
                }

            } catch (Exception e){
                e.printStackTrace();
            }

            return temp;
        }
    }

    public class PrivilegeData {
        public String type;
        public String name;
        public PrivilegeDetail detail;
    }


}
