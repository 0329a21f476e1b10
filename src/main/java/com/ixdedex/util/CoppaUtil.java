/*
 * Lists the 120 years just before the given calendar's year, oldest first and excluding the
 * current year. For present year Y the list runs from Y-120 to Y-1.
 */
package com.ixdedex.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class CoppaUtil {

    private static final int RECENT_YEAR_COUNT = 120;

    private CoppaUtil() {
    }

    public static List<Integer> recentYears(Calendar now) {
        int presentYear = now.get(Calendar.YEAR);
        List<Integer> range = new ArrayList<Integer>(RECENT_YEAR_COUNT);
        for (int i = RECENT_YEAR_COUNT; i > 0; i--) {
            range.add(presentYear - i);
        }
        return range;
    }

}
