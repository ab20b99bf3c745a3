/*
 * Checks the member-portrait endpoints against fixed patient and order rows. It covers RMF figures
 * per patient with their averages, the patients of card-opening stores, patient-id lookups by
 * consumption conditions, and per-store member counts built from monthly activity tags. byKey
 * keeps only pl-prefixed rows keyed by one field, so key-set comparisons ignore other data. The
 * RMF averages are still recomputed over every returned row, including rows without the prefix.
 */
package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The member portrait jobs of integrate/patient on data/starrocks-patient.sql: pl01 bought 120.00
 * 10 days ago and 80.50 40 days ago, pl02 50.00 200 days ago; store plS1 has three activity tags
 * (two 核心会员, one 新增会员) in May 2024.
 */
class PortraitTest extends StandInTest {

    /**
     * Every endpoint path is this prefix plus the endpoint name.
     */
    private static final String API = "/integrate/patient";

    /** This area's rows of a list, keyed by the given field. */
    private static Map<String, JsonNode> byKey(JsonNode rows, String key) {
        // byKey lets a later row with the same key replace an earlier one. A row missing the key
        // field makes get() return null, and asText() then throws NullPointerException.
        Map<String, JsonNode> map = new HashMap<>();
        rows.forEach(row -> {
            if (row.get(key).asText().startsWith("pl")) {
                map.put(row.get(key).asText(), row);
            }
        });
        return map;
    }

    @Test
    void rmfAverages() throws Exception {
        // The RMF data comes from a GET with no request body.
        JsonNode data = get(API + "/query/rmf");
        Map<String, JsonNode> rows = byKey(data.get("portraitRmfDtos"), "patientId");
        assertEquals(Set.of("pl01", "pl02"), rows.keySet());
        // pl01's two orders give a frequencyCount of 2.
        assertEquals("2", rows.get("pl01").get("frequencyCount").asText());
        // compareTo ignores scale, so 200.5 and 200.50 both pass. The expected value is the sum
        // 120.00 + 80.50.
        assertEquals(0, new BigDecimal("200.50").compareTo(new BigDecimal(rows.get("pl01").get("orderAmount").asText())));
        // lastTime is the number of days since the most recent order: 10 for pl01 and 200 for
        // pl02.
        assertEquals("10", rows.get("pl01").get("lastTime").asText());
        assertEquals("plS1", rows.get("pl01").get("storeId").asText());
        assertEquals("200", rows.get("pl02").get("lastTime").asText());
        // The averages are over every row the query returned.
        BigDecimal recency = BigDecimal.ZERO;
        for (JsonNode row : data.get("portraitRmfDtos")) {
            recency = recency.add(new BigDecimal(row.get("lastTime").asText()));
        }
        // An empty row list makes this size zero, and divide() then throws ArithmeticException.
        BigDecimal size = new BigDecimal(data.get("portraitRmfDtos").size());
        // recencyAvg is compared as text with two decimals, rounded HALF_UP. For example, if only
        // pl01 and pl02 came back, (10 + 200) / 2 = 105.00.
        assertEquals(recency.divide(size, 2, RoundingMode.HALF_UP).toPlainString(), data.get("recencyAvg").asText());
    }

    @Test
    void patientsOfCardOpeningStores() throws Exception {
        Map<String, JsonNode> rows = byKey(get(API + "/query/patientIds"), "patientId");
        assertEquals(Set.of("pl01", "pl02", "pl03", "pl04"), rows.keySet());
        assertEquals("plS2", rows.get("pl03").get("storeId").asText());
        // creatTime is given to month precision only, as yyyy-MM.
        assertEquals("2024-06", rows.get("pl03").get("creatTime").asText());
    }

    @Test
    void consumerPatientIdByCondition() throws Exception {
        // No order in the last 3 months; then orders in the last 3 months worth 100 to 300 in all.
        JsonNode idle = post(API + "/getConsumerPatientIdByCondition", body("consumerRangTime", 3, "consumerRangTimeType", 1));
        assertEquals(Set.of("pl02", "pl03", "pl04"), new HashSet<>(PatientListTest.ids(idle)));
        // Type 2 with amount type 2 sums the orders within the three months: 120.00 + 80.50 =
        // 200.50, inside 100-300.
        JsonNode buying = post(API + "/getConsumerPatientIdByCondition", body("consumerRangTime", 3, "consumerRangTimeType", 2,
                "consumerAmount", "100-300", "consumerAmountType", 2));
        assertEquals(Set.of("pl01"), new HashSet<>(PatientListTest.ids(buying)));
        // the bounds compare as numbers: pl01's 200.50 lies above 5-100
        assertEquals(Set.of(), new HashSet<>(PatientListTest.ids(post(API + "/getConsumerPatientIdByCondition", body("consumerRangTime", 3,
                "consumerRangTimeType", 2, "consumerAmount", "5-100", "consumerAmountType", 2)))));
        // a lower bound alone; type 1 without a month range counts every order; registered 30-90 days ago, no order
        assertEquals(Set.of("pl01"), new HashSet<>(PatientListTest.ids(post(API + "/getConsumerPatientIdByCondition", body("consumerRangTime", 3,
                "consumerRangTimeType", 2, "consumerAmount", "100", "consumerAmountType", 2)))));
        assertEquals(Set.of("pl01"), new HashSet<>(PatientListTest.ids(post(API + "/getConsumerPatientIdByCondition",
                body("consumerAmount", "100", "consumerAmountType", 1)))));
        assertEquals(Set.of("pl04"), new HashSet<>(PatientListTest.ids(post(API + "/getConsumerPatientIdByCondition",
                body("otherCondition", "2")))));
    }

    @Test
    void portraitListByType() throws Exception {
        // sceneType 1 with queryTime 2024-05 gives one row per store in plU1's scope. That
        // includes a store with no tags, which is why total is 2.
        JsonNode data = post(API + "/queryPortraitListByType", body("userId", "plU1", "sceneType", 1,
                "queryTime", "2024-05", "pageIndex", 1, "pageSize", 10));
        assertEquals(2, data.get("total").asInt());
        Map<String, JsonNode> stores = byKey(data.get("list"), "storeId");
        assertEquals(Set.of("plS1", "plS2"), stores.keySet());
        JsonNode plS1 = stores.get("plS1");
        assertEquals("一号店", plS1.get("storeName").asText());
        assertEquals(3, plS1.get("totalMemberCount").asInt());
        assertEquals(2, plS1.get("coreMemberCount").asInt());
        assertEquals(1, plS1.get("newMemberCount").asInt());
        // plS2 has no tags but is still listed, with zero counts.
        assertEquals(0, stores.get("plS2").get("totalMemberCount").asInt());
        // Line-chart mode groups each store's rows by month as well.
        JsonNode line = post(API + "/queryPortraitListByType", body("userId", "plU1", "sceneType", 1,
                "queryLineFlag", "1", "pageIndex", 1, "pageSize", 10));
        // plS1 gives one row per month, 2 in April and 3 in May. plS2, with no tags, gives a
        // single row whose month is null.
        assertEquals(List.of("plS1:2024-04:2", "plS1:2024-05:3", "plS2:null:0"), StreamSupport.stream(line.get("list").spliterator(), false)
                .map(row -> row.get("storeId").asText() + ":" + row.get("createTime").asText() + ":" + row.get("totalMemberCount").asInt())
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void portraitDetail() throws Exception {
        // The detail for plS1 in May reports the current month's counts and, as last*, those of
        // the month before.
        JsonNode data = post(API + "/queryPortraitDetail", body("storeId", "plS1", "queryTime", "2024-05"));
        assertEquals("一号店", data.get("storeName").asText());
        assertEquals(3, data.get("curTotalMemberCount").asInt());
        assertEquals(2, data.get("curCoreMemberCount").asInt());
        assertEquals(1, data.get("curNewMemberCount").asInt());
        // April is the month before: one core member and one in deep sleep (深度睡眠).
        assertEquals(2, data.get("lastTotalMemberCount").asInt());
        assertEquals(1, data.get("lastCoreMemberCount").asInt());
        assertEquals(1, data.get("lastDeepMemberCount").asInt());
        assertEquals(0, data.get("lastSevereMemberCount").asInt());
    }
}
