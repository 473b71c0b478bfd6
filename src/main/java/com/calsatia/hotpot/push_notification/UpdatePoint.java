/*
 * EventBus event carrying the body text of an "update_point" push.
 */
package com.calsatia.hotpot.push_notification;

public class UpdatePoint {
    public String message;
}
