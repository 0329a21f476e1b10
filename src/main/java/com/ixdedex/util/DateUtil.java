/*
 * Formats dates and the device's current time-zone offset as strings.
 */
package com.ixdedex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Always renders in GMT with the Z pattern, so the offset appears as "+0000" with no colon.
     */
    public static String toISOString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(date);
    }

    private static String zeroPad(int value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return "" + value;
        }
    }

    /**
     * The offset in force now, daylight saving time included.
     */
    public static int getUTCOffsetSeconds() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * Example: an offset of -12600000 ms gives minutes 210, then hours 3 and minutes 30, yielding
     * "-03:30". The sign is taken before Math.abs, so negative offsets keep their minus. zeroPad
     * pads only values below 10.
     */
    public static String getUTCOffset() {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        int offset = defaultTimeZone.getOffset(System.currentTimeMillis());
        String sign = offset >= 0 ? "+" : "-";
        int minutes = Math.abs((offset / 1000) / 60);
        int hours = minutes / 60;
        minutes = minutes - (hours * 60);
        return String.format("%s%s:%s", sign, zeroPad(hours), zeroPad(minutes));
    }

}
