/*
 * Integration tests that post to the dashboard statistics endpoints and compare the JSON with
 * figures worked out from fixed rows. Where a figure depends on the calendar, the expected value
 * is computed from LocalDate.now(), so the same rows check out on any day. The helpers at the end
 * turn JSON arrays and objects into lists and day axes for compact equality checks.
 */
package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dashboard jobs of StatisticsController (S2-S7) on the rows of data/starrocks-dashboard.sql, for company da-co1.
 */
class DashboardTest extends StandInTest {

    /**
     * Common path prefix; each test appends the endpoint name.
     */
    private static final String URL = "/integrate/statistics/";

    /**
     * Company whose rows the expected figures are worked out for.
     */
    private static final String BRAND = "da-co1";

    /**
     * The ratios match month-on-month growth and shares in percent: 3 patients served against 1
     * gives (3 - 1) / 1 = 200, 2 new patients against 1 gives 100, and 2 new out of 3 served gives
     * 66.7, shown as 67.
     */
    @Test
    void patientData() throws Exception {
        JsonNode data = post(URL + "dashboardPatientData", body("brandId", BRAND));
        // 4 patients (da-p2 registered in two stores); this month 4 prescriptions of 3 patients (2 new), last month 1 of 1 (new)
        assertEquals("{\"servicePatients\":4,\"monthsOrders\":4,\"monthsServicePatients\":3,\"servicePatientsRatio\":200,"
                + "\"monthsNewPatients\":2,\"newPatientsRatio\":100,\"newPatientsServiceRatio\":67}", data.toString());
    }

    @Test
    void patientSexAgeIndication() throws Exception {
        // Counts per sex code add up to the 4 patients served.
        assertEquals("{\"1\":3,\"2\":1}", post(URL + "dashboardPatientSex", body("brandId", BRAND)).toString());
        JsonNode age = post(URL + "dashboardPatientAge", body("brandId", BRAND));
        // The six age buckets likewise add up to 4 patients.
        assertEquals(List.of(1, 1, 0, 1, 0, 1), ints(age, "under18", "18-30", "30-40", "40-50", "50-60", "after60"));
        JsonNode indication = post(URL + "dashboardPatientIndication", body("brandId", BRAND));
        // All ten indications come back even when a count is 0, as the 0 for 肝癌 shows.
        assertEquals(10, indication.size());
        assertEquals(List.of(2, 1, 0), ints(indication, "肺癌", "胃癌", "肝癌"));
    }

    @Test
    void hospitalPresData() throws Exception {
        // Prescriptions over the last 7 days are ranked by count, highest first, with ranks
        // starting at 1.
        JsonNode data = post(URL + "dashboardHospitalPresData", body("brandId", BRAND, "queryType", 3, "pageSize", 10));
        assertEquals("[{\"rank\":1,\"hospitalName\":\"da医院甲\",\"presCount\":2},{\"rank\":2,\"hospitalName\":\"da医院乙\",\"presCount\":1}]",
                data.toString());
    }

    @Test
    void dtpDrugData() throws Exception {
        // Amounts are ranked highest first, so da药1's 160.5 comes before da药2's 30.0 within these
        // 7 days.
        JsonNode data = post(URL + "dashboardDtpDrugData", body("brandId", BRAND, "queryType", 3, "pageSize", 10));
        assertEquals("[{\"drugId\":\"da-d1\",\"drugName\":\"da药1\",\"totalPrice\":160.5},"
                + "{\"drugId\":\"da-d2\",\"drugName\":\"da药2\",\"totalPrice\":30.0}]", data.toString());
    }

    @Test
    void dtpDrugSaleCount() throws Exception {
        JsonNode data = post(URL + "dashboardDtpDrugSaleOrPatientCount", body("queryType", 3, "patientOrSale", 1, "drugId", "da-d1"));
        // 2 + 3 sold yesterday, 1 the day before, on a 7-day axis ending today
        assertEquals(dayAxis(7), texts(data.get("xaxis")));
        // The axis ends with today, so index 5 is yesterday (2 + 3 = 5) and index 4 the day before
        // (1).
        assertEquals(List.of(0, 0, 0, 0, 1, 5, 0), ints(data.get("series")));
    }

    @Test
    void dtpDrugPatientSex() throws Exception {
        JsonNode data = post(URL + "dashboardDtpDrugPatientSex", body("queryType", 3, "drugId", "da-d1"));
        // The da-d1 buyers of the last 7 days, counted per sex code.
        assertEquals("{\"1\":2,\"2\":1}", data.toString());
    }

    @Test
    void saleData() throws Exception {
        JsonNode data = post(URL + "dashboardSaleData", body("brandId", BRAND));
        // paid 100 today, 100 yesterday, 50 on the 1st and 50 on the 27th of last month, 50 on 1 January last year;
        // on the 1st of a month yesterday is last month, and in January last month is last year
        LocalDate today = LocalDate.now();
        // On the 1st of a month, yesterday's 100 falls in last month, so the month total drops
        // from 200 to 100.
        boolean first = today.getDayOfMonth() == 1;
        // Outside January all of 100 + 100 + 50 + 50 lie in this year, giving 300; in January only
        // today, and yesterday unless today is the 1st, remain.
        int year = today.getMonthValue() > 1 ? 300 : first ? 100 : 200;
        assertEquals(year, data.get("yearTotal").intValue());
        // Last year up to the same day holds only the 50 of 1 January, so the ratio is (year - 50)
        // / 50 * 100; for 300 that is 500.
        assertEquals((year - 50) * 2, data.get("yearTotalRatio").intValue());
        int month = first ? 100 : 200;
        assertEquals(month, data.get("monthsTotal").intValue());
        // the month is compared with last month up to the same day, as the year with last year
        int lastMonth = today.minusMonths(1).getDayOfMonth() >= 27 ? 100 : 50;
        // Integer percent change; for example on the 10th, (200 - 50) * 100 / 50 = 300.
        assertEquals((month - lastMonth) * 100 / lastMonth, data.get("monthsTotalRatio").intValue());
        assertEquals(100, data.get("yesterdayTotal").intValue());
        // da-co2 has no orders: totals 0, ratios unset
        assertEquals("{\"yearTotal\":0.0,\"yearTotalRatio\":null,\"monthsTotal\":0.0,\"monthsTotalRatio\":null,"
                + "\"yesterdayTotal\":0.0}", post(URL + "dashboardSaleData", body("brandId", "da-co2")).toString());
    }

    /** Drugs by their own lines (da-o5 has two), regions by whole elements of the store's org path. */
    @Test
    void saleYesterdayRankings() throws Exception {
        // One request body serves all three rankings of yesterday's paid sales, which split the
        // same 100 into 60 and 40 by store, drug and region.
        Object request = body("brandId", BRAND, "pageSize", 10);
        assertEquals("[{\"rank\":1,\"name\":\"da门店2\",\"total\":60.0},{\"rank\":2,\"name\":\"da门店1\",\"total\":40.0}]",
                post(URL + "dashboardSaleYesterdayStoreData", request).toString());
        assertEquals("[{\"rank\":1,\"name\":\"da药2\",\"total\":60.0},{\"rank\":2,\"name\":\"da药1\",\"total\":40.0}]",
                post(URL + "dashboardSaleYesterdayDrugData", request).toString());
        assertEquals("[{\"rank\":1,\"name\":\"da华南区\",\"total\":60.0},{\"rank\":2,\"name\":\"da华东区\",\"total\":40.0}]",
                post(URL + "dashboardSaleYesterdayOrgData", request).toString());
    }

    /**
     * dropQoqRatio 34 matches the change of the rounded ratios against last month: (67 - 50) / 50
     * = 0.34.
     */
    @Test
    void followTaskData() throws Exception {
        JsonNode data = post(URL + "dashboardFollowTaskData", body("userId", "da-u1"));
        // company da-co1: drops 2 of 3 done (67%) against 1 of 2 last month (50%); rebuy 1 of 1; after-buy 0 of 1
        assertEquals("{\"drop\":3,\"dropDone\":2,\"dropRatio\":67,\"dropQoqRatio\":34,\"rebuy\":1,\"rebuyDone\":1,"
                + "\"rebuyRatio\":100,\"rebuyQoqRatio\":null,\"afterBuy\":1,\"afterBuyDone\":0,\"afterBuyRatio\":0,"
                + "\"afterBuyQoqRatio\":null}", data.toString());
    }

    @Test
    void dtoAnalysis() throws Exception {
        // Drug and store codes are passed as comma-joined strings.
        JsonNode data = post(URL + "dtoAnalysis", body("drugCodes", "da-pc1,da-pc2", "storeCodes", "da-sc1,da-sc2", "type", 2));
        // LocalDate.toString is ISO yyyy-MM-dd, so its first seven characters give the yyyy-MM
        // month key used in the answer.
        String thisMonth = LocalDate.now().toString().substring(0, 7);
        String lastMonth = LocalDate.now().minusMonths(1).toString().substring(0, 7);
        assertEquals("[{\"month\":\"" + lastMonth + "\",\"patientCount\":\"1\",\"salesQuantity\":\"4.0000\",\"dto\":null},"
                + "{\"month\":\"" + thisMonth + "\",\"patientCount\":\"2\",\"salesQuantity\":\"7.0000\",\"dto\":null}]",
                data.toString());
    }

    /** Auth type 0 sees every store, type 1 its company's stores, type 2 its own store. */
    @Test
    void followTaskDataAuths() throws Exception {
        // User da-u0 sees the whole database, so the rows of other companies add to da-co1's 3
        // drops and 2 done; only lower bounds can be checked.
        JsonNode all = post(URL + "dashboardFollowTaskData", body("userId", "da-u0"));
        assertTrue(all.get("drop").intValue() >= 4 && all.get("dropDone").intValue() >= 3, all.toString());
        JsonNode store = post(URL + "dashboardFollowTaskData", body("userId", "da-u2"));
        // da-u2 sees only its own store, which has one after-buy task that is not done.
        assertEquals(List.of(0, 0, 1, 0), ints(store, "drop", "rebuy", "afterBuy", "afterBuyDone"));
    }

    /** queryType 3 is the last 7 days, 4 the last 30, anything else fails (answered empty); patientOrSale 2 counts patients. */
    @Test
    void queryTypeAndPatientOrSale() throws Exception {
        // Over 30 days da药2 reaches 530, so 500 of it was sold between 8 and 30 days ago, which
        // puts it ahead of da药1 in this ranking.
        JsonNode month = post(URL + "dashboardDtpDrugData", body("brandId", BRAND, "queryType", 4, "pageSize", 10));
        assertEquals("[{\"drugId\":\"da-d2\",\"drugName\":\"da药2\",\"totalPrice\":530.0},"
                + "{\"drugId\":\"da-d1\",\"drugName\":\"da药1\",\"totalPrice\":160.5}]", month.toString());
        // An unsupported queryType comes back as an empty array, not as an error.
        assertEquals(0, post(URL + "dashboardDtpDrugData", body("brandId", BRAND, "queryType", 1, "pageSize", 10)).size());
        JsonNode patients = post(URL + "dashboardDtpDrugSaleOrPatientCount", body("queryType", 3, "patientOrSale", 2, "drugId", "da-d1"));
        // Counting distinct patients, yesterday's 5 units came from 2 buyers.
        assertEquals(List.of(0, 0, 0, 0, 1, 2, 0), ints(patients.get("series")));
    }

    /**
     * Builds the expected x axis with i running from days - 1 down to 0, so the dates run oldest
     * first and end with today, each formatted as MM-dd on the JVM clock.
     */
    private static List<String> dayAxis(int days) {
        List<String> axis = new ArrayList<>();
        for (int i = days - 1; i >= 0; i--) {
            axis.add(LocalDate.now().minusDays(i).format(DateTimeFormatter.ofPattern("MM-dd")));
        }
        return axis;
    }

    private static List<String> texts(JsonNode array) {
        List<String> list = new ArrayList<>();
        array.forEach(node -> list.add(node.asText()));
        return list;
    }

    /**
     * Jackson's intValue gives 0 for non-numeric nodes, so a number sent as text would read as 0.
     */
    private static List<Integer> ints(JsonNode array) {
        List<Integer> list = new ArrayList<>();
        array.forEach(node -> list.add(node.intValue()));
        return list;
    }

    /**
     * Reads the keys in the given order; a missing key makes get return null and fails the test
     * with a NullPointerException.
     */
    private static List<Integer> ints(JsonNode object, String... keys) {
        List<Integer> list = new ArrayList<>();
        for (String key : keys) {
            list.add(object.get(key).intValue());
        }
        return list;
    }
}
