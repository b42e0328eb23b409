/*
 * Daily start time: stores a LocalTime and computes the next epoch millisecond at which it occurs,
 * in the system's default zone.
 */
package com.telmelix.base.sys.task;

import java.time.LocalTime;
import java.time.ZonedDateTime;

/**
 * A clock time of each day, in the local time zone.
 */
public class StartPoint {

    String scheduleName;

    private final LocalTime time;

    public StartPoint(int hour, int minute, int second) {
        // LocalTime.of throws DateTimeException for out-of-range fields, such as hour 24.
        time = LocalTime.of(hour, minute, second);
    }

    /**
     * Epoch milliseconds of the next time this clock time comes round, strictly after now.
     */
    public long nextStartTime() {
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = now.with(time);
        // Equal counts as already passed. Example: at 09:30 with time 08:00, today's 08:00 is not
        // after now, so tomorrow's 08:00 is taken.
        if (!next.isAfter(now)) {
            next = now.plusDays(1).with(time);
        }
        return next.toInstant().toEpochMilli();
    }
}
