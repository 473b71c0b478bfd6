/*
 * A process-wide singleton client for the app's JSON HTTP backend, plus an image upload and a
 * cached image download. init must run before anything else: it stores the Context that the
 * preference setters and image cache use, and reads the base URL that every request is built on.
 * Each public API method builds a path and hands it to connectTo, which adds a seconds timestamp,
 * the Access-Token header and an optional JSON body, then parses the reply. The method then checks
 * that "result" equals "success" and unwraps "data", returning null, false or 0 on network, HTTP,
 * parse or server failure. The token and card number are kept both in fields and in the "HOTPOT"
 * shared preferences by the private setters and deleters.
 */
package com.calsatia.hotpot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.calsatia.hotpot.util.Connector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Service _instance = null;
    /**
     * Context from init; it is used for shared preferences, package metadata, the cache directory
     * and drawable resources.
     */
    private Context _context;
    /**
     * Base URL from the manifest meta-data key "end_point"; every request is sent to this value
     * plus "/" plus the API path.
     */
    private String _endPoint;

    /**
     * Set only by getCard on success and cleared by logout; init does not read "card_no" back, so
     * hasCard is false after a restart until getCard succeeds again.
     */
    private String _cardNo = null;
    /**
     * Loaded in init and changed only by the private setter and deleter; when non-null it is sent
     * as the Access-Token header on every request, and isLoggedIn reports exactly that.
     */
    private String _accessToken = null;

    private Service() {

    }

    /**
     * Returns the shared instance, but callers still need init before any request or preference
     * write.
     */
    public static Service getInstance() {
        if (_instance == null) {
            _instance = new Service();
        }
        return _instance;
    }

    /**
     * Must run before the request and preference methods, since they dereference _context and
     * build URLs from _endPoint; a later call replaces both.
     */
    public void init(Context context) {
        _context = context;

        SharedPreferences prefs = context.getSharedPreferences(
                "HOTPOT", Context.MODE_PRIVATE);
        // Null when no token was ever saved or after logout removed it, which makes isLoggedIn
        // false.
        _accessToken = prefs.getString("access_token", null);

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // A missing key gives an empty base, so request URLs then start with "/" followed by
            // the path.
            _endPoint = aBundle.getString("end_point", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("MSG", "Project Initialize");
    }

    /**
     * Reads the manifest meta-data on every call instead of caching it; returns "" when the key is
     * absent or the package lookup fails.
     */
    public String getShareLink() {
        ApplicationInfo ai;
        String shareLink;
        try {
            ai = _context.getPackageManager().getApplicationInfo(
                    _context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            shareLink = aBundle.getString("hotpot_share", "");

        } catch (PackageManager.NameNotFoundException e) {
            shareLink = "";
            e.printStackTrace();
        }
        return shareLink;
    }

    public String getEndPoint() {
        return _endPoint;
    }

    public boolean isLoggedIn() {
        return (_accessToken != null);
    }

    public boolean hasCard() {
        return (_cardNo != null);
    }

    /**
     * Sets the field first so isLoggedIn and connectTo see the token at once, while apply persists
     * it asynchronously.
     */
    private void setAccessToken(String access_token) {
        _accessToken = access_token;
        SharedPreferences sharedPref = _context.getSharedPreferences(
                "HOTPOT",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("access_token", access_token);
        editor.apply();
    }

    /**
     * Removes the persisted key before clearing the field; afterwards requests go out without the
     * Access-Token header.
     */
    private void deleteAccessToken() {
        SharedPreferences sharedPref = _context.getSharedPreferences(
                "HOTPOT",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("access_token");
        editor.apply();
        _accessToken = null;
    }

    /**
     * Persisted under "card_no" in the same preferences file, but hasCard only looks at the field.
     */
    private void setCardNo(String cardNo) {
        _cardNo = cardNo;
        SharedPreferences sharedPref = _context.getSharedPreferences(
                "HOTPOT",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("card_no", _cardNo);
        editor.apply();
    }

    private void deleteCard() {
        SharedPreferences sharedPref = _context.getSharedPreferences(
                "HOTPOT",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("card_no");
        editor.apply();
        _cardNo = null;
    }

    /**
     * POSTs the credentials as JSON and, on "success", stores data.access_token. It returns false
     * for no reply, any other result, or a missing key, because getString throws a JSONException
     * that is caught here.
     */
    public Boolean loginWith(String username, String password) {
        String api = "auth/login";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        JSONObject obj = connectTo(api, "POST", params);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    JSONObject data = obj.getJSONObject("data");
                    setAccessToken(data.getString("access_token"));
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The server reply is ignored. The local token and card number are always removed and true is
     * returned, even offline.
     */
    public Boolean logout() {
        // With the uuid already in the query, connectTo appends the timestamp with "&". For
        // example, the path "auth/logout?uuid=u1" becomes
        // "<end_point>/auth/logout?uuid=u1&t=<seconds>".
        String api = "auth/logout?uuid=" + Connector.getInstance().getUUID();
        connectTo(api, "GET", null);
        // The token is removed first, so no later request can reuse it even if card removal were
        // to fail.
        deleteAccessToken();
        deleteCard();
        return true;
    }

    /**
     * Returns one of "success", "email_duplicated", "username_duplicated" or "unknown". params
     * must hold "username" and "password", because they are reused for the automatic login after
     * registration.
     */
    public String doRegister(Map<String, Object> params) {
        String result = null;
        String api = "auth/register";
        JSONObject obj = connectTo(api, "POST", params);
        try {
            if (obj != null && obj.getString("result").equals("success")) {
                result = "success";

                // A failed login here is only logged, so the result stays "success" even if no
                // token gets stored; callers can check isLoggedIn to tell.
                api = "auth/login";
                Map<String, Object> loginParams = new HashMap<String, Object>();
                loginParams.put("username", params.get("username").toString());
                loginParams.put("password", params.get("password").toString());
                obj = connectTo(api, "POST", loginParams);
                if (obj != null) {
                    try {
                        if (obj.getString("result").equals("success")) {
                            JSONObject data = obj.getJSONObject("data");
                            setAccessToken(data.getString("access_token"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (obj != null && obj.getString("message").toLowerCase().contains("email")) {
                result = "email_duplicated";
            } else if (obj != null && obj.getString("message").toLowerCase().contains("username")) {
                result = "username_duplicated";
            } else {
                result = "unknown";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "unknown";
        }
        return result;
    }

    /**
     * Returns the "data" JSONObject typed as Object, or null on failure; callers must cast it.
     */
    public Object getProfile() {
        String api = "account/profile";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    JSONObject data = obj.getJSONObject("data");
                    return data;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Boolean updateProfile(Map<String, Object> params) {
        String api = "account/profile";
        JSONObject obj = connectTo(api, "POST", params);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Starts password recovery, followed by forgetCheckSecret and then changePassword; true only
     * when the server answers "success".
     */
    public Boolean forgetPassword(String email) {
        String api = "recovery/request";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_email", email);
        JSONObject obj = connectTo(api, "POST", params);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the server's "data" string for a valid code; changePassword expects that value as
     * its secret_token. Returns null on failure.
     */
    public String forgetCheckSecret(String email, String secret) {
        String api = "recovery/reset";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_email", email);
        params.put("code", secret);
        JSONObject obj = connectTo(api, "POST", params);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return obj.getString("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends the token from forgetCheckSecret as "secret_token" together with the new password.
     */
    public Boolean changePassword(String secret, String newPassword) {
        String api = "recovery/newpassword";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("secret_token", secret);
        params.put("password", newPassword);
        JSONObject obj = connectTo(api, "POST", params);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * On success it also records data.card_no through setCardNo, so hasCard turns true. If card_no
     * is missing, getString throws before anything is stored and null is returned.
     */
    public Object getCard() {
        String api = "account/card";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    setCardNo(
                            obj.getJSONObject("data")
                                    .getString("card_no"));
                    JSONObject data = obj.getJSONObject("data");
                    return data;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The card number becomes a path segment, so "123" is requested as "account/card/123/add" with
     * GET.
     */
    public boolean submitNewCard(String cardNo) {
        String api = "account/card/" + cardNo + "/add";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the server's "message" whatever the result value was. A null reply throws a
     * NullPointerException inside the try, so the method returns null.
     */
    public String checkQRCode(String qrCode) {
        String api = "account/scan_qr_code";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", qrCode);
        JSONObject obj = connectTo(api, "POST", params);
        String ret = null;
        try {
            ret = obj.getString("message");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the "data" JSONArray as Object on success, otherwise null; getNews, getComment,
     * getInvoice, getPromotion and the privilege lists follow the same pattern.
     */
    public Object getBranch() {
        String api = "branch";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return obj.getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns "success" or null; the branch id is placed in the path, for example id 4 gives
     * "account/checkin/4".
     */
    public String checkIn(int branchId) {
        String result = null;
        String api = "account/checkin/" + branchId;
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    result = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    public Object getNews() {
        String api = "landing_page";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return obj.getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Object getComment() {
        String api = "comment";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return obj.getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Object getInvoice() {
        String api = "comment/invoice";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return obj.getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The arrays and invoice object are put into the map as JSON values, so connectTo nests them
     * as JSON rather than as strings.
     */
    public boolean submitComment(JSONArray answers,
                                 JSONArray template,
                                 JSONObject invoiceData,
                                 int branchId,
                                 Bitmap bitmap) {
        String api = "comment";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("template", template);
        params.put("answer", answers);
        params.put("branch_id", branchId);
        params.put("invoice", invoiceData);

        // The image is uploaded first and its reply's "data" is sent as "attach". If uploadImage
        // returns null, the resulting NullPointerException is caught, the attachment is simply
        // left out and the comment is still posted.
        if (bitmap != null) {
            try {
                JSONObject objImage = uploadImage(bitmap);
                if (objImage.getString("result").equals("success")) {
                    params.put("attach", objImage.getString("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONObject object = connectTo(api, "POST", params);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public Object getPromotion() {
        String api = "promotion";
        JSONObject obj = connectTo(api, "GET", null);
        if (obj != null) {
            try {
                if (obj.getString("result").equals("success")) {
                    return obj.getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the server's integer "data" after sharing, or 0 on any failure, so a real zero
     * cannot be told apart from an error; the like and unlike variants below behave the same.
     */
    public int sharePromotion(int promotionId) {
        String api = "promotion/" + promotionId + "/share";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getInt("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int unlikePromotion(int promotionId) {
        String api = "promotion/" + promotionId + "/unlike";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getInt("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int likePromotion(int promotionId) {
        String api = "promotion/" + promotionId + "/like";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getInt("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * False means either not liked or a failed request; both cases look the same to callers.
     */
    public boolean isLikePromotion(int promotionId) {
        String api = "promotion/" + promotionId + "/status";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getBoolean("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public Object getActivity() {
        String api = "event";
        JSONObject object = connectTo(api, "GET", null);
        try {
            assert object != null;
            // Only JSONException is caught here, unlike the other methods that catch Exception.
            if (object != null && object.getString("result").equals("success")) {
                return object.getJSONArray("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int shareActivity(int activityId) {
        String api = "event/" + activityId + "/share";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getInt("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int unlikeActivity(int activityId) {
        String api = "event/" + activityId + "/unlike";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getInt("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int likeActivity(int activityId) {
        String api = "event/" + activityId + "/like";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getInt("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public boolean isLikeActivity(int activityId) {
        String api = "event/" + activityId + "/status";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getBoolean("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public Object getPublicPrivilege() {
        String api = "privilege";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Object getMemberPrivilege() {
        String api = "privilege/member";
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getJSONArray("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses the same path as getMemberPrivilege, but with POST. It returns "data" on success, the
     * server "message" when result is "error", and null otherwise. A caller gets a String in both
     * of the first two cases and cannot tell them apart by type.
     */
    public String usePoint(int pid) {
        String api = "privilege/member";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pid", pid);
        JSONObject object = connectTo(api, "POST", params);
        try {
            if (object != null && object.getString("result").equals("success")) {
                return object.getString("data");
            } else if (object != null && object.getString("result").equals("error")) {
                return object.getString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Object getPrivilegeData(int pid) {
        String api = "privilege/member/" + pid;
        JSONObject object = connectTo(api, "GET", null);
        if (object != null) {
            try {
                if (object.getString("result").equals("success")) {
                    return object.getJSONObject("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reports a view of a module item with no result checking, e.g. ("event", 7) requests
     * "event/view/7"; it returns null in every case.
     */
    public Object updateViewFor(String moduleName, int moduleId) {
        String api = moduleName + "/view/" + moduleId;
        connectTo(api, "GET", null);
        return null;
    }

    // INTERNAL METHOD

    private JSONObject connectTo(String apiRequest, String method, Map<String, Object> params) {
        // Returns the parsed JSON reply, or null when the URL is malformed, the connection fails,
        // the status makes getInputStream throw, or the body is not a JSON object.
        JSONObject obj;
        String rawUrl = _endPoint + "/" + apiRequest;
        // The Unix time in seconds is added as "t": "branch" becomes
        // "<end_point>/branch?t=<seconds>", while a path that already holds "?" gets "&t="
        // instead.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        if (rawUrl.contains("?")) {
            rawUrl = rawUrl + "&t=" + ts;
        } else {
            rawUrl = rawUrl + "?t=" + ts;
        }
        try {
            URL url = new URL(rawUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A read stalled for 10 s or a connect that takes over 15 s throws, which the catch
            // below turns into null.
            conn.setReadTimeout(10000); //milliseconds
            conn.setConnectTimeout(15000); //milliseconds
            conn.setRequestMethod(method);
            // The JSON content type is sent even for GET requests without a body.
            conn.addRequestProperty("Content-Type", "application/json;charset=utf-8");
            if (_accessToken != null) {
                conn.addRequestProperty("Access-Token", _accessToken);
            }

            // A body is written only when params is non-null, and every method here passes params
            // only with POST. Map entries are copied into one JSONObject, so a JSONArray value
            // stays a nested array.
            if (params != null) {
                conn.setDoOutput(true);
                JSONObject p = new JSONObject();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    p.put(entry.getKey(), entry.getValue());
                }

                String str = p.toString();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(str.getBytes("UTF-8"));
                wr.flush();
                wr.close();
            }

            // getResponseCode already sends the request and reads the status, so the following
            // connect has nothing left to do. getInputStream then throws for error statuses (400
            // and above), which means error bodies are never parsed.
            conn.getResponseCode();
            conn.connect();
            InputStream is = conn.getInputStream();

            String content = readIt(is);
            obj = new JSONObject(content);
            conn.disconnect();
        } catch (Exception e) {
            obj = null;
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Joins lines without their line breaks; a JSON reply parses the same, because raw line breaks
     * in valid JSON are only whitespace between tokens.
     */
    private String readIt(InputStream stream) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        return total.toString();
    }

    /**
     * POSTs one multipart part named "upload" holding the bitmap as JPEG and returns the parsed
     * JSON reply. Any failure returns null without logging.
     */
    public JSONObject uploadImage(Bitmap bitmap) {
        JSONObject obj;
        String apiRequest = "account/upload";
        String rawUrl = _endPoint + "/" + apiRequest;
        try {
            // Separates the multipart body; the same value must appear in the Content-Type header
            // set below.
            final String BOUNDRY = "0x0hHai1CanHazB0undar135";
            String contentDisposition = "Content-Disposition: form-data; name=\"upload\"; filename=\"upload.jpg\"";
            String contentType = "Content-Type: image/jpeg";
            StringBuilder requestBody = new StringBuilder();
            // The body opens with a CRLF, then the delimiter "--" plus the boundary, the two part
            // headers, and a blank line before the image bytes.
            requestBody.append("\r\n");
            requestBody.append("--").append(BOUNDRY).append("\r\n");
            requestBody.append(contentDisposition).append("\r\n");
            requestBody.append(contentType).append("\r\n");
            requestBody.append("\r\n");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 70 on the 0–100 JPEG scale, so the uploaded image is recompressed rather
            // than sent as stored.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] imageBytes = baos.toByteArray();
            // One char per byte, so writeBytes sends the JPEG data unchanged
            requestBody.append(new String(imageBytes, "ISO-8859-1"));

            // The closing delimiter is the boundary wrapped as "--boundary--", which marks the end
            // of the multipart body.
            requestBody.append("\r\n").append("--").append(BOUNDRY).append("--").append("\r\n");

            Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            if (rawUrl.contains("?")) {
                rawUrl = rawUrl + "&t=" + ts;
            } else {
                rawUrl = rawUrl + "?t=" + ts;
            }
            // Unlike connectTo, no timeouts are set here, and the Content-Type is set with
            // setRequestProperty to the multipart value.
            HttpURLConnection conn = (HttpURLConnection) new URL(rawUrl).openConnection();
            if (_accessToken != null) {
                conn.addRequestProperty("Access-Token", _accessToken);
            }

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDRY);

            DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());
            // The header text is ASCII, so writing the low byte of each char keeps it intact along
            // with the image bytes.
            dataOS.writeBytes(requestBody.toString());
            dataOS.flush();
            dataOS.close();

            conn.getResponseCode();
            conn.connect();
            InputStream is = conn.getInputStream();

            String content = readIt(is);
            obj = new JSONObject(content);
            conn.disconnect();
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }

    /**
     * Server-relative paths under "/media" get the endpoint prefixed, e.g. "/media/a.jpg" becomes
     * "<end_point>/media/a.jpg"; any other string is returned unchanged.
     */
    private String findRealPath(String rawPath) {
        if (rawPath.startsWith("/media")) {
            return _endPoint + rawPath;
        }
        return rawPath;
    }

    /**
     * Caches downloads in cacheDir/images under the MD5 hex of the resolved URL. On a hit, the
     * file is decoded and returned; on a miss, the image is downloaded, decoded and re-saved as
     * JPEG. Any exception returns the default_square drawable, but a body that does not decode
     * returns null and nothing is cached.
     */
    public Bitmap getImageFromPath(String path) {
        Bitmap bitmap;
        File dir = new File(_context.getCacheDir(), "images");
        // The result of mkdirs is not checked; if the directory cannot be created, writing the
        // cache file fails later in the inner catch.
        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdirs();
        }

        InputStream stream = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(findRealPath(path).getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder(2 * messageDigest.length);
            for (byte b : messageDigest) {
                // Each byte becomes two lowercase hex digits, so the 16-byte MD5 digest yields a
                // 32-character file name.
                hexString.append(String.format("%02x", b & 0xff));
            }
            String fileName = hexString.toString();
            // Try to get from cache
            File file = new File(dir, fileName);
            // A cached file that no longer decodes makes decodeFile return null, and that null is
            // returned without falling back to a download.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                return bitmap;
            }

            // Download file
            URL url = new URL(findRealPath(path));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Here connect is called before getResponseCode, but the effect is the same: the
            // request is sent before the stream is read.
            connection.connect();
            connection.getResponseCode();
            stream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(stream);

            // Store file
            if (bitmap != null) {
                try {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    // Cached at quality 100, so the saved file is a fresh JPEG encoding rather
                    // than the bytes as downloaded.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    // A partly written file would be read back as the cached image.
                    file.delete();
                }
            }
        } catch (Exception e) {
            // Used for any download failure, including a malformed URL, a timeout or an HTTP error
            // status.
            bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.default_square);
        } finally {
            // Closed in finally so the download stream is released on success and on failure
            // alike.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
