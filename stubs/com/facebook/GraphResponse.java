// Stand-in for a Facebook Graph API reply (see GraphRequest); nothing reads it.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
