/*
 * Posts requests to the four sales-analysis endpoints under /integrate/patient through
 * StandInTest's post, and checks rows and totals against the data that StandInTest loads once.
 * Rows are picked by id with row, and amounts are compared with assertAmount so that scale does
 * not matter. Most requests start from march, which scopes user st-u1 to the March buy window. One
 * test reuses a single map, so its keys change between calls in a fixed order.
 */
package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The four sales-analysis reports on starrocks-statistics.sql as user st-u1 (stores st-s1..st-s3;
 * the order in st-s9 is outside). March holds orders STO1, STO2 (st-p1) and STO3 (st-p4);
 * STO5 (st-p4) is from January.
 */
class SalesAnalysisTest extends StandInTest {

    private static final String P = "/integrate/patient";

    /**
     * Builds the user and March buy-window body, then adds the extra key/value pairs. putAll runs
     * last, so an extra key with the same name replaces the base value; for example,
     * march("userId", "st-u2") would query another user.
     */
    private static Map<String, Object> march(Object... more) {
        Map<String, Object> body = body("userId", "st-u1", "buyStartTime", "2024-03-01 00:00:00", "buyEndTime", "2024-03-31 23:59:59");
        body.putAll(body(more));
        return body;
    }

    @Test
    void personByDrugListsEveryBuyerWithTheirOrders() throws Exception {
        // No buy-time keys are sent, so orders from any month count, which is why the January
        // order STO5 shows up for st-p4.
        JsonNode data = post(P + "/querySalesAnalysisPersonByDrug", body("userId", "st-u1", "querySalesType", "1", "drugConditionId", "st-d1"));
        assertEquals(2, data.get("dataSize").asInt());
        JsonNode zhang = row(data.get("dataList"), "patientInfoId", "st-p1");
        assertAmount("250", zhang.get("orderTotalAmount"));
        // A buyer's order numbers come back joined by @ in one string.
        assertEquals("STO1@STO2", zhang.get("orderNo").asText());
        // all of a buyer's orders, oldest first
        JsonNode zhao = row(data.get("dataList"), "patientInfoId", "st-p4");
        assertAmount("120", zhao.get("orderTotalAmount"));
        assertEquals("STO5@STO3", zhao.get("orderNo").asText());
        assertEquals("st高血压", zhao.get("icd").asText());
    }

    @Test
    void drugListSumsQuantitiesBuyersAndOrders() throws Exception {
        JsonNode data = post(P + "/querySalesAnalysisDrugList", march());
        JsonNode drugA = row(data.get("dataList"), "drugId", "st-d1");
        assertEquals(15, drugA.get("saleCount").asInt());
        assertEquals(2, drugA.get("salePersonCount").asInt());
        assertEquals(3, drugA.get("saleOrderCount").asInt());
        assertEquals(2, data.get("dataSize").asInt());
        // The totals are sums over the drug rows, not distinct counts. March has only two buyers
        // and three orders, yet st-d1's 2 buyers and 3 orders plus the second drug's row give 3
        // and 4. Likewise, 17 units less st-d1's 15 leaves 2 for st-d2.
        assertEquals("17", data.get("salesTotalNums").asText());
        assertEquals("3", data.get("salesPersonTotalNums").asText());
        assertEquals("4", data.get("salesOrderTotalNums").asText());
    }

    @Test
    void storeListSumsSalesPerStore() throws Exception {
        JsonNode data = post(P + "/querySalesAnalysisStoreList", march());
        JsonNode nanjing = row(data.get("dataList"), "storeId", "st-s1");
        // The 250 matches st-p1's March total in the amount list: one buyer over two orders.
        assertAmount("250", nanjing.get("saleAmount"));
        assertEquals(2, nanjing.get("saleOrderCount").asInt());
        assertEquals(1, nanjing.get("salePersonCount").asInt());
        assertAmount("75", nanjing.get("saleGrossProfit"));
        assertEquals("st南京片区", nanjing.get("orgInfoName").asText());
        assertEquals(2, data.get("dataSize").asInt());
        // 330 is st-s1's 250 plus 80 for the second store, the same total that the amount list
        // gives per patient.
        assertAmount("330", data.get("salesTotalAmount"));
    }

    @Test
    void amountListSumsSalesPerPatient() throws Exception {
        JsonNode data = post(P + "/querySalesAnalysisAmountList", march());
        // Reads the first row directly, so the test depends on st-p1 (250) being ordered ahead of
        // st-p4 (80).
        JsonNode zhang = data.get("dataList").get(0);
        assertEquals("st-p1", zhang.get("patientInfoId").asText());
        assertAmount("250", zhang.get("saleAmount"));
        assertEquals(2, zhang.get("saleOrderCount").asInt());
        assertEquals("st_zhang", zhang.get("accountName").asText());
        assertAmount("80", row(data.get("dataList"), "patientInfoId", "st-p4").get("saleAmount"));
        assertEquals(2, data.get("dataSize").asInt());
        assertAmount("330", data.get("salesTotalAmount"));
        // with no store or time filter the total still keeps to the user's stores
        assertEquals(2, post(P + "/querySalesAnalysisAmountList", body("userId", "st-u1")).get("dataSize").asInt());
    }

    @Test
    void storeListSortsByBuyersAndFiltersByWholeOrgIds() throws Exception {
        // One map is reused for four requests, so each put or remove changes the filters of the
        // next request.
        Map<String, Object> may = body("userId", "st-u1", "buyStartTime", "2019-05-01 00:00:00", "buyEndTime", "2019-05-31 23:59:59");
        // st-s2 has two buyers, st-s1 three orders of one buyer
        may.put("sortSalePersonCount", "1");
        assertEquals("st-s2", post(P + "/querySalesAnalysisStoreList", may).get("dataList").get(0).get("storeId").asText());
        // org st-g1 holds st-s1 and st-s2; st-s3's org st-g11 only contains the text st-g1
        may.put("orgId", "st-g1");
        JsonNode org = post(P + "/querySalesAnalysisStoreList", may);
        // The order by buyers from the first request still holds, st-s2 ahead of st-s1, because
        // sortSalePersonCount stays in the map.
        assertEquals(List.of("st-s2", "st-s1"), column(org.get("dataList"), "storeId"));
        assertEquals(2, org.get("dataSize").asInt());
        // orgId is removed before orgIds is set, so the last request is filtered by the list
        // alone, and it must match the same two stores.
        may.remove("orgId");
        may.put("orgIds", List.of("st-g1"));
        assertEquals(2, post(P + "/querySalesAnalysisStoreList", may).get("dataSize").asInt());
    }

    @Test
    void isPageCutsTheRowsButNotTheTotals() throws Exception {
        // Pages count from 1. Page 2 of size 1 holds the second drug row, st-d2, while dataSize
        // and salesTotalNums still cover both drugs.
        JsonNode drugs = post(P + "/querySalesAnalysisDrugList", march("isPage", true, "pageIndex", 2, "pageSize", 1));
        assertEquals(1, drugs.get("dataList").size());
        assertEquals("st-d2", drugs.get("dataList").get(0).get("drugId").asText());
        assertEquals(2, drugs.get("dataSize").asInt());
        assertEquals("17", drugs.get("salesTotalNums").asText());
        // Page 1 of size 1 is st-s1 alone, yet salesTotalAmount stays 330, the sum over both
        // stores.
        JsonNode stores = post(P + "/querySalesAnalysisStoreList", march("isPage", true, "pageIndex", 1, "pageSize", 1));
        assertEquals(1, stores.get("dataList").size());
        assertEquals("st-s1", stores.get("dataList").get(0).get("storeId").asText());
        assertAmount("330", stores.get("salesTotalAmount"));
        JsonNode amounts = post(P + "/querySalesAnalysisAmountList", march("isPage", true, "pageIndex", 2, "pageSize", 1));
        assertEquals(1, amounts.get("dataList").size());
        assertEquals("st-p4", amounts.get("dataList").get(0).get("patientInfoId").asText());
        assertAmount("330", amounts.get("salesTotalAmount"));
        // Paging applies to the person-by-drug list too. Page 2 of size 1 is st-p4, and dataSize
        // still counts both buyers.
        JsonNode persons = post(P + "/querySalesAnalysisPersonByDrug", body("userId", "st-u1", "querySalesType", "1",
                "drugConditionId", "st-d1", "isPage", true, "pageIndex", 2, "pageSize", 1));
        assertEquals(1, persons.get("dataList").size());
        assertEquals("st-p4", persons.get("dataList").get(0).get("patientInfoId").asText());
        assertEquals(2, persons.get("dataSize").asInt());
    }
}
