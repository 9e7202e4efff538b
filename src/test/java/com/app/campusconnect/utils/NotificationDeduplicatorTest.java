package com.app.campusconnect.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A notification id is shown once; a missing id is never held back.
 */
public class NotificationDeduplicatorTest {

    @Test
    public void secondArrivalOfSameIdIsDuplicate() {
        assertFalse(NotificationDeduplicator.isDuplicate("dedup-test-1"));
        assertTrue(NotificationDeduplicator.isDuplicate("dedup-test-1"));
    }

    @Test
    public void nullIdIsNeverDuplicate() {
        assertFalse(NotificationDeduplicator.isDuplicate(null));
        assertFalse(NotificationDeduplicator.isDuplicate(null));
    }
}
