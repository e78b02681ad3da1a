package com.mivaria.operate.support.download;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the projections of downloads that were opened, by URL, so a later look-up sees their
 * status.
 */
public final class WebkitDownloader {

    private static final Map<String, Object> memo = new HashMap<>();

    private WebkitDownloader() {
    }

    /**
     * The remembered projection of url, or a new one.
     */
    public static UrlProjection getProjection(String url) {
        Object known = memo.get(url);
        return known instanceof UrlProjection ? (UrlProjection) known : new UrlProjection(url);
    }
}
