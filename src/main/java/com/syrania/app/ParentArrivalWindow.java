/*
 * Returns how many milliseconds of a five-second arrival display remain, or 0 if either text is
 * empty, detection is unset, or now precedes it.
 */
package com.syrania.app;

final class ParentArrivalWindow {
    static final long DURATION_MS = 5000L;

    static long remaining(String display, String completed, long detectedAt, long now) {
        if (display == null || display.isEmpty() || completed == null || completed.isEmpty()
                || detectedAt <= 0L || now < detectedAt) return 0L;
        long elapsed = now - detectedAt;
        return elapsed < DURATION_MS ? DURATION_MS - elapsed : 0L;
    }
}
