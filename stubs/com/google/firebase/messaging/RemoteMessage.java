// Stand-in for Firebase's incoming push message. Built by whoever delivers the message (there is
// no push server here): an optional notification part with body and click action.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Notification notification;

    /** A message whose notification part is absent when both body and clickAction are null; data is not kept. */
    public RemoteMessage(Map<String, String> data, String body, String clickAction) {
        this.notification = body == null && clickAction == null ? null : new Notification(body, clickAction);
    }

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
