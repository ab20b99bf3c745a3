/*
 * Checks the patient-statistics endpoints under /integrate/patient and the program index
 * statistics endpoint against the data that StandInTest loads; each test posts request maps and
 * compares rows and totals. march builds paged requests with startTime/endTime for the staff,
 * store and disease lists. buyMarch builds buyDrugStartTime/buyDrugEndTime requests for the
 * purchase and standard-medication reports. Several tests confirm that paging, sorting, search and
 * failing page queries change the listed rows but leave the totals computed over all matching
 * rows. The last test also reads Redis to confirm that the result was stored under a key built
 * from the user and both dates.
 */
package com.tormeria;

import com.fasterxml.jackson.databind.JsonNode;
import com.tormeria.common.constant.RedisConstant;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The patient statistics jobs (staff, store, disease, drug purchases, standard medication) and the
 * applet home statistics, on starrocks-statistics.sql as user st-u1, who sees stores st-s1..st-s3.
 */
class StatisticsTest extends StandInTest {

    private static final String P = "/integrate/patient";

    /**
     * Builds a paged body, page 1 of size 10, with March as the startTime/endTime range. Extra
     * pairs are added last so they replace base keys, as march("pageIndex", 0) or march("userId",
     * "st-u2") do.
     */
    private static Map<String, Object> march(Object... more) {
        Map<String, Object> body = body("userId", "st-u1", "pageIndex", 1, "pageSize", 10,
                "startTime", "2024-03-01 00:00:00", "endTime", "2024-03-31 23:59:59");
        body.putAll(body(more));
        return body;
    }

    /**
     * The purchase reports use their own range key names, and this body sends no paging keys
     * unless a test adds them.
     */
    private static Map<String, Object> buyMarch(Object... more) {
        Map<String, Object> body = body("userId", "st-u1", "buyDrugStartTime", "2024-03-01 00:00:00",
                "buyDrugEndTime", "2024-03-31 23:59:59");
        body.putAll(body(more));
        return body;
    }

    @Test
    void staffStatisticsCountsPatientsPerCreatingStaff() throws Exception {
        JsonNode data = post(P + "/staffStatistics", march());
        JsonNode list = data.get("staffStatisticsListDtos");
        // st-a1's patient st-p8 sits in st-s9, outside the user's stores
        JsonNode zhang = row(list, "staffName", "st_zhang");
        assertEquals(3, zhang.get("patientCountList").asInt());
        assertEquals(2, zhang.get("addPatientCountList").asInt());
        assertEquals("st华东区", zhang.get("orgName").asText());
        assertEquals(1, row(list, "staffName", "st_li").get("addPatientCountList").asInt());
        assertEquals(2, row(list, "staffName", "st_wang").get("addPatientCountList").asInt());
        // Both totals are sums over the three staff rows: 3 + 2 + 2 = 7 patients and 2 + 1 + 2 = 5
        // new ones.
        assertEquals(7, data.get("patientCount").asInt());
        assertEquals(5, data.get("addPatientCount").asInt());
        assertEquals(3, data.get("total").asInt());
    }

    @Test
    void staffStatisticsPagesTheListButSumsAllStaff() throws Exception {
        // With the sorted order st_zhang, st_wang, st_li, page 2 of size 2 holds only st_li. pages
        // is 3 rows over a size of 2, rounded up to 2, and patientCount still covers all three
        // staff.
        JsonNode data = post(P + "/staffStatistics", march("pageIndex", 2, "pageSize", 2, "sortAllPatient", "1", "addSortAllPatient", "1"));
        assertEquals(List.of("st_li"), column(data.get("staffStatisticsListDtos"), "staffName"));
        assertEquals(3, data.get("total").asInt());
        assertEquals(2, data.get("pages").asInt());
        assertEquals(7, data.get("patientCount").asInt());
    }

    @Test
    void sortFlagsOrderTheStatisticsLists() throws Exception {
        // both flags: all patients, then new patients (st_wang and st_li both have 2 patients)
        JsonNode staff = post(P + "/staffStatistics", march("sortAllPatient", "1", "addSortAllPatient", "1"));
        // Sorting descending by all patients puts st_zhang (3) first. The tie at 2 is broken by
        // new patients, so st_wang with 2 comes before st_li with 1.
        assertEquals(List.of("st_zhang", "st_wang", "st_li"), column(staff.get("staffStatisticsListDtos"), "staffName"));
        assertEquals(7, staff.get("patientCount").asInt());
        // Here sortAllPatient "2" orders ascending, so the store with 3 patients comes last.
        JsonNode stores = post(P + "/storeStatistics", march("sortAllPatient", "2", "addSortAllPatient", "1"));
        assertEquals(List.of("st无锡店", "st苏州店", "st南京店"), column(stores.get("storeStatisticsListDtos"), "storeName"));
        // Ascending again: the disease with 2 patients comes before the one with 3.
        JsonNode diseases = post(P + "/diseaseStatistics", body("userId", "st-u1", "pageIndex", 1, "pageSize", 10, "sortAllPatient", "2"));
        assertEquals(List.of("st糖尿病", "st高血压"), column(diseases.get("diseaseStatisticsListDtos"), "diseaseName"));
    }

    @Test
    void aFailedPageQueryStillAnswersTheTotals() throws Exception {
        // page 0 gives a negative offset, which the database rejects: the page is empty, the totals stay
        JsonNode staff = post(P + "/staffStatistics", march("pageIndex", 0));
        assertEquals(0, staff.get("staffStatisticsListDtos").size());
        assertEquals(3, staff.get("total").asInt());
        JsonNode diseases = post(P + "/diseaseStatistics", body("userId", "st-u1", "pageIndex", 0, "pageSize", 10));
        assertEquals(0, diseases.get("diseaseStatisticsListDtos").size());
        assertEquals(2, diseases.get("total").asInt());
        JsonNode drugs = post(P + "/getLsStandardMedicalStaticList", buyMarch("isPage", true, "pageIndex", 0, "pageSize", 10));
        assertEquals(0, drugs.get("list").size());
        assertEquals(2, drugs.get("total").asInt());
    }

    @Test
    void storeStatisticsCountsPatientsPerCardOpeningStore() throws Exception {
        JsonNode data = post(P + "/storeStatistics", march());
        JsonNode nanjing = row(data.get("storeStatisticsListDtos"), "storeCode", "STS01");
        assertEquals("st南京店", nanjing.get("storeName").asText());
        assertEquals(3, nanjing.get("patientCountList").asInt());
        assertEquals(2, nanjing.get("addPatientCountList").asInt());
        // The list has three stores, with the same 7 patients and 5 new patients that the staff
        // report gives over the same range.
        assertEquals(3, data.get("total").asInt());
        assertEquals(5, data.get("addPatientCount").asInt());
        assertEquals(7, data.get("patientCount").asInt());
        // the search narrows the stores and the distinct-patient count alike
        JsonNode searched = post(P + "/storeStatistics", march("searchContent", "南京"));
        assertEquals(List.of("st南京店"), column(searched.get("storeStatisticsListDtos"), "storeName"));
        // patientCount falls from 7 to 3, the patients of the single matched store.
        assertEquals(3, searched.get("patientCount").asInt());
        // st-u2's store st-s8 has no store row: its patient is still counted, as the list keeps it
        assertEquals(1, post(P + "/storeStatistics", march("userId", "st-u2")).get("patientCount").asInt());
    }

    @Test
    void diseaseStatisticsCountsPatientsPerDisease() throws Exception {
        JsonNode data = post(P + "/diseaseStatistics", body("userId", "st-u1", "pageIndex", 1, "pageSize", 10));
        JsonNode list = data.get("diseaseStatisticsListDtos");
        // st-p2, registered at two of the user's stores, counts once
        assertEquals(3, row(list, "diseaseName", "st高血压").get("patientCountList").asInt());
        assertEquals(2, row(list, "diseaseName", "st糖尿病").get("patientCountList").asInt());
        // allPatientCountList holds the overall 7 patients, not the 3 + 2 = 5 of the two disease
        // rows, and it matches addPatientCount.
        assertEquals(7, list.get(0).get("allPatientCountList").asInt());
        assertEquals(7, data.get("addPatientCount").asInt());
        assertEquals(2, data.get("total").asInt());
    }

    @Test
    void patientBuyDrugOrderListSummarisesPurchasesAndFollowUp() throws Exception {
        JsonNode data = post(P + "/getPatientBuyDrugOrderList", buyMarch());
        // total counts the patient rows, three here.
        assertEquals(3, data.get("total").asInt());
        JsonNode zhang = row(data.get("list"), "patientName", "st张三");
        assertEquals("st连锁", zhang.get("brandName").asText());
        assertEquals("STD01", zhang.get("productCode").asText());
        // The first purchase lies before the March range, while the last two purchases fall inside
        // it.
        assertEquals("2023-12-01 00:00:00", zhang.get("firstBuyDrugTime").asText());
        assertEquals("2024-03-10 09:00:00", zhang.get("lastBuyDrugTime").asText());
        // Counts and times come back as text: the last purchase was 12 units and the one before it
        // 2 units.
        assertEquals("12", zhang.get("lastBuyDrugCount").asText());
        assertEquals("2024-03-01 10:05:00", zhang.get("lastSecondBuyTime").asText());
        assertEquals("2", zhang.get("lastSecondBuyDrugCount").asText());
        assertEquals("st价格高", zhang.get("noBuyDrugReason").asText());
        // The follow-up answers come back as the yes/no strings shown, not as booleans.
        assertEquals("是", zhang.get("isAdverseReactions").asText());
        assertEquals("是", zhang.get("isDiarrhea").asText());
        assertEquals("否", zhang.get("isRash").asText());
    }

    @Test
    void standardMedicationStatisticsPerDrug() throws Exception {
        JsonNode data = post(P + "/getLsStandardMedicalStaticList", buyMarch());
        // Two drugs had buyers in March.
        assertEquals(2, data.get("total").asInt());
        JsonNode drugA = row(data.get("list"), "drugId", "st-d1");
        assertEquals("2", drugA.get("peopleNum").asText());
        // 15 units over 2 buyers gives the average of 7.5. The 15 is st-p1's 14 plus st-p4's 1, as
        // the per-patient report below shows.
        assertAmount("15", drugA.get("buyAmount"));
        assertAmount("7.5", drugA.get("avgBuyNum"));
        // st-p1 bought again after 9 days, st-p4 after 45 (its January order lies before the range)
        assertEquals("[\"st-p1\"]", drugA.get("standardMedicationPidList").toString());
        assertEquals("[\"st-p4\"]", drugA.get("noStandardMedicationPidList").toString());
        // One standard buyer out of two gives 50.00%, written as a percentage with two decimals.
        assertEquals("50.00%", drugA.get("standardMedicationRate").asText());
        assertEquals("1", drugA.get("greaterThanTwelve").asText());
    }

    @Test
    void standardMedicationStatisticsPerPatient() throws Exception {
        // drugId narrows the per-patient report to st-d1.
        JsonNode data = post(P + "/getLsStandardMedicalPatientStaticList", buyMarch("drugId", "st-d1"));
        assertEquals(2, data.get("total").asInt());
        JsonNode zhang = row(data.get("list"), "patientName", "st张三");
        // The 14 is the last purchase of 12 plus the one before it of 2.
        assertAmount("14", zhang.get("buyDrugNum"));
        assertAmount("12", zhang.get("lastBuyDrugCount"));
        assertEquals("2024-03-10 09:00:00", zhang.get("lastBuyDrugTime").asText());
        assertEquals("2024-03-01 10:05:00", zhang.get("lastSecondBuyTime").asText());
        assertEquals("st南京店", zhang.get("recordStore").asText());
        assertEquals("st_zhang", zhang.get("archivist").asText());
        // the first purchase is looked up without the date range; st-p4's two store registrations count each line once
        JsonNode zhao = row(data.get("list"), "patientName", "st赵六");
        assertEquals("2024-01-20 08:00:00", zhao.get("firstBuyDrugTime").asText());
        assertAmount("1", zhao.get("buyDrugNum"));
    }

    @Test
    void standardMedicationDataScreen() throws Exception {
        // The request is limited to stores st-s1 and st-s2.
        JsonNode data = post(P + "/getLsStandardMedicalStaticListDp", buyMarch("storeIds", List.of("st-s1", "st-s2")));
        assertEquals("2", data.get("peopleNum").asText());
        // An average of 8.5 over 2 people means 17 units in the range.
        assertAmount("8.5", data.get("avgBuyNum"));
        assertEquals("1", data.get("standardMedicationNum").asText());
        assertEquals("1", data.get("noStandardMedicationNum").asText());
        // Here the rate is a plain fraction with two decimals: 1 of 2 people gives 0.50, unlike
        // the percentage in the per-drug list.
        assertEquals("0.50", data.get("standardMedicationRate").asText());
        // against February 2024 (hb) and March 2023 (tb): st-p9 alone, who bought 4 and 17
        assertEquals("100.0%", data.get("hbPeopleNum").asText());
        assertEquals("112.5%", data.get("hbAvgBuyNum").asText());
        // Against the earlier year's 17, the average gives (8.5 - 17) / 17 = -50.0%. The count
        // above fifteen drops from one to none, so (0 - 1) / 1 = -100.0%.
        assertEquals("-50.0%", data.get("tbAvgBuyNum").asText());
        assertEquals("-100.0%", data.get("tbGreaterThanFifteen").asText());
        // no purchase at st-s3 in the range nor before it: zeros, not a failure
        JsonNode none = post(P + "/getLsStandardMedicalStaticListDp", buyMarch("storeIds", List.of("st-s3")));
        // With no purchases, the counts are "0" and the rate is "0" rather than "0.00".
        assertEquals("0", none.get("peopleNum").asText());
        assertEquals("0", none.get("standardMedicationRate").asText());
    }

    @Test
    void programIndexStatisticsAreComputedAndCached() throws Exception {
        // This endpoint takes startDate/endDate keys and is queried for user st-a1, unlike the
        // patient reports.
        Map<String, Object> request = body("userId", "st-a1", "startDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");
        JsonNode data = post("/integrate/statistics/programIndexStatistics", request);
        assertEquals("3", data.get("newPatientCount").asText());
        assertEquals("1", data.get("newPresCount").asText());
        assertEquals("2", data.get("patientMedicineCount").asText());
        assertEquals("[\"st-p1\"]", data.get("patientMedicalArchivesIds").toString());
        assertEquals("2", data.get("patientMztcCount").asText());
        assertEquals("3", data.get("checkCount").asText());
        assertEquals("2", data.get("checkAnomalyCount").asText());
        assertEquals("1", data.get("chronicVisitCount").asText());
        assertEquals("0", data.get("chronicVisitDoneCount").asText());
        assertEquals("1", data.get("dtpMedicineVisitDoneCount").asText());
        // The cache key is the prefix followed by the user id, start and end joined by #. Redis
        // was flushed when the data was loaded, so this entry was written by the request above.
        String cached = redis.opsForValue().get(RedisConstant.PROGRAM_INDEX_STATISTICS_PREFIX
                + "st-a1#2024-03-01 00:00:00#2024-03-31 23:59:59");
        // The cached JSON must equal the returned data node field for field.
        assertEquals(data, JSON.readTree(cached));
    }
}
