package com.tormeria.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

public class DateHelper {

    private static final BigDecimal HUNDRED = new BigDecimal("100");
    private static final int SCALE = 1;
    private static final int ROUNDMODE = BigDecimal.ROUND_HALF_UP;
    // Method to calculate dates for comparison
    public static String[] getDatesForComparison() {
        // Get the current date
        LocalDate today = LocalDate.now();

        // Get the first day of the current month
        LocalDate firstDayOfMonth = today.with(TemporalAdjusters.firstDayOfMonth());

        // Calculate how many days have passed in the current month
        long daysBetween = ChronoUnit.DAYS.between(firstDayOfMonth, today);

        // Get the first day of the previous month
        LocalDate lastMonthFirstDay = firstDayOfMonth.minusMonths(1);

        // Calculate the date one month ago, maintaining the same number of days
        LocalDate lastMonthSameDay = lastMonthFirstDay.plusDays(daysBetween);

        // Calculate the last day of last month
        LocalDate lastMonthLastDay = lastMonthFirstDay.with(TemporalAdjusters.lastDayOfMonth());

        //如果开始月的日期超过上月最后一天那么结束日期设置成上月最后一天，或者日期相同也减一月
        if (lastMonthSameDay.isAfter(lastMonthLastDay) || lastMonthSameDay.equals(today)) {
            // A day offset past the end of a short month is clamped. On the 31st following a
            // 28-day month, the offset is 30, which lands 2 days past that month's end, so the
            // result becomes its last day.
            lastMonthSameDay = lastMonthLastDay;
        }

        // Format the dates as required by the function signature
        String todayStr = DateUtils.formatLocalDate(today);
        String firstDayOfMonthStr = DateUtils.formatLocalDate(firstDayOfMonth);
        String lastMonthFirstDayStr = DateUtils.formatLocalDate(lastMonthFirstDay);
        String lastMonthSameDayStr = DateUtils.formatLocalDate(lastMonthSameDay);

        // Order is this month's start, today, last month's start, then last month's matching day.
        return new String[]{firstDayOfMonthStr, todayStr, lastMonthFirstDayStr, lastMonthSameDayStr};
    }

    public static String[] getDatesForYearlyComparison() {
        LocalDate today = LocalDate.now();
        LocalDate firstDayOfYear = today.with(TemporalAdjusters.firstDayOfYear());
        long daysBetween = ChronoUnit.DAYS.between(firstDayOfYear, today);

        LocalDate lastYearFirstDay = firstDayOfYear.minusYears(1);
        // On the last day of a leap year the offset is 365, which passes a 365-day year's end. The
        // clamp below then moves it back to that year's last day.
        LocalDate lastYearSameDay = lastYearFirstDay.plusDays(daysBetween);
        LocalDate lastYearLastDay = lastYearFirstDay.with(TemporalAdjusters.lastDayOfYear());

        // 如果去年同一天超出去年的最后一天，设置为去年的最后一天
        // 或者同一天减一年，设置为去年的最后一天
        if (lastYearSameDay.isAfter(lastYearLastDay) || lastYearSameDay.equals(today)) {
            lastYearSameDay = lastYearLastDay;
        }

        String todayStr = formatLocalDate(today);
        String firstDayOfYearStr = formatLocalDate(firstDayOfYear);
        String lastYearFirstDayStr = formatLocalDate(lastYearFirstDay);
        String lastYearSameDayStr = formatLocalDate(lastYearSameDay);

        return new String[]{firstDayOfYearStr, todayStr, lastYearFirstDayStr, lastYearSameDayStr};
    }

    public static String formatLocalDate(LocalDate date) {
        // LocalDate.toString gives ISO yyyy-MM-dd.
        return date.toString();
    }

    public static String calculateYearGrowthRate(BigDecimal thisYearValue, BigDecimal lastYearValue) {
        //lastYearValue为0，无法处理，所以运算结果为0
        if (lastYearValue.compareTo(BigDecimal.ZERO) == 0) {
            // A zero base gives "0.0%" whatever this year's value is.
            return "0.0%";
        }
        // Divides at 4 decimals, then scales to percent and rounds to 1. For example, 150 vs 120:
        // 30/120 = 0.2500, which becomes "25.0%"; 90 vs 120 gives "-25.0%".
        BigDecimal yearGrowthRate = thisYearValue.subtract(lastYearValue).divide(lastYearValue, 4, ROUNDMODE).multiply(HUNDRED);
        return yearGrowthRate.setScale(SCALE, ROUNDMODE).toString() + "%";
    }
}
