package com.tormeria.utils;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * DateHelper: the month-on-month and year-on-year ranges the dashboards compare, and the growth
 * rate they show. The ranges are taken at the real today, so the end-of-month clamp is met only on
 * the days that need it.
 */
class DateHelperTest {

    @Test
    void monthRangeIsThisMonthSoFarAndLastMonthUpToTheSameDay() {
        LocalDate today = LocalDate.now();
        LocalDate lastMonth = today.withDayOfMonth(1).minusMonths(1);
        // the same day of last month, or its last day when it is shorter
        LocalDate sameDay = lastMonth.withDayOfMonth(Math.min(today.getDayOfMonth(), lastMonth.lengthOfMonth()));
        assertArrayEquals(new String[]{today.withDayOfMonth(1).toString(), today.toString(), lastMonth.toString(), sameDay.toString()},
                DateHelper.getDatesForComparison());
    }

    @Test
    void yearRangeIsThisYearSoFarAndLastYearUpToTheSameDayOfYear() {
        LocalDate today = LocalDate.now();
        LocalDate lastYear = today.withDayOfYear(1).minusYears(1);
        // the same day of the year counted from 1 January, or 31 December when last year is shorter
        LocalDate sameDay = lastYear.withDayOfYear(Math.min(today.getDayOfYear(), lastYear.lengthOfYear()));
        assertArrayEquals(new String[]{today.withDayOfYear(1).toString(), today.toString(), lastYear.toString(), sameDay.toString()},
                DateHelper.getDatesForYearlyComparison());
    }

    @Test
    void growthRateIsPercentOfLastValueRoundedHalfUpToOneDecimal() {
        assertEquals("-66.7%", DateHelper.calculateYearGrowthRate(new BigDecimal("1"), new BigDecimal("3")));
        // a zero base, at any scale, gives 0.0% whatever the new value
        assertEquals("0.0%", DateHelper.calculateYearGrowthRate(new BigDecimal("5"), new BigDecimal("0.00")));
    }
}
