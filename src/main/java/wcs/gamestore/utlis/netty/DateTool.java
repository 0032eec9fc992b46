/*
 * Formats the current local time with pattern strings and converts between Date and LocalDateTime
 * using the system default time zone. The digit-only patterns let now2Long and now2Double turn the
 * formatted time into a number.
 */
package wcs.gamestore.utlis.netty;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import wcs.gamestore.utlis.Logs;

/**
 * 日期转换
 */
public class DateTool {

    public static String DATE_DOUBLE = "yyMMddHHmmss";
    public static String DATE_NUMBER = "yyyyMMdd";
    public static String DATETIME_NUMBER = "yyyyMMddHHmmss";
    public static String DATETIME_NUMBER_MINUTE = "yyyyMMddHHmm";
    public static String DATETIME_NUMBER_MILLI = "yyyyMMddHHmmssS";

    public static String DATE = "yyyy-MM-dd";
    public static String DATETIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * Built once from DATETIME and reused by now(); DateTimeFormatter is immutable, so one
     * instance can be shared across threads.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATETIME);

    public static String now(){
        LocalDateTime now = java.time.LocalDateTime.now();
        return formatter.format(now);
    }

    public static Date nowDate(){
        return localDateTime2Date(java.time.LocalDateTime.now());
    }

    public static String now2Str(String pattern){
        DateTimeFormatter f = DateTimeFormatter.ofPattern(pattern);
        LocalDateTime now = java.time.LocalDateTime.now();
        return f.format(now);
    }

    public static Long now2Long(String pattern){
        // Only digit-only patterns parse here; the output of DATE or DATETIME contains separators
        // and makes parseLong throw NumberFormatException.
        return Long.parseLong(now2Str(pattern));
    }

    public static Double now2Double(String pattern, Boolean main){
        DateTimeFormatter f = DateTimeFormatter.ofPattern(pattern);
        LocalDateTime now = java.time.LocalDateTime.now();
        // A null main replaces every digit 2 in the formatted text with 3, true keeps the text as
        // it is, and false replaces each 2 with 1, so the text 1234 becomes 1334, 1234 or 1134.
        if(null == main){
            return Double.parseDouble(f.format(now).replaceAll("2", "3"));
        }
        if(true == main){
            return Double.parseDouble(f.format(now));
        }else{
            return Double.parseDouble(f.format(now).replaceAll("2", "1"));
        }
    }

    public static LocalDateTime date2LocalDateTime(Date date){
        // A null date throws NullPointerException at toInstant.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public static Date localDateTime2Date(LocalDateTime localDateTime){
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static void main(String[] args) {
        Logs.d( now());
        Logs.d( now2Str(DATETIME_NUMBER));
        Logs.d( "{}" + now2Long(DATETIME_NUMBER));
        Logs.d( "{}" + date2LocalDateTime(new Date()));
        Logs.d( "{}" + localDateTime2Date(java.time.LocalDateTime.now()));
        System.out.println(now2Double(DATE_DOUBLE, null));
        System.out.println(now2Double(DATE_DOUBLE, true));
        System.out.println(now2Double(DATE_DOUBLE, false));

    }
}
