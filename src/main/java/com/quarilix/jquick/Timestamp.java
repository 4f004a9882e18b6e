/*
 * Current wall-clock time in nanoseconds, scaled from millisecond precision.
 */
package com.quarilix.jquick;

import java.util.concurrent.TimeUnit;

public class Timestamp {

    public static long now() {
        return TimeUnit.NANOSECONDS.convert(
                System.currentTimeMillis(),
                TimeUnit.MILLISECONDS);
    }
}
