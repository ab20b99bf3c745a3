/*
 * Static helpers that format, parse and shift dates, mixing JDK SimpleDateFormat and Calendar with
 * Hutool's DateUtil and IdcardUtil. The only state is two pattern constants shared by the format
 * and parse methods.
 */
package com.tormeria.utils;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdcardUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类，方法均为静态
 */
public class DateUtils {

    private static final String YMD_PATTERN = "yyyy-MM-dd";

    private static final String YMDHMS_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 格式化日期 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return formatDate(date, YMD_PATTERN);
    }

    /**
     * 按格式格式化日期
     */
    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is built on every call because instances are not thread-safe, so
        // one shared instance would garble output under concurrent use.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 日期加减天数
     */
    public static Date addDay(Date date, int days) {
        // Calendar.getInstance uses the default time zone and locale, so day boundaries follow the
        // server's zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries overflow into the month and year, so adding 1 day to the last day
        // of a month gives the first day of the next month.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * 日期加减月数
     */
    public static Date addMonths(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // When the target month is shorter, the day is clamped to its last day, so one month after
        // the 31st of January lands on the last day of February.
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /**
     * 格式化LocalDate yyyy-MM-dd
     */
    public static String formatLocalDate(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern(YMD_PATTERN));
    }

    /**
     * 数据库时间文本(可带 .0 等毫秒)转 yyyy-MM-dd HH:mm:ss，空值返回null
     */
    public static String formatYMDHMSDateTime(String dateTime) {
        DateTime date = DateUtil.parse(dateTime);
        return date == null ? null : date.toString(YMDHMS_PATTERN);
    }

    /**
     * 数据库时间文本(yyyy-MM-dd HH:mm:ss)转日期，空值返回null
     */
    public static Date parseYMDFullDateTime(String dateTime) {
        DateTime date = DateUtil.parse(dateTime);
        return date == null ? null : date.toJdkDate();
    }

    /**
     * yyyy-MM-dd 文本转日期
     */
    public static Date parseY_M_DDate(String date) {
        return DateUtil.parse(date, YMD_PATTERN).toJdkDate();
    }

    /**
     * 日期截取到当天0点
     */
    public static Date parseYMDDate(Date date) {
        // The hour, minute, second and millisecond are all set to zero, while the day itself is
        // kept.
        return DateUtil.beginOfDay(date).toJdkDate();
    }

    /**
     * 按格式解析日期
     */
    public static Date parseDate(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date);
    }

    /**
     * 身份证号(15或18位)取出生日期
     */
    public static Date getBirthDayFromIdCard(String idCard) {
        return IdcardUtil.getBirthDate(idCard).toJdkDate();
    }

    /**
     * 出生日期计算周岁
     */
    public static int getAgeByBirthDay(Date birthDay) {
        // The age counts only completed years, so it goes up on the birthday itself and not
        // before.
        return DateUtil.ageOfNow(birthDay);
    }
}
