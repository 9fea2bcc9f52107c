package com.selnoto.ordyximpl;

/**
 * Minimal stand-in; URLs are returned unchanged without any encoding.
 */
public class HttpServletResponse {
    /**
     * A null url comes back as null.
     */
    public String encodeURL(String url) {
        return url;
    }
}
