package com.mivaria.operate.report;

/**
 * The SDK's event attributes that change with the page the user is on.
 */
public class EventId {

    public static class EventAttribute {
        /**
         * The current page (sent as current_page). Holds whatever was last assigned.
         */
        public static String currentPage = "";

        /**
         * The element clicked on that page (sent as element_name).
         */
        public static String elementName = "";
    }
}
