package com.zalvonor.tv.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static final String XMLTV_PATTERN = "yyyyMMddHHmmss Z";

    /**
     * Takes an XMLTV time such as "20240101120000 +0000" and gives the same instant in the device
     * zone, in the same pattern, e.g. "20240101130000 +0100" in Paris.
     */
    public static String UTCStringToLocalString(String utcString) throws ParseException {
        Date date = new SimpleDateFormat(XMLTV_PATTERN).parse(utcString);
        return new SimpleDateFormat(XMLTV_PATTERN).format(date);
    }
}
