/*
 * Checks the prescription endpoints together with their Redis state. It covers lists cached per
 * scope and status, to-do counts cached per scope, cache deletion, and the queues that
 * updateMainStatus and informationEntry push. A list key has the form LIST + "#" + auth type + "@"
 * + store or company id + "###" + status, e.g. #2@or_s1###null for store or_s1's all-status list
 * as seen by or_u2. Count keys are the same without the ###status part, and the all-data scope is
 * "#0@". Before each test, every list key, every count key and every INTEGRATE_* key is deleted,
 * so each test sees only the cache entries and queue items its own calls create.
 */
package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Prescription lists and counts with their Redis caches, status changes and queues (P9-P12, P15,
 * P16) on starrocks-order.sql: store or_s1 holds or_p1 (status 10), or_p2 (20), or_p3 (30) and
 * the inactive or_p4 (40); or_s2 holds or_p5 (10); or_s3 holds or_w001..or_w101 (60). User or_u0
 * sees all data, or_u1 company or_co1, or_u2 store or_s1, or_u3 store or_s3.
 */
class PrescriptionCacheTest extends StandInTest {

    private static final String API = "/integrate/patient";
    /**
     * Prefix of every cached list entry; the scope and status suffix follows it.
     */
    private static final String LIST = "patient_getDrugMainList_cache:";
    /**
     * Prefix of every cached to-do count; the scope suffix follows it.
     */
    private static final String COUNT = "patient_getDrugMainStatusCount_cache:";

    /**
     * All three key families are cleared before each test, so a cache entry or queue item from one
     * test cannot satisfy an assertion in another.
     */
    @BeforeEach
    void clearRedisEntries() {
        for (String pattern : Arrays.asList(LIST + "*", COUNT + "*", "INTEGRATE_*")) {
            redis.delete(redis.keys(pattern));
        }
    }

    /**
     * The four fixed fields are added after the filter pairs, so they override any same-named
     * filter key. A null mainStatus means all statuses and appears as "null" in the cache key.
     */
    private JsonNode manage(String userId, Integer mainStatus, int pageIndex, int pageSize, Object... filter) throws Exception {
        Map<String, Object> query = body(filter);
        query.putAll(body("userId", userId, "mainStatus", mainStatus, "pageIndex", pageIndex, "pageSize", pageSize));
        return post(API + "/getDrugMainListByManage", query);
    }

    /**
     * Reads the raw JSON text stored under LIST + key and parses it, so assertions see what the
     * cache holds rather than what an endpoint returns.
     */
    private JsonNode cached(String key) throws Exception {
        return JSON.readTree(redis.opsForValue().get(LIST + key));
    }

    /**
     * remarkTypeOld and remarkTypeNew are the statuses before and after the change. As the tests
     * below use them, a null before marks a new prescription and a null after marks a deleted one.
     */
    private void updateStatus(String presId, String storeId, String companyId, Integer before, Integer after, Object newValue) throws Exception {
        post(API + "/updateMainStatus", body("drugPrescriptionId", presId, "storeId", storeId, "pharmaceuticalCompanyId", companyId,
                "remarkTypeOld", before, "remarkTypeNew", after, "newValue", newValue));
    }

    private void delListCache(String mainStatus, String companyId) throws Exception {
        // This endpoint is a GET that still carries a JSON body, and success is checked both by
        // HTTP status and by code 200 in the answer.
        mockMvc.perform(MockMvcRequestBuilders.get(API + "/delDrugMainListCache").contentType(MediaType.APPLICATION_JSON)
                        .content(JSON.writeValueAsString(body("mainStatus", mainStatus, "pharmaceuticalCompanyId", companyId))))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value(200));
    }

    private int count(String userId) throws Exception {
        return post(API + "/getDrugMainStatusCount", body("userId", userId)).asInt();
    }

    /**
     * or_u2 sees store or_s1's three active prescriptions, since or_p4 is inactive. The cache
     * stores all three with their total, not just the requested page.
     */
    @Test
    void manageListPagesNewestFirstAndCachesTheWindow() throws Exception {
        JsonNode page2 = manage("or_u2", null, 2, 2);
        assertEquals(Arrays.asList("or_p1"), column(page2.get("list"), "drugPrescriptionId"));
        JsonNode p1 = page2.get("list").get(0);
        // drugNames joins the prescription's drug names with commas in the order shown.
        assertEquals("OrDrugA,OrDrugB", p1.get("drugNames").asText());
        assertEquals("是", p1.get("hasMedicalInsuranceStr").asText());
        assertEquals(10, p1.get("mainStatus").asInt());
        assertEquals(3, page2.get("total").asInt());
        JsonNode cache = cached("#2@or_s1###null");
        assertEquals(Arrays.asList("or_p3", "or_p2", "or_p1"), column(cache.get("list"), "drugPrescriptionId"));
        assertEquals(3, cache.get("total").asInt());
        // getExpire reports seconds, so the entry lives at most 900 seconds (15 minutes).
        long ttl = redis.getExpire(LIST + "#2@or_s1###null");
        assertTrue(ttl > 0 && ttl <= 900, "ttl " + ttl);
    }

    @Test
    void cacheWindowHoldsTheFirstHundredRows() throws Exception {
        // page 5 of 20 ends at row 100: cut from the cached rows, with the full total
        JsonNode page5 = manage("or_u3", null, 5, 20);
        assertEquals(20, page5.get("list").size());
        assertEquals("or_w021", page5.get("list").get(0).get("drugPrescriptionId").asText());
        assertEquals("or_w002", page5.get("list").get(19).get("drugPrescriptionId").asText());
        assertEquals(101, page5.get("total").asInt());
        JsonNode cache = cached("#2@or_s3###null");
        // Only the first 100 rows are cached, but the cached total keeps the full count of 101.
        assertEquals(100, cache.get("list").size());
        assertEquals(101, cache.get("total").asInt());
        // beyond the window the page comes from the database
        JsonNode page6 = manage("or_u3", null, 6, 20);
        // Row 101 lies beyond the 100-row window, so it is read from the database.
        assertEquals(Arrays.asList("or_w001"), column(page6.get("list"), "drugPrescriptionId"));
        assertEquals(101, page6.get("total").asInt());
        // within the window pages are served from the cache entry, a filtered query is not
        redis.opsForValue().set(LIST + "#2@or_s3###null", "{\"list\":[],\"total\":7}");
        assertEquals(7, manage("or_u3", null, 1, 100).get("total").asInt());
        // A storeName filter bypasses the cache, reads 101 from the database, and stores no key of
        // its own, as the key check below proves.
        assertEquals(101, manage("or_u3", null, 1, 20, "storeName", "OR").get("total").asInt());
        assertEquals(Collections.singleton(LIST + "#2@or_s3###null"), redis.keys(LIST + "*"));
    }

    @Test
    void delDrugMainListCacheRemovesTheKeysItNames() throws Exception {
        // These calls create cache entries for store, company, other-company store and all-data
        // scopes, under null, 10 and 20 statuses.
        manage("or_u2", null, 1, 10);
        manage("or_u2", 10, 1, 10);
        manage("or_u2", 20, 1, 10);
        manage("or_u1", null, 1, 10);
        manage("or_u3", null, 1, 10);
        manage("or_u0", 10, 1, 10);
        for (String other : Arrays.asList("#1@or_co2###null", "#1@or_co2###10", "#0@###20")) {
            redis.opsForValue().set(LIST + other, "{\"list\":[],\"total\":0}");
        }
        count("or_u2");
        // Deleting for status 10 of or_co1 removes #2@or_s1###null, #2@or_s1###10,
        // #1@or_co1###null, #2@or_s3###null and #0@###10. The status-20 lists and or_co2's company
        // lists survive.
        delListCache("10", "or_co1");
        // every store-scope all-status list goes, whatever its company
        assertEquals(new HashSet<>(Arrays.asList(LIST + "#2@or_s1###20", LIST + "#1@or_co2###null", LIST + "#1@or_co2###10",
                LIST + "#0@###20")), redis.keys(LIST + "*"));
        // The list deletion leaves the to-do count cache untouched.
        assertTrue(redis.hasKey(COUNT + "#2@or_s1"));
        // an ordinary GET without a body clears the all-status lists, as an empty body does
        manage("or_u2", null, 1, 10);
        mockMvc.perform(MockMvcRequestBuilders.get(API + "/delDrugMainListCache")).andExpect(status().isOk()).andExpect(jsonPath("$.code").value(200));
        assertFalse(redis.hasKey(LIST + "#2@or_s1###null"));
    }

    @Test
    void appletListsV1AndV2PageByPatient() throws Exception {
        // or_pa1 has two prescriptions, so page 2 of size 1 is the older one, or_p1, with total 2,
        // in both versions.
        for (String path : Arrays.asList("/getDrugMainListByApplet", "/v2/getDrugMainListByApplet")) {
            JsonNode data = post(API + path, body("patientId", "or_pa1", "pageIndex", 2, "pageSize", 1));
            assertEquals(Arrays.asList("or_p1"), column(data.get("list"), "drugPrescriptionId"), path);
            assertEquals(new HashSet<>(Arrays.asList("OrDrugA", "OrDrugB")),
                    new HashSet<>(Arrays.asList(data.get("list").get(0).get("drugNames").asText().split(","))), path);
            assertEquals(2, data.get("total").asInt(), path);
        }
        // without a patientId page 2 of size 1 is the second row of page 1 of size 2, with the full total
        for (String path : Arrays.asList("/getDrugMainListByApplet", "/v2/getDrugMainListByApplet")) {
            JsonNode page1 = post(API + path, body("pageIndex", 1, "pageSize", 2));
            JsonNode page2 = post(API + path, body("pageIndex", 2, "pageSize", 1));
            // Paging without a patient must cut the same row whether it is taken as page 2 of size
            // 1 or as the second row of page 1 of size 2.
            assertEquals(column(page1.get("list"), "drugPrescriptionId").subList(1, 2), column(page2.get("list"), "drugPrescriptionId"), path);
            assertEquals(page1.get("total").asInt(), page2.get("total").asInt(), path);
            // A total above 2 proves the second page of size 1 is not simply the end of a two-row
            // result.
            assertTrue(page2.get("total").asInt() > 2, path);
        }
        // v2 also carries the patient, entry and status fields of the PC list
        JsonNode v2 = post(API + "/v2/getDrugMainListByApplet", body("patientId", "or_pa1", "pageIndex", 1, "pageSize", 10));
        // or_pa1's rows come newest first: or_p2 with status 20, then or_p1 with status 10.
        assertEquals(Arrays.asList("20", "10"), column(v2.get("list"), "mainStatus"));
        JsonNode p1 = v2.get("list").get(1);
        assertEquals(Arrays.asList("Or Alice", "女", "40", "or_clerk", "2024-03-01 07:00:00"), Arrays.asList(p1.get("patientName").asText(),
                p1.get("patientSexString").asText(), p1.get("patientAge").asText(), p1.get("inputPerson").asText(), p1.get("inputTime").asText()));
    }

    @Test
    void statusCountCountsToDoPrescriptionsAndCachesThem() throws Exception {
        // The to-do set is {10, 20, 40}. Store or_s1 counts or_p1 (10) and or_p2 (20), giving 2,
        // while or_p3 (30) and the inactive or_p4 do not count. The company adds or_p5 (10) of
        // or_s2, giving 3.
        assertEquals(2, count("or_u2"));
        assertEquals(3, count("or_u1"));
        // Counts are stored as plain decimal strings under the scope keys.
        assertEquals("2", redis.opsForValue().get(COUNT + "#2@or_s1"));
        assertEquals("3", redis.opsForValue().get(COUNT + "#1@or_co1"));
        // Overwriting the cached count proves later calls read it instead of recounting.
        redis.opsForValue().set(COUNT + "#2@or_s1", "7");
        assertEquals(7, count("or_u2"));
    }

    @Test
    void updateMainStatusQueuesTheChange() throws Exception {
        Map<String, Object> newValue = body("drugPrescriptionId", "or_p1", "mainStatus", 10);
        // Only the null-to-10 change carries a new value, and it is the only item the
        // new-prescription queue receives.
        updateStatus("or_p1", "or_s1", "or_co1", null, 10, newValue);
        updateStatus("or_p1", "or_s1", "or_co1", 10, 20, null);
        updateStatus("or_p1", "or_s1", "or_co1", 20, 30, null);
        updateStatus("or_p1", "or_s1", "or_co1", 30, null, null);
        List<String> added = redis.opsForList().range("INTEGRATE_MAIN_STATUS_NEW_LIST", 0, -1);
        assertEquals(1, added.size());
        // Queue items are "json###companyId###storeId", so splitting on ### gives the row, then
        // the company, then the store.
        String[] parts = added.get(0).split("###");
        assertEquals("or_p1", JSON.readTree(parts[0]).get("drugPrescriptionId").asText());
        assertEquals(Arrays.asList("or_co1", "or_s1"), Arrays.asList(parts[1], parts[2]));
        // The PRESID key ends holding 30, the last non-null status set, even though the final
        // change deleted the prescription.
        assertEquals("30", redis.opsForValue().get("INTEGRATE_MAIN_STATUS_PRESID:or_p1"));
        assertEquals(Arrays.asList("or_p1"), redis.opsForList().range("INTEGRATE_MAIN_STATUS_STATUS:10", 0, -1));
        assertEquals(Arrays.asList("or_p1"), redis.opsForList().range("INTEGRATE_MAIN_STATUS_STATUS:20", 0, -1));
        // After the chain of changes only the status-30 after-list holds or_p1, and the status-20
        // one is empty.
        assertEquals(Collections.emptyList(), redis.opsForList().range("INTEGRATE_MAIN_STATUS_STATUS_AFTER:20###or_s1", 0, -1));
        assertEquals(Arrays.asList("or_p1"), redis.opsForList().range("INTEGRATE_MAIN_STATUS_STATUS_AFTER:30###or_s1", 0, -1));
        // The 30-to-null change puts or_p1 on the delete queue, with a lifetime of at most 900
        // seconds.
        assertEquals(Arrays.asList("or_p1"), redis.opsForList().range("INTEGRATE_MAIN_STATUS_DEL_LIST", 0, -1));
        long ttl = redis.getExpire("INTEGRATE_MAIN_STATUS_DEL_LIST");
        assertTrue(ttl > 0 && ttl <= 900, "ttl " + ttl);
        // the deleted prescription leaves the uncached list
        assertEquals(Arrays.asList("or_p3", "or_p2"), column(manage("or_u2", null, 1, 10, "storeName", "OR").get("list"), "drugPrescriptionId"));
    }

    @Test
    void statusChangeMovesThePrescriptionBetweenCachedLists() throws Exception {
        // Caches are built for or_s1 (all, 30 and 20), for or_co1 (20) and for the all-data scope
        // before the change. allTotal records the all-data total.
        manage("or_u2", null, 1, 10);
        manage("or_u2", 30, 1, 10);
        manage("or_u2", 20, 1, 10);
        manage("or_u1", 20, 1, 10);
        int allTotal = manage("or_u0", null, 1, 10).get("total").asInt();
        updateStatus("or_p3", "or_s1", "or_co1", 30, 20,
                body("drugPrescriptionId", "or_p3", "mainStatus", 20, "createTime", "2024-03-03 08:00:00"));
        // Moving or_p3 from 30 to 20 empties the status-30 list and drops its total to 0.
        assertEquals(0, cached("#2@or_s1###30").get("total").asInt());
        assertEquals(Collections.emptyList(), column(cached("#2@or_s1###30").get("list"), "drugPrescriptionId"));
        for (String key : Arrays.asList("#2@or_s1###20", "#1@or_co1###20")) {
            // The status-20 lists gain or_p3 after or_p2, and their total rises from 1 to 2.
            assertEquals(Arrays.asList("or_p2", "or_p3"), column(cached(key).get("list"), "drugPrescriptionId"), key);
            assertEquals(2, cached(key).get("total").asInt(), key);
        }
        // the all-status lists keep their total and hold the new value in place of the old entry
        for (String key : Arrays.asList("#2@or_s1###null", "#0@###null")) {
            JsonNode all = cached(key).get("list");
            assertEquals(1, column(all, "drugPrescriptionId").stream().filter("or_p3"::equals).count(), key);
            // The updated entry sits at the end of the all-status list, carrying the new status
            // 20.
            assertEquals(20, all.get(all.size() - 1).get("mainStatus").asInt(), key);
        }
        assertEquals(3, cached("#2@or_s1###null").get("total").asInt());
        assertEquals(allTotal, cached("#0@###null").get("total").asInt());
        // the page cut from the cache is sorted newest first
        JsonNode status20 = manage("or_u2", 20, 1, 10);
        // or_p3 (created 2024-03-03 08:00) now comes before or_p2 because the page is re-sorted
        // newest first when it is cut from the cache.
        assertEquals(Arrays.asList("or_p3", "or_p2"), column(status20.get("list"), "drugPrescriptionId"));
        assertEquals(2, status20.get("total").asInt());
        // once the caches are gone, the database answer with the queued change agrees
        delListCache("20", "or_co1");
        // With the caches deleted the list is read from the database, and it still shows or_p3
        // with status 20, matching the cached answer.
        JsonNode fresh20 = manage("or_u2", 20, 1, 10);
        assertEquals(Arrays.asList("or_p3", "or_p2"), column(fresh20.get("list"), "drugPrescriptionId"));
        assertEquals(20, fresh20.get("list").get(0).get("mainStatus").asInt());
        // The storeName filter forces a database read of the status-30 list, which now holds
        // nothing.
        assertEquals(0, manage("or_u2", 30, 1, 10, "storeName", "OR").get("total").asInt());
        // a change sent without its new value counts in the cached list but adds no empty row to it
        updateStatus("or_p1", "or_s1", "or_co1", 10, 20, null);
        JsonNode changed20 = manage("or_u2", 20, 1, 10);
        assertEquals(Arrays.asList("or_p3", "or_p2"), column(changed20.get("list"), "drugPrescriptionId"));
        // The total counts or_p1's move to 20, but with no new value no row is added, so the list
        // keeps two ids while total reads 3.
        assertEquals(3, changed20.get("total").asInt());
    }

    @Test
    void statusChangeMovesCachedCountsAcrossTheToDoSet() throws Exception {
        // These calls cache the counts for store or_s1 (2), company or_co1 (3) and the all-data
        // scope. or_u3's count is 0 because or_s3 holds only status 60.
        count("or_u2");
        count("or_u1");
        int all = count("or_u0");
        assertEquals(0, count("or_u3"));
        // before, after, change of the count: only crossing into or out of {10, 20, 40} counts
        Integer[][] changes = {{10, 20, 0}, {10, 30, -1}, {30, 40, 1}, {50, 60, 0}, {null, 10, 1}, {20, null, -1}};
        // The running delta goes 0, -1, 0, 0, 1, 0 through the six changes, so every count ends
        // back at its starting value.
        int delta = 0;
        for (Integer[] change : changes) {
            // The prescription id or_px need not exist, because each change adjusts the cached
            // counts directly for or_s1 and or_co1.
            updateStatus("or_px", "or_s1", "or_co1", change[0], change[1], null);
            delta += change[2];
            String what = change[0] + "->" + change[1];
            assertEquals(String.valueOf(2 + delta), redis.opsForValue().get(COUNT + "#2@or_s1"), what);
            assertEquals(String.valueOf(3 + delta), redis.opsForValue().get(COUNT + "#1@or_co1"), what);
            assertEquals(String.valueOf(all + delta), redis.opsForValue().get(COUNT + "#0@"), what);
            for (String scope : Arrays.asList("#2@or_s1", "#1@or_co1", "#0@")) {
                // Each adjustment must keep a lifetime on the count key, not leave it without one.
                assertTrue(redis.getExpire(COUNT + scope) > 0, what + " keeps a lifetime on " + scope);
            }
        }
        // leaving the set at 0 deletes the count, and only the scopes of that store and company move
        updateStatus("or_px", "or_s3", "or_co2", 10, 30, null);
        assertFalse(redis.hasKey(COUNT + "#2@or_s3"));
        assertEquals("2", redis.opsForValue().get(COUNT + "#2@or_s1"));
        assertEquals(String.valueOf(all - 1), redis.opsForValue().get(COUNT + "#0@"));
        // Counting again after the deletion recomputes 0 and caches "0".
        assertEquals(0, count("or_u3"));
        assertEquals("0", redis.opsForValue().get(COUNT + "#2@or_s3"));
    }

    @Test
    void informationEntryQueuesTheMemberByPatientType() throws Exception {
        // patientType 1 routes the entry to the split-patient queue, and patientType 2 to the
        // member queue.
        post(API + "/informationEntry", body("storeId", "or_s1", "pharmaceuticalCompanyId", "or_co1", "patientType", 1,
                "newValue", body("patientName", "Or Split")));
        post(API + "/informationEntry", body("storeId", "or_s2", "pharmaceuticalCompanyId", "or_co1", "patientType", 2,
                "newValue", body("patientName", "Or Member")));
        List<String> split = redis.opsForList().range("INTEGRATE_PATIENT_SPILT_NEW_LIST", 0, -1);
        List<String> members = redis.opsForList().range("INTEGRATE_PATIENT_NEW_LIST", 0, -1);
        assertEquals(1, split.size());
        assertEquals(1, members.size());
        String[] parts = split.get(0).split("###");
        assertEquals("Or Split", JSON.readTree(parts[0]).get("patientName").asText());
        assertEquals(Arrays.asList("or_co1", "or_s1"), Arrays.asList(parts[1], parts[2]));
        // The member queue item uses the same json###company###store layout as the split queue,
        // here ending with or_co1 and store or_s2.
        assertTrue(members.get(0).endsWith("###or_co1###or_s2") && members.get(0).contains("\"Or Member\""), members.get(0));
        long ttl = redis.getExpire("INTEGRATE_PATIENT_NEW_LIST");
        // The member queue also expires within 900 seconds.
        assertTrue(ttl > 0 && ttl <= 900, "ttl " + ttl);
    }
}
