package com.app.campusconnect.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the notification ids shown in this process, so one notification that arrives both
 * over realtime and over FCM is shown once.
 */
public final class NotificationDeduplicator {

    private static final Set<String> seenIds = ConcurrentHashMap.newKeySet();

    private NotificationDeduplicator() {}

    /** True if the id was seen before; otherwise records it. A null id is never a duplicate. */
    public static boolean isDuplicate(String notificationId) {
        return notificationId != null && !seenIds.add(notificationId);
    }
}
