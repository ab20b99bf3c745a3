/*
 * Tests the chain mappers against three named databases reached through a dynamic routing data
 * source. Before each test, fixed rows are written straight into each database through a
 * JdbcTemplate on that database's own source, bypassing the mappers. The tests then check the
 * counts, pages and yesterday filters the mappers return, and one insert through the db3 mapper.
 * Every row carries an id or group starting with t5, so the deletes in the setup clear earlier
 * runs and the tests can be repeated.
 */
package com.tormeria;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.tormeria.entity.PatientInfo;
import com.tormeria.entity.PsDrugHouse;
import com.tormeria.entity.UcPatientUserEntity;
import com.tormeria.mapper.db1.NanChangMapper;
import com.tormeria.mapper.db2.LuoYangMapper;
import com.tormeria.mapper.db3.PatientInfoMapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * M1: the chain mappers on db1, db2 and db3. db1 and db2 hold the same table with other rows for
 * the same group, so each answer also proves the @DS routing. The database sets the times from its
 * own CURDATE(): three days ago, yesterday's first and last second, today's midnight and now.
 */
class MapperTest extends StandInTest {

    /**
     * Group under test; rows in group t5x must never appear in its results.
     */
    private static final String G = "t5g";
    /**
     * The time constants are SQL expressions, not values: they are pasted unquoted into the
     * inserts, so each database evaluates them itself.
     */
    private static final String AGO = "CURDATE() - INTERVAL 3 DAY";
    private static final String Y_FIRST = "CURDATE() - INTERVAL 1 DAY";
    /**
     * Yesterday 23:59:59, the last second before today's midnight.
     */
    private static final String Y_LAST = "CURDATE() - INTERVAL 1 SECOND";

    /**
     * Expected to be the routing source; jdbc(String) casts it to pick one named database.
     */
    @Autowired
    private DataSource dataSource;

    @Autowired
    private NanChangMapper nanChangMapper;

    @Autowired
    private LuoYangMapper luoYangMapper;

    @Autowired
    private PatientInfoMapper patientInfoMapper;

    /**
     * Yesterday's date as yyyy-MM-dd text, read from db1's clock so it agrees with the inserted
     * times.
     */
    private String yesterday;

    @BeforeEach
    void putRows() {
        // db1 holds three t5g rows from before today (t5n1 to t5n3), one from today and one in
        // another group.
        put("db1", "uc_patient_user (id, group_number, name, create_time, update_time)",
                "('t5n1', 't5g', '南昌一', " + AGO + ", " + Y_LAST + ")",
                "('t5n2', 't5g', '南昌二', " + Y_FIRST + ", NULL)",
                "('t5n3', 't5g', '南昌三', " + Y_LAST + ", CURDATE())",
                "('t5n4', 't5g', '南昌四', CURDATE(), NOW())",
                "('t5n5', 't5x', '别组', " + AGO + ", " + Y_FIRST + ")");
        // db2 holds two t5g rows from before today, so a count of 2 rather than 3 shows a query
        // went to db2.
        put("db2", "uc_patient_user (id, group_number, name, create_time, update_time)",
                "('t5l1', 't5g', '洛阳一', " + AGO + ", " + Y_FIRST + ")",
                "('t5l2', 't5g', '洛阳二', " + Y_LAST + ", NULL)");
        // db3 holds two patients from before today and one from today.
        put("db3", "ps_patient_info (id, group_number, patient_name, create_time, update_time)",
                "('t5p1', 't5g', '患者一', " + AGO + ", " + Y_LAST + ")",
                "('t5p2', 't5g', '患者二', " + Y_FIRST + ", NULL)",
                "('t5p3', 't5g', '患者三', CURDATE(), NULL)");
        // Clears the drug house left by an earlier run, so the insert in
        // patientInfoReadsAndWritesDb3 finds no duplicate and exactly one t5h1 row.
        jdbc("db3").update("DELETE FROM ps_drug_house WHERE id LIKE 't5%'");
        yesterday = jdbc("db1").queryForObject("SELECT CAST(CURDATE() - INTERVAL 1 DAY AS CHAR)", String.class);
    }

    @Test
    void nanChangReadsDb1() {
        // t5n1 to t5n3 come before today's midnight; t5n4 is today's and t5n5 is in group t5x.
        assertEquals(3L, nanChangMapper.selectBeforeTodayDataCount(G));
        List<UcPatientUserEntity> first = nanChangMapper.selectBeforeTodayData(G, 0L, 2L);
        assertEquals(List.of("t5n1", "t5n2"), ids(first, UcPatientUserEntity::getId));
        assertEquals("南昌一", first.get(0).getName());
        assertEquals(G, first.get(0).getGroupNumber());
        // Starting at offset 2, only t5n3 remains of the three rows.
        assertEquals(List.of("t5n3"), ids(nanChangMapper.selectBeforeTodayData(G, 2L, 4L), UcPatientUserEntity::getId));
        // yesterday's first and last second count, today's midnight does not
        assertEquals(2L, nanChangMapper.selectYesterdayDataCount(G, yesterday));
        // Yesterday's rows are t5n2 at midnight and t5n3 at the last second; starting at offset 1,
        // only t5n3 remains.
        assertEquals(List.of("t5n3"), ids(nanChangMapper.selectYesterdayData(G, yesterday, 1L, 2L), UcPatientUserEntity::getId));
        // Only t5n1 was updated yesterday; t5n3's update falls on today's midnight and t5n5 is in
        // the other group.
        assertEquals(1L, nanChangMapper.selectYesterdayUpdateDataCount(G, yesterday));
        assertEquals(List.of("t5n1"), ids(nanChangMapper.selectYesterdayUpdateData(G, yesterday), UcPatientUserEntity::getId));
    }

    @Test
    void luoYangReadsDb2() {
        assertEquals(2L, luoYangMapper.selectBeforeTodayDataCount(G));
    }

    @Test
    void patientInfoReadsAndWritesDb3() {
        // t5p1 and t5p2 come before today; t5p3 is today's.
        assertEquals(2L, patientInfoMapper.selectBeforeTodayDataCount(G));
        List<PatientInfo> all = patientInfoMapper.selectBeforeTodayData(G, 0L, 10L);
        assertEquals(List.of("t5p1", "t5p2"), ids(all, PatientInfo::getId));
        assertEquals("患者一", all.get(0).getPatientName());
        assertEquals(List.of("t5p2"), ids(patientInfoMapper.selectBeforeTodayData(G, 1L, 2L), PatientInfo::getId));
        // Only t5p2 was created yesterday, and only t5p1 was updated then.
        assertEquals(1L, patientInfoMapper.selectYesterdayDataCount(G, yesterday));
        assertEquals(List.of("t5p2"), ids(patientInfoMapper.selectYesterdayData(G, yesterday, 0L, 10L), PatientInfo::getId));
        assertEquals(1L, patientInfoMapper.selectYesterdayUpdateDataCount(G, yesterday));
        assertEquals(List.of("t5p1"), ids(patientInfoMapper.selectYesterdayUpdateData(G, yesterday), PatientInfo::getId));

        PsDrugHouse house = new PsDrugHouse();
        house.setId("t5h1");
        house.setStoreId("t5s1");
        house.setHouseName("默认库房");
        house.setCreateTime(new Date());
        patientInfoMapper.addDrugHouse(house);
        Map<String, Object> row = jdbc("db3").queryForMap("SELECT store_id, house_name FROM ps_drug_house WHERE id = 't5h1'");
        assertEquals("t5s1", row.get("store_id"));
        assertEquals("默认库房", row.get("house_name"));
        // The time set from the JVM clock must be stored and fall within the database's last
        // minute.
        assertEquals(1, jdbc("db3").queryForObject("SELECT COUNT(1) FROM ps_drug_house WHERE id = 't5h1' AND create_time >= NOW() - INTERVAL 1 MINUTE", Integer.class));
    }

    /** Empties the table of this test's groups, then inserts the rows (SQL value tuples). */
    private void put(String db, String tableAndColumns, String... rows) {
        JdbcTemplate jdbc = jdbc(db);
        // The table name is the text before the first space, for example uc_patient_user; rows of
        // both test groups are removed.
        jdbc.update("DELETE FROM " + tableAndColumns.substring(0, tableAndColumns.indexOf(' ')) + " WHERE group_number IN ('t5g', 't5x')");
        // The tuples are joined with commas into a single multi-row INSERT.
        jdbc.update("INSERT INTO " + tableAndColumns + " VALUES " + String.join(", ", rows));
    }

    private JdbcTemplate jdbc(String db) {
        // Fetches the named database from the routing source directly, so setup rows land there
        // whatever a mapper's @DS says.
        return new JdbcTemplate(((DynamicRoutingDataSource) dataSource).getDataSource(db));
    }

    /**
     * Maps rows to their ids in the order the mapper returned them, so the assertions also check
     * ordering.
     */
    private static <T> List<String> ids(List<T> rows, Function<T, String> id) {
        return rows.stream().map(id).collect(Collectors.toList());
    }
}
