/*
 * Small helpers on the device clock: dates offset by minutes, a future check, the current year,
 * and Unix time in seconds.
 */
package com.allalin.twixlreader.shared.kits;

import java.util.Calendar;
import java.util.Date;

public final class TWXDateKit {

    private TWXDateKit() {
    }

    public static Date twxDateByAddingMinutes(int minutes) {
        Calendar date = Calendar.getInstance();
        long t = date.getTimeInMillis();
        long ONE_MINUTE_IN_MILLIS = 60000;
        // Multiplying by a long widens minutes, so large values do not overflow int. For example,
        // 5 gives now + 300000 ms; negative values give past dates.
        return new Date(t + (minutes * ONE_MINUTE_IN_MILLIS));
    }

    public static Boolean twxIsInTheFuture(Date date) {
        Calendar currentDate = Calendar.getInstance();
        // The comparison is strict, so a date equal to now is not in the future. A null date
        // throws.
        return (date.getTime() > currentDate.getTimeInMillis());
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static long getUnixTimestamp() {
        Date now = new Date();
        // Integer division drops the milliseconds, so 1500 ms after a second boundary still
        // reports that second.
        return now.getTime() / 1000L;
    }


}
