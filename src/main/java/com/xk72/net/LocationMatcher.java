package com.xk72.net;

import java.util.List;

/**
 * Tells whether a location matches any of a list of patterns.
 */
public final class LocationMatcher {

    private LocationMatcher() {
    }

    /**
     * A null or empty list matches nothing. The search stops at the first pattern that matches.
     */
    public static boolean matches(Location location, List<? extends LocationPattern> patterns) {
        if (patterns != null) {
            for (LocationPattern pattern : patterns) {
                if (pattern.matches(location)) {
                    return true;
                }
            }
        }
        return false;
    }
}
