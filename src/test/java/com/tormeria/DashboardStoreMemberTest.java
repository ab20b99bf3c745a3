package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dashboard's store and member figures (StatisticsController GET jobs S8 to S11) on
 * starrocks-dashboard2.sql. The queries read the whole database: figures from special_new_type 2
 * drugs and company 1 members come from this area's rows alone, and where a query counts shared
 * tables the expected figure adds what other areas' rows bring (count(..)).
 */
class DashboardStoreMemberTest extends StandInTest {

    private static final String URL = "/integrate/statistics/";

    @Test
    void shopTransactionsThisMonthAgainstLastMonth() throws Exception {
        JsonNode shop = get(URL + "shopTransactAnalysis");
        // This month 2 orders with special lines (dmO1 has two, dmO2) in 2 stores, each order paid
        // once: 150 / 2. Last month 2 orders in 2 stores paying 100. DTP, unpaid and plain lines are out.
        assertEquals("1.0", shop.get("salesFrequency").asText());
        assertEquals("75.0", shop.get("salesAmount").asText());
        assertEquals("0.0%", shop.get("salesFrequencyHb").asText());
        assertEquals("50.0%", shop.get("salesAmountHb").asText());
    }

    @Test
    void storeAveragesAndCategories() throws Exception {
        String thisMonth = month(0);
        String lastMonth = month(1);
        // Gross profit per store: (30 + 10) / 2 this month, (12 + 8) / 2 last month; dmO7 is too old.
        assertEquals(lastMonth + "-01=10.0, " + thisMonth + "-01=20.0",
                pairs(get(URL + "avgGrossMarginPerStore"), "month", "avgGrossMarginPerStore"));
        // Chronic special drugs sold this month, lines joined on ps_drug_item.id; dmPb is not chronic.
        assertEquals("dmPa=3", pairs(get(URL + "topTenBestSellingDrugs"), "productCode", "totalQuantitySold"));
        // Last year's sales per store in 10 000s, lines joined on product_code: 中西成药 20 010 in dmS1
        // and 40 000 in dmS2, 保健食品 10 000 in dmS1.
        JsonNode stores = get(URL + "averageSalesRevenueOfStores");
        assertEquals("中西成药=3.00, 保健食品=1.00", pairs(stores, "category", "avgStoreSales"));
        assertEquals("中西成药=60010.0000, 保健食品=10000.0000", pairs(stores, "category", "categorySalesPercentageDisplay"));
        JsonNode byCategory = get(URL + "monthlySalesDataByCategory");
        assertEquals("中西成药=3.00/0.75, 保健食品=1.00/0.25", monthShares(byCategory, lastMonth));
        // dmO9's 10 is 0.00 per store in 10 000s: a month whose figures sum to 0 gets shares of 0.
        assertEquals("中西成药=0.00/0.0", monthShares(byCategory, month(11)));
        JsonNode zxc = get(URL + "averageSalesRevenueOfZXCPharmacy");
        assertEquals("心脑血管用药=3.00", pairs(zxc, "category", "avgStoreSales"));
        assertEquals("心脑血管用药=60010.0000", pairs(zxc, "category", "categorySalesPercentageDisplay"));
        // Subcategories of 中西成药 last month, joined on id: dmDa 30 000 in dmS1, dmDd 10 000 in dmS2.
        JsonNode segmented = get(URL + "monthlySalesDataOfSegmentedTraditional");
        assertEquals("中西成药其他=1.00/0.25, 心脑血管用药=3.00/0.75", monthShares(segmented, lastMonth));
        assertEquals("心脑血管用药=0.00/0.0", monthShares(segmented, month(11)));
    }

    @Test
    void members() throws Exception {
        JsonNode trade = get(URL + "memberTransactionAnalysis");
        // New members per company 1 store: dmM1 and dmM2 this month, dmM3 last month (dmM5 is no
        // member); members per store: 4 now, dmM4 alone a year ago.
        assertEquals("1/100.0%/2/300.0%", trade.get("avgNewMembersPerStoreThisMonth") + "/"
                + trade.get("avgNewMembersPerStoreThisMonthHb").asText() + "/" + trade.get("avgMembersPerStore") + "/"
                + trade.get("avgMembersPerStoreTb").asText());
        assertTrue(trade.get("activeMemberRateTb").asText().endsWith("%"), trade.toString());
        // Created in 24 months: dmM1 to dmM3; with orders: dmM1 (5 paid) and dmM2 (1, registered in two
        // stores); all: dmM1 to dmM4.
        JsonNode conversion = get(URL + "memberConsumptionConversionData");
        assertEquals("3/2/1/4", conversion.get("membersCreated").asText() + "/"
                + conversion.get("activeMembers").asText() + "/" + conversion.get("membersWithTwoOrMoreOrders").asText()
                + "/" + conversion.get("totalMembersCreated").asText());
        // This month's consumers dmM1, dmM2, dmM4 in dmS1 and dmS2 (dmO3 is in the DTP store).
        Map<String, Object> others = jdbc().queryForMap("SELECT COUNT(DISTINCT do.patient_id) c,"
                + " COUNT(DISTINCT do.store_id) s FROM ps_drug_order do JOIN ps_patient_store pps ON pps.id = do.store_id"
                + " WHERE do.id NOT LIKE 'dm%' AND do.status = 1 AND do.patient_id IS NOT NULL"
                + " AND pps.store_name NOT LIKE '%DTP%'"
                + " AND DATE_FORMAT(do.create_time, '%Y-%m') = DATE_FORMAT(NOW(), '%Y-%m')");
        BigDecimal ratio = BigDecimal.valueOf(3 + ((Number) others.get("c")).longValue())
                .divide(BigDecimal.valueOf(2 + ((Number) others.get("s")).longValue()), 1, RoundingMode.HALF_UP);
        assertEquals(ratio.setScale(0, RoundingMode.HALF_UP).toString(),
                map(get(URL + "consumerPerStoreRatio"), "month", "consumerPerStoreRatio").get(month(0)));
        // Company 1 members with disease records: dmM1 to dmM4, two created this month, one last month.
        JsonNode chronic = get(URL + "chronicDiseaseMembers");
        assertEquals("4/2/100.0%", chronic.get("cumulativeChronicDiseaseMembers").asText() + "/"
                + chronic.get("newMembersThisMonth").asText() + "/" + chronic.get("monthOnMonthGrowthRate").asText());
        // Aged 25, 45 (dmM2, counted once), 10 and 70; dmM5 (35) is no member.
        assertEquals("{0-18=1, 19-30=1, 31-40=0, 41-50=1, 51-60=0, 61-200=1}",
                JSON.convertValue(get(URL + "chronicDiseaseMemberstAge"), TreeMap.class).toString());
    }

    @Test
    void detectionsAndFollowUps() throws Exception {
        // Today dmM1 twice and dmM2 once; dmT4 is last year's and dmT5 has no patient.
        String tests = " FROM ps_threshold_patient_data t JOIN ps_patient_info p ON t.patient_id = p.id"
                + " WHERE t.id NOT LIKE 'dm%'";
        long year = count("COUNT(*)" + tests + " AND YEAR(t.quota_day) = YEAR(CURDATE())");
        long people = count("COUNT(DISTINCT p.id)" + tests + " AND YEAR(t.quota_day) = YEAR(CURDATE())");
        JsonNode detection = get(URL + "memberDetectionData");
        assertEquals(3 + year, detection.get("annualTotalTests").asLong());
        assertEquals(BigDecimal.valueOf(3 + year).divide(BigDecimal.valueOf(2 + people), 1, RoundingMode.HALF_UP)
                .toString(), detection.get("averageTestsPerPerson").asText());
        String today = jdbc().queryForObject("SELECT CAST(CURDATE() AS CHAR)", String.class);
        long todayTests = count("COUNT(*)" + tests + " AND DATE(t.quota_day) = CURDATE()");
        assertEquals(String.valueOf(3 + todayTests),
                map(get(URL + "dailyTestCount"), "testDate", "dailyTestCount").get(today));
        // Pending tasks of the last 30 days: detection dmF1 and dmF2 (29 days old), self-started dmF3.
        String tasks = "COUNT(*) FROM ps_patient_follow_task WHERE id NOT LIKE 'dm%' AND status = 1 AND follow_status = 1"
                + " AND create_time >= CURDATE() - INTERVAL 29 DAY AND build_type = ";
        long drugTasks = count(tasks + 10);
        assertEquals("[{\"检测回访\":\"" + (2 + count(tasks + 6)) + "\"},{\"自主回访\":\"" + (1 + count(tasks + 9))
                + "\"}" + (drugTasks > 0 ? ",{\"过药回访\":\"" + drugTasks + "\"}" : "") + "]",
                get(URL + "memberFollowUpData").toString());
        // dmM1 filled both selected items of disease 6000, out of 4 members with records.
        JsonNode degree = get(URL + "degreeCompletion");
        assertEquals("1/4", degree.get("degreeCompletionMembers").asText() + "/" + degree.get("totalMembers").asText());
    }

    private JdbcTemplate jdbc() {
        return new JdbcTemplate(starRocksDataSource);
    }

    private long count(String select) {
        return jdbc().queryForObject("SELECT " + select, Long.class);
    }

    /** yyyy-MM of the database's month n months back. */
    private String month(int back) {
        return jdbc().queryForObject("SELECT DATE_FORMAT(NOW() - INTERVAL " + back + " MONTH, '%Y-%m')", String.class);
    }

    /** The rows as key=value, sorted by key; product codes only this area's. */
    private static String pairs(JsonNode rows, String key, String value) {
        Map<String, String> map = map(rows, key, value);
        map.keySet().removeIf(k -> "productCode".equals(key) && !k.startsWith("dm"));
        return joined(map);
    }

    private static Map<String, String> map(JsonNode rows, String key, String value) {
        Map<String, String> map = new TreeMap<>();
        rows.forEach(row -> map.put(row.get(key).asText(), row.get(value).asText()));
        return map;
    }

    /** The categories of one month as category=avgStoreSales/categorySalesPercentage, sorted. */
    private static String monthShares(JsonNode byCategory, String month) {
        Map<String, String> map = new TreeMap<>();
        byCategory.forEach(rows -> rows.forEach(row -> {
            if (month.equals(row.get("month").asText())) {
                map.put(row.get("category").asText(),
                        row.get("avgStoreSales").asText() + "/" + row.get("categorySalesPercentage").asText());
            }
        }));
        return joined(map);
    }

    private static String joined(Map<String, String> map) {
        StringJoiner out = new StringJoiner(", ");
        map.forEach((k, v) -> out.add(k + "=" + v));
        return out.toString();
    }
}
