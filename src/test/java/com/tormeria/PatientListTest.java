/*
 * Checks the patient list endpoints against fixed patient rows. It covers the v1, v2 and v3 lists,
 * their exports, the program list and the id lookup, and checks returned ids and their order,
 * joined display fields, data scope by user, filters, paging and the needCache rule of
 * PatientInFoListVo. ids() reduces any answer array to its pl-prefixed ids in order, so other rows
 * in the same tables do not disturb list comparisons. row() picks one patient's row by
 * patientInfoId, and set() compares comma-joined strings without regard to order.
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
 * The patient lists of integrate/patient on the rows of data/starrocks-patient.sql: company plC1's
 * patients are pl01, pl02 (store plS1) and pl03 (plS2), newest first pl03, pl02, pl01; pl04 is of
 * company plC2 (O'Neil, entered by login pl_o'neil). User plU1 sees company plC1.
 */
class PatientListTest extends StandInTest {

    /**
     * Every endpoint path is this prefix plus the endpoint name.
     */
    private static final String API = "/integrate/patient";

    /** The patientInfoId of each row whose id has this area's prefix, in list order. */
    static List<String> ids(JsonNode rows) {
        // ids() accepts arrays of plain id strings as well as arrays of objects carrying
        // patientInfoId. An object row without that field makes get() return null, and asText()
        // then throws NullPointerException.
        List<String> ids = new ArrayList<>();
        rows.forEach(row -> {
            String id = row.isTextual() ? row.asText() : row.get("patientInfoId").asText();
            // Rows whose id lacks the pl prefix are skipped, so rows from other test data in the
            // same tables can neither add ids nor shift the order of the listed ones.
            if (id.startsWith("pl")) {
                ids.add(id);
            }
        });
        return ids;
    }

    private static Set<String> set(String commaList) {
        // The string is split on commas into a set, so order and duplicates do not count, e.g.
        // "二号店,一号店" equals Set.of("一号店", "二号店").
        return new HashSet<>(Arrays.asList(commaList.split(",")));
    }

    /**
     * The v1 list takes its consumption filter as a nested queryConsumptionVo; here it is an empty
     * map. Each row carries comma-joined display strings built from the patient's related records.
     */
    @Test
    void pcPatientList() throws Exception {
        JsonNode data = post(API + "/pcPatientList", body("userId", "plU1", "pageIndex", 1, "pageSize", 10,
                "queryConsumptionVo", Map.of()));
        assertEquals(3, data.get("total").asInt());
        assertEquals(List.of("pl03", "pl02", "pl01"), ids(data.get("list")));
        JsonNode pl01 = row(data.get("list"), "patientInfoId", "pl01");
        // pl01 is linked to both stores, and storeListStr joins their names in an order the test
        // does not rely on.
        assertEquals(Set.of("一号店", "二号店"), set(pl01.get("storeListStr").asText()));
        assertEquals("哮喘", pl01.get("icdNameStr").asText());
        assertEquals("人民医院", pl01.get("prescriptionListStr").asText());
        assertEquals("pl_wang", pl01.get("archivesCreatePerson").asText());
        assertEquals("PLE1", pl01.get("empNo").asText());
        assertEquals("pl_li", pl01.get("medicalInsurancePerson").asText());
        // without a consumption filter object too
        assertEquals(List.of("pl03", "pl02", "pl01"), ids(post(API + "/pcPatientList", body("userId", "plU1", "pageIndex", 1,
                "pageSize", 10)).get("list")));
    }

    @Test
    void pcPatientListV2AndExport() throws Exception {
        // The same request map feeds both the v2 list and the export, so both must agree on total
        // and order for identical input.
        Map<String, Object> request = body("userId", "plU1", "pageIndex", 1, "pageSize", 10);
        JsonNode list = post(API + "/v2/pcPatientList", request);
        assertEquals(3, list.get("total").asInt());
        assertEquals(List.of("pl03", "pl02", "pl01"), ids(list.get("list")));
        assertEquals("张三", row(list.get("list"), "patientInfoId", "pl01").get("patientName").asText());

        JsonNode export = post(API + "/pcPatientListExport", request);
        assertEquals(3, export.get("total").asInt());
        assertEquals(List.of("pl03", "pl02", "pl01"), ids(export.get("list")));
        // The export row carries fields the v2 list row is not checked for: org name, record
        // creator and the store of the insurance archive.
        JsonNode pl01 = row(export.get("list"), "patientInfoId", "pl01");
        assertEquals("哮喘", pl01.get("icdNameStr").asText());
        assertEquals("华东区", pl01.get("orgName").asText());
        assertEquals("人民医院", pl01.get("prescriptionListStr").asText());
        assertEquals("pl_wang", pl01.get("recordCreatePerson").asText());
        assertEquals("二号店", pl01.get("medicalInsuranceStoreName").asText());
    }

    /**
     * plU2 is scoped to store plS1 (see dataAuths). The v3 list therefore shows pl01 and pl05, not
     * the pl02 row that v2 shows for the same user.
     */
    @Test
    void pcPatientListV3AndSplitExport() throws Exception {
        // v3 lists ps_patient_split_info: pl05 is only there, and pl01's split row is a DTP patient.
        Map<String, Object> request = body("userId", "plU2", "pageIndex", 1, "pageSize", 10);
        JsonNode list = post(API + "/v3/pcPatientList", request);
        assertEquals(2, list.get("total").asInt());
        assertEquals(List.of("pl05", "pl01"), ids(list.get("list")));
        // patientType comes back as a text label, DTP患者 or 普药患者, and not as the isDtp flag.
        assertEquals("DTP患者", row(list.get("list"), "patientInfoId", "pl01").get("patientType").asText());
        assertEquals("哮喘", row(list.get("list"), "patientInfoId", "pl01").get("patientIndication").asText());
        assertEquals("普药患者", row(list.get("list"), "patientInfoId", "pl05").get("patientType").asText());

        JsonNode export = post(API + "/v3/pcPatientSplitList", request);
        assertEquals(2, export.get("total").asInt());
        assertEquals(List.of("pl05", "pl01"), ids(export.get("list")));
        JsonNode pl01 = row(export.get("list"), "patientInfoId", "pl01");
        assertEquals("哮喘", pl01.get("icdNameStr").asText());
        // storeListCodes joins store codes, not names, and is compared as a set.
        assertEquals(Set.of("PLS1", "PLS2"), set(pl01.get("storeListCodes").asText()));
        // The patient-type filter reads isDtp, which the export query must carry too.
        request.put("queryPatientVo", body("patientType", "1"));
        assertEquals(List.of("pl01"), ids(post(API + "/v3/pcPatientSplitList", request).get("list")));
        // The phone number is added on top of the patientType filter already in the request.
        request.put("searchContent", "13900000001");
        assertEquals(List.of("pl01"), ids(post(API + "/v3/pcPatientList", request).get("list")));
    }

    /**
     * The program list returns the same three patients and order as the v2 list, with ICD codes in
     * place of names and a second creator field.
     */
    @Test
    void pcProgramPatientList() throws Exception {
        JsonNode data = post(API + "/pcProgramPatientList", body("userId", "plU1", "pageIndex", 1, "pageSize", 10));
        assertEquals(3, data.get("total").asInt());
        assertEquals(List.of("pl03", "pl02", "pl01"), ids(data.get("list")));
        JsonNode pl01 = row(data.get("list"), "patientInfoId", "pl01");
        // icdCodeStr carries pl01's code plJ45, the same code the diseaseType lookup below
        // matches.
        assertEquals("plJ45", pl01.get("icdCodeStr").asText());
        assertEquals("pl_wang", pl01.get("archivesCreatePerson2").asText());
        assertEquals("一号店", pl01.get("storeName").asText());
    }

    @Test
    void getPatientIdsByConditions() throws Exception {
        // diseaseType is a comma list of ICD codes, and a patient with any one of them matches:
        // pl01 by plJ45, and pl03 by the other code.
        JsonNode data = post(API + "/getPatientIdsByConditions", body("userId", "plU1",
                "queryPatientVo", body("diseaseType", "plJ45,plE11")));
        // The answer is itself the array handed to ids(), with no list wrapper, and it is compared
        // as a set because its order is not asserted.
        assertEquals(Set.of("pl01", "pl03"), new HashSet<>(ids(data)));
    }

    /** Auth type 0 sees every patient, type 1 its company's stores, type 2 only its own stores. */
    @Test
    void dataAuths() throws Exception {
        // plU0 has auth type 0, so pl04 of company plC2 appears alongside plC1's three patients.
        assertEquals(Set.of("pl01", "pl02", "pl03", "pl04"), new HashSet<>(ids(post(API + "/v2/pcPatientList",
                body("userId", "plU0")).get("list"))));
        // plU2 has auth type 2, limited to store plS1, so pl03 of store plS2 is left out of both
        // the list and the total.
        JsonNode store = post(API + "/v2/pcPatientList", body("userId", "plU2"));
        assertEquals(List.of("pl02", "pl01"), ids(store.get("list")));
        assertEquals(2, store.get("total").asInt());
    }

    /** Filters of PatientInFoListVo that take different SQL paths, each on plU1's three patients. */
    @Test
    void listFilters() throws Exception {
        // searchContent matches part of a name; the single character 李 selects pl02.
        assertEquals(List.of("pl02"), filtered("searchContent", "李"));
        // storeId keeps only pl03, whose store is plS2. storeName 二号店 also keeps pl01, whose
        // storeListStr includes 二号店.
        assertEquals(List.of("pl03"), filtered("storeId", "plS2"));
        assertEquals(List.of("pl03", "pl01"), filtered("storeName", "二号店"));
        assertEquals(List.of("pl03", "pl02"), filtered("queryPatientVo", body("gender", "1")));
        assertEquals(List.of("pl01"), filtered("queryPatientVo", body("age", "30")));
        // The window from February to April 2024 holds only pl02's record.
        assertEquals(List.of("pl02"), filtered("startTime", "2024-02-01 00:00:00", "endTime", "2024-04-30 23:59:59"));
        assertEquals(List.of("pl01"), filtered("hasPrescription", "1"));
        assertEquals(List.of("pl03", "pl01"), filtered("queryPatientVo", body("belongStore", "plS2")));
        // The range "100-300" keeps pl01, whose orders add up to 120.00 + 80.50 = 200.50.
        assertEquals(List.of("pl01"), filtered("queryConsumptionVo", body("consumerAmount", "100-300")));
        assertEquals(List.of("pl01"), filtered("queryDrugInfoVo", body("manufacturer", "华北")));
        // A quote in a name or a login is plain text.
        JsonNode oNeil = post(API + "/v2/pcPatientList", body("userId", "plU0", "searchContent", "O'Neil"));
        // The quote in O'Neil is matched as a literal character, and the name search still returns
        // pl04.
        assertEquals(List.of("pl04"), ids(oNeil.get("list")));
        assertEquals(1, oNeil.get("total").asInt());
        // archivist "o'neil" matches pl04 through its login pl_o'neil, quote included.
        assertEquals(List.of("pl04"), ids(post(API + "/v2/pcPatientList", body("userId", "plU0",
                "queryPatientVo", body("archivist", "o'neil"))).get("list")));
    }

    private List<String> filtered(Object... filter) throws Exception {
        // userId is put after the filter pairs, so every call here runs as plU1 on the v2 list
        // whatever the filter holds.
        Map<String, Object> request = body(filter);
        request.put("userId", "plU1");
        return ids(post(API + "/v2/pcPatientList", request).get("list"));
    }

    @Test
    void paging() throws Exception {
        // Three patients with pageSize 2 leave one row on page 2, the oldest, pl01, while total
        // still reports 3.
        JsonNode second = post(API + "/v2/pcPatientList", body("userId", "plU1", "pageIndex", 2, "pageSize", 2));
        assertEquals(List.of("pl01"), ids(second.get("list")));
        assertEquals(3, second.get("total").asInt());
        // With noConsumerDay the SQL is unpaged; the service cuts the page (own store, then newest first).
        Map<String, Object> noConsumerDay = body("userId", "plU1", "pageIndex", 2, "pageSize", 1, "xfFlag", 1,
                "queryConsumptionVo", body("noConsumerDay", 3650));
        // Total 2 means noConsumerDay 3650 removes one of plU1's three patients. Page 2 of size 1
        // is then the second of the two remaining patients.
        JsonNode unpaged = post(API + "/v3/pcPatientList", noConsumerDay);
        assertEquals(List.of("pl01"), ids(unpaged.get("list")));
        assertEquals(2, unpaged.get("total").asInt());
        // The v1 and v2 lists receive the identical request and must cut the same page.
        assertEquals(List.of("pl01"), ids(post(API + "/pcPatientList", noConsumerDay).get("list")));
        assertEquals(List.of("pl01"), ids(post(API + "/v2/pcPatientList", noConsumerDay).get("list")));
    }

    /** needCache holds only with no filter set: search text, drug, delete-method or insurance filters bypass it. */
    @Test
    void needCacheOnlyWithNoFilterSet() {
        // convertValue maps the request map straight onto PatientInFoListVo with no HTTP call. A
        // body holding only paging fields gives needCache() true.
        assertEquals(true, JSON.convertValue(body("pageIndex", 1, "pageSize", 10), com.tormeria.vo.PatientInFoListVo.class).needCache());
        // Each map sets exactly one filter, so a single false result pins down which filter
        // bypasses the cache.
        for (Map<String, Object> filter : List.of(body("searchContent", "Alice"), body("queryDrugInfoVo", body("manufacturer", "Acme")),
                body("queryDeleteMethodVo", body("deleteSmsPatient", "30")), body("queryMedicalInsuranceVo", body("hasMedicalInsurance", "1")))) {
            assertEquals(false, JSON.convertValue(filter, com.tormeria.vo.PatientInFoListVo.class).needCache(), filter.toString());
        }
    }
}
