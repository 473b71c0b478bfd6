// Stand-in for Firebase's incoming push message. Built by whoever delivers the message (there is
// no push server here): a data map plus an optional notification part with body and click action.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** A message whose notification part is absent when both body and clickAction are null. */
    public RemoteMessage(Map<String, String> data, String body, String clickAction) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data == null ? Collections.<String, String>emptyMap() : data));
        this.notification = body == null && clickAction == null ? null : new Notification(body, clickAction);
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String body;
        private final String clickAction;

        Notification(String body, String clickAction) {
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getBody() { return body; }

        public String getClickAction() { return clickAction; }
    }
}
