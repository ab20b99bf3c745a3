/*
 * Checks the order list, member-day list, medical-insurance list and blacklist endpoints against
 * fixed order rows. Each test builds a JSON request with body() from alternating key/value
 * arguments and sends it with post(). It then reads the list and total fields of the answer, or
 * iterates the answer directly for the member-day list, and uses column() to pull one field from
 * every list row in order. Most checks pair a row-id assertion with a total assertion, so a filter
 * that reached the list query but not the count query would fail.
 */
package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Orders, member-day consumers, medical insurance and the blacklist (P6, P7, P18, P19) on
 * starrocks-order.sql. User or_u1 sees company or_co1 (stores or_s1, or_s2), or_u2 store or_s1,
 * or_u3 store or_s3 of the other company.
 */
class OrderTest extends StandInTest {

    /**
     * Every endpoint path is this prefix plus the endpoint name, e.g. API + "/getOrderList".
     */
    private static final String API = "/integrate/patient";

    /**
     * Three orders are in or_u1's scope, so page 1 of size 2 returns two rows while total still
     * reports 3. Amounts come back as text with four decimals.
     */
    @Test
    void orderListPagesNewestFirstWithTotal() throws Exception {
        // or_o4 is another company's, or_o5 has no detail lines; or_o1 sorts by its pay time.
        JsonNode page1 = post(API + "/getOrderList", body("userId", "or_u1", "pageIndex", 1, "pageSize", 2));
        assertEquals(Arrays.asList("or_o2", "or_o3"), column(page1.get("list"), "id"));
        assertEquals(Arrays.asList("15.0000", "7.0000"), column(page1.get("list"), "orderAmount"));
        // The total counts all three in-scope orders, not just the two rows on this page.
        assertEquals(3, page1.get("total").asInt());
        // Page 2 with size 2 starts at the third row, and the third row is the last one, so or_o1
        // is the whole page.
        JsonNode o1 = post(API + "/getOrderList", body("userId", "or_u1", "pageIndex", 2, "pageSize", 2)).get("list").get(0);
        assertEquals("or_o1", o1.get("id").asText());
        assertEquals("50.0000", o1.get("orderAmount").asText());
        // drugName joins the names of the order's detail lines with commas. It is compared as a
        // set because the order of the joined names is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("OrDrugA", "OrDrugB")), new HashSet<>(Arrays.asList(o1.get("drugName").asText().split(","))));
        assertEquals("已录入", o1.get("enterTypeName").asText());
        // The createTime shown here is or_o1's pay time, 10:05 (see the time-range case below),
        // not its 10:00 creation time that the member-day list reports.
        assertEquals("2024-03-01 10:05:00", o1.get("createTime").asText());
    }

    /**
     * Each case pairs a request with the comma-joined ids it must return, newest first. No case
     * sets a page size, and every case requires total to equal the list size.
     */
    @Test
    void orderListFiltersNarrowListAndTotalAlike() throws Exception {
        Object[][] cases = {
                {body("userId", "or_u1", "enterType", "1"), "or_o1"},
                {body("userId", "or_u1", "enterType", "2"), "or_o2,or_o3"},
                {body("userId", "or_u1", "patientType", "1"), "or_o3"},
                {body("userId", "or_u1", "patientType", "1", "enterType", "2"), "or_o3"},
                {body("userId", "or_u2"), "or_o3,or_o1"},
                // pay time before create time: or_o1 paid 10:05 is in, or_o2 (03-05) is out
                {body("userId", "or_u1", "startTime", "2024-03-01 10:01:00", "endTime", "2024-03-03 10:00:00"), "or_o3,or_o1"},
        };
        // Each case runs through the same assertions, with the request map's text as the message
        // so a failure names its filter.
        for (Object[] c : cases) {
            JsonNode data = post(API + "/getOrderList", c[0]);
            assertEquals(c[1], String.join(",", column(data.get("list"), "id")), c[0].toString());
            assertEquals(data.get("list").size(), data.get("total").asInt(), c[0].toString());
        }
        // a drug filter also limits the lines summed into the amount
        JsonNode drugA = post(API + "/getOrderList", body("userId", "or_u1", "drugName", "OrDrugA"));
        // or_o3 drops out because none of its lines is OrDrugA.
        assertEquals(Arrays.asList("or_o2", "or_o1"), column(drugA.get("list"), "id"));
        // or_o1 totals 50.0000 unfiltered but 30.0000 here, because only its OrDrugA lines are
        // summed. or_o2 keeps its full 15.0000.
        assertEquals(Arrays.asList("15.0000", "30.0000"), column(drugA.get("list"), "orderAmount"));
    }

    /** "patientId@createTime" of every row, as a set (the query has no order). */
    private Set<String> memberDays(Object body) throws Exception {
        // Keys join patientId and createTime with '@', e.g. "or_pa1@2024-03-01 10:00:00". Because
        // this is a set, two orders of one patient at the same instant would collapse into one
        // entry.
        Set<String> rows = new HashSet<>();
        // Unlike the paged lists, this endpoint's answer is iterated directly as an array of rows,
        // with no list or total wrapper.
        post(API + "/getOrderMemberDayList", body).forEach(r -> rows.add(r.get("patientId").asText() + "@" + r.get("createTime").asText()));
        return rows;
    }

    /**
     * Four orders are in scope, two per patient. createTime here is the 10:00 creation time, not
     * the pay time that the order list reports.
     */
    @Test
    void memberDayListGivesOneRowPerOrderInScope() throws Exception {
        // or_o4 is another company's; or_o5 counts although it has no detail lines
        assertEquals(new HashSet<>(Arrays.asList("or_pa1@2024-03-01 10:00:00", "or_pa1@2024-03-05 10:00:00",
                "or_pa2@2024-03-03 10:00:00", "or_pa2@2024-03-07 10:00:00")), memberDays(body("userId", "or_u1")));
    }

    @Test
    void memberDayListFilters() throws Exception {
        // Store or_s2 alone holds only or_pa1's 03-05 order.
        assertEquals(new HashSet<>(Arrays.asList("or_pa1@2024-03-05 10:00:00")),
                memberDays(body("userId", "or_u1", "storeIds", Arrays.asList("or_s2"))));
        // Naming both stores of or_co1 gives the same four rows as no store filter.
        assertEquals(4, memberDays(body("userId", "or_u1", "storeIds", Arrays.asList("or_s1", "or_s2"))).size());
        // The window from 03-02 to 03-06 keeps the 03-03 and 03-05 orders and drops those of 03-01
        // and 03-07. orderStatus 1 is combined with the window in the same request.
        assertEquals(new HashSet<>(Arrays.asList("or_pa1@2024-03-05 10:00:00", "or_pa2@2024-03-03 10:00:00")),
                memberDays(body("userId", "or_u1", "orderStatus", "1", "startTime", "2024-03-02 00:00:00", "endTime", "2024-03-06 00:00:00")));
        // patientType 1 matches the same single order, or_o3, that the order list returns for
        // patientType 1.
        assertEquals(new HashSet<>(Arrays.asList("or_pa2@2024-03-03 10:00:00")), memberDays(body("userId", "or_u1", "patientType", "1")));
    }

    /**
     * With isPage true and pageSize 10, both insured-scope patients fit on one page. Consumer
     * amounts carry two decimals and coordinated pay carries three.
     */
    @Test
    void medicalInsuranceListsInsuredPatientsWithTotals() throws Exception {
        JsonNode data = post(API + "/getMedicalInsurance", body("userId", "or_u1", "isPage", true, "pageIndex", 1, "pageSize", 10));
        assertEquals(Arrays.asList("or_pa1", "or_pa2"), column(data.get("list"), "patientId"));
        JsonNode alice = data.get("list").get(0);
        assertEquals("150.00", alice.get("consumerAmount").asText());
        assertEquals("15.000", alice.get("coordinatedPayStr").asText());
        // memberNo joins the patient's two member numbers with '@'.
        assertEquals("M1@M2", alice.get("memberNo").asText());
        // haveMedicalFlag comes back as the text 是 or 否, not as a number.
        assertEquals("是", alice.get("haveMedicalFlag").asText());
        assertEquals("OR Org", alice.get("orgName").asText());
        assertEquals("否", data.get("list").get(1).get("haveMedicalFlag").asText());
        assertEquals(2, data.get("total").asInt());
        // The totals are sums over both patients: 150.00 + 20.00 = 170.00, and coordinated pay
        // 15.000 + 2.000 = 17.000.
        assertEquals("170.00", data.get("totalConsumerAmount").asText());
        assertEquals("17.000", data.get("totalCoordinatedPay").asText());
    }

    @Test
    void medicalInsurancePagingAndFilters() throws Exception {
        // Page 2 with size 1 holds only the second patient, or_pa2.
        JsonNode page2 = post(API + "/getMedicalInsurance", body("userId", "or_u1", "isPage", true, "pageIndex", 2, "pageSize", 1));
        assertEquals(Arrays.asList("or_pa2"), column(page2.get("list"), "patientId"));
        assertEquals(2, page2.get("total").asInt());
        // the totals add up every matching row, not the page
        assertEquals("170.00", page2.get("totalConsumerAmount").asText());
        assertEquals("17.000", page2.get("totalCoordinatedPay").asText());
        // without isPage the list is not paged
        assertEquals(2, post(API + "/getMedicalInsurance", body("userId", "or_u1", "pageIndex", 1, "pageSize", 1)).get("list").size());
        // haveMedicalFlag "2" selects the uninsured patient, who shows 否 in the unfiltered list.
        JsonNode uninsured = post(API + "/getMedicalInsurance", body("userId", "or_u1", "haveMedicalFlag", "2"));
        assertEquals(Arrays.asList("or_pa2"), column(uninsured.get("list"), "patientId"));
        assertEquals(1, uninsured.get("total").asInt());
        // account and org filters reach the account that made the insurance archive, in list and total alike
        for (Map<String, Object> filter : Arrays.asList(body("accountIds", Arrays.asList("or_acc1")), body("orgId", "or_org1"))) {
            // body() returns a mutable map here, so userId is put in after the single filter pair.
            filter.put("userId", "or_u1");
            JsonNode data = post(API + "/getMedicalInsurance", filter);
            assertEquals(Arrays.asList("or_pa1"), column(data.get("list"), "patientId"), filter.toString());
            assertEquals(1, data.get("total").asInt(), filter.toString());
        }
        // an order counts if it was created or paid in the range
        JsonNode march4 = post(API + "/getMedicalInsurance", body("userId", "or_u1", "payStartTime", "2024-03-04 00:00:00", "payEndTime", "2024-03-06 00:00:00"));
        assertEquals(Arrays.asList("50.00"), column(march4.get("list"), "consumerAmount"));
        assertEquals(1, march4.get("total").asInt());
        // or_u3 is scoped to the other company's store or_s3, whose only insured patient is
        // or_pa3.
        assertEquals(Arrays.asList("or_pa3"), column(post(API + "/getMedicalInsurance", body("userId", "or_u3")).get("list"), "patientId"));
    }

    /**
     * or_b2 is the newest of or_u1's two active entries, so a page of size 1 holds it, and total
     * still counts or_b1.
     */
    @Test
    void blacklistPagesNewestFirstWithTotal() throws Exception {
        // or_b3 is another company's patient, or_b4 is inactive
        JsonNode data = post(API + "/getBackListList", body("userId", "or_u1", "pageIndex", 1, "pageSize", 1));
        assertEquals(Arrays.asList("or_b2"), column(data.get("list"), "id"));
        JsonNode b2 = data.get("list").get(0);
        assertEquals("Or Bob", b2.get("patientName").asText());
        assertEquals("OR Store Two", b2.get("cardStoreName").asText());
        // The response field is spelled createProsenName, and assertions must use that exact name.
        assertEquals("or_clerk", b2.get("createProsenName").asText());
        // serviceType comes back as a number, not a label.
        assertEquals(2, b2.get("serviceType").asInt());
        assertEquals("2024-03-04 09:00:00", b2.get("createTime").asText());
        assertEquals(2, data.get("total").asInt());
    }

    @Test
    void blacklistFiltersNarrowListAndTotalAlike() throws Exception {
        // params matches or_b1's patient by the name text "Alice".
        assertBlacklist("or_b1", "userId", "or_u1", "params", "Alice");
        // A date-only beginTime of 2024-03-02 keeps or_b1 and drops or_b2, created 2024-03-04.
        assertBlacklist("or_b1", "userId", "or_u1", "beginTime", "2024-03-02");
        // cardStoreId takes several store ids in one comma-separated string.
        assertBlacklist("or_b2,or_b1", "userId", "or_u1", "cardStoreId", "or_s1,or_s2");
        assertBlacklist("or_b3", "userId", "or_u3");
    }

    /**
     * Every query is page 1 of size 10, so the expected ids fit on one page and total must equal
     * the list size.
     */
    private void assertBlacklist(String ids, Object... filter) throws Exception {
        Map<String, Object> query = body(filter);
        query.put("pageIndex", 1);
        query.put("pageSize", 10);
        JsonNode data = post(API + "/getBackListList", query);
        assertEquals(ids, String.join(",", column(data.get("list"), "id")), query.toString());
        assertEquals(data.get("list").size(), data.get("total").asInt(), query.toString());
    }
}
