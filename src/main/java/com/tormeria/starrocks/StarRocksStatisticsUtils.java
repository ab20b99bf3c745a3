/*
 * Builds StarRocks SQL for dashboard statistics, runs it on a JDBC Connection the caller supplies,
 * and maps each row into a DTO. The statistics cover staff and store patient counts, per-user
 * program indicators, disease counts, drug, store, patient and amount sales analysis, patient
 * purchase and follow-up details, and standard medication rates. Each public method pairs with a
 * private builder, and each list method's count twin calls the same builder or repeats its
 * filters, so a page and its total agree; a filter changed in one must change in the other.
 * Filters come from the caller's authorised store list and a query object, either as ?
 * placeholders bound in matching order or as escaped quoted literals. The connection is never
 * closed here, so the caller owns it, while statements and result sets are closed in finally
 * blocks. SQL errors are logged and the method still returns a Future with whatever was collected,
 * or 0 for counts.
 */
package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import com.tormeria.dto.StaffStatisticsListDto;
import com.tormeria.vo.StoreStatisticsVO;
import com.tormeria.vo.UserDataAuthsVO;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import com.tormeria.dto.ProgramIndexStatisticsDTO;
import com.tormeria.vo.ProgramIndexStatisticsVo;
import java.text.DecimalFormat;
import java.util.Objects;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.DiseaseStatisticsListDto;
import com.tormeria.dto.StoreStatisticsListDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisDrugDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.vo.DiseaseStatisticsVO;
import com.tormeria.dto.salesAnalysis.SalesAnalysisPersonDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisStoreDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisAmountDto;
import java.util.function.UnaryOperator;
import com.tormeria.vo.statics.PatientOrderStaticsDto;
import com.tormeria.vo.statics.PatientOrderStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsQo;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsDto;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Date;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDpVo;

/**
 * Asynchronous queries that build and run StarRocks SQL for staff statistics,
 * including paged and counted variants.
 */
@Component
public class StarRocksStatisticsUtils {
    /**
     * Logger shared by every method; each catch block logs at error level and then hands the
     * exception object to an info call so the stack trace is recorded as well.
     */
    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /**
     * 创建的患者总数
     */
    @Async
    public Future<List<StaffStatisticsListDto>> getAsyncPatientStaffStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        // One DTO per result row. The outer SELECT sums with no GROUP BY, so a successful query
        // returns exactly one row of totals across all matching staff.
        List<StaffStatisticsListDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // The inner query makes one row per creating staff member: count1 counts that person's
        // qualifying store registrations, and count2 counts those whose patient create_time falls
        // between the two placeholders. Those two placeholders are the first in the text, which is
        // why getQueryParams puts the start and end time first. Only active registrations with
        // patient_type 1 at the store where the patient was created (is_create_store = 1) take
        // part.
        sb.append(
                " select sum(count1) as patientCountList," +
                        "sum(count2) as addPatientCountList " +
                        " from ( " +
                        "select " +
                        "        any_value(pps.store_name) storeName, " +
                        "        count(ppsr.patient_id) count1, " +
                        "        sum(case when ppi.create_time between ? and ? then 1 else 0 end) count2 " +
                        "    from " +
                        "        ps_patient_store pps " +
                        "    inner join ps_patient_store_reg ppsr on " +
                        "        (pps.id = ppsr.store_id ) " +
                        "        and ppsr.status = 1 and ppsr.patient_type=1  "
        );
        // The inner joins keep only patients whose creating account is active and holds an active
        // role with an active role record. An account with several active roles joins once per
        // role, so its rows appear once for each role before grouping.
        sb.append(
                "    inner join ps_patient_split_info ppi on " +
                        "        (ppi.id = ppsr.patient_id ) " +
                        "    inner join ps_account_info pai on " +
                        "        (ppi.archives_create_person = pai.id) " +
                        "        and pai.status = 1 " +
                        "    inner join ps_user_role_reg purr on " +
                        "        (pai.id = purr.user_id) " +
                        "        and purr.status = 1 " +
                        "    inner join ps_role_info pri on " +
                        "        (purr.role_id = pri.id) " +
                        "        and pri.status = 1 " +
                        "    where " +
                        "        pps.status = 1 and ppsr.is_create_store = 1 "
        );
        // Writes one placeholder per authorised store, closing the list on the last one. For three
        // entries this gives " and pps.id in (?,?,?)", and getQueryParams adds the three ids in
        // the same position. An empty or null list adds no filter at all.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pps.id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }
        // The requested storeIds form a second IN list ANDed with the authorisation list, so only
        // stores present in both survive. Placeholders follow the authorisation ids in the
        // statement, matching the parameter order.
        if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
            sb.append(" and pps.id in (");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }
        //查询员工
        if (StringUtils.isNotEmpty(vo.getSearchStaff())) {
            // Partial match on the staff login name; getQueryParams wraps the search text in % on
            // both sides.
            sb.append(" and pai.login_name LIKE ? ");
        }
        // Grouping by the patient's archive creator makes each inner row one staff member, which
        // the outer query then sums.
        sb.append(
                "    group by " +
                        "        ppi.archives_create_person ");
        // The always-true 1=1 lets the optional store-name condition below start with AND whether
        // or not it is added.
        sb.append(
                ") temp where 1=1 ");

        // Filters on the storeName alias of the inner query, one store name picked by any_value
        // per staff group; its placeholder is the last parameter.
        if (StringUtils.isNotEmpty(vo.getSearchContent())) {
            sb.append(" AND temp.storeName LIKE ? ");
        }
        // ORDER BY NULL gives each optional sort key a clause to attach to with a leading comma.
        // With no sort flag set the statement simply ends with ORDER BY NULL.
        sb.append(" order by null");
        // Sort flags use "1" for descending and "2" for ascending. When both flags are set, the
        // all-patient sort is appended first and so takes precedence over the new-patient sort.
        if ("1".equals(vo.getSortAllPatient())) {
            sb.append(",patientCountList desc ");
        }
        if ("2".equals(vo.getSortAllPatient())) {
            sb.append(",patientCountList asc ");
        }
        if ("1".equals(vo.getAddSortAllPatient())) {
            sb.append(",addPatientCountList desc ");
        }
        if ("2".equals(vo.getAddSortAllPatient())) {
            sb.append(",addPatientCountList asc ");
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The parameters are built from the same inputs as the SQL so that the number and order of
        // values match the placeholders written above.
        String querySql = sb.toString();
        List<String> params = getQueryParams(userDataAuths, vo);
        try {
            // The statement text is fixed before preparing; user values only reach the server
            // through the bound parameters.
            ps = connection.prepareStatement(querySql);
            // Binds every collected value by position as a string, starting at index 1.
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                StaffStatisticsListDto dto = new StaffStatisticsListDto();
                // getInt turns SQL NULL into 0, so totals with no matching rows come back as 0
                // instead of failing.
                int patientCountList = rs.getInt("patientCountList");
                int addPatientCountList = rs.getInt("addPatientCountList");

                dto.setPatientCountList(patientCountList);
                dto.setAddPatientCountList(addPatientCountList);
                list.add(dto);
            }
        } catch (SQLException e) {
            // On a database error the list stays as collected so far, usually empty, and the
            // caller still gets a completed Future.
            log.error("StarRocksStatisticsUtils getAsyncPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            // The statement is closed before the result set; each close has its own try so a
            // failure closing one still lets the other close.
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils getAsyncPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils getAsyncPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // The list is wrapped in an already completed AsyncResult; when called through the Spring
        // proxy with async enabled, the whole method body runs on the task executor.
        return new AsyncResult<>(list);
    }

    /**
     * 员工创建的患者统计（分页）
     */
    @Async
    public Future<List<StaffStatisticsListDto>> getPatientStaffStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        // Returns one DTO per staff member for the requested page.
        List<StaffStatisticsListDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Reuses the same per-staff query that the count method wraps, so the page and the total
        // always apply identical filters.
        sb.append(getPatientStaffStatisticsData(userDataAuths, vo));
        // pageIndex is 1-based. For pageIndex 3 and pageSize 20 the offset is 40 and the clause
        // becomes " limit 40,20", rows 41 to 60 of the sorted result.
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // Offset and size are formatted numbers rather than placeholders, so the parameter list
        // stays the same as the one for the count query.
        sb.append(" limit "+firstIndex+","+vo.getPageSize());

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        // The paging clause adds no placeholder, so the parameters are exactly those of the
        // unpaged query.
        List<String> params = getQueryParams(userDataAuths, vo);
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                StaffStatisticsListDto dto = new StaffStatisticsListDto();
                // Column labels must match the aliases written in getPatientStaffStatisticsData; a
                // renamed alias there throws SQLException here.
                String staffName = rs.getString("staffName");
                String storeName = rs.getString("storeName");
                String role = rs.getString("role");
                int patientCountList = rs.getInt("patientCountList");
                int addPatientCountList = rs.getInt("addPatientCountList");
                // orgId and orgName come from left joins and are null for stores with no matching
                // active organisation registration.
                String orgId = rs.getString("orgId");
                String orgName = rs.getString("orgName");
                dto.setOrgId(orgId);
                dto.setOrgName(orgName);
                dto.setStaffName(staffName);
                dto.setStoreName(storeName);
                dto.setRole(role);
                dto.setPatientCountList(patientCountList);
                dto.setAddPatientCountList(addPatientCountList);
                list.add(dto);
            }
        } catch (SQLException e) {
            // A failure leaves the list empty or partly filled and is only logged.
            log.error("StarRocksStatisticsUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future holding the page of staff rows.
        return new AsyncResult<>(list);
    }

    /**
     * Builds the per-staff statistics query shared by the paged list and the count, with
     * placeholders in the order produced by getQueryParams.
     */
    private String getPatientStaffStatisticsData(List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        StringBuffer sb = new StringBuffer();
        // Wrapping the grouped query in SELECT * FROM (...) temp lets the store-name search and
        // sorting refer to the aliases storeName, patientCountList and addPatientCountList. The
        // two create_time placeholders inside the select list come first in the text.
        sb.append(" select * from ( select " +
                        "        any_value(pai.login_name) staffName, " +
                        "        any_value(pps.store_name) storeName, " +
                        "        any_value(pri.role_name) role, " +
                        "        any_value ( ppo.org_id ) AS orgId, " +
                        "        any_value ( ppo.org_name ) AS orgName, " +
                        "        count(ppsr.patient_id) patientCountList, " +
                        "        sum(case when ppi.create_time between ? and ? then 1 else 0 end) addPatientCountList " +
                        "    from " +
                        "        ps_patient_store pps " +
                        "    inner join ps_patient_store_reg ppsr on " +
                        "        (pps.id = ppsr.store_id ) " +
                        "        and ppsr.status = 1 and ppsr.patient_type=1 "
        );
        // Left joins keep stores that have no organisation registration; their org columns are
        // then null. Only active organisation registrations match.
        sb.append(" \tLEFT  JOIN  ps_patient_org_store_reg AS pposr ON ( pposr.store_id=ppsr.store_id ) ");
        sb.append(" \tAND ( pposr.STATUS = 1 ) ");
        // org_id holds a comma-separated path. reverse(split(...))[3] takes the third element
        // counted from the end, using 1-based array subscripts: "a,b,c,d" becomes [d,c,b,a] and
        // element 3 is b.
        sb.append(" \tLEFT  JOIN  ps_patient_org AS ppo ON ( ppo.id = reverse(split(pposr.org_id,','))[3]) ");
        sb.append(" \tAND ( ppo.STATUS = 1 ) ");
        // These inner joins are the same as in the aggregate query, so an account appears only
        // when it is active and holds an active role.
        sb.append(
                "    inner join ps_patient_split_info ppi on " +
                        "        (ppi.id = ppsr.patient_id ) " +
                        "    inner join ps_account_info pai on " +
                        "        (ppi.archives_create_person = pai.id) " +
                        "        and pai.status = 1 " +
                        "    inner join ps_user_role_reg purr on " +
                        "        (pai.id = purr.user_id) " +
                        "        and purr.status = 1 " +
                        "    inner join ps_role_info pri on " +
                        "        (purr.role_id = pri.id) " +
                        "        and pri.status = 1 " +
                        "    where " +
                        "        pps.status = 1 and ppsr.is_create_store = 1 "
        );
        // Authorised stores become positional placeholders, one per entry, as in the aggregate
        // query.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pps.id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }
        // The requested stores narrow the result further; the text must stay in this order because
        // getQueryParams lists store ids after the authorisation ids.
        if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
            sb.append(" and pps.id in (");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }
        //查询员工
        if (StringUtils.isNotEmpty(vo.getSearchStaff())) {
            // The staff search placeholder comes after all the store ids, matching getQueryParams.
            sb.append(" and pai.login_name LIKE ? ");
        }
        // One row per archive creator; the store, role and org columns are single values picked by
        // any_value within the group.
        sb.append(
                "    group by " +
                        "        ppi.archives_create_person ");
        // Closes the inner grouped query; 1=1 lets the optional outer condition be appended with
        // AND.
        sb.append(
                ") temp where 1=1 ");

        // The store-name search runs on the grouped rows and binds the last parameter.
        if (StringUtils.isNotEmpty(vo.getSearchContent())) {
            sb.append(" AND temp.storeName LIKE ? ");
        }
        // Sorting works as in the aggregate query; any paging clause the caller adds goes after
        // this ORDER BY.
        sb.append(" order by null");
        if ("1".equals(vo.getSortAllPatient())) {
            sb.append(",patientCountList desc ");
        }
        if ("2".equals(vo.getSortAllPatient())) {
            sb.append(",patientCountList asc ");
        }
        if ("1".equals(vo.getAddSortAllPatient())) {
            sb.append(",addPatientCountList desc ");
        }
        if ("2".equals(vo.getAddSortAllPatient())) {
            sb.append(",addPatientCountList asc ");
        }
        // Returned without any paging clause, so the count query can wrap it unchanged.
        return sb.toString();
    }

    /**
     * 员工创建的患者统计总条数
     */
    @Async
    public Future<Integer> getPatientStaffStatisticsCount(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        // Counts the staff rows the paged list would return across all pages.
        StringBuffer sb = new StringBuffer();
        // Wrapping the shared query in an outer COUNT keeps the total consistent with the list
        // filters.
        sb.append("select count(1) cou from (");

        sb.append(getPatientStaffStatisticsData(userDataAuths, vo));

        // The derived table needs an alias for StarRocks to accept the outer SELECT.
        sb.append(" ) temp");
        // Stays 0 when the query fails before a row is read.
        Integer count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        // Same parameter list as the list query, since wrapping adds no placeholders.
        List<String> params = getQueryParams(userDataAuths, vo);
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The outer COUNT returns a single row, so the loop assigns once.
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block below, so the statement and result
            // set are closed before the Future reaches the caller.
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils getPatientStaffStatisticsCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Reached only after an SQLException; the count is then 0.
        return new AsyncResult<>(count);
    }

    /**
     * Collects the statement parameters in the order of the placeholders of the statistics queries.
     */
    private static List<String> getQueryParams(List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        // Values are collected in the exact order their placeholders appear in the SQL: start and
        // end time, authorised store ids, requested store ids, staff search, store-name search.
        // For two authorised ids A and B, one store S and staff text li, the list is [start, end,
        // A, B, S, %li%].
        List<String> params = new ArrayList<>();
        // String.valueOf turns a null time into the text null, which is then bound as that string.
        params.add(String.valueOf(vo.getStartTime()));
        params.add(String.valueOf(vo.getEndTime()));
        // Only added when the list is non-empty, mirroring the condition that writes the IN
        // placeholders.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            for (UserDataAuthsVO auth : userDataAuths) {
                params.add(String.valueOf(auth.getId()));
            }
        }
        // The element type of getStoreIds is not assumed; each id is bound through its string
        // form.
        if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
            for (Object storeId : vo.getStoreIds()) {
                params.add(String.valueOf(storeId));
            }
        }
        // The % wrapping gives a contains match: li becomes %li%.
        if (StringUtils.isNotEmpty(vo.getSearchStaff())) {
            params.add("%" + vo.getSearchStaff() + "%");
        }
        // Added last because the store-name LIKE sits in the outer query, after every placeholder
        // of the inner one.
        if (StringUtils.isNotEmpty(vo.getSearchContent())) {
            params.add("%" + vo.getSearchContent() + "%");
        }
        // Its size must equal the number of ? in the statement, or binding or execution fails with
        // SQLException.
        return params;
    }

    /**
     * Binds the given values to the statement placeholders in order.
     */
    private static void bindParams(PreparedStatement ps, List<String> params) throws SQLException {
        // JDBC parameter indexes start at 1, so the value at list position i is bound to index i +
        // 1.
        for (int i = 0; i < params.size(); i++) {
            // Every value is bound as a string; comparisons with numeric or datetime columns rely
            // on the database's conversion.
            ps.setString(i + 1, params.get(i));
        }
    }


    /**
     * Computes a user's indicators between startDate and endDate by running seven queries one
     * after another on the same connection: new patients, prescriptions entered, patients with new
     * record entries, chronic-disease archives, outpatient insurance archives, health checks with
     * anomalies, and follow-up visits. Each count is formatted by getTenThousandOfANumber. An
     * SQLException stops the sequence, so later fields stay unset while earlier ones keep their
     * values.
     */
    @Async
    public Future<ProgramIndexStatisticsDTO> programIndexStatistics(Connection connection, ProgramIndexStatisticsVo vo) {

        // Single DTO filled step by step; it is returned even when a later step fails.
        ProgramIndexStatisticsDTO dto = new ProgramIndexStatisticsDTO();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // 1、新增患者数
            long start = System.currentTimeMillis();
            // Each step builds its SQL with values embedded as escaped literals, so no parameters
            // are bound.
            StringBuffer sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsNewPatientCount(vo));
            String querySql = sb.toString();
            // Logs which user is being queried; elapsed time is logged after each step from the
            // start timestamp.
            log.info("查询user:{}的新增患者数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            // The variables ps and rs are reassigned at every step, so each step reads only its
            // own result.
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                // SUM over no rows is NULL, which getInt reads as 0 and the formatter prints as
                // "0".
                Integer newPatientCount = rs.getInt("newPatientCount");
                dto.setNewPatientCount(getTenThousandOfANumber(newPatientCount));
            }
            log.info("执行新增患者数查询用时:{}", System.currentTimeMillis() - start);

            // 2、录入处方数
            start = System.currentTimeMillis();
            // A fresh buffer per step keeps the previous query text out of the next statement.
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsNewPresCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的录入处方数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                // count(1) always yields one row, so newPresCount is set even when the user
                // entered nothing.
                Integer newPresCount = rs.getInt("newPresCount");
                dto.setNewPresCount(getTenThousandOfANumber(newPresCount));
            }
            log.info("执行录入处方数查询用时:{}", System.currentTimeMillis() - start);

            //3、完善DTP药历人数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            // The record-entry query returns one COUNT(DISTINCT) row.
            sb.append(getProgramIndexStatisticsPatientMedicineCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的完善DTP药历人数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                Integer patientMedicineCount = rs.getInt("patientMedicineCount");
                dto.setPatientMedicineCount(getTenThousandOfANumber(patientMedicineCount));
            }
            log.info("执行完善DTP药历人数查询用时:{}", System.currentTimeMillis() - start);

            //4、慢病建档患者人数
            start = System.currentTimeMillis();
            // The chronic-archive query returns one row per matching health record, not a count.
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsPatientMedicalArchivesCount(vo));
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // Ids are kept so the caller can list the patients behind the number.
            List<String> mbPatients = new ArrayList<>();
            while (rs.next()) {
                mbPatients.add(rs.getString("patientId"));
            }
            dto.setPatientMedicalArchivesIds(mbPatients);
            // The count is the number of rows returned, formatted like the other indicators.
            dto.setPatientMedicalArchivesCount(getTenThousandOfANumber(mbPatients.size()));
            log.info("执行慢病建档患者人数查询用时:{}", System.currentTimeMillis() - start);

            //5、门诊统筹建档人数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            // The outpatient insurance query selects DISTINCT patient ids, so each patient appears
            // once in the list and once in the count.
            sb.append(getPatientMztcCount(vo));
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            List<String> mztcPatients = new ArrayList<>();
            while (rs.next()) {
                mztcPatients.add(rs.getString("patientId"));
            }
            dto.setPatientMztcIds(mztcPatients);
            // Formatted from the size of the id list built just above.
            dto.setPatientMztcCount(getTenThousandOfANumber(mztcPatients.size()));
            log.info("执行门诊统筹建档人数查询用时:{}", System.currentTimeMillis() - start);

            // 6、健康检测次数和异常次数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsCheckCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的健康检测次数和异常", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // Health checks and anomalies come from one aggregate row.
            while (rs.next()) {
                Integer checkCount = rs.getInt("checkCount");
                dto.setCheckCount(getTenThousandOfANumber(checkCount));

                // checkAnomalyCount is the SQL sum of exception_flag minus 1 per record; flags 1,
                // 2 and 2 give 0 + 1 + 1 = 2.
                Integer checkAnomalyCount = rs.getInt("checkAnomalyCount");
                dto.setCheckAnomalyCount(getTenThousandOfANumber(checkAnomalyCount));
            }
            log.info("执行健康检测次数和异常次数查询用时:{}", System.currentTimeMillis() - start);

            // 7、慢病回访次数和完成数和DTP用药回访次数和完成数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsVisitCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的慢病回访次数和完成数和DTP用药回访次数和完成数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // One aggregate row holds all four visit counts; each done count is a subset of its
            // total because it adds follow_status = 4 to the same build_type set.
            while (rs.next()) {
                Integer chronicVisitCount = rs.getInt("chronicVisitCount");
                dto.setChronicVisitCount(getTenThousandOfANumber(chronicVisitCount));

                Integer chronicVisitDoneCount = rs.getInt("chronicVisitDoneCount");
                dto.setChronicVisitDoneCount(getTenThousandOfANumber(chronicVisitDoneCount));

                Integer dtpMedicineVisitCount = rs.getInt("dtpMedicineVisitCount");
                dto.setDtpMedicineVisitCount(getTenThousandOfANumber(dtpMedicineVisitCount));

                Integer dtpMedicineVisitDoneCount = rs.getInt("dtpMedicineVisitDoneCount");
                dto.setDtpMedicineVisitDoneCount(getTenThousandOfANumber(dtpMedicineVisitDoneCount));
            }
            log.info("执行慢病回访次数和完成数和DTP用药回访次数和完成数查询用时:{}", System.currentTimeMillis() - start);

        } catch (SQLException e) {
            // Logs the failure; the DTO keeps the fields set before the failing step.
            log.error("StarRocksStatisticsUtils programIndexStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                // Closes the statement and result set that the variables reference when the
                // sequence ends.
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils programIndexStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils programIndexStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future holding the indicator DTO.
        return new AsyncResult<>(dto);
    }

    /**
     * New patients: counts registrations at the creating store whose patient create_time lies in
     * the inclusive range, for patients whose archive creator is the given active account.
     */
    private String getProgramIndexStatisticsNewPatientCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // The dates and user id are embedded inside single quotes after escapeSqlLiteral doubles
        // quotes and backslashes, so a value such as O'Neil becomes O''Neil and stays one literal.
        // Only registrations with status 1 and patient_type 1 are counted.
        sb.append("select " +
                "        sum(case when ppi.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' then 1 else 0 end) newPatientCount " +
                "    from " +
                "        ps_patient_store_reg ppsr " +
                "    inner join ps_patient_split_info ppi on " +
                "        (ppi.id = ppsr.patient_id " +
                " and ppsr.patient_type=1 ) " +
                "    inner join ps_account_info pai on " +
                "        (ppi.archives_create_person = pai.id) " +
                "        and pai.status = 1 " +
                "    where " +
                "        ppsr.status = 1 " +
                " and ppsr.is_create_store = 1 " +
                "and pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        // Returned without a trailing semicolon; the caller executes it as is.
        return sb.toString();
    }

    /**
     * Prescriptions entered: counts active prescriptions whose input time is in the inclusive
     * range and whose create_person equals the user id.
     */
    private String getProgramIndexStatisticsNewPresCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // count(1) returns 0 rather than NULL when nothing matches.
        sb.append("select " +
                "        count(1) newPresCount " +
                "    from " +
                "        ps_drug_prescription dp " +
                "    where " +
                "        dp.status = 1 and dp.prescription_input_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "       and dp.create_person = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    /**
     * Patients with record entries: collects (patient, time) pairs from nine condition tables
     * where the entry was created in range by the account whose id is the user id. Creators are
     * matched through the account's login_name.
     */
    private String getProgramIndexStatisticsPatientMedicineCount(ProgramIndexStatisticsVo vo) {
        // The entire statement is one string; every branch repeats the same date and user
        // literals, so a change to the filter has to be made in all nine.
        StringBuffer sb = new StringBuffer();
        // Each UNION branch yields (patient_id, create_time) pairs from one kind of record created
        // by the user in the range. UNION removes duplicate pairs, and GROUP BY leaves one row per
        // patient. The final join keeps patients with an active store registration, and each is
        // counted once however many such registrations they have.
        sb.append("SELECT COUNT(DISTINCT tm.patient_id) patientMedicineCount " +
                "        FROM (SELECT patient_id, COUNT(1) " +
                "              FROM (SELECT tmp1.patient_id, tmp1.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_currency_diagnosis ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp1 ON pi.id = tmp1.patient_id " +
                "                    UNION " +
                "                    SELECT tmp2.patient_id, tmp2.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_drugs_healthy ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp2 ON pi.id = tmp2.patient_id " +
                "                    UNION " +
                "                    SELECT tmp3.patient_id, tmp3.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_evaluation ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp3 ON pi.id = tmp3.patient_id " +
                "                    UNION " +
                "                    SELECT tmp4.patient_id, tmp4.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_experience ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp4 ON pi.id = tmp4.patient_id " +
                "                    UNION " +
                "                    SELECT tmp5.patient_id, tmp5.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_followup ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp5 ON pi.id = tmp5.patient_id " +
                "                    UNION " +
                "                    SELECT tmp6.patient_id, tmp6.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_images ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp6 ON pi.id = tmp6.patient_id " +
                "                    UNION " +
                "                    SELECT tmp7.patient_id, tmp7.create_time " +
                "                    FROM ps_patient_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_stage ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp7 ON pi.id = tmp7.patient_id " +
                "                    UNION " +
                "                    SELECT tmp8.patient_id, tmp8.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_treatment ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp8 ON pi.id = tmp8.patient_id " +
                "                    UNION " +
                "                    SELECT tmp9.patient_id, tmp9.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_tumour_diagnosis ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1   ) tmp9 ON pi.id = tmp9.patient_id) tmp " +
                "              GROUP BY tmp.patient_id) tm " +
                "                 INNER JOIN ps_patient_store_reg psr on psr.patient_id = tm.patient_id and psr.status = 1");
        // COUNT(DISTINCT tm.patient_id) is the single value read as patientMedicineCount.
        return sb.toString();
    }

    /**
     * Chronic-disease archives: lists patient ids from active health records created in range by
     * the given account, for patients with at least one active disease parameter.
     */
    private String getProgramIndexStatisticsPatientMedicalArchivesCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // The store join is LEFT, but pps.status = 1 in WHERE removes rows with no matching store,
        // so records from an account without an active store drop out. The creator is matched on
        // login_name, then narrowed by account id.
        sb.append("SELECT " +
                "  patient_id patientId " +
                "FROM " +
                "  ps_patient_health_records pphr " +
                "  INNER JOIN ps_account_info pai ON pai.login_name = pphr.archives_create_person " +
                "  LEFT JOIN ps_patient_store pps ON pps.id = pai.store_id " +
                "WHERE " +
                "  pphr.`status` = 1 " +
                "  and pphr.archives_create_person is not null " +
                "  and pps.`status` = 1 " +
                "  and pphr.patient_id in (SELECT DISTINCT(par.patient_id) patient_id from ps_patient_disease_parameter par where par.STATUS = 1 ) " +
                " and pphr.archives_create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "   and pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    /**
     * Outpatient insurance archives: distinct patient ids from active insurance records created in
     * range, where archives_create_person is compared directly with the user id.
     */
    private String getPatientMztcCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // DISTINCT means a patient with several insurance records appears once.
        sb.append("select " +
                "       DISTINCT(ppmi.patient_id) patientId " +
                "    from " +
                "        ps_patient_medical_insurance ppmi " +
                "    where " +
                "        ppmi.status = 1 " +
                "and ppmi.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "       and ppmi.archives_create_person = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    /**
     * Health checks: counts active threshold records on the quota day in range, entered by the
     * user, at active stores.
     */
    private String getProgramIndexStatisticsCheckCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // quota_day is rendered as yyyy-MM-dd HH:mm:ss text before the BETWEEN, so it is compared
        // as a string with the start and end literals; with this fixed-width format text order
        // equals time order. The LEFT JOIN plus pps.status = 1 in WHERE drops records without an
        // active store.
        sb.append("SELECT " +
                "  count( ptpd.id ) AS checkCount, " +
                "  sum( ptpd.exception_flag -1 ) checkAnomalyCount " +
                "FROM " +
                " ps_threshold_patient_data ptpd " +
                " LEFT JOIN ps_patient_store pps ON ptpd.store_id = pps.id " +
                "WHERE " +
                " ptpd.STATUS = 1 " +
                " AND pps.status=1 " +
                " AND DATE_FORMAT(ptpd.quota_day, '%Y-%m-%d %H:%i:%s') between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                " AND ptpd.create_person = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    /**
     * Follow-up visits: counts active tasks of the user, whose visit started in range and whose
     * follow_status is 2, 3 or 4, split by build_type.
     */
    private String getProgramIndexStatisticsVisitCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // Each SUM counts the rows in one build_type set; the done variants also require
        // follow_status = 4. With no rows every SUM is NULL and reads as 0.
        sb.append("SELECT " +
                " SUM(case when ppft.build_type in (6, 7, 10) THEN 1 ELSE 0 END) chronicVisitCount, " +
                " SUM(case when ppft.follow_status = 4 and ppft.build_type in (6, 7, 10) THEN 1 ELSE 0 END) chronicVisitDoneCount, " +
                " SUM(case when ppft.build_type in (1, 2, 3, 4) THEN 1 ELSE 0 END) dtpMedicineVisitCount, " +
                " SUM(case when ppft.follow_status = 4 and ppft.build_type in (1, 2, 3, 4) THEN 1 ELSE 0 END) dtpMedicineVisitDoneCount" +
                " FROM ps_patient_follow_task ppft" +
                " WHERE ppft.status = 1 " +
                " and ppft.follow_status in (2, 3, 4) " +
                " AND ppft.visit_person = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                " AND ppft.visit_starttime between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' ");
        return sb.toString();
    }

    /**
     * Formats a count for display: below 10000 as the plain number, otherwise in units of ten
     * thousand with up to two decimals and the 万 suffix.
     */
    private String getTenThousandOfANumber(Integer num) {

        // A null count prints as "0".
        if (Objects.isNull(num)) {
            return "0";
        }
        // Negative numbers also fall here and print unchanged.
        if (num < 10000) {
            return String.valueOf(num);
        }

        // For num >= 10000 the quotient is at least 1, so "#.00" always yields digits, a point and
        // exactly two decimals; DecimalFormat rounds half-even by default. 12345 gives 1.2345 and
        // then "1.23".
        String numStr = new DecimalFormat("#.00").format(num / 10000.0);
        // Splits into integer and two-digit fraction parts, e.g. "1.23" into "1" and "23".
        String[] ss = numStr.split("\\.");

        // A zero fraction is dropped: 30000 gives "3.00" and then "3万".
        if ("00".equals(ss[1])) {
            return ss[0] + "万";
        } else if ('0' == ss[1].charAt(1)) {
            // A trailing zero is dropped: 15000 gives "1.50" and then "1.5万".
            return ss[0] + "." + ss[1].charAt(0) + "万";
        }
        // Otherwise both decimals stay: 12345 gives "1.23万".
        return numStr + "万";
    }

    // Escapes a value for use inside a single-quoted SQL literal; null becomes "null" as with plain concatenation.
    private static String escapeSqlLiteral(Object value) {
        // Backslashes are doubled and single quotes doubled: a\b'c becomes a\\b''c. The result is
        // only meaningful inside surrounding single quotes.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * StarRocks query helpers that build SQL for patient store, disease and sales drug statistics
     * and run them on a connection.
     */


    /**
     * 根据连接池连接对象查询门店患者统计列表
     */
    @Async
    public Future<List<StoreStatisticsListDto>> getPatientStoreStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo, Boolean isPage){
        // Returns one DTO per store, paged or not depending on isPage.
        List<StoreStatisticsListDto> list = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        // The same per-store query is used here for both paged and full export calls.
        sb.append(getPatientStoreStatisticsData(userDataAuths,vo));
        // Computed before the isPage check, so pageIndex and pageSize must be set even for an
        // unpaged call. Page 2 of size 10 gives offset 10.
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // isPage is a Boolean that is unboxed here, so the caller must pass a non-null value.
        if(isPage){
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            // The statement text already holds every value as an escaped literal; nothing is
            // bound.
            rs = ps.executeQuery(querySql);

            // One row per store group; a group whose store is inactive or missing has null store
            // columns.
            while (rs.next()) {
                StoreStatisticsListDto dto = new StoreStatisticsListDto();

                String storeName = rs.getString("storeName");
                String storeCode = rs.getString("storeCode");
                String province = rs.getString("province");
                String city = rs.getString("city");
                String district = rs.getString("district");

                // patientCountList counts distinct patients; addPatientCountList counts
                // registration rows created in range.
                int patientCountList = rs.getInt("patientCountList");
                int addPatientCountList = rs.getInt("addPatientCountList");

                dto.setStoreName(storeName);
                dto.setStoreCode(storeCode);
                dto.setProvince(province);
                dto.setCity(city);
                dto.setDistrict(district);

                dto.setPatientCountList(patientCountList);

                dto.setAddPatientCountList(addPatientCountList);

                list.add(dto);
            }


        }catch(SQLException e){
            // A failure leaves the list empty or partly filled and is only logged.
            log.error("StarRocksStatisticsUtils getPatientStoreStatistics: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                if (null != ps) ps.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientStoreStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                if (null != rs) rs.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientStoreStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        // Completed Future with the store rows.
        return new AsyncResult<>(list);
    }

    /**
     * 根据连接池连接对象查询门店患者统计数量
     */
    @Async
    public Future<Integer> getPatientStoreStatisticsCount(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo){
        // Counts distinct patients registered at their creating store with active status, under
        // the same store and search filters as the list.
        StringBuffer sb = new StringBuffer();
        // Grouping the derived table by ppi.id before counting means a patient with several
        // registrations is counted once.
        sb.append("  select         count(temp.id) cou     from         (         select             ppi.id id         from             ps_patient_split_info ppi         inner join ps_patient_store_reg ppsr on             ppsr.patient_id = ppi.id and ppsr.patient_type=1        and ppsr.is_create_store=1 and ppsr.`status` = 1");

        // The store join is LEFT so that the search condition can test the store name and code;
        // ppi.status = 1 keeps only active patients.
        sb.append(" left join ps_patient_store pps on pps.id=ppsr.store_id where ppi.status = 1 ");
        // Authorised ids are embedded as quoted escaped literals; for ids A and B this writes "
        // and ppsr.store_id in ('A','B')".
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and ppsr.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    // Ids are escaped separately and joined with commas, with the closing
                    // parenthesis after the last one.
                    sb.append("'").append(escapeLiteral(userDataAuths.get(i).getId())).append("',");
                } else {
                    sb.append("'").append(escapeLiteral(userDataAuths.get(i).getId())).append("')");
                }
            }
        }

        // The requested store ids apply to the same registration column and are ANDed with the
        // authorisation list.
        if(CollectionUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and ppsr.store_id in (");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "')");
                }
            }
        }

        if(ObjectUtil.isNotEmpty(vo.getSearchContent())){
            // escape quotes and backslashes of the free search text before embedding it
            String searchContent = String.valueOf(vo.getSearchContent()).replace("\\", "\\\\").replace("'", "''");
            // Matches when either the store name or the store code contains the search text.
            sb.append(" AND (pps.store_name LIKE '%" + searchContent + "%'" +
                    "        or pps.store_code LIKE '%"+searchContent+"%'" +
                    "        )");
        }


        // Each inner row is one patient id, so the outer count(temp.id) is the number of patients.
        sb.append(" group by             ppi.id) temp");

        // Stays 0 if the query fails.
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            // Runs the fully literal statement.
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                // The outer COUNT produces one row.
                count = rs.getInt("cou");
            }


        }catch(SQLException e){
            log.error("StarRocksStatisticsUtils getPatientStoreStatisticsCount: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                if (null != ps) ps.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientStoreStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                if (null != rs) rs.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientStoreStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the count, or 0 after an error.
        return new AsyncResult<>(count);
    }

    /**
     * 构建门店患者统计的查询语句
     */
    private String getPatientStoreStatisticsData(List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo){
        // Builds the per-store patient statistics query used by getPatientStoreStatistics.
        StringBuffer sb = new StringBuffer();

        // count(DISTINCT ppsr.patient_id) counts each patient once per store, while the CASE sum
        // counts one for every registration row created in the inclusive range. Start and end
        // times are escaped and quoted.
        sb.append("select         any_value(pps.store_name) storeName,        any_value(pps.store_code) storeCode,        any_value(pps.province) province,        any_value(pps.city) city,        any_value(pps.district) district,        count( DISTINCT ppsr.patient_id) patientCountList,        sum(case when ppsr.create_time between '"+escapeLiteral(vo.getStartTime())+"' and '"+escapeLiteral(vo.getEndTime())+"' then 1 else 0 end) addPatientCountList " +
                "FROM  ps_patient_split_info ppi   LEFT JOIN ps_patient_store_reg ppsr ON ( ppi.id = ppsr.patient_id )   AND ppsr.STATUS = 1  " +
                "LEFT  JOIN ps_patient_store pps ON pps.id = ppsr.store_id and  pps.STATUS = 1 ");

        // Requiring is_create_store = 1 in WHERE drops patients without such a registration, so
        // the left join on ppsr behaves like an inner join here.
        sb.append("    where      ppsr.is_create_store = 1 ");

        // Authorised stores filter the registration's store id, as quoted escaped literals.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and ppsr.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        // Requested stores filter pps.id; rows whose store did not join (inactive store) fail this
        // test and drop out.
        if(CollectionUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and pps.id in (");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "')");
                }
            }
        }

        // Search text is matched against both store name and store code.
        if(ObjectUtil.isNotEmpty(vo.getSearchContent())){
            // escape quotes and backslashes of the free search text before embedding it
            String searchContent = String.valueOf(vo.getSearchContent()).replace("\\", "\\\\").replace("'", "''");
            sb.append(" AND (pps.store_name LIKE '%" + searchContent + "%'" +
                    "        or pps.store_code LIKE '%"+searchContent+"%'" +
                    "        )");
        }

        // One row per store id; stores that failed the status join collapse into one group with a
        // null id.
        sb.append(" group by         pps.id");

        // ORDER BY NULL lets the optional sort keys start with a comma.
        sb.append(" order by null");

        //全口径患者总数
        if("1".equals(vo.getSortAllPatient())){
            // "1" sorts descending and "2" ascending; the all-patient key is appended before the
            // new-patient key and so takes priority.
            sb.append(",patientCountList desc ");
        }
        if("2".equals(vo.getSortAllPatient())){
            sb.append(",patientCountList asc ");
        }

        //新增患者总数
        if("1".equals(vo.getAddSortAllPatient())){
            sb.append(",addPatientCountList desc ");
        }
        if("2".equals(vo.getAddSortAllPatient())){
            sb.append(",addPatientCountList asc ");
        }

        // Returned without a paging clause; the list method adds LIMIT when asked.
        return sb.toString();
    }


    /**
     * 根据连接池连接对象查询疾病患者统计列表
     */
    public Future<List<DiseaseStatisticsListDto>> getPatientDiseaseStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, DiseaseStatisticsVO vo){
        // Runs on the caller's thread, since it has no @Async; the Future it returns is already
        // complete.
        List<DiseaseStatisticsListDto> list = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        // Shares its query with getPatientDiseaseCount so pages and totals match.
        sb.append(getPatientDiseaseStatisticsData(userDataAuths,vo));
        // Paging is always applied here; pageIndex is 1-based, so page 1 of size 15 gives " limit
        // 0,15".
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        sb.append(" limit " + firstIndex + "," + vo.getPageSize());

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            // Runs the literal statement built above.
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                DiseaseStatisticsListDto dto = new DiseaseStatisticsListDto();

                // One row per ICD item: its name and the number of distinct patients registered to
                // it.
                String diseaseName = rs.getString("diseaseName");
                int patientCountList = rs.getInt("patientCountList");

                dto.setDiseaseName(diseaseName);
                dto.setPatientCountList(patientCountList);

                list.add(dto);
            }


        }catch(SQLException e){
            // A failure leaves the list empty or partly filled and is only logged.
            log.error("StarRocksStatisticsUtils getPatientDiseaseStatistics: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                if (null != ps) ps.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientDiseaseStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                if (null != rs) rs.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientDiseaseStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        // Completed Future holding the page.
        return new AsyncResult<>(list);
    }

    /**
     * 根据连接池连接对象查询疾病患者统计数量
     */
    public Future<Integer> getPatientDiseaseCount(Connection connection, List<UserDataAuthsVO> userDataAuths, DiseaseStatisticsVO vo){
        // Counts the ICD rows the list would return across all pages, running on the caller's
        // thread.
        StringBuffer sb = new StringBuffer();
        // COUNT(1) over the grouped query gives the number of ICD groups, not of patients.
        sb.append(" SELECT COUNT(1) as cou FROM (");
        sb.append(getPatientDiseaseStatisticsData(userDataAuths,vo));
        // Alias required for the derived table.
        sb.append(") temp");


        // Stays 0 when the query fails.
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                // Single row from the outer COUNT.
                count = rs.getInt("cou");
            }


        }catch(SQLException e){
            log.error("StarRocksStatisticsUtils getPatientDiseaseCount: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                if (null != ps) ps.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientDiseaseCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                if (null != rs) rs.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils getPatientDiseaseCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the total, or 0 after an error.
        return new AsyncResult<>(count);
    }

    /**
     * 构建疾病患者统计的查询语句
     */
    private String getPatientDiseaseStatisticsData(List<UserDataAuthsVO> userDataAuths, DiseaseStatisticsVO vo){
        // Builds the disease statistics query shared by the list and the count.
        StringBuffer sb = new StringBuffer();

        // Patients, ICD registrations, ICD items and store registrations are all inner joined, so
        // a patient counts only with an active ICD registration of patient_type 1, an active ICD
        // item and an active store registration. The ICD item is matched by icd_code against the
        // registration's icd_id.
        sb.append("select         any_value(pii.icd_name) diseaseName,        count(DISTINCT ppi.id) patientCountList    from        ps_patient_split_info ppi    " +
                "inner join ps_patient_icd_reg ppir on        (ppi.id = ppir.patient_id)        and ppir.status = 1 and ppir.patient_type=1    inner join ps_icd_item pii on        (ppir.icd_id = pii.icd_code)        and pii.status = 1    INNER JOIN ps_patient_store_reg PPSR ON PPSR.patient_id = ppi.id AND PPSR.`status` = 1  and PPSR.patient_type=1   where 1=1 ");

        // Authorised stores restrict which store registrations may join, so patients registered
        // only elsewhere drop out.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and PPSR.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        // Contains-match on the ICD name; the text is escaped before being embedded.
        if(ObjectUtil.isNotEmpty(vo.getSearchContent())){
            // escape quotes and backslashes of the free search text before embedding it
            String searchContent = String.valueOf(vo.getSearchContent()).replace("\\", "\\\\").replace("'", "''");
            // A patient with several matching diagnoses still counts once under each ICD item.
            sb.append(" AND pii.icd_name LIKE '%" + searchContent + "%' ");
        }

        // One result row per ICD item. patientCountList counts each patient once, however many
        // store registrations the join brings.
        sb.append("    group by         pii.id order by null ");
        //全口径患者总数
        if("1".equals(vo.getSortAllPatient())){
            // "1" sorts by patient count descending, "2" ascending; without a flag the order stays
            // unspecified.
            sb.append(" ,patientCountList desc ");
        }
        if("2".equals(vo.getSortAllPatient())){
            sb.append(" ,patientCountList asc ");
        }

        // Returned without paging so the count can wrap it.
        return sb.toString();
    }

    /**
     * 根据连接池连接对象查询匹配到销售品录列表
     */
    public Future<List<SalesAnalysisDrugDto>> querySalesAnalysisDrugList(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, Boolean isPage){
        // Runs on the caller's thread and returns one DTO per drug, with optional paging.
        List<SalesAnalysisDrugDto> list = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        // Builds the query with all filters and the chosen sort.
        sb.append(getSalesAnalysisDrugListData(userDataAuths,vo));
        // isPage is unboxed, so it must be non-null; page 2 of size 50 gives " limit 50,50".
        if(isPage){
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            // Runs the literal statement built above.
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                SalesAnalysisDrugDto dto = new SalesAnalysisDrugDto();

                // Column aliases come from isSaleDrugConditionSql.
                String drugId = rs.getString("drugId");
                String drugCode = rs.getString("drugCode");
                String drugName = rs.getString("drugName");
                String drugSpec = rs.getString("drugSpec");
                String manufacturer = rs.getString("manufacturer");

                // saleCount is the SQL sum of detail amounts cast to DECIMAL(32,2), read here as
                // an int.
                int saleCount = rs.getInt("saleCount");
                // salePersonCount counts distinct patients and saleOrderCount distinct orders that
                // contain the drug.
                int salePersonCount = rs.getInt("salePersonCount");
                int saleOrderCount = rs.getInt("saleOrderCount");

                dto.setDrugId(drugId);
                dto.setDrugCode(drugCode);
                dto.setDrugName(drugName);
                dto.setDrugSpec(drugSpec);
                dto.setManufacturer(manufacturer);

                dto.setSaleCount(saleCount);
                dto.setSalePersonCount(salePersonCount);
                dto.setSaleOrderCount(saleOrderCount);

                list.add(dto);
            }


        }catch(SQLException e){
            // A failure leaves the list empty or partly filled and is only logged.
            log.error("StarRocksStatisticsUtils querySalesAnalysisDrugList: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                if (null != ps) ps.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils querySalesAnalysisDrugList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                if (null != rs) rs.close();
            }catch (SQLException e){
                log.error("StarRocksStatisticsUtils querySalesAnalysisDrugList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        // Completed Future with the drug rows.
        return new AsyncResult<>(list);
    }

    /**
     * 构建销售品录列表的查询语句
     */
    private String getSalesAnalysisDrugListData(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo){
        // A fresh builder is filled in place by isSaleDrugConditionSql.
        StringBuilder sb = new StringBuilder();

        // All filters and the ORDER BY are appended by the helper, so the result is a complete
        // statement.
        isSaleDrugConditionSql(userDataAuths,vo,sb);

        // Returned without paging; the caller adds LIMIT.
        return sb.toString();
    }

    /**
     * 转义字符串字面量中的反斜杠和单引号
     */
    private static String escapeLiteral(Object value){
        // Same escaping as escapeSqlLiteral: it\'s would come from it's only in backslash style,
        // but here it's becomes it''s and a backslash becomes two; null becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * Builds and runs StarRocks queries for drug sales analysis.
     */


    /** Escapes a value for use inside a single-quoted SQL string literal. */
    private static String escapeSalesAnalysisSqlValue(Object value) {
        // Produces the same text as escapeLiteral and escapeSqlValue: backslashes doubled, single
        // quotes doubled, null rendered as null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Appends the per-drug sales query: active orders joined to their active prescription details
     * and active drug items, grouped by drug, with optional filters and one sort key.
     */
    private void isSaleDrugConditionSql(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb){
        // SUM(pdpd.amount) is the quantity sold, cast to two decimals; distinct patient and order
        // counts come from the order table.
        sb.append("SELECT any_value ( pdi.id ) AS drugId,  any_value ( pdi.product_code ) AS drugCode,  any_value ( pdi.product_name ) AS drugName,  "+
                "any_value ( pdi.drug_spec ) AS drugSpec,  any_value ( pdi.manufacturer ) AS manufacturer,  cast(  SUM( pdpd.amount ) AS DECIMAL ( 32, 2 ))"+
                " AS saleCount,  COUNT( DISTINCT pdo.patient_id ) AS salePersonCount,  COUNT( DISTINCT pdo.id ) AS saleOrderCount   FROM  ps_drug_order pdo  "+
                "INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id  INNER JOIN ps_drug_item pdi ON pdi.id = pdpd.drug_id  WHERE  pdo.`status` = 1   "+
                "AND pdpd.`status` = 1   AND pdi.`status` = 1 ");
        // Authorised stores restrict the selling store as quoted escaped literals.
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i <userDataAuths.size() ; i++) {
                if (i!=userDataAuths.size()-1){
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"',");
                }else {
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"')");
                }
            }
        }
        // Keeps orders from stores whose pharmaceutical_company_id equals brandId.
        if (ObjectUtil.isNotEmpty(vo.getBrandId())){
            // The brand id is escaped and embedded into the subquery.
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '" + escapeSalesAnalysisSqlValue(vo.getBrandId()) + "')");
        }
        // The purchase range applies only when both ends are set. An order matches if either its
        // create_time or its pay_time lies within the inclusive range, so an order created before
        // the range but paid inside it still counts.
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime()) && ObjectUtil.isNotEmpty(vo.getBuyEndTime())){
            sb.append(" and ((pdo.create_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.create_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"')");
            sb.append("  or (pdo.pay_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.pay_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"'))");
        }
        // saleStoreId is a comma-separated string of store ids.
        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())){
            sb.append("and pdo.store_id in (");
            // String.split drops trailing empty parts: "a,b," gives [a, b], while ",a" gives ["",
            // a] and so adds the literal ''.
            String[] split = vo.getSaleStoreId().split(",");
            // Each id is written as a quoted escaped literal separated by commas; "a,b" becomes (
            // 'a' , 'b' ).
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        // drugInfo is a comma-separated list of drug item ids restricting which drugs appear.
        if (ObjectUtil.isNotEmpty(vo.getDrugInfo())){
            sb.append("and pdi.id in (");
            // Split and written the same way as the store list.
            String[] split = vo.getDrugInfo().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        // One row per drug item; the descriptive columns come from any_value over that drug's
        // rows.
        sb.append("  GROUP BY pdi.id");
        // Exactly one sort key is appended; the first flag set in this chain wins.
        sb.append(" order by ");
        // Priority: sortSaleCount, then sortSaleOrderCount, then sortSalePersonCount, each "1" for
        // descending and "2" for ascending. With sortSaleCount null and sortSaleOrderCount "2" the
        // result is ORDER BY COUNT( DISTINCT pdo.id ) asc.
        if ("1".equals(vo.getSortSaleCount())){
            sb.append("   SUM( pdpd.amount ) desc");
        }
        else if ("2".equals(vo.getSortSaleCount())){
            sb.append("   SUM( pdpd.amount ) asc");
        }
        else if ("1".equals(vo.getSortSaleOrderCount())){
            sb.append(" COUNT( DISTINCT pdo.id ) desc");
        }
        else if ("2".equals(vo.getSortSaleOrderCount())){
            sb.append(" COUNT( DISTINCT pdo.id ) asc");
        }
        else if ("1".equals(vo.getSortSalePersonCount())){
            sb.append(" COUNT( DISTINCT pdo.patient_id ) desc");
        }
        else if ("2".equals(vo.getSortSalePersonCount())){
            sb.append(" COUNT( DISTINCT pdo.patient_id ) asc");
        }else {
            // With no recognised flag the drugs are ordered by quantity sold, largest first.
            sb.append("   SUM( pdpd.amount ) desc");
        }
    }

    /**
     * Counts the drug groups the list would return, on the caller's thread.
     */
    public Future<Integer> querySalesAnalysisDrugListCount(Connection connection, List<UserDataAuthsVO> userDataAuths,SalesAnalysisListQo vo){
        StringBuilder sb = new StringBuilder();
        // The count builder repeats the list filters but leaves out the ORDER BY, which cannot
        // change a row count.
        isSaleDrugCountCondition(userDataAuths, vo, sb);
        // Stays 0 when the query fails.
        Integer count=0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            // Runs the literal statement built above.
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block that closes the statement and
            // result set.
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils querySalesAnalysisDrugListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisDrugListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisDrugListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Reached only after an SQLException, so the count is 0.
        return new AsyncResult<>(count);
    }

    /**
     * Count twin of isSaleDrugConditionSql: identical joins and filters wrapped in COUNT(1). A
     * filter changed in one must change in the other or totals and pages drift apart.
     */
    private void isSaleDrugCountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb) {
        // The select list is kept the same as the list query, though only the number of grouped
        // rows matters for the count.
        sb.append(" SELECT COUNT(1) as cou FROM ( select any_value ( pdi.product_code ) AS drugCode,  any_value ( pdi.product_name ) AS drugName,  "+
                "any_value ( pdi.drug_spec ) AS drugSpec,  any_value ( pdi.manufacturer ) AS manufacturer,  cast(  SUM( pdpd.amount ) AS DECIMAL ( 32, 2 " +
                ")) AS saleCount,  COUNT( DISTINCT pdo.patient_id ) AS salePersonCount,  COUNT( DISTINCT pdo.id ) AS saleOrderCount   FROM  ps_drug_order pdo  "+
                "INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id  INNER JOIN ps_drug_item pdi ON pdi.id = pdpd.drug_id  WHERE  pdo.`status` = 1   "+
                "AND pdpd.`status` = 1   AND pdi.`status` = 1 ");
        // Authorised store filter, as in the list query.
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i <userDataAuths.size() ; i++) {
                if (i!=userDataAuths.size()-1){
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"',");
                }else {
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"')");
                }
            }
        }
        // Brand filter, as in the list query.
        if (ObjectUtil.isNotEmpty(vo.getBrandId())){
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '" + escapeSalesAnalysisSqlValue(vo.getBrandId()) + "')");
        }
        // Both range ends are required, and create_time or pay_time may satisfy the range.
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime()) && ObjectUtil.isNotEmpty(vo.getBuyEndTime())){
            sb.append(" and ((pdo.create_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.create_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"')");
            sb.append("  or (pdo.pay_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.pay_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"'))");
        }
        // Selling-store filter from the comma-separated saleStoreId.
        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())){
            sb.append("and pdo.store_id in (");
            String[] split = vo.getSaleStoreId().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        // Drug filter from the comma-separated drugInfo.
        if (ObjectUtil.isNotEmpty(vo.getDrugInfo())){
            sb.append("and pdi.id in (");
            String[] split = vo.getDrugInfo().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        // Grouping by drug makes each counted row one drug.
        sb.append(" GROUP BY pdi.id");
        // Closes and names the derived table counted by the outer SELECT.
        sb.append(") temp");
    }

    /**
     * Runs on the caller's thread and returns one DTO per patient who bought the chosen drug or at
     * the chosen store, with the matching orders joined by @ in time order.
     */
    public Future<List<SalesAnalysisPersonDto>> querySalesAnalysisPersonByDrug(Connection connection, List<UserDataAuthsVO> userDataAuths,SalesAnalysisListQo vo,Boolean isPage){
        // One DTO per patient row.
        List<SalesAnalysisPersonDto>  list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Builds the per-patient query; querySalesType selects whether drugConditionId or
        // storeConditionId applies.
        sb.append(getSalesAnalysisPersonByDrugData(userDataAuths,vo));
        // isPage is unboxed, so it must be non-null.
        if (isPage){
            // pageIndex is 1-based; page 3 of size 10 gives " limit 20,10".
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }
        // Opened in the try block and closed in finally.
        PreparedStatement ps = null;
        ResultSet rs = null;
        // sql语句
        String querySql = sb.toString();
        // Any SQLException inside the loop stops reading, leaving the rows read so far.
        try {
            // 创建执行对象
            ps = connection.prepareStatement(querySql);
            // 执行查询
            rs = ps.executeQuery(querySql);
            // 解析结果集
            while (rs.next()) {
                // Fields are read by alias; the aliases come from
                // getSalesAnalysisPersonByDrugData.
                SalesAnalysisPersonDto dto = new SalesAnalysisPersonDto();
                //1基础信息
                String patientInfoId = rs.getString("patientInfoId");
                // Patient id from ps_patient_info.
                dto.setPatientInfoId(patientInfoId);
                //2、出生日期
                String patientBirthday = rs.getString("patientBirthday");
                dto.setPatientBirthday(patientBirthday);
                //2、身份证号
                String idCard = rs.getString("idCard");
                dto.setIdCard(idCard);
                //3、性别
                String patientSex = rs.getString("patientSex");
                dto.setPatientSex(patientSex);
                //4、患者姓名
                String patientName = rs.getString("patientName");
                dto.setPatientName(patientName);
                //5、手机号码
                String mobile = rs.getString("mobile");
                dto.setMobile(mobile);
                //6、患者编号
                String patientNo = rs.getString("patientNo");
                dto.setPatientNo(patientNo);
                //7、诊断
                String icd = rs.getString("icd");
                dto.setIcd(icd);
                //1、开户门店名称
                String openStoreName = rs.getString("openStoreName");
                dto.setOpenStoreName(openStoreName);
                //2、开户门店编号
                String openStoreCode = rs.getString("openStoreCode");
                dto.setOpenStoreCode(openStoreCode);
                //4、开户人帐号
                String accountName = rs.getString("accountName");
                dto.setAccountName(accountName);
                //5、开户人code
                String accountNo = rs.getString("accountNo");
                dto.setAccountNo(accountNo);
                //1、下单金额总计
                String orderTotalAmount = rs.getString("orderTotalAmount");
                // Total of the matching orders' amounts, as two-decimal text.
                dto.setOrderTotalAmount(orderTotalAmount);
                //2、多个订单标号
                String orderNo = rs.getString("orderNo");
                // Order numbers joined by @, oldest first, in the same order as the store, time,
                // amount and drug fields.
                dto.setOrderNo(orderNo);
                //3、销售门店名称
                String saleStoreName = rs.getString("saleStoreName");
                dto.setSaleStoreName(saleStoreName);
                //4、销售门店code
                String saleStoreNo = rs.getString("saleStoreNo");
                dto.setSaleStoreNo(saleStoreNo);
                //5、销售时间多个时间用@隔开
                String orderBuyTime = rs.getString("orderBuyTime");
                // Each time is the pay time if present, else the create time, though positions
                // follow create_time order.
                dto.setOrderBuyTime(orderBuyTime);
                //6、单笔用药金额多个订单金额用@隔开
                String orderAmount = rs.getString("orderAmount");
                // Amounts joined by @ in the same order as orderNo, so the n-th amount belongs to
                // the n-th order number.
                dto.setOrderAmount(orderAmount);
                //7、药品信息
                String drugInfo = rs.getString("drugInfo");
                // Per order, the drug entries "name*amount" are joined by commas, and orders are
                // then joined by @.
                dto.setDrugInfo(drugInfo);
                list.add(dto);
            }

        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils querySalesAnalysisPersonByDrug: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisPersonByDrug: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisPersonByDrug: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the patient rows.
        return new AsyncResult<>(list);
    }

    /**
     * Builds the per-patient sales query: one row per active patient, with only the orders that
     * pass the drug or store condition and the authorisation filter aggregated.
     */
    private String getSalesAnalysisPersonByDrugData(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        // The statement is assembled from a select and join block, the condition clauses and a
        // closing GROUP BY.
        StringBuilder sb = new StringBuilder();
        // Subquery t1 makes one row per active order at an active store, with its drug lines as
        // "name*amount" strings joined by GROUP_CONCAT. The outer query aggregates t1 per patient.
        // Each array_agg is sorted by the matching create_time array, so element n of every joined
        // field belongs to the same order: two orders with seqs X then Y give orderNo "X@Y" and
        // orderAmount in the same order.
        sb.append(" SELECT  any_value ( ppi.id ) as patientInfoId,  any_value ( ppi.patient_birthday ) as patientBirthday,  any_value ( ppi.patient_id_card ) as idCard,"+
                "  any_value ( (case when ppi.patient_sex=1 then '男'   when ppi.patient_sex=2 then '女' else '' end  ))  as patientSex,  any_value ( ppi.patient_name ) as patientName,  any_value ( ppi.patient_phone ) as mobile,  any_value ( ppi.patient_member_no ) as patientNo,  "+
                "any_value ( t3.icdNames ) as icd,  any_value ( pps.store_name ) as openStoreName,  any_value ( pps.store_code ) as openStoreCode,  "+
                "any_value ( pai.login_name ) as accountName,  any_value ( pai.empl_no ) as accountNo,  cast(  sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount,  "+
                "array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,  "+
                "array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,  "+
                "array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,  "+
                "array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,  "+
                "array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,  "+
                "array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo   FROM  "+
                "ps_patient_info ppi  INNER JOIN ( "+
                " SELECT   pdo.id,   GROUP_CONCAT( t1.drugInfo ) AS drugInfo,   any_value ( pdo.order_seq ) AS order_seq,   "+
                "any_value ( pdo.order_amount ) AS order_amount,   any_value (   IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime,   "+
                "any_value ( pdo.create_time ) AS create_time,   any_value ( pps.store_name ) AS store_name,   "+
                "any_value ( pps.store_code ) AS store_code,   any_value ( pdo.patient_id ) AS patient_id,   any_value ( pdo.id ) AS orderId,   "+
                " any_value ( pdo.store_id ) AS store_id    FROM   ps_drug_order pdo   left JOIN ( SELECT pdpd.order_id, "+
                "CONCAT_WS( '*', pdpd.drug_name, cast(pdpd.amount as DECIMAL(10,2)) ) AS drugInfo FROM " +
                "ps_drug_prescription_detail pdpd WHERE pdpd.`status` = 1 ) t1 ON pdo.id = t1.order_id   "+
                "left JOIN ps_patient_store pps ON pdo.store_id = pps.id    WHERE   pdo.`status` = 1    "+
                "AND pps.`status` = 1   GROUP BY   pdo.id   ) t1 ON ppi.id = t1.patient_id  "+
                "LEFT JOIN(  SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames FROM ps_patient_info ppi  " +
                "LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id  LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id  " +
                "WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  "
        );
        // Subquery t3 gives each patient's active ICD names joined by commas. ppsr and pps add the
        // patient's creating store, and pai is the account whose login_name equals the archive
        // creator.
        sb.append(" GROUP BY ppi.id" +
                "  ) t3 on t3.id=ppi.id  "+
                "LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id   AND ppsr.is_create_store = 1  " +
                "LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id  LEFT JOIN ps_account_info pai ON pai.login_name = ppi.archives_create_person   WHERE  ppi.`status` = 1  ");
        // querySalesType must be non-null here. "1" keeps orders that contain drugConditionId; any
        // other value keeps orders placed at storeConditionId.
        if (vo.getQuerySalesType().equals("1")){
            // The drug test is applied per order, so a patient's aggregated lists include only
            // orders that contain the drug.
            sb.append(" AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo INNER JOIN ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id " +
                    "AND pdpd.drug_id = '" + escapeSalesAnalysisSqlValue(vo.getDrugConditionId()) + "' ) ");
        }else {
            // The store test likewise keeps only that store's orders in each patient's lists.
            sb.append(" AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo " +
                    "WHERE pdo.store_id = '" + escapeSalesAnalysisSqlValue(vo.getStoreConditionId()) + "' ) ");
        }
        // Authorisation filters the selling store of each order through t1.store_id.
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append(" and t1.store_id in (");
            for (int i = 0; i <userDataAuths.size() ; i++) {
                if (i!=userDataAuths.size()-1){
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"',");
                }else {
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"')");
                }
            }
        }
        // icdId is a comma-separated list of ICD item ids; a patient qualifies with any one of
        // them actively registered.
        if (ObjectUtil.isNotEmpty(vo.getIcdId())){
            // The subquery groups by patient id so each qualifying patient is listed once.
            sb.append(" and ppi.id in ( ");
            // Active status is required on the patient, the registration and the ICD item.
            sb.append("            SELECT ppi.id              FROM ps_patient_info ppi" +
                    "              LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id  " +
                    "              LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id  " +
                    "             WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  ");
            // The ICD ids are written as quoted escaped literals.
            sb.append("and pii.id in (");
            // String.split drops trailing empty parts, so "a,b," gives two ids.
            String[] split = vo.getIcdId().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
            // Closes the patient-id subquery.
            sb.append("                 GROUP BY ppi.id) ");
        }
        // One result row per patient; the descriptive columns come from any_value.
        sb.append(" GROUP BY ppi.id");
        // Ordering by patient id keeps paging stable between calls.
        sb.append(" order by ppi.id ");
        return sb.toString();
    }


    /**
     * 查询销售分析患者数量
     */
    public Future<Integer> querySalesAnalysisPersonByDrugCount(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        // Counts patient rows for the person-by-drug list, on the caller's thread.
        StringBuilder sb = new StringBuilder();
        // This statement repeats the select and join block of getSalesAnalysisPersonByDrugData
        // inside COUNT(1); the two must stay in step so totals match pages.
        sb.append(" SELECT COUNT(1) as cou FROM ( " +
                "select any_value ( ppi.id ),  any_value ( ppi.patient_birthday ) as patientBirthday, " +
                " any_value ( ppi.patient_id_card ) as idCard,  any_value ( (case when ppi.patient_sex=1 then '男' " +
                "  when ppi.patient_sex=2 then '女' else '' end  ))  as patientSex,  any_value ( ppi.patient_name ) as patientName, " +
                " any_value ( ppi.patient_phone ) as mobile,  any_value ( ppi.patient_member_no ) as patientNo,  any_value ( t3.icdNames ) as icd, " +
                " any_value ( pps.store_name ) as openStoreName,  any_value ( pps.store_code ) as openStoreCode,  any_value ( pai.login_name ) as accountName, " +
                " any_value ( pai.empl_no ) as accountNo,  " +
                "cast(  sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount,  " +
                "array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,  " +
                "array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,  " +
                "array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,  " +
                "array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,  " +
                "array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,  " +
                "array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo   " +
                "FROM  ps_patient_info ppi  INNER JOIN (  SELECT   pdo.id,   GROUP_CONCAT( t1.drugInfo ) AS drugInfo,   " +
                "any_value ( pdo.order_seq ) AS order_seq,   any_value ( pdo.order_amount ) AS order_amount,   " +
                "any_value (   IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime,   " +
                "any_value ( pdo.create_time ) AS create_time,   " +
                "any_value ( pps.store_name ) AS store_name,   " +
                "any_value ( pps.store_code ) AS store_code,   " +
                "any_value ( pdo.patient_id ) AS patient_id,   " +
                "any_value ( pdo.id ) AS orderId,   " +
                "any_value ( pdo.store_id ) AS store_id " +
                "   FROM   ps_drug_order pdo   left JOIN ( " +
                "SELECT pdpd.order_id, CONCAT_WS( '*', pdpd.drug_name, cast(pdpd.amount as DECIMAL(10,2)) ) AS drugInfo " +
                "FROM ps_drug_prescription_detail pdpd WHERE pdpd.`status` = 1 ) t1 ON pdo.id = t1.order_id   " +
                "left JOIN ps_patient_store pps ON pdo.store_id = pps.id    WHERE   pdo.`status` = 1    AND pps.`status` = 1" +
                "   GROUP BY   pdo.id   ) t1 ON ppi.id = t1.patient_id  " +
                "LEFT JOIN(  " +
                "SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames " +
                "FROM ps_patient_info ppi " +
                " LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id " +
                " LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id " +
                " WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  ");
        // Same t3, creating-store and account joins as the list query, with the active-patient
        // condition.
        sb.append( " GROUP BY ppi.id " +
                " ) t3 on t3.id=ppi.id " +
                " LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id " +
                "  AND ppsr.is_create_store = 1  LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id  LEFT JOIN ps_account_info pai ON pai.login_name = ppi.archives_create_person " +
                "  WHERE  ppi.`status` = 1  ");
        //查询某个药品下售卖的患者
        if(vo.getQuerySalesType().equals("1")){
            //药品编号
            sb.append(" AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo INNER JOIN ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id AND pdpd.drug_id = '" + escapeSqlValue(vo.getDrugConditionId()) + "' ) ");
        }else{
            //查询某个销售门店的患者
            sb.append("AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo WHERE pdo.store_id = '" + escapeSqlValue(vo.getStoreConditionId()) + "' ) ");
        }

        // Authorisation filter on the selling store, escaped with escapeSqlValue.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and t1.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        // ICD filter identical to the list query.
        if (ObjectUtil.isNotEmpty(vo.getIcdId())) {
            sb.append(" and ppi.id in ( ");
            sb.append("            SELECT ppi.id " +
                    "             FROM ps_patient_info ppi " +
                    "             LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id " +
                    "              LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id " +
                    "              WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  ");
            sb.append("and pii.id in (");
            String[] split = vo.getIcdId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' )");
                }
            }
            sb.append("                 GROUP BY ppi.id) ");
        }

        // One counted row per patient.
        sb.append(" GROUP BY  ppi.id");

        // Closes the derived table counted by the outer SELECT.
        sb.append(") temp");

        // Stays 0 when the query fails.
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String querySql = sb.toString();

        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block below.
            return new AsyncResult<Integer>(count);
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils querySalesAnalysisPersonByDrugCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisPersonByDrugCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisPersonByDrugCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        // Reached only after an SQLException, so the count is 0.
        return new AsyncResult<Integer>(count);
    }

    /**
     * 销售分析-根据售卖门店分析
     */
    public Future<List<SalesAnalysisStoreDto>> querySalesAnalysisStoreList(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, Boolean isPage) {
        // One DTO per selling store; runs on the caller's thread.
        List<SalesAnalysisStoreDto> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Builds the per-store sales query with filters and sort.
        sb.append(getSalesAnalysisStoreListData(userDataAuths,vo));
        // isPage is unboxed, so it must be non-null; page 1 of size 20 gives " limit 0,20".
        if (isPage) {
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();

        try {
            // Runs the literal statement built above.
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                SalesAnalysisStoreDto dto = new SalesAnalysisStoreDto();
                // Aliases come from isSaleStoreCondition.
                String storeId = rs.getString("storeId");
                String storeCode = rs.getString("storeCode");
                String storeName = rs.getString("storeName");
                String orgInfoName = rs.getString("orgInfoName");
                String orgInfoId = rs.getString("orgInfoId");
                // The sales amount and gross profit are read as text to keep their decimal form.
                String saleAmount = rs.getString("saleAmount");
                // Distinct patients and the number of order rows at that store.
                int salePersonCount = rs.getInt("salePersonCount");
                int saleOrderCount = rs.getInt("saleOrderCount");
                String saleGrossProfit = rs.getString("saleGrossProfit");
                dto.setStoreId(storeId);
                dto.setStoreCode(storeCode);
                dto.setStoreName(storeName);
                dto.setOrgInfoName(orgInfoName);
                dto.setOrgInfoId(orgInfoId);
                dto.setSaleAmount(saleAmount);
                dto.setSalePersonCount(salePersonCount);
                dto.setSaleOrderCount(saleOrderCount);
                dto.setSaleGrossProfit(saleGrossProfit);
                list.add(dto);
            }
        } catch (SQLException e) {
            // A failure leaves the list empty or partly filled and is only logged.
            log.error("StarRocksStatisticsUtils querySalesAnalysisStoreList: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisStoreList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisStoreList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the store rows.
        return new AsyncResult<List<SalesAnalysisStoreDto>>(list);
    }

    /**
     * Wraps isSaleStoreCondition into a finished string.
     */
    private String getSalesAnalysisStoreListData(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        StringBuilder sb = new StringBuilder();
        // The helper appends the full statement, including ORDER BY.
        isSaleStoreCondition(userDataAuths, vo, sb);
        // Returned without paging; the caller adds LIMIT.
        return sb.toString();
    }

    /**
     * Appends the per-store sales query: active orders at active stores, each store with its
     * organisation, the summed order amount and gross profit, distinct patients and the number of
     * orders.
     */
    private void isSaleStoreCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb) {
        // The organisation is the last element of the store's comma-separated org_id path: for
        // "a,b,c" array_length is 3 and split_part(..., 3) gives c. IFNULL falls back to the whole
        // org_id.
        sb.append("SELECT " +
                " any_value(pps.id) as storeId , " +
                "any_value(pps.store_code) as storeCode," +
                " any_value(pps.store_name) as storeName, " +
                " any_value(ppo.org_name) as orgInfoName, " +
                " any_value(ppo.org_id) as orgInfoId, " +
                " sum(pdo.order_amount) as saleAmount, " +
                " COUNT( DISTINCT pdo.patient_id) as salePersonCount, " +
                " COUNT(pdo.id) as saleOrderCount, " +
                " sum(pdo.gross_profit) as saleGrossProfit " +
                "   FROM ps_drug_order pdo  "+
                "  INNER JOIN ps_patient_store pps on pdo.store_id=pps.id " +
                "  LEFT JOIN ps_patient_org_store_reg pposr on pposr.store_id=pps.id and pposr.status=1 " +
                "  LEFT JOIN ps_patient_org ppo on ppo.id=ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id) and ppo.`status`=1  " +
                "  where pdo.`status`=1 and pps.`status`=1 ");
        //权限
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            // Authorised selling stores as quoted escaped literals.
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "')");
                }
            }
        }
        //药品品牌
        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            // Keeps orders from stores of the given brand.
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '" + escapeSqlValue(vo.getBrandId()) + "')");
        }
        //订单时间
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            // Only the start time is checked; the end time is embedded as given. An order matches
            // when its create_time or its pay_time lies in the inclusive range.
            sb.append(" and ((pdo.create_time>= '" + escapeSqlValue(vo.getBuyStartTime()) + "'" +
                    "and pdo.create_time<= '" + escapeSqlValue(vo.getBuyEndTime()) + "')");
            // The second half of the OR checks pay_time, and the whole condition closes with two
            // parentheses.
            sb.append("  or (pdo.pay_time>= '" + escapeSqlValue(vo.getBuyStartTime()) + "'" +
                    "and pdo.pay_time<= '" + escapeSqlValue(vo.getBuyEndTime()) + "'))");
        }
        //门店
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            // storeId is a comma-separated list of selling stores; split drops trailing empty
            // parts.
            sb.append("and pdo.store_id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' )");
                }
            }
        }
        //销售机构
        if (ObjectUtil.isNotEmpty(vo.getOrgId())) {
            // This matches when the id is one whole element of the comma-separated org_id path.
            sb.append(" and concat(',', pposr.org_id, ',') LIKE '%," + escapeSqlValue(vo.getOrgId()) + ",%' ");
        }

        //多门店销售机构
        if (CollectionUtil.isNotEmpty(vo.getOrgIds())) {
            // Each organisation id becomes one LIKE test, ORed inside a parenthesised group. For
            // [x, y] this gives " and ( ... like '%,x,%' or ... like '%,y,%')". Surrounding the
            // path with commas means ",a,b," contains ",b," but never a partial id such as ",ab,".
            sb.append(" and (");
            for (int i = 0; i < vo.getOrgIds().size(); i++) {
                if (i != vo.getOrgIds().size() - 1) {
                    // Every test except the last is followed by " or ".
                    sb.append("  concat(',', pposr.org_id, ',') like '%," + escapeSqlValue(vo.getOrgIds().get(i)) + ",%'");
                    sb.append(" or ");
                } else {
                    // The last test closes the group.
                    sb.append("  concat(',', pposr.org_id, ',') like '%," + escapeSqlValue(vo.getOrgIds().get(i)) + ",%'");
                    sb.append(")");
                }
            }
        }
        // One row per store.
        sb.append("GROUP BY pps.id ");
        //排序
        sb.append(" order by ");
        // Exactly one sort key: amount, then order count, then patient count, then gross profit,
        // with "1" descending and "2" ascending; the first flag set wins.
        if ("1".equals(vo.getSortSaleAmount())) {
            sb.append(" sum(pdo.order_amount) desc");
        } else if ("2".equals(vo.getSortSaleAmount())) {
            sb.append(" sum(pdo.order_amount) asc");
        } else if ("1".equals(vo.getSortSaleOrderCount())) {
            sb.append(" count(pdo.id) desc");
        } else if ("2".equals(vo.getSortSaleOrderCount())) {
            sb.append(" count(pdo.id) asc");
        } else if ("1".equals(vo.getSortSalePersonCount())) {
            sb.append(" COUNT( DISTINCT pdo.patient_id) desc");
        } else if ("2".equals(vo.getSortSalePersonCount())) {
            sb.append(" COUNT( DISTINCT pdo.patient_id) asc");
        } else if ("1".equals(vo.getSortSaleGrossProfit())) {
            sb.append(" sum(pdo.gross_profit) desc");
        } else if ("2".equals(vo.getSortSaleGrossProfit())) {
            sb.append(" sum(pdo.gross_profit) asc");
        } else {
            // Without a flag, stores are ordered by sales amount, largest first.
            sb.append(" sum(pdo.order_amount) DESC");
        }

    }

    /**
     * 查询销售分析门店列表总数
     */
    public Future<Integer> querySalesAnalysisStoreListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        // Counts store rows for the store sales list, on the caller's thread.
        StringBuilder sb = new StringBuilder();
        // The count builder repeats the store-list filters.
        isSaleStoreCountCondition(userDataAuths, vo, sb);

        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String querySql = sb.toString();

        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block.
            return new AsyncResult<Integer>(count);
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils querySalesAnalysisStoreListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisStoreListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisStoreListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        // Reached only after an SQLException, so the count is 0.
        return new AsyncResult<Integer>(count);
    }

    /**
     * 转义拼接到单引号字符串常量中的值（反斜杠与单引号），null 仍输出为 "null"
     */
    private static String escapeSqlValue(Object value) {
        // Same transformation as escapeLiteral: backslashes and single quotes doubled, null shown
        // as null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * StarRocks 数据统计
     */


    //========================================销售金额分析统计===============================

    /**
     * @param userDataAuths 用户有权限的数据列表
     * @param vo            查询入参
     * @param sb            sql
     */
    private void isSaleStoreCountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb) {
        // 转义字符串字面量中的引号和反斜杠
        UnaryOperator<String> escape = s -> s.replace("\\", "\\\\").replace("'", "''");
        // Count twin of isSaleStoreCondition with the same joins and filters; only the number of
        // store groups matters. The lambda escape is applied to String.valueOf output and to split
        // parts, so it never sees null.
        sb.append(" SELECT COUNT(1) as cou FROM ")
                .append("( select any_value(pps.id) , any_value(pps.store_code) as storeCode, " +
                        " any_value(pps.store_name) as storeName, " +
                        " any_value(ppo.org_name) as orgInfoName, " +
                        " any_value(ppo.org_id) as orgInfoId, " +
                        " sum(pdo.order_amount) as saleAmount, " +
                        " COUNT( DISTINCT pdo.patient_id) as salePersonCount, " +
                        " COUNT(pdo.id) as saleOrderCount, " +
                        " sum(pdo.gross_profit) as saleGrossProfit " +
                        "   FROM ps_drug_order pdo " +
                        "  INNER JOIN ps_patient_store pps on pdo.store_id=pps.id " +
                        " LEFT JOIN ps_patient_org_store_reg pposr on pposr.store_id=pps.id and pposr.status=1 " +
                        " LEFT JOIN ps_patient_org ppo on ppo.id=ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id) " +
                        "and ppo.`status`=1  " +
                        " where pdo.`status`=1 and pps.`status`=1 ");
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + userDataAuths.get(i).getId() + "',");
                } else {
                    sb.append("'" + userDataAuths.get(i).getId() + "')");
                }
            }
        }

        // Brand filter as in the list query.
        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            sb.append(" and pdo.store_id in (SELECT id FROM " +
                    "ps_patient_store WHERE pharmaceutical_company_id= '"
                    + escape.apply(String.valueOf(vo.getBrandId())) + "')");
        }

        // As in the list, only the start time is checked before both bounds are embedded.
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            sb.append(" and ((pdo.create_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.create_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "')");
            sb.append("  or " +
                    "(pdo.pay_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.pay_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "'))");
        }

        // Selling-store filter from the comma-separated storeId.
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append("and pdo.store_id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }

        // Single-organisation match on a whole element of the comma-wrapped org_id path.
        if (ObjectUtil.isNotEmpty(vo.getOrgId())) {
            sb.append(" and concat(',', pposr.org_id, ',') " +
                    "LIKE '%," + escape.apply(String.valueOf(vo.getOrgId())) + ",%' ");
        }

        // Several organisations ORed together, built the same way as in the list query.
        if (CollectionUtil.isNotEmpty(vo.getOrgIds())) {
            sb.append(" and (");
            for (int i = 0; i < vo.getOrgIds().size(); i++) {
                if (i != vo.getOrgIds().size() - 1) {
                    sb.append("  concat(',', pposr.org_id, ',') like '%," + escape.apply(String.valueOf(vo.getOrgIds().get(i))) + ",%'");
                    sb.append(" or ");
                } else {
                    sb.append("  concat(',', pposr.org_id, ',') like '%," + escape.apply(String.valueOf(vo.getOrgIds().get(i))) + ",%'");
                    sb.append(")");
                }
            }
        }


        // The ORDER BY inside the derived table does not change how many rows are counted.
        sb.append("GROUP BY pps.id ORDER BY sum(pdo.order_amount) DESC");
        // Closes and names the derived table for the outer COUNT.
        sb.append(")")
                .append(" temp");


    }


    /**
     * @param connection    链接
     * @param userDataAuths 用户有权限的数据列表
     * @param vo            查询入参
     * @param isPage        分页
     * @param onlyField     只查询Key
     */
    public Future<List<SalesAnalysisAmountDto>> querySalesAnalysisAmountList(Connection connection,
                                                                             List<UserDataAuthsVO> userDataAuths,
                                                                             SalesAnalysisListQo vo,
                                                                             boolean isPage, boolean onlyField) {


        // With onlyField true each row carries only the patient's order total; otherwise the full
        // patient, creating-store and order detail is read. Runs on the caller's thread.
        List<SalesAnalysisAmountDto> list = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();
        // onlyField changes only the select list; joins, filters, grouping and sort stay the same.
        sb.append(getSalesAnalysisAmountListData(userDataAuths, vo, onlyField));
        // pageIndex is 1-based; page 2 of size 30 gives " limit 30,30".
        if (isPage) {
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            // Runs the literal statement built above.
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                SalesAnalysisAmountDto dto = new SalesAnalysisAmountDto();
                // The columns read must match the branch the builder took, since the onlyField
                // query returns only orderTotalAmount.
                if (!onlyField) {
                    // Patient fields as aliased in isSaleAmountCondition.
                    String patientInfoId = rs.getString("patientInfoId");
                    dto.setPatientInfoId(patientInfoId);
                    String patientBirthday = rs.getString("patientBirthday");
                    dto.setPatientBirthday(patientBirthday);
                    String idCard = rs.getString("idCard");
                    dto.setIdCard(idCard);
                    String patientSex = rs.getString("patientSex");
                    dto.setPatientSex(patientSex);
                    String patientName = rs.getString("patientName");
                    dto.setPatientName(patientName);
                    String mobile = rs.getString("mobile");
                    dto.setMobile(mobile);
                    String patientNo = rs.getString("patientNo");
                    dto.setPatientNo(patientNo);
                    String icd = rs.getString("icd");
                    dto.setIcd(icd);
                    String openStoreName = rs.getString("openStoreName");
                    dto.setOpenStoreName(openStoreName);
                    String openStoreCode = rs.getString("openStoreCode");
                    dto.setOpenStoreCode(openStoreCode);
                    String accountName = rs.getString("accountName");
                    dto.setAccountName(accountName);
                    String accountNo = rs.getString("accountNo");
                    dto.setAccountNo(accountNo);
                    // The number of the patient's orders with a non-null order_seq.
                    int orderTotalNums = rs.getInt("orderTotalNums");
                    // Stored as the sale order count on the DTO.
                    dto.setSaleOrderCount(orderTotalNums);
                    // The patient's order total, two decimals, kept as text.
                    String orderTotalAmount = rs.getString("orderTotalAmount");
                    dto.setSaleAmount(orderTotalAmount);
                    String orderNo = rs.getString("orderNo");
                    dto.setOrderNo(orderNo);
                    String saleStoreName = rs.getString("saleStoreName");
                    dto.setSaleStoreName(saleStoreName);
                    String saleStoreNo = rs.getString("saleStoreNo");
                    dto.setSaleStoreNo(saleStoreNo);
                    String orderBuyTime = rs.getString("orderBuyTime");
                    dto.setOrderBuyTime(orderBuyTime);
                    String orderAmount = rs.getString("orderAmount");
                    dto.setOrderAmount(orderAmount);
                    String drugInfo = rs.getString("drugInfo");
                    dto.setDrugInfo(drugInfo);
                } else {
                    // In onlyField mode each DTO holds just one patient's total.
                    String orderTotalAmount = rs.getString("orderTotalAmount");
                    dto.setSaleAmount(orderTotalAmount);
                }
                // One DTO per grouped patient row in both modes.
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils querySalesAnalysisAmountList: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisAmountList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisAmountList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the rows, empty after an early failure.
        return new AsyncResult<>(list);

    }

    /**
     * Wraps isSaleAmountCondition into a finished string.
     */
    private String getSalesAnalysisAmountListData(List<UserDataAuthsVO> userDataAuths,
                                                  SalesAnalysisListQo vo, boolean onlyField) {
        // Filled in place by the helper.
        StringBuilder sb = new StringBuilder();
        // The onlyField flag is passed through to choose the select list.
        isSaleAmountCondition(userDataAuths, vo, onlyField, sb);
        return sb.toString();
    }

    /**
     *
     * @param userDataAuths  用户有权限的数据列表 店铺组织过滤使用
     * @param vo             入参
     * @param onlyField      只查询Key
     * @param sb             sql
     */
    private void isSaleAmountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, boolean onlyField, StringBuilder sb) {
        // 转义字符串字面量中的引号和反斜杠
        UnaryOperator<String> escape = s -> s.replace("\\", "\\\\").replace("'", "''");
        // onlyField selects just the order total, still grouped per patient, so the result has one
        // total per patient rather than one grand total.
        if (onlyField) {
            sb.append(" SELECT cast( sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount ");
        } else {
            // The full select list aggregates each patient's orders from t1. The @-joined fields
            // are all sorted by create_time, so their positions line up order by order.
            sb.append(
                    "SELECT  " +
                            " any_value ( ppi.id ) as patientInfoId, "
                            + " any_value ( ppi.patient_birthday ) as patientBirthday, "
                            + " any_value ( ppi.patient_id_card ) as idCard, "
                            + " any_value ( (case when ppi.patient_sex=1 then '男'   when ppi.patient_sex=2 then '女' else '' end  ))  as patientSex, "
                            + " any_value ( ppi.patient_name ) as patientName,  "
                            + " any_value ( ppi.patient_phone ) AS mobile,  "
                            + " any_value ( ppi.patient_member_no ) AS patientNo,  "
                            + " any_value ( t3.icdNames ) AS icd,  "
                            + " any_value ( pps.store_name ) AS openStoreName,  "
                            + " any_value ( pps.store_code ) AS openStoreCode,  "
                            + " any_value ( pai.login_name ) AS accountName,  "
                            + " any_value ( pai.empl_no ) AS accountNo,  "
                            //订单金额
                            + " cast(  "
                            + " sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )"
                            + ") AS orderTotalAmount,  "
                            //订单数量
                            + " count(t1.order_seq) as orderTotalNums,  "
                            //订单编号
                            + " array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,  "
                            //门店名称
                            + " array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,  "
                            //门店编码
                            + " array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,  "
                            //购买时间
                            + " array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,  "
                            //订单金额
                            + " array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,  "
                            //药品名称*数量
                            + " array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo  ");
        }

        // Subquery t1 makes one row per active order at an active store that has at least one
        // active prescription detail, because the detail join here is INNER. drugInfo joins the
        // "name*amount" lines with commas.
        sb.append(
                " FROM  "
                        + " ps_patient_info ppi  "
                        + " INNER JOIN ( "
                        + "  SELECT "
                        + "    pdo.id, "
                        + "    GROUP_CONCAT( t1.drugInfo ) AS drugInfo, "
                        + "    any_value ( pdo.order_seq ) AS order_seq, "
                        + "    any_value ( pdo.order_amount ) AS order_amount, "
                        + "    any_value ( "
                        + "    IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime, "
                        + "    any_value ( pdo.create_time ) AS create_time, "
                        + "    any_value ( pps.store_name ) AS store_name, "
                        + "    any_value ( pps.store_code ) AS store_code, "
                        + "    any_value ( pdo.patient_id ) AS patient_id, "
                        + "  any_value ( pdo.store_id ) AS store_id, "
                        + "    any_value ( pdo.id ) AS orderId "
                        + "   FROM "
                        + "    ps_drug_order pdo "
                        + "    inner JOIN ( "
                        + "    SELECT "
                        + "      pdpd.order_id, "
                        + "      CONCAT_WS( '*', pdpd.drug_name, cast( pdpd.amount AS DECIMAL ( 10, 2 )) ) as drugInfo "
                        + "      FROM "
                        + "      ps_drug_prescription_detail pdpd  "
                        + "    WHERE "
                        + "      pdpd.`status` = 1 "
                        + "     ) t1 ON pdo.id = t1.order_id "
                        + "    LEFT JOIN ps_patient_store pps ON pdo.store_id = pps.id "
                        + "   WHERE "
                        + "    pdo.`status` = 1  "
                        + "    AND pps.`status` = 1  "
        );


        //连锁品牌id
        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            // Brand filter inside t1 on the selling store.
            sb.append(" and pdo.store_id in (SELECT id FROM " +
                    "ps_patient_store WHERE pharmaceutical_company_id= '"
                    + escape.apply(String.valueOf(vo.getBrandId())) + "')");
        }


        // Only the start is checked; create_time or pay_time within the inclusive range keeps the
        // order.
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            sb.append(" and ((pdo.create_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.create_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "')");
            sb.append("  or " +
                    "(pdo.pay_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.pay_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "'))");
        }

        // saleStoreId filters the selling store inside t1, whereas storeId further down filters
        // the patient's creating store.
        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())) {
            sb.append("and pdo.store_id in (");
            String[] split = vo.getSaleStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }
        // Outer joins: the creating-store registration (active, is_create_store = 1), its active
        // store, and the active account whose id equals the archive creator. t3 adds the patient's
        // active ICD names joined by commas.
        sb.append(
                "  GROUP BY "
                        + "    pdo.id "
                        + "   ) t1 ON ppi.id = t1.patient_id "
                        + " LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id and ppsr. `status` = 1 "
                        + " AND ppsr.is_create_store = 1"
                        + " LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id and pps.`status`=1 "
                        + " LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person and pai.status=1  "
                        //获取icd
                        + " LEFT JOIN( "
                        + " SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames FROM ps_patient_info ppi "
                        + " LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id "
                        + " LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id "
                        + " WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1 "
                        + "  GROUP BY ppi.id "
                        + " ) t3 on t3.id=ppi.id "

                        + " WHERE "
                        + " ppi.`status` = 1  "
        );
        //组织过滤
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            // Authorisation filters each order's selling store through t1.store_id.
            sb.append(" and t1.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + userDataAuths.get(i).getId() + "',");
                } else {
                    sb.append("'" + userDataAuths.get(i).getId() + "')");
                }
            }
        }
        // storeId filters on the creating store pps.id, so a patient without an active creating
        // store registration fails it.
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append("and pps.id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }

        // accountId is a comma-separated list of archive-creating account ids.
        if (ObjectUtil.isNotEmpty(vo.getAccountId())) {
            sb.append("and pai.id in (");
            String[] split = vo.getAccountId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }
        // One row per patient.
        sb.append("GROUP BY ppi.id");
        // One sort key: amount desc or asc, then order count desc or asc; the first flag set wins.
        sb.append(" order by ");

        // "1" sorts by amount descending, "2" ascending; sortSaleOrderCount is checked only when
        // sortSaleAmount matches neither.
        if ("1".equals(vo.getSortSaleAmount())) {
            //销售金额降序
            sb.append(" " +
                    "  sum( t1.`order_amount` ) desc" +
                    "");
        } else if ("2".equals(vo.getSortSaleAmount())) {
            //销售金额升序
            sb.append(" " +
                    "  sum( t1.`order_amount` ) asc" +
                    "");
        } else if ("1".equals(vo.getSortSaleOrderCount())) {
            //销售数量降序
            sb.append(" count(t1.order_seq) desc");
        } else if ("2".equals(vo.getSortSaleOrderCount())) {
            //销售数量升序
            sb.append(" count(t1.order_seq) asc");
        } else {
            //销售金额降序
            sb.append("  sum(t1.`order_amount`) desc");
        }
    }


    /**
     * Totals for the amount list, on the caller's thread: counts grouped patients when any filter
     * is present, otherwise reads the row count of saleAssay_amount_mv.
     */
    public Future<Integer> querySalesAnalysisAmountListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        StringBuilder sb = new StringBuilder();
        // Any non-empty store, selling store, account, start time, authorisation list or brand
        // sends the count through the full query.
        if (ObjectUtil.isNotEmpty(vo.getStoreId())
                || ObjectUtil.isNotEmpty(vo.getSaleStoreId())
                || ObjectUtil.isNotEmpty(vo.getAccountId())
                || ObjectUtil.isNotEmpty(vo.getBuyStartTime())
                || !CollectionUtils.isEmpty(userDataAuths)
                || ObjectUtil.isNotEmpty(vo.getBrandId())) {
            // Builds the full count with the same filters as isSaleAmountCondition.
            isSaleAmountCountCondition(userDataAuths, vo, sb);
        } else {
            // With no filter at all, the total comes from saleAssay_amount_mv instead of the join
            // query.
            sb.append("SELECT count(1) as cou FROM saleAssay_amount_mv" +
                    " WHERE 1=1");
        }
        // Stays 0 when the query fails.
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                // Single row from the COUNT.
                count = rs.getInt("cou");
            }
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils querySalesAnalysisAmountListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisAmountListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils querySalesAnalysisAmountListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the total.
        return new AsyncResult<>(count);
    }



    /**
     * Builds StarRocks SQL text for patient drug-order statistics and runs those queries,
     * reading results into DTOs or counts.
     */


    private void isSaleAmountCountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo,
                                            StringBuilder sb
    ) {
        // Count twin of isSaleAmountCondition: the same t1 subquery with its INNER detail join and
        // the same outer joins, wrapped in COUNT(1). Only the number of patient groups matters, so
        // its select list can differ from the list's.
        sb.append(" SELECT COUNT(1) as cou FROM ( select any_value ( ppi.id ),   any_value ( ppi.patient_name ) AS patientInfo,   any_value ( ppi.patient_phone ) AS mobile,   any_value ( ppi.patient_member_no ) AS patientNo,   any_value ( t3.icdNames ) AS icd,   any_value ( pps.store_name ) AS openStoreName,   any_value ( pps.store_code ) AS openStoreCode,   any_value ( pai.login_name ) AS accountName,   any_value ( pai.empl_no ) AS accountNo,   cast(   sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount,   count(t1.order_seq) as orderTotalNums,   array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,   array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,   array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,   array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,   array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,   array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo   FROM   ps_patient_info ppi   INNER JOIN (   SELECT     pdo.id,     GROUP_CONCAT( t1.drugInfo ) AS drugInfo,     any_value ( pdo.order_seq ) AS order_seq,     any_value ( pdo.order_amount ) AS order_amount,     any_value (     IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime,     any_value ( pdo.create_time ) AS create_time,     any_value ( pps.store_name ) AS store_name,     any_value ( pps.store_code ) AS store_code,     any_value ( pdo.patient_id ) AS patient_id,   any_value ( pdo.store_id ) AS store_id,     any_value ( pdo.id ) AS orderId    FROM     ps_drug_order pdo     inner JOIN (     SELECT       pdpd.order_id,       CONCAT_WS( '*', pdpd.drug_name, cast( pdpd.amount AS DECIMAL ( 10, 2 )) ) AS drugInfo      FROM       ps_drug_prescription_detail pdpd      WHERE       pdpd.`status` = 1      ) t1 ON pdo.id = t1.order_id     LEFT JOIN ps_patient_store pps ON pdo.store_id = pps.id    WHERE     pdo.`status` = 1      AND pps.`status` = 1  ");
        // Brand filter inside t1, as in the list.
        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '"+escapeLiteral(vo.getBrandId())+"')");
        }
        // Start-only check, with create_time or pay_time in the inclusive range.
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            sb.append(" and ((pdo.create_time>= '" + escapeLiteral(vo.getBuyStartTime()) + "'" + "and pdo.create_time<= '" + escapeLiteral(vo.getBuyEndTime()) + "')");
            sb.append("  or (pdo.pay_time>= '" + escapeLiteral(vo.getBuyStartTime()) + "'" + "and pdo.pay_time<= '" + escapeLiteral(vo.getBuyEndTime()) + "'))");

        }
        // Selling-store filter inside t1.
        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())) {
            sb.append("and pdo.store_id in (");

            String[] split = vo.getSaleStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
        // Closes t1 and adds the creating store, account and ICD joins, with the active-patient
        // condition, matching the list query.
        sb.append("  GROUP BY     pdo.id    ) t1 ON ppi.id = t1.patient_id  LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id and ppsr. `status` = 1  AND ppsr.is_create_store = 1 LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id and pps.`status`=1  LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person and pai.status=1   LEFT JOIN(  SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames FROM ps_patient_info ppi  LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id  LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id  WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1   GROUP BY ppi.id  ) t3 on t3.id=ppi.id  WHERE  ppi.`status` = 1  ");
        // Authorisation on each order's selling store.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and t1.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "')");
                }
            }
        }
        // Creating-store filter on pps.id.
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append("and pps.id in (");

            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
        // Archive-creator filter on pai.id.
        if (ObjectUtil.isNotEmpty(vo.getAccountId())) {
            sb.append("and pai.id in (");

            String[] split = vo.getAccountId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }

        // One counted row per patient.
        sb.append("GROUP BY ppi.id");
        // Names the derived table for the outer COUNT.
        sb.append(") temp");
    }




    /**
     * Returns per store, patient and drug rows of purchase history, the second-to-last purchase
     * and the latest finished follow-up answers. Runs on the caller's thread.
     */
    public Future<List<PatientOrderStaticsDto>> queryPatientBuyDrugOrderList(Connection connection,
                                                                             List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo) {
        // One DTO per grouped row.
        List<PatientOrderStaticsDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Builds the query through queryAzDotList, the same builder the count uses.
        sb.append(queryPatientBuyDrugOrderListData(userDataAuths, vo));
        // Paging applies only when isPage is set and true; a null isPage returns every row.
        if (ObjectUtil.isNotEmpty(vo.getIsPage()) && vo.getIsPage()) {
            // pageIndex is 1-based; page 2 of size 20 gives " limit 20,20".
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            // The statement already holds every value as a literal.
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // Each row is one store, patient and drug combination.
            while (rs.next()) {
                PatientOrderStaticsDto dto = new PatientOrderStaticsDto();
                // Brand names of the row's stores, deduplicated and joined by commas.
                String brandName = rs.getString("brandName");
                dto.setBrandName(brandName);
                //门店信息
                String storeName = rs.getString("storeName");
                //门店code
                String storeCode = rs.getString("storeCode");
                //患者手机号
                String patientPhone = rs.getString("patientPhone");
                //患者姓名
                String patientName = rs.getString("patientName");
                //药品名称
                String productName = rs.getString("productName");
                //药品code
                String productCode = rs.getString("productCode");
                // Store codes joined by commas, as for storeName.
                dto.setStoreCode(storeCode);
                //适应症数量
                String indication = rs.getString("indication");
                // Indication from the latest finished follow-up record.
                dto.setIndication(indication);
                //首次购药时间
                String firstBuyDrugTime = rs.getString("firstBuyDrugTime");
                //最后一次购药时间
                String lastBuyDrugTime = rs.getString("lastBuyDrugTime");
                // Amount bought in the most recent purchase in range.
                String lastBuyDrugCount = rs.getString("lastBuyDrugCount");
                dto.setLastBuyDrugCount(lastBuyDrugCount);

                // Second most recent distinct purchase time and its amount, taken from all
                // purchases before the end time.
                String lastSecondBuyTime = rs.getString("lastSecondBuyTime");
                dto.setLastSecondBuyTime(lastSecondBuyTime);
                String lastSecondBuyDrugCount = rs.getString("lastSecondBuyDrugCount");
                dto.setLastSecondBuyDrugCount(lastSecondBuyDrugCount);
                //未购药原因
                String noBuyDrugReason = rs.getString("noBuyDrugReason");
                // The free-text reason when the selected reason is 其他 (other), otherwise the
                // selected reason.
                dto.setNoBuyDrugReason(noBuyDrugReason);
                //是否有不良反应
                String isAdverseReactions = rs.getString("isAdverseReactions");
                // 是 (yes) when any listed symptom matches the follow-up's adverse reaction
                // selection, otherwise 否 (no).
                dto.setIsAdverseReactions(isAdverseReactions);
//                腹泻 是/否
                String isDiarrhea = rs.getString("isDiarrhea");
                dto.setIsDiarrhea(isDiarrhea);
//                皮疹 是/否
                String isRash = rs.getString("isRash");
                dto.setIsRash(isRash);
//                皮肤干燥 是/否
                String isDrySkin = rs.getString("isDrySkin");
                dto.setIsDrySkin(isDrySkin);
//                瘙痒 是/否
                String isPruritus = rs.getString("isPruritus");
                dto.setIsPruritus(isPruritus);
//                手足综合征 是/否
                String isParonychia = rs.getString("isParonychia");
                dto.setIsParonychia(isParonychia);
//                口腔粘膜炎 是/否
                String isOralMucositis = rs.getString("isOralMucositis");
                dto.setIsOralMucositis(isOralMucositis);
//                肺部感染 是/否
                String isPulmonary = rs.getString("isPulmonary");
                dto.setIsPulmonary(isPulmonary);
//                发热 是/否
                String isHeating = rs.getString("isHeating");
                dto.setIsHeating(isHeating);
//                间质性肺炎 是/否
                String isInterstitialPneumonia = rs.getString("isInterstitialPneumonia");
                dto.setIsInterstitialPneumonia(isInterstitialPneumonia);
//               白细胞减少 是/否
                String isLeukopenia = rs.getString("isLeukopenia");
                dto.setIsLeukopenia(isLeukopenia);
//                血小板减少 是/否
                String isThrombocytopenia = rs.getString("isThrombocytopenia");
                dto.setIsThrombocytopenia(isThrombocytopenia);
//                中性粒细胞减少 是/否
                String isNeutropenia = rs.getString("isNeutropenia");
                dto.setIsNeutropenia(isNeutropenia);
//                淋巴细胞减少 是/否
                String isLymphopenia = rs.getString("isLymphopenia");
                // Delay reason from the same follow-up record.
                String delayUsedDrugReason = rs.getString("delayUsedDrugReason");
                dto.setDelayUsedDrugReason(delayUsedDrugReason);
                dto.setIsLymphopenia(isLymphopenia);


                dto.setPatientName(patientName);
                dto.setPatientPhone(patientPhone);
                dto.setProductName(productName);
                dto.setProductCode(productCode);
                dto.setFirstBuyDrugTime(firstBuyDrugTime);
                dto.setLastBuyDrugTime(lastBuyDrugTime);
                dto.setStoreName(storeName);
                String isRetch = rs.getString("isRetch");
                dto.setIsRetch(isRetch);

                String isAnemia = rs.getString("isAnemia");
                dto.setIsAnemia(isAnemia);

                String isFatigue = rs.getString("isFatigue");
                dto.setIsFatigue(isFatigue);

                String isHairLoss = rs.getString("isHairLoss");
                dto.setIsHairLoss(isHairLoss);

                String isLevf = rs.getString("isLevf");
                dto.setIsLevf(isLevf);

                String isApr = rs.getString("isApr");
                dto.setIsApr(isApr);
                // Selection stored on the follow-up record.
                String standardMedicalSelect = rs.getString("standardMedicalSelect");
                dto.setStandardMedicalSelect(standardMedicalSelect);

                String isEdema = rs.getString("isEdema");

                String isAllergy = rs.getString("isAllergy");
                String isAstriction = rs.getString("isAstriction");
                dto.setIsEdema(isEdema);
                dto.setIsAllergy(isAllergy);
                dto.setIsAstriction(isAstriction);
                // Order numbers of the group, deduplicated and joined by commas.
                String orderSeq = rs.getString("orderSeq");
                dto.setOrderSeq(orderSeq);
                // The raw adverse reaction selection, unchanged.
                String adverseReactions = rs.getString("adverseReactions");
                dto.setAdverseReactions(adverseReactions);
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils queryPatientBuyDrugOrderList: ", e.getMessage());
            log.info("exception: ", e);

        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryPatientBuyDrugOrderList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryPatientBuyDrugOrderList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future holding the rows.
        return new AsyncResult<>(list);
    }

    /**
     * Counts the rows queryPatientBuyDrugOrderList would return across pages, on the caller's
     * thread.
     */
    public Future<Integer> queryPatientBuyDrugOrderListCount(Connection connection,
                                                             List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo) {
        StringBuilder sb = new StringBuilder();
        // COUNT(1) over the grouped query counts store, patient and drug groups.
        sb.append(" SELECT COUNT(1) as cou FROM (");
        // Uses the same builder as the list, so filters always match.
        queryAzDotList(userDataAuths, vo, sb);
        // Alias for the derived table.
        sb.append(") temp");
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block.
            return new AsyncResult<>(count);

        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils queryPatientBuyDrugOrderListCount: ", e.getMessage());
            log.info("exception: ", e);

        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryPatientBuyDrugOrderListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryPatientBuyDrugOrderListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Reached only after an SQLException, so the count is 0.
        return new AsyncResult<>(count);

    }


    /**
     * Wraps queryAzDotList into a finished string for the list method.
     */
    private String queryPatientBuyDrugOrderListData(List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo) {
        StringBuilder sb = new StringBuilder();
        // Filled in place; no paging is added here.
        queryAzDotList(userDataAuths, vo, sb);
        return sb.toString();
    }




    /**
     * Appends to {@code sb} the StarRocks query listing, per store, patient and drug, the purchase history
     * and the latest finished follow-up, limited to the purchase date range, the user's authorised stores
     * and the optional store and drug filters.
     */
    private void queryAzDotList(List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo, StringBuilder sb) {
        // lastBuyDrugCount: amounts and their purchase times are each concatenated with _, split
        // into arrays, amounts sorted by time ascending, reversed so the newest comes first, and
        // part 1 taken. Amounts 2 at an earlier time and 3 at a later one give [2,3], then [3,2],
        // then "3_2", then 3. With a single element the GROUP_CONCAT value is used directly.
        // Subquery temp takes part 2 of the same sequence over all purchases before the end time
        // for the second-to-last purchase. temp1 picks the follow-up task with the latest
        // update_time per patient and drug. Each symptom column is 是 when the selection matches
        // that text as a regular expression, 否 otherwise, including NULL.
        sb.append(" SELECT " +
                " array_join ( array_distinct ( array_agg ( ppc.pharmaceutical_company_name )), ',' ) AS brandName, " +
                " array_join ( array_distinct ( array_agg ( pdo.order_seq )), ',' ) AS orderSeq, " +
                " array_join ( array_distinct ( array_agg ( pps.store_name )), ',' ) AS storeName, " +
                " array_join ( array_distinct ( array_agg ( pps.store_code )), ',' ) AS storeCode, " +
                " any_value ( ppi.patient_phone ) AS patientPhone, " +
                " any_value ( ppi.patient_name ) AS patientName, " +
                " any_value ( pdpd.drug_name ) AS productName, " +
                " any_value ( pdi.product_code ) AS productCode, " +
                " any_value ( temp1.indication ) AS indication, " +
                " IFNULL( any_value ( ppas.buy_time ), '' ) AS firstBuyDrugTime, " +
                " MAX( " +
                " IFNULL( pdo.pay_time, pdo.create_time )) AS lastBuyDrugTime," +
                "CASE " +
                "     WHEN array_length (" +
                "   array_sortby (" +
                "    split ( GROUP_CONCAT( cast( pdpd.amount AS string ), '_' ), '_' )," +
                "    split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' )" +
                "    )" +
                "    )= 1 THEN" +
                "   GROUP_CONCAT(" +
                "    cast( 0+cast ( cast( pdpd.amount AS DECIMAL ( 32, 5 ) ) AS CHAR ) AS string )) " +
                "ELSE split_part (" +
                "    array_join (" +
                "     REVERSE(" +
                "      array_sortby (" +
                "       split ( GROUP_CONCAT( cast( 0+cast ( cast( pdpd.amount AS DECIMAL ( 32, 5 ) ) AS CHAR ) AS string ), '_' ), '_' )," +
                "       split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' )" +
                "       )" +
                "      )," +
                "     '_'" +
                "     )," +
                "    '_'," +
                "    1" +
                "    )" +
                "   END AS lastBuyDrugCount, " +

                "any_value(temp.lastSecondBuyTime) AS lastSecondBuyTime, " +
                "  any_value(temp.lastSecondBuyDrugCount) AS lastSecondBuyDrugCount, " +

                "( " +
                " CASE WHEN any_value ( temp1.no_buy_drug_select )= '其他' THEN any_value ( temp1.no_buy_drug_reason ) ELSE any_value ( temp1.no_buy_drug_select ) " +
                "END ) AS noBuyDrugReason, " +
                " any_value ( temp1.delay_used_drug_reason ) AS delayUsedDrugReason," +

                "(" +
                "  CASE " +
                "         WHEN ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '腹泻', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '皮疹（痤疮皮疹）', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '皮肤干燥', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '皮肤瘙痒', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '甲沟炎', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '口腔黏膜炎', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '肺部相关症状（咳嗽、呼吸困难）', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '发热', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '间质性肺炎', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '白细胞减少', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '血小板减少', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '中性粒细胞减少', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '淋巴细胞减少', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '恶心呕吐', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '贫血', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '疲乏', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '脱发', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '左心室功能障碍', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '肺部不良反应', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '水肿', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '过敏', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                "     OR ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '便秘', ',', '|' ))= 1 THEN '是' ELSE '否' END )= '是' " +
                " THEN " +
                "     '是' ELSE '否' " +
                "     END " +
                "     ) AS isAdverseReactions, " +
                "    any_value ( temp1.standard_medical_select ) AS standardMedicalSelect, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '腹泻', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isDiarrhea, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '皮疹（痤疮皮疹）', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isRash, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '皮肤干燥', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isDrySkin, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '皮肤瘙痒', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isPruritus, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '甲沟炎', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isParonychia, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '口腔黏膜炎', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isOralMucositis, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '肺部相关症状（咳嗽、呼吸困难）', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isPulmonary, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '发热', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isHeating, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '间质性肺炎', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isInterstitialPneumonia, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '白细胞减少', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isLeukopenia, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '血小板减少', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isThrombocytopenia, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '中性粒细胞减少', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isNeutropenia, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '淋巴细胞减少', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isLymphopenia, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '恶心呕吐', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isRetch, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '贫血', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isAnemia, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '疲乏', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isFatigue, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '脱发', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isHairLoss, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '左心室功能障碍', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isLevf, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '肺部不良反应', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isApr, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '水肿', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isEdema, " +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '过敏', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isAllergy," +
                "    ( CASE WHEN ( any_value ( temp1.adverse_reactions_select ) REGEXP REPLACE ( '便秘', ',', '|' ))= 1 THEN '是' ELSE '否' END ) AS isAstriction," +
                "   any_value ( temp1.adverse_reactions_select ) as adverseReactions " +// 不良反应


                " FROM " +
                "    ps_drug_order pdo " +
                "    INNER JOIN (" +
                "    SELECT" +
                "     pdpd.order_id AS order_id," +
                "     pdpd.drug_id AS drug_id," +
                "     any_value ( pdpd.drug_name ) AS drug_name," +
                "     SUM( pdpd.amount ) AS amount" +
                "     FROM" +
                "     ps_drug_prescription_detail pdpd" +
                "     WHERE" +
                "     pdpd.`status` = 1" +
                "     GROUP BY" +
                "     pdpd.order_id," +
                "     pdpd.drug_id" +
                "     ) pdpd ON pdo.id = pdpd.order_id" +

                "         INNER JOIN ps_patient_split_info ppi ON pdo.patient_split_id = ppi.id" +

                "         LEFT JOIN" +
                "     (SELECT " +
                " IFNULL(  " +
                "  split_part (   " +
                "   array_join (    " +
                "    reverse( " +
                "     array_sort (  " +
                "      array_distinct (" +
                "       array_sort (" +
                "       split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' ))))),    " +
                "    '_' " +
                "    )," +
                "   '_',   " +
                "   2" +
                "   )," +
                "  ''  " +
                " ) AS lastSecondBuyTime," +
                " split_part(  " +
                "  array_join(   " +
                "   REVERSE(    " +
                "    array_sortby(     " +
                "     split ( GROUP_CONCAT( cast( 0+cast ( cast( pdpd.amount AS DECIMAL ( 32, 5 ) ) AS CHAR ) AS string ), '_' ), '_' )," +
                "     split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' )     " +
                "     ))," +
                "   '_'   " +
                "   )," +
                "  '_'," +
                "  2 " +
                " ) AS lastSecondBuyDrugCount," +
                " pdo.store_id,  " +
                " pdo.patient_split_id, " +
                " pdpd.drug_id  " +
                "FROM" +
                " ps_drug_order pdo " +
                " INNER JOIN ( " +
                " SELECT" +
                "  pdpd.order_id AS order_id," +
                "  pdpd.drug_id AS drug_id," +
                "  any_value ( pdpd.drug_name ) AS drug_name," +
                "  SUM( pdpd.amount ) AS amount " +
                "  FROM" +
                "  ps_drug_prescription_detail pdpd " +
                "  WHERE" +
                "  pdpd.`status` = 1  " +
                "  GROUP BY " +
                "  pdpd.order_id," +
                "  pdpd.drug_id " +
                "  ) pdpd ON pdo.id = pdpd.order_id " +
                " WHERE" +
                " pdo.`status` = 1  " +
                "  AND pdo.patient_split_id IS NOT NULL" +
                " and IFNULL(pdo.pay_time,pdo.create_time)<'"+ literal(vo.getBuyDrugEndTime()) +"'" +
                "GROUP BY " +
                " pdo.store_id," +
                " pdo.patient_split_id," +
                " pdpd.drug_id) temp on temp.store_id=pdo.store_id and temp.patient_split_id=pdo.patient_split_id and temp.drug_id=pdpd.drug_id" +

                "    LEFT JOIN ps_patient_store pps ON pps.id = pdo.store_id " +
                "    LEFT JOIN ps_pharmaceutical_company ppc ON ppc.id = pps.pharmaceutical_company_id  " +
                "    LEFT JOIN ps_drug_item pdi ON pdi.id = pdpd.drug_id " +
                "    LEFT JOIN ps_patient_az_statistics ppas ON ppi.id = ppas.patient_id  " +
                "     AND pdo.store_id = ppas.store_id " +
                "     AND ppas.drug_id = pdi.id " +
                "    LEFT JOIN ( " +
                "    SELECT " +
                "     temp.patient_id," +
                "     temp.drug_id," +
                "     temp.followTaskId," +
                "     pcf.indication," +
                "     pcf.no_buy_drug_select," +
                "     pcf.no_buy_drug_reason," +
                "     pcf.adverse_reactions_select," +
                "     pcf.adverse_reactions_reason," +
                "     pcf.delay_used_drug_reason," +
                "     pcf.delay_used_drug_str," +
                "     pcf.standard_medical_select " +
                "     FROM " +
                "     (" +
                "     SELECT " +
                "      (" +
                "      CASE " +
                "                 WHEN array_length (" +
                "         array_sortby ( split ( GROUP_CONCAT( ppft.id, '_' ), '_' ), split ( GROUP_CONCAT( cast( ppft.update_time AS string ), '_' ), '_' ) )" +
                "          )= 1 THEN" +
                "         GROUP_CONCAT( ppft.id ) ELSE split_part (" +
                "          array_join (" +
                "           REVERSE(" +
                "            array_sortby ( split ( GROUP_CONCAT( ppft.id, '_' ), '_' ), split ( GROUP_CONCAT( cast( ppft.update_time AS string ), '_' ), '_' ) )" +
                "            )," +
                "           '_'" +
                "           )," +
                "          '_'," +
                "          1" +
                "          )" +
                "         END" +
                "         ) AS followTaskId," +
                "        ppft.patient_id," +
                "        ppft.drug_id " +
                "        FROM " +
                "        ps_patient_follow_task ppft " +
                "        WHERE " +
                "        ppft.follow_status = 4 " +
                "         AND ppft.STATUS = 1 " +
                "        GROUP BY " +
                "        ppft.patient_id," +
                "        ppft.drug_id " +
                "        ) temp" +
                "       LEFT JOIN ps_condition_followup pcf ON temp.followTaskId = pcf.follow_task_id" +
                "       WHERE" +
                "       pcf.STATUS = 1" +
                "       ) temp1 ON temp1.patient_id = pdo.patient_split_id" +
                "       AND temp1.drug_id = pdpd.drug_id" +
                "          WHERE" +
                "             pdo.`status` = 1" +
                "             AND pdo.patient_split_id IS NOT NULL" +
                "      ");
        // The purchase range tests only create_time, with inclusive BETWEEN, and uses literal's
        // backslash-style escaping.
        sb.append("    and pdo.create_time BETWEEN '" + literal(vo.getBuyDrugStartTime()) + "'and '" + literal(vo.getBuyDrugEndTime()) + "'");

        // Authorised stores as quoted literals on the order's store.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        // Requested stores also restrict the order's store.
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())) {
            sb.append(" and pdo.store_id in ( ");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + literal(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + literal(vo.getStoreIds().get(i)) + "')");
                }
            }
        }
        // Drug ids filter on the joined drug item, so order lines without a matching item drop out
        // when this filter is used.
        if (ObjectUtil.isNotEmpty(vo.getDrugIds())) {
            sb.append(" and pdi.id in ( ");
            for (int i = 0; i < vo.getDrugIds().size(); i++) {
                if (i != vo.getDrugIds().size() - 1) {
                    sb.append("'" + literal(vo.getDrugIds().get(i)) + "',");
                } else {
                    sb.append("'" + literal(vo.getDrugIds().get(i)) + "')");
                }
            }
        }
        // Groups by store, patient and drug, newest patient id first.
        sb.append("GROUP BY " +
                "    pps.id, " +
                "     pdo.patient_split_id, " +
                "             pdpd.drug_id            " +
                " ORDER BY" +
                "             pdo.patient_split_id DESC ");
    }

    /**
     * Renders a value as the content of a single-quoted SQL string literal.
     */
    private static String literal(Object value) {
        // Escapes backslashes by doubling them and single quotes by prefixing a backslash, so
        // O'Neil becomes O\'Neil; null renders as null. The other escape helpers double the quote
        // instead.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }



    //标准用药构造SQL的统一方法
    private String queryLsStandardMedicalData(List<UserDataAuthsVO> userDataAuths , LsStandardMedicationStaticsQo vo) {
        // Builds the standard medication list query, grouped per store and drug when staticFlag is
        // "1" and per drug otherwise.
        StringBuilder sb = new StringBuilder();
        // Brand, store name and code come out as deduplicated comma lists of every store in the
        // group.
        sb.append("SELECT " +
                "    array_join ( array_distinct ( array_agg ( ppc.pharmaceutical_company_name )), ',' ) AS brandName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_name )), ',' ) AS storeName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_code )), ',' ) AS storeCode, " +
                "    any_value ( subquery.drug_name ) as drugName, " +
                "    any_value ( pdi.product_code ) AS productCode, ");

        // In per-store mode the store id is a grouping column and can be selected directly.
        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append("    subquery.store_id AS storeId, ");
        }
        else {
            // In per-drug mode all store ids that sold the drug are joined by commas.
            sb.append("    array_join ( array_distinct ( array_agg ( subquery.store_id )), ',' ) AS storeId, ");
        }

        // A purchase is standard when DATEDIFF to the previous purchase is at most 21 days and
        // non-standard when more. A first purchase has a null prev_pay_time, so DATEDIFF is null
        // and it falls in neither. Purchases on day 0, 15 and 40 give gaps null, 15 and 25, so
        // that patient appears in both lists. averageNum is total amount over distinct patients to
        // one decimal: 30 over 4 gives 7.5. The 12 and 15 thresholds test each purchase line's
        // amount, not a patient's total.
        sb.append("    subquery.drug_id AS drugId, " +
                "    COUNT( DISTINCT subquery.patient_id ) AS peopleNum, " +
                "    array_remove(array_distinct(array_agg (subquery.patient_id)),null) AS pidList, " +
                "    ROUND(SUM( subquery.amount ),1) AS buyAmount, " +
                "    ROUND( SUM( subquery.amount ) / COUNT( DISTINCT subquery.patient_id ), 1 ) AS averageNum, " +

                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) <= 21 THEN subquery.patient_id ELSE null END )),null)) AS standardMedicationNum, " +

                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) > 21 THEN subquery.patient_id ELSE null END )),null)) AS noStandardMedicationNum, " +

                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 12 THEN subquery.patient_id ELSE null END)),null)) greaterThanTwelve, " +

                "    array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) <= 21 THEN subquery.patient_id ELSE null END )),null) AS standardMedicationPidList, " +
                "    array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) > 21 THEN subquery.patient_id ELSE null END )),null) AS noStandardMedicationPidList, " +
                "    array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 12 THEN subquery.patient_id ELSE null END)),null) AS greaterThanTwelvePidList, " +
                "    array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 15 THEN subquery.patient_id ELSE null END)),null) AS greaterThanFifteenPidList, " +
                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 15 THEN subquery.patient_id ELSE null END)),null)) AS greaterThanFifteen" +

                " FROM " +
                "  ( " +
                "  SELECT " +
                "    pdpd.order_id, " +
                "    pdpd.store_id, " +
                "    pdpd.drug_id, " +
                "    pdpd.drug_name, " +
                "    pdo.patient_split_id as patient_id, " +
                "    pdpd.amount, " +
                "    IFNULL( pdo.pay_time, pdo.create_time ) AS pay_time, ");


        // LAG looks for the previous purchase of the same patient and drug, also within the same
        // store in per-store mode, so the gaps match the grouping.
        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id, pdpd.store_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }
        else {
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }

        // The inner query reads all active order lines with a patient id, with no date limit, so
        // LAG can find predecessors earlier than the range.
        sb.append("   FROM " +
                "     ps_drug_prescription_detail pdpd " +
                "    INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id " +
                "    WHERE " +
                "     pdo.`status` = 1 " +
                "      AND pdo.patient_split_id IS NOT NULL " +
                " AND pdo.patient_split_id != '' " +
                "       AND pdpd.`status` = 1 ");

        // Authorised stores filter the order's store as quoted literals.
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        // Requested stores filter the detail's store_id.
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and pdpd.store_id in ( ");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + literal(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + literal(vo.getStoreIds().get(i)) + "')");
                }
            }
        }

        // Requested drugs filter the detail's drug_id.
        if (ObjectUtil.isNotEmpty(vo.getDrugIds())){
            sb.append(" and pdpd.drug_id in ( ");
            for (int i = 0; i < vo.getDrugIds().size(); i++) {
                if (i != vo.getDrugIds().size() - 1) {
                    sb.append("'" + literal(vo.getDrugIds().get(i)) + "',");
                } else {
                    sb.append("'" + literal(vo.getDrugIds().get(i)) + "')");
                }
            }
        }

        // The range is applied after the window, so a purchase just inside it still gets its
        // predecessor from before it.
        sb.append("   ) AS subquery" +
                "      LEFT JOIN ps_patient_store pps ON pps.id = subquery.store_id" +
                "      LEFT JOIN ps_pharmaceutical_company ppc ON ppc.id = pps.pharmaceutical_company_id" +
                "      LEFT JOIN ps_drug_item pdi ON pdi.id = subquery.drug_id ");

        // A null start or end time becomes the text null inside the quotes, since literal
        // goes through String.valueOf.
        sb.append("    WHERE subquery.pay_time  >= '" + literal(vo.getBuyDrugStartTime()) + "'  AND  subquery.pay_time  <= '" + literal(vo.getBuyDrugEndTime()) + "' ");


        // Per-store mode groups by store and drug with no ORDER BY; per-drug mode groups by drug
        // and sorts by drug_id descending.
        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append(" GROUP BY subquery.store_id, subquery.drug_id ");
        }
        else {
            sb.append(" GROUP BY subquery.drug_id ");
            sb.append(" ORDER BY drug_id  DESC ");
        }

        // Returned without paging; the list method adds LIMIT when isPage is true.
        return sb.toString();
    }





    /**
     * Counts the groups of the standard medication list with bound parameters, on the caller's
     * thread.
     */
    public Future<Integer> queryLsStandardMedicalListCount(Connection connection , List<UserDataAuthsVO> userDataAuths , LsStandardMedicationStaticsQo vo) {
        StringBuilder sb = new StringBuilder();
        // The count wraps a copy of the list's select, whose computed columns do not affect the
        // number of groups.
        sb.append(" SELECT COUNT(1) as cou FROM (");
        // Select list as in queryLsStandardMedicalData; only the GROUP BY decides the row count.
        sb.append("SELECT " +
                "    array_join ( array_distinct ( array_agg ( ppc.pharmaceutical_company_name )), ',' ) AS brandName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_name )), ',' ) AS storeName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_code )), ',' ) AS storeCode, " +
                "    any_value ( subquery.drug_name ) as drugName, " +
                "    any_value ( pdi.product_code ) AS productCode, ");

        // staticFlag "1" counts store and drug groups; anything else counts drug groups.
        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append("    subquery.store_id AS storeId, ");
        }
        else {
            sb.append("    array_join ( array_distinct ( array_agg ( subquery.store_id )), ',' ) AS storeId, ");
        }

        // Repeats the list's aggregates, which are kept so the query has the same shape.
        sb.append("    subquery.drug_id AS drugId, " +
                "    COUNT( DISTINCT subquery.patient_id ) AS peopleNum, " +
                "    array_remove(array_distinct(array_agg (subquery.patient_id)),null) AS pidList, " +
                "    ROUND(SUM( subquery.amount ),1) AS buyAmount, " +
                "    ROUND( SUM( subquery.amount ) / COUNT( DISTINCT subquery.patient_id ), 1 ) AS averageNum, " +

                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) <= 21 THEN subquery.patient_id ELSE null END )),null)) AS standardMedicationNum, " +

                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 12 THEN subquery.patient_id ELSE null END)),null)) greaterThanTwelve, " +

                "    array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) <= 21 THEN subquery.patient_id ELSE null END )),null) AS standardMedicationPidList, " +
                "    array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 12 THEN subquery.patient_id ELSE null END)),null) AS greaterThanTwelvePidList, " +
                "    array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 15 THEN subquery.patient_id ELSE null END)),null) AS greaterThanFifteenPidList, " +
                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 15 THEN subquery.patient_id ELSE null END)),null)) AS greaterThanFifteen" +

                " FROM " +
                "  ( " +
                "  SELECT " +
                "    pdpd.order_id, " +
                "    pdpd.store_id, " +
                "    pdpd.drug_id, " +
                "    pdpd.drug_name, " +
                "    pdo.patient_split_id as patient_id, " +
                "    pdpd.amount, " +
                "    IFNULL( pdo.pay_time, pdo.create_time ) AS pay_time, ");


        // LAG partitions follow the same flag as the list query.
        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id, pdpd.store_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }
        else {
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }

        // Same base rows as the list: active orders with a non-empty patient id and active
        // details.
        sb.append("   FROM " +
                "     ps_drug_prescription_detail pdpd " +
                "    INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id " +
                "    WHERE " +
                "     pdo.`status` = 1 " +
                "      AND pdo.patient_split_id IS NOT NULL " +
                " AND pdo.patient_split_id != '' " +
                "     AND pdpd.`status` = 1 ");

        // Placeholder values in statement order: authorised ids, store ids, drug ids, start and
        // end for the inner window, then start and end for the outer range. One authorised id A
        // and one drug D give [A, D, start, end, start, end].
        List<String> params = new ArrayList<>();

        // Each authorised id adds one placeholder and one parameter in the same step, so they
        // cannot drift apart.
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                // String.valueOf renders a null id as null.
                params.add(String.valueOf(userDataAuths.get(i).getId()));
                if (i != userDataAuths.size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }

        // Requested stores filter the detail's store_id.
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and pdpd.store_id in ( ");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                params.add(String.valueOf(vo.getStoreIds().get(i)));
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }

        // Requested drugs filter the detail's drug_id.
        if (ObjectUtil.isNotEmpty(vo.getDrugIds())){
            sb.append(" and pdpd.drug_id in ( ");
            for (int i = 0; i < vo.getDrugIds().size(); i++) {
                params.add(String.valueOf(vo.getDrugIds().get(i)));
                if (i != vo.getDrugIds().size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }

        // Orders up to 21 days before the start are read so that the first purchase in range has a previous one
        sb.append("  and IFNULL( pdo.pay_time, pdo.create_time ) >= DATE_SUB(?, INTERVAL 21 DAY)  ");
        // Start time for DATE_SUB, bound in place of the first of the two inner time placeholders.
        params.add(String.valueOf(vo.getBuyDrugStartTime()));
        // Upper bound of the inner window.
        sb.append("  and IFNULL( pdo.pay_time, pdo.create_time ) <= ?");
        params.add(String.valueOf(vo.getBuyDrugEndTime()));

        // Store, brand and drug item left joins, as in the list query.
        sb.append("   ) AS subquery" +
                "      LEFT JOIN ps_patient_store pps ON pps.id = subquery.store_id" +
                "      LEFT JOIN ps_pharmaceutical_company ppc ON ppc.id = pps.pharmaceutical_company_id" +
                "      LEFT JOIN ps_drug_item pdi ON pdi.id = subquery.drug_id ");

        // The outer range is inclusive at both ends and binds start and end again.
        sb.append("    WHERE subquery.pay_time  >= ?  AND  subquery.pay_time  <= ? ");
        params.add(String.valueOf(vo.getBuyDrugStartTime()));
        params.add(String.valueOf(vo.getBuyDrugEndTime()));


        // Grouping decides what is counted: store and drug pairs, or drugs.
        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append(" GROUP BY subquery.store_id, subquery.drug_id ");
            // The ORDER BY inside the derived table does not change the count.
            sb.append(" ORDER BY store_id, drug_id  DESC ");
        }
        else {
            sb.append(" GROUP BY subquery.drug_id");
        }

        // Alias for the derived table.
        sb.append(")" + " temp");

        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            // Prepared with placeholders; the values are bound just below.
            ps = connection.prepareStatement(querySql);
            // Binds by position from index 1, each value as a string.
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            // Executes the prepared statement with its bound values.
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block.
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils queryLsStandardMedicalListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }




    /**
     * 查询规范用药统计列表
     * @return
     */
    public Future<List<LsStandardMedicationStaticsDto>> queryLsStandardMedicalList(Connection connection,List<UserDataAuthsVO> userDataAuths , LsStandardMedicationStaticsQo vo) {
        // One DTO per group of the standard medication query, with id lists parsed and the
        // standard rate computed. Runs on the caller's thread.
        List<LsStandardMedicationStaticsDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Built by queryLsStandardMedicalData with literals, so nothing is bound.
        sb.append(queryLsStandardMedicalData(userDataAuths ,vo));
        // Paging only when isPage is set and true; pageIndex is 1-based.
        if (ObjectUtil.isNotEmpty(vo.getIsPage()) && vo.getIsPage() == true){
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize()); // 分页
        }
        PreparedStatement ps = null;
        ResultSet rs =  null;
        String querySql = sb.toString();

        try {
            ps = connection.prepareStatement(querySql);
            // Runs the literal statement.
            rs = ps.executeQuery(querySql);

            while (rs.next()){
                // Counts are read as text and stored unchanged.
                LsStandardMedicationStaticsDto dto = new LsStandardMedicationStaticsDto();
                String brandName = rs.getString("brandName");
                dto.setBrandName(brandName);
                String storeName = rs.getString("storeName");
                dto.setStoreName(storeName);
                String storeCode = rs.getString("storeCode");
                dto.setStoreCode(storeCode);
                String drugName = rs.getString("drugName");
                dto.setProductName(drugName);
                String productCode = rs.getString("productCode");
                dto.setProductCode(productCode);
                String drugId = rs.getString("drugId");
                dto.setDrugId(drugId);
                String storeId = rs.getString("storeId");
                dto.setStoreId(storeId);
                // Distinct patients in the group.
                String peopleNum = rs.getString("peopleNum");
                dto.setPeopleNum(peopleNum);
                String buyAmount = rs.getString("buyAmount");
                dto.setBuyAmount(buyAmount);
                String averageNum = rs.getString("averageNum");
                dto.setAvgBuyNum(averageNum);
                String standardMedicationNum = rs.getString("standardMedicationNum");
                dto.setStandardMedicationNum(standardMedicationNum);
                String noStandardMedicationNum = rs.getString("noStandardMedicationNum");
                dto.setNoStandardMedicationNum(noStandardMedicationNum);
                String greaterThanTwelve = rs.getString("greaterThanTwelve");
                dto.setGreaterThanTwelve(greaterThanTwelve);
                String greaterThanFifteen = rs.getString("greaterThanFifteen");
                dto.setGreaterThanFifteen(greaterThanFifteen);
                // Arrays arrive as text such as ["p1","p2"]. Removing brackets and quotes leaves
                // p1,p2, which split turns into a list. An empty array [] leaves an empty string,
                // and split then gives a one-element list holding "".
                String pidListString = rs.getString("pidList");
                // The stripping also removes those characters from inside ids, should any contain
                // them.
                pidListString = pidListString.replace("[", "").replace("]", "").replace("\"", "");
                // Arrays.asList gives a fixed-size list backed by the split array.
                List<String> pidList = Arrays.asList(pidListString.split(","));
                dto.setPidList(pidList);
                String greaterThanTwelvePidListString = rs.getString("greaterThanTwelvePidList");
                greaterThanTwelvePidListString = greaterThanTwelvePidListString.replace("[", "").replace("]", "").replace("\"", "");
                List<String> greaterThanTwelvePidList = Arrays.asList(greaterThanTwelvePidListString.split(","));
                dto.setGreaterThanTwelvePidList(greaterThanTwelvePidList);
                String greaterThanFifteenPidListString = rs.getString("greaterThanFifteenPidList");
                greaterThanFifteenPidListString = greaterThanFifteenPidListString.replace("[", "").replace("]", "").replace("\"", "");
                List<String> greaterThanFifteenPidList = Arrays.asList(greaterThanFifteenPidListString.split(","));
                dto.setGreaterThanFifteenPidList(greaterThanFifteenPidList);
                String standardMedicationPidListString = rs.getString("standardMedicationPidList");
                standardMedicationPidListString = standardMedicationPidListString.replace("[", "").replace("]", "").replace("\"", "");
                List<String> standardMedicationPidList = Arrays.asList(standardMedicationPidListString.split(","));
                dto.setStandardMedicationPidList(standardMedicationPidList);
                String noStandardMedicationPidListString = rs.getString("noStandardMedicationPidList");
                noStandardMedicationPidListString = noStandardMedicationPidListString.replace("[", "").replace("]", "").replace("\"", "");
                // Copied into an ArrayList because the removeAll below needs a resizable list.
                List<String> noStandardMedicationPidList = new ArrayList<>(Arrays.asList(noStandardMedicationPidListString.split(",")));
                // A patient with both a standard and a non-standard gap stays only in the standard
                // list: [a, b] minus [b] leaves [a].
                noStandardMedicationPidList.removeAll(standardMedicationPidList);
                dto.setNoStandardMedicationPidList(noStandardMedicationPidList);
                // The standard count from SQL; array_length of an empty array is 0, so it parses
                // as 0.
                BigDecimal part = new BigDecimal(standardMedicationNum);
                // The denominator is the sum of the two SQL counts, taken before the overlap is
                // removed from the id list.
                BigDecimal total = part.add(new BigDecimal(noStandardMedicationNum));
                // With no counted gaps at all, the rate is reported as 0.00%.
                if (total.compareTo(new BigDecimal("0")) == 0) {
                    dto.setStandardMedicationRate("0.00%");
                } else {
                    // Divided to four decimals with half-up rounding, then scaled to a percentage:
                    // 3 and 1 give 3/4 = 0.7500 and then 75.0000.
                    BigDecimal percentage = part.divide(total, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
                    // Rounded to two decimals with a percent sign: 75.0000 becomes 75.00%.
                    dto.setStandardMedicationRate(percentage.setScale(2, BigDecimal.ROUND_HALF_UP) + "%");
                }
                list.add(dto);
            }

        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils queryLsStandardMedicalList: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the drug rows.
        return new AsyncResult<>(list);
    }

    /**
     * 患者药品购买信息统计列表
     * @param userDataAuths
     * @param vo
     * @return
     */
    public Future<List<LsStandardMedicationPatientStaticsDto>> queryLsStandardMedicalPatientList(Connection connection,List<UserDataAuthsVO> userDataAuths , LsStandardMedicationPatientStaticsQo vo) {
        // One DTO per patient who bought vo's drug in range, with age, stores and purchase
        // history. Runs on the caller's thread.
        List<LsStandardMedicationPatientStaticsDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Built with literals by queryLsStandardMedicalPatientData.
        sb.append(queryLsStandardMedicalPatientData(userDataAuths ,vo));
        // Paging only when isPage is true; pageIndex is 1-based.
        if (ObjectUtil.isNotEmpty(vo.getIsPage())  && vo.getIsPage() == true){
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize()); // 分页
        }
        PreparedStatement ps = null;
        ResultSet rs =  null;
        String querySql = sb.toString();

        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            // Each row is one patient.
            while (rs.next()){
                LsStandardMedicationPatientStaticsDto dto = new LsStandardMedicationPatientStaticsDto();
                String patientName = rs.getString("patientName");
                dto.setPatientName(patientName);
                String patientPhone = rs.getString("patientPhone");
                dto.setPatientPhone(patientPhone);
                String patientSex = rs.getString("patientSex");
                dto.setSex(patientSex);
                String patientBirthday = rs.getString("patientBirthday");
                dto.setBirthday(patientBirthday);
                // The id card takes precedence over the birthday for computing age.
                String patientIdCard = rs.getString("patientIdCard");
                // Age stays 0 when neither source is present or parsing fails.
                int age = 0;
                // DateUtils derives the birth date from the card; any exception is logged and the
                // age stays 0.
                if (StringUtils.isNotEmpty(patientIdCard)){
                    try {
                        Date birthDayFromIdCard = DateUtils.getBirthDayFromIdCard(patientIdCard);
                        age = DateUtils.getAgeByBirthDay(birthDayFromIdCard);
                    }catch (Exception e){
                        log.info("-=-----规范用药详情统计身份证计算年龄解析异常-----");
                    }
                }else if (StringUtils.isNotEmpty(patientBirthday)){
                // The birthday text must be ISO yyyy-MM-dd; LocalDate.parse otherwise throws
                // DateTimeParseException, which is not caught here.
                LocalDate birthday = LocalDate.parse(patientBirthday);
                LocalDate currentDate = LocalDate.now();
                // Whole years between the birthday and today's date.
                age = Period.between(birthday, currentDate).getYears();
                }
                // Stored as text.
                dto.setAge(String.valueOf(age));
                String belongStore = rs.getString("belongStore");
                // Store names arrive as array text and are turned into a plain comma list by
                // stripping brackets and quotes.
                belongStore = belongStore.replace("[", "").replace("]", "").replace("\"", "");
                dto.setBelongStore(belongStore);
                String recordStore = rs.getString("recordStore");
                dto.setRecordStore(recordStore);
                // Login name of the archive-creating account.
                String archivesCreatePerson = rs.getString("archivesCreatePerson");
                dto.setArchivist(archivesCreatePerson);
                String archivesCreateTime = rs.getString("archivesCreateTime");
                dto.setArchivistTime(archivesCreateTime);
                String buyAmount = rs.getString("buyAmount");
                dto.setBuyDrugNum(buyAmount);
                // Most recent purchase time within the range.
                String lastBuyTime = rs.getString("lastBuyTime");
                dto.setLastBuyDrugTime(lastBuyTime);
                // Amount of the line with the latest purchase time, to one decimal.
                String lastBuyAmount = rs.getString("lastBuyAmount");
                dto.setLastBuyDrugCount(lastBuyAmount);
                // Second most recent distinct purchase time in range, or empty.
                String lastSecondBuyTime = rs.getString("lastSecondBuyTime");
                dto.setLastSecondBuyTime(lastSecondBuyTime);
                String firstBuyTime = rs.getString("firstBuyTime");
                dto.setFirstBuyDrugTime(firstBuyTime);
                String lastSecondBuyDrugCount = rs.getString("lastSecondBuyDrugCount");
                dto.setLastSecondBuyDrugCount(lastSecondBuyDrugCount);
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils queryLsStandardMedicalPatientList: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalPatientList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalPatientList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Completed Future with the patient rows.
        return new AsyncResult<>(list);
    }

    /**
     * 获取患者药品购买信息统计总数
     * @param connection
     * @param userDataAuths
     * @param vo
     * @return
     */
    public Future<Integer> queryLsStandardMedicalPatientListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, LsStandardMedicationPatientStaticsQo vo) {
        // Counts patients for the patient purchase list, using bound parameters, on the caller's
        // thread.
        StringBuilder sb = new StringBuilder();
        // 绑定到 SQL 占位符的参数，按出现顺序
        List<String> params = new ArrayList<>();
        // Outer COUNT over one row per patient.
        sb.append(" SELECT COUNT(1) as cou FROM (");
        // Select list as in the list query; it does not affect the count.
        sb.append("SELECT     any_value ( ppi.patient_name ) as patientName,     any_value ( ppi.patient_phone ) as patientPhone,     (CASE any_value ( ppi.patient_sex ) WHEN 1 THEN '男' ELSE '女' END) AS patientSex,     any_value ( ppi.patient_id_card ) AS patientIdCard,     any_value ( ppi.patient_birthday ) AS patientBirthday,     any_value ( CASE WHEN ppsr.is_create_store = 1 THEN pps.store_name END ) AS recordStore,     array_remove(array_distinct(array_agg ( pps.store_name )),null) as belongStore,     any_value ( pai.login_name ) AS archivesCreatePerson,     any_value ( ppi.archives_create_time ) AS archivesCreateTime,     MAX( DISTINCT ( IFNULL( pdo.pay_time, pdo.create_time ))) AS lastBuyTime,     ROUND(max_by ( pdpd.amount, IFNULL( pdo.pay_time, pdo.create_time )),1) AS lastBuyAmount,     any_value ( temp.first_buy_time) AS firstBuyTime,     ROUND(SUM( pdpd.amount ),1) AS buyAmount,      " +
                " IFNULL(         split_part (           array_join (             reverse(               array_sort (                 array_distinct (                   array_sort (                   split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' ))))),             '_'            ),           '_',           2          ),         ''        ) AS lastSecondBuyTime,      " +
                " ROUND(split_part (         array_join (           REVERSE(             array_sortby (               split ( GROUP_CONCAT( cast( cast( pdpd.amount AS DECIMAL ( 32, 1 ) ) AS string ), '_' ), '_' ),               split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' )              )),           '_'          ),         '_',         2        ),1) AS lastSecondBuyDrugCount ");
        // Here the store registration join is direct rather than the per-patient reg subquery of
        // the list, but grouping by ppi.id still makes one row per patient, so the count matches.
        sb.append("FROM    ps_patient_split_info ppi   INNER JOIN ps_drug_order pdo ON ppi.id = pdo.patient_split_id    INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id    LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person    LEFT JOIN  ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id  AND ppsr.patient_type = 1    LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id " +
                "    LEFT JOIN (     SELECT        pdo.patient_split_id AS patient_id,        MIN( IFNULL( pdo.pay_time, pdo.create_time )) AS first_buy_time     FROM        ps_drug_prescription_detail pdpd        INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id      WHERE        pdo.`status` = 1        AND pdpd.`status` = 1 " +
                "        AND pdpd.drug_id =  ?");
        // First parameter: the drug id inside the first-purchase subquery.
        params.add(String.valueOf(vo.getDrugId()));
        //按门店筛选
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())) {
            // The optional store filter inside the subquery comes next in the parameter order.
            sb.append("       AND pdpd.store_id in ( ");
            for (int i = 0 ; i < vo.getStoreIds().size() ; i ++){
                if (i != vo.getStoreIds().size() -1){
                    sb.append("?,");
                }else {
                    sb.append("?)");
                }
                // Each placeholder and its value are added together, keeping the order.
                params.add(String.valueOf(vo.getStoreIds().get(i)));
            }
        }
        // Outer conditions bind the drug id again, then start and end.
        sb.append("    GROUP BY pdo.patient_split_id ) temp ON temp.patient_id = ppi.id " +
                "WHERE   pdo.`status` = 1    AND pdpd.`status` = 1    " +
                "AND pdpd.drug_id =  ?  " +
                "AND IFNULL( pdo.pay_time, pdo.create_time ) >= ?   " +
                "AND IFNULL( pdo.pay_time, pdo.create_time ) <= ? ");
        // Parameters so far: drug, subquery stores, drug, start, end.
        params.add(String.valueOf(vo.getDrugId()));
        params.add(String.valueOf(vo.getBuyDrugStartTime()));
        params.add(String.valueOf(vo.getBuyDrugEndTime()));
        //用户查看权限
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            // Authorised stores on the order's store follow the range.
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1){
                    sb.append("?,");
                }else {
                    sb.append("?)");
                }
                params.add(String.valueOf(userDataAuths.get(i).getId()));
            }
        }
        //按门店筛选
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())) {
            // The store filter is repeated for the outer rows, adding the same ids a second time.
            sb.append(" AND pdpd.store_id in ( ");
            for (int i = 0 ; i < vo.getStoreIds().size() ; i ++){
                if (i != vo.getStoreIds().size() -1){
                    sb.append("?,");
                }else {
                    sb.append("?)");
                }
                params.add(String.valueOf(vo.getStoreIds().get(i)));
            }
        }
        // Restricts to the given patient ids, for example those chosen from a standard medication
        // id list.
        if (ObjectUtil.isNotEmpty(vo.getPidList())) {
            sb.append(" AND ppi.id in ( ");
            for (int i = 0 ; i < vo.getPidList().size() ; i ++){
                if (i != vo.getPidList().size() -1){
                    sb.append("?,");
                }else {
                    sb.append("?)");
                }
                params.add(String.valueOf(vo.getPidList().get(i)));
            }
        }
        // Exact-match filters on name, phone and id card follow in this order.
        if (ObjectUtil.isNotEmpty(vo.getPatientName())) {
            sb.append(" AND ppi.patient_name = ?");
            params.add(String.valueOf(vo.getPatientName()));
        }
        if (ObjectUtil.isNotEmpty(vo.getPatientPhone())) {
            sb.append(" AND ppi.patient_phone = ?");
            params.add(String.valueOf(vo.getPatientPhone()));
        }
        if (ObjectUtil.isNotEmpty(vo.getPatientIdCard())) {
            sb.append(" AND ppi.patient_id_card = ?");
            params.add(String.valueOf(vo.getPatientIdCard()));
        }
        // One row per patient; the ORDER BY inside the derived table does not change the count.
        sb.append(" GROUP BY ppi.id ");
        sb.append(" ORDER BY ppi.id ");
        // Alias for the derived table.
        sb.append(") temp");

        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();

        try {
            // Prepared with placeholders.
            ps = connection.prepareStatement(querySql);
            // Binds all values as strings from index 1.
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            // Executes with the bound values.
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksStatisticsUtils queryLsStandardMedicalPatientListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalPatientListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalPatientListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Reached only after an SQLException, so the count is 0.
        return new AsyncResult<>(count);
    }


    /**
     * Builds the patient purchase query for one drug in a time range, with literals escaped by
     * literal.
     */
    private String queryLsStandardMedicalPatientData(List<UserDataAuthsVO> userDataAuths, LsStandardMedicationPatientStaticsQo vo){
        StringBuilder sb = new StringBuilder();
        // lastBuyTime is the latest purchase time in range, and lastBuyAmount is the amount of the
        // line at that time through max_by. lastSecondBuyTime sorts the distinct times, reverses
        // them and takes part 2, with IFNULL giving ''. lastSecondBuyDrugCount sorts amounts by
        // time, reverses them and takes part 2: amounts 1, 2 and 3 in time order give 3_2_1 and so
        // 2.
        sb.append("SELECT     any_value ( ppi.patient_name ) as patientName,     any_value ( ppi.patient_phone ) as patientPhone,     (CASE any_value ( ppi.patient_sex ) WHEN 1 THEN '男' ELSE '女' END) AS patientSex,     any_value ( ppi.patient_id_card ) AS patientIdCard,     any_value ( ppi.patient_birthday ) AS patientBirthday,     any_value ( reg.recordStore ) AS recordStore,     array_remove(array_distinct(any_value ( reg.belongStore )),null) as belongStore,     any_value ( pai.login_name ) AS archivesCreatePerson,     any_value ( ppi.archives_create_time ) AS archivesCreateTime,     MAX( DISTINCT ( IFNULL( pdo.pay_time, pdo.create_time ))) AS lastBuyTime,     ROUND(max_by ( pdpd.amount, IFNULL( pdo.pay_time, pdo.create_time )),1) AS lastBuyAmount,     any_value ( temp.first_buy_time) AS firstBuyTime,     ROUND(SUM( pdpd.amount ),1) AS buyAmount,       IFNULL(         split_part (           array_join (             reverse(               array_sort (                 array_distinct (                   array_sort (                   split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' ))))),             '_'            ),           '_',           2          ),         ''        ) AS lastSecondBuyTime,       ROUND(split_part (         array_join (           REVERSE(             array_sortby (               split ( GROUP_CONCAT( cast( cast( pdpd.amount AS DECIMAL ( 32, 1 ) ) AS string ), '_' ), '_' ),               split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' )              )),           '_'          ),         '_',         2        ),1) AS lastSecondBuyDrugCount ");
        // The temp subquery has no date range, so first_buy_time is the patient's earliest
        // purchase of this drug at any time. The reg subquery gives one row per patient, so a
        // patient registered in several stores has each purchase line counted once.
        sb.append("FROM    ps_patient_split_info ppi   INNER JOIN ps_drug_order pdo ON ppi.id = pdo.patient_split_id    INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id    LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person    LEFT JOIN ( SELECT ppsr.patient_id, any_value ( CASE WHEN ppsr.is_create_store = 1 THEN pps.store_name END ) AS recordStore, array_agg ( pps.store_name ) AS belongStore FROM ps_patient_store_reg ppsr LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id WHERE ppsr.patient_type = 1 GROUP BY ppsr.patient_id ) reg ON reg.patient_id = ppi.id     LEFT JOIN (     SELECT        pdo.patient_split_id AS patient_id,        MIN( IFNULL( pdo.pay_time, pdo.create_time )) AS first_buy_time     FROM        ps_drug_prescription_detail pdpd        INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id      WHERE        pdo.`status` = 1        AND pdpd.`status` = 1         AND pdpd.drug_id =  '"+ literal(vo.getDrugId()) +"'");
        // The store filter inside the first-purchase subquery limits first_buy_time to those
        // stores.
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())) {
            sb.append("       AND pdpd.store_id in ( ");
            for (int i = 0; i < vo.getStoreIds().size(); i ++ ) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'"+ literal(vo.getStoreIds().get(i)) + "',");
                }else{
                    sb.append("'"+ literal(vo.getStoreIds().get(i)) + "')");
                }
            }
        }
        // The outer range tests pay time, falling back to create time, inclusive at both ends, for
        // the same drug.
        sb.append("    GROUP BY pdo.patient_split_id ) temp ON temp.patient_id = ppi.id WHERE   pdo.`status` = 1    AND pdpd.`status` = 1    AND pdpd.drug_id =  '"+ literal(vo.getDrugId()) +"'  AND IFNULL( pdo.pay_time, pdo.create_time ) >= '"+literal(vo.getBuyDrugStartTime())+"'   AND IFNULL( pdo.pay_time, pdo.create_time ) <= '"+literal(vo.getBuyDrugEndTime())+"' ");
        // Authorised stores on the order's store.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "',");
                }else{
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "')");
                }
            }
        }
        // Requested stores filter the outer rows on the detail's store_id.
        if(ObjectUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" AND pdpd.store_id in ( " );
            for(int i=0; i<vo.getStoreIds().size(); i++){
                if(i != vo.getStoreIds().size() - 1){
                    sb.append("'" + literal(vo.getStoreIds().get(i)) + "',");
                }else{
                    sb.append("'" + literal(vo.getStoreIds().get(i))  + "')");
                }
            }

        }
        // Optional patient id list.
        if(ObjectUtil.isNotEmpty(vo.getPidList())){
            sb.append(" AND ppi.id in ( " );
            for(int i=0; i<vo.getPidList().size(); i++){
                if(i != vo.getPidList().size() - 1){
                    sb.append("'" + literal(vo.getPidList().get(i)) + "',");
                }else{
                    sb.append("'" + literal(vo.getPidList().get(i))  + "')");
                }
            }
        }

        // Exact match on name; phone and id card below are exact matches too.
        if(ObjectUtil.isNotEmpty(vo.getPatientName())){
            sb.append(" AND ppi.patient_name = '" + literal(vo.getPatientName()) + "'");
        }

        if(ObjectUtil.isNotEmpty(vo.getPatientPhone())){
            sb.append(" AND ppi.patient_phone = '" + literal(vo.getPatientPhone()) + "'");
        }
        if(ObjectUtil.isNotEmpty(vo.getPatientIdCard())){
            sb.append(" AND ppi.patient_id_card = '" + literal(vo.getPatientIdCard()) + "'");
        }
        // One row per patient.
        sb.append(" GROUP BY ppi.id ");
        // Ordering by patient id keeps pages stable.
        sb.append(" ORDER BY ppi.id ");
        return sb.toString();
    }


    // 标准用药人数及购买率统计数据
    public Future<LsStandardMedicationStaticsDpVo> queryLsStandardMedicalListnew(Connection connection, LsStandardMedicationStaticsQo vo) {
        // Computes overall standard medication figures for the selected stores and drugs as a
        // single DTO, with bound parameters and no authorisation filter. Runs on the caller's
        // thread.
        LsStandardMedicationStaticsDpVo dto = new LsStandardMedicationStaticsDpVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The SQL and the binder must agree on placeholder order: stores, drugs, start, end.
            String querySql = queryLsStandardMedicalListSql(vo);
            ps = connection.prepareStatement(querySql);
            // Binds the values in exactly that order.
            bindLsStandardMedicalListParams(ps, vo);
            // Executes the prepared statement.
            rs = ps.executeQuery();
            // The query has no GROUP BY, so at most one row comes back.
            while (rs.next()){
                /** 购买率相关计算结果 */
                String peopleNum = rs.getString("peopleNum");
                // Distinct patients with purchases in range.
                dto.setPeopleNum(peopleNum);
                String averageNum = rs.getString("averageNum");
                dto.setAvgBuyNum(averageNum);
                String standardMedicationNum = rs.getString("standardMedicationNum");
                dto.setStandardMedicationNum(standardMedicationNum);
                String noStandardMedicationNum = rs.getString("noStandardMedicationNum");
                dto.setNoStandardMedicationNum(noStandardMedicationNum);
                String greaterThanTwelve = rs.getString("greaterThanTwelve");
                dto.setGreaterThanTwelve(greaterThanTwelve);
                String greaterThanFifteen = rs.getString("greaterThanFifteen");
                dto.setGreaterThanFifteen(greaterThanFifteen);
                // 标准用药率
                // With no purchase in range both counts come back null and are taken as 0.
                BigDecimal part = new BigDecimal(StringUtils.defaultIfEmpty(standardMedicationNum, "0"));
                // The denominator is the sum of the two SQL counts.
                BigDecimal total = part.add(new BigDecimal(StringUtils.defaultIfEmpty(noStandardMedicationNum, "0")));
                // No counted gaps gives a rate of "0".
                if(total.compareTo(new BigDecimal("0"))==0){
                    // Unlike the list method, the rate here is a fraction without a percent sign.
                    dto.setStandardMedicationRate("0");
                }else {
                    // Divided to four decimals half-up: 3 and 1 give 0.7500.
                    BigDecimal percentage = part.divide(total, 4,BigDecimal.ROUND_HALF_UP);
                    // Scaled to two decimals: 0.7500 becomes "0.75".
                    dto.setStandardMedicationRate(percentage.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                }
            }
        } catch (SQLException throwables) {
            log.error("StarRocksStatisticsUtils queryLsStandardMedicalListnew: ",throwables.getMessage());
            log.info("exception: ",throwables);
        }finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException throwables) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalListnew: ",throwables.getMessage());
                log.info("exception: ",throwables);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException throwables) {
                log.error("StarRocksStatisticsUtils queryLsStandardMedicalListnew: ",throwables.getMessage());
                log.info("exception: ",throwables);
            }
        }
        // Completed Future with the summary; its fields stay unset on failure.
        return new AsyncResult<>(dto);
    }
    //计算标准用药人数
    private String queryLsStandardMedicalListSql(LsStandardMedicationStaticsQo vo){
        // Builds the summary query, one aggregate row over all matching purchase lines, with
        // placeholders for stores, drugs and the range.
        StringBuilder sb = new StringBuilder();
        // LAG is partitioned by patient and drug only, and the inner query has no date limit, so
        // gaps can reach back before the range. The thresholds and the 21-day rule are the same as
        // in the list query.
        sb.append("SELECT " +
                "    COUNT( DISTINCT subquery.patient_id ) AS peopleNum, " +
                "    ROUND( SUM( subquery.amount ) / COUNT( DISTINCT subquery.patient_id ), 1 ) AS averageNum, " +
                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) <= 21 THEN subquery.patient_id ELSE null END )),null)) AS standardMedicationNum, " +
                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN DATEDIFF( subquery.pay_time, subquery.prev_pay_time ) > 21 THEN subquery.patient_id ELSE null END )),null)) AS noStandardMedicationNum, " +
                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 12 THEN subquery.patient_id ELSE null END)),null)) greaterThanTwelve, " +
                "    array_length(array_remove(array_distinct(array_agg (CASE WHEN subquery.amount >= 15 THEN subquery.patient_id ELSE null END)),null)) AS greaterThanFifteen " +
                "FROM " +
                "  ( " +
                "  SELECT " +
                "    pdpd.order_id, " +
                "    pdpd.store_id, " +
                "    pdpd.drug_id, " +
                "    pdpd.drug_name, " +
                "    pdo.patient_split_id as patient_id, " +
                "    pdpd.amount, " +
                "    IFNULL( pdo.pay_time, pdo.create_time ) AS pay_time, " +
                "    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  " +
                "   FROM " +
                "     ps_drug_prescription_detail pdpd " +
                "    INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id " +
                "    WHERE " +
                "     pdo.`status` = 1 " +
                "      AND pdo.patient_split_id IS NOT NULL " +
                " AND pdo.patient_split_id != '' " +
                "       AND pdpd.`status` = 1 ");

        // One placeholder per requested store, on the detail's store_id.
        if(ObjectUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and pdpd.store_id in ( " );
            for(int i=0; i<vo.getStoreIds().size(); i++){
                if(i != vo.getStoreIds().size() - 1){
                    sb.append("?,");
                }else{
                    sb.append("?)");
                }
            }

        }
        // One placeholder per requested drug, after the stores.
        if(ObjectUtil.isNotEmpty(vo.getDrugIds())){
            sb.append(" and pdpd.drug_id in ( ");
            for(int i=0; i<vo.getDrugIds().size(); i++){
                if(i != vo.getDrugIds().size() - 1){
                    sb.append("?,");
                }else{
                    sb.append("?)");
                }
            }
        }
        // Closes the windowed subquery.
        sb.append("   ) AS subquery");
        // Left joins to store, brand and drug item; the summary reads no columns from them.
        sb.append(
                "      LEFT JOIN ps_patient_store pps ON pps.id = subquery.store_id " +
                "     LEFT JOIN ps_pharmaceutical_company ppc ON ppc.id = pps.pharmaceutical_company_id " +
                "     LEFT JOIN ps_drug_item pdi ON pdi.id = subquery.drug_id ");
        // The last two placeholders are the inclusive range, applied after the window.
        sb.append("    WHERE subquery.pay_time  >= ?  AND  subquery.pay_time  <= ? ");
        // The returned text expects exactly stores + drugs + 2 parameters.
        return sb.toString();
    }

    /**
     * Binds the summary query's parameters in placeholder order.
     */
    private void bindLsStandardMedicalListParams(PreparedStatement ps, LsStandardMedicationStaticsQo vo) throws SQLException {
        // JDBC indexes start at 1 and advance once per bound value.
        int index = 1;
        // Stores first; two stores and one drug give store indexes 1 and 2, drug index 3, start 4
        // and end 5.
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())) {
            for (Object storeId : vo.getStoreIds()) {
                ps.setString(index++, String.valueOf(storeId));
            }
        }
        if (ObjectUtil.isNotEmpty(vo.getDrugIds())) {
            for (Object drugId : vo.getDrugIds()) {
                ps.setString(index++, String.valueOf(drugId));
            }
        }
        // Start time, rendered as null text if absent.
        ps.setString(index++, String.valueOf(vo.getBuyDrugStartTime()));
        // End time binds the last placeholder.
        ps.setString(index, String.valueOf(vo.getBuyDrugEndTime()));
    }
}
