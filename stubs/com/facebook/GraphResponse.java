// Stand-in for a Facebook Graph API reply (see GraphRequest): the JSON object answered, or null.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) { this.object = object; }

    public JSONObject getJSONObject() { return object; }
}
