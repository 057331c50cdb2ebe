package com.zennoria.utils;

import java.util.Date;

public class DateUtil {

    /**
     * Returns a new date the given number of seconds after date; the argument is left unchanged.
     */
    public static Date addSecondsToDate(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }
}
