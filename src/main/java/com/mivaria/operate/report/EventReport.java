package com.mivaria.operate.report;

import com.mivaria.operate.support.track.Tracker;

/**
 * The SDK's own event reports, sent through the {@link Tracker} like the impl's.
 */
public class EventReport {

    /**
     * A click on the account pages: the current page and element set in EventId.EventAttribute.
     */
    public static void reportLoginAccountClick() {
        Tracker.make("login_account_click")
                .put("current_page", EventId.EventAttribute.currentPage)
                .put("element_name", EventId.EventAttribute.elementName)
                .commit();
    }

    /**
     * The named event on the current page.
     */
    public static void reportOnCurrentPage(String event) {
        Tracker.make(event).put("current_page", EventId.EventAttribute.currentPage).commit();
    }
}
