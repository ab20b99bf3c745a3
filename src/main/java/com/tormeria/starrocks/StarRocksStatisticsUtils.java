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

/**
 * Asynchronous queries that build and run StarRocks SQL for staff statistics,
 * including paged and counted variants.
 */
@Component
public class StarRocksStatisticsUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /**
     * 创建的患者总数
     */
    @Async
    public Future<List<StaffStatisticsListDto>> getAsyncPatientStaffStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        // This holds at most one totals row; on a SQL error it is returned empty.
        List<StaffStatisticsListDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // The outer sums collapse the per-staff rows into a single totals row. With no matching
        // rows the sums are NULL, and getInt reads them as 0.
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
        // One placeholder per data-auth entry; getQueryParams adds one id per entry in the same
        // order.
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
        // When both lists are given, a store must appear in both the data-auth list and the chosen
        // store ids.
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
            sb.append(" and pai.login_name LIKE ? ");
        }
        // One row per staff member who created the archive. Store, role and org values are
        // therefore picked with any_value and may come from any of that staff member's rows.
        sb.append(
                "    group by " +
                        "        ppi.archives_create_person ");
        // "where 1=1" lets the optional store name filter always start with AND.
        sb.append(
                ") temp where 1=1 ");

        if (StringUtils.isNotEmpty(vo.getSearchContent())) {
            sb.append(" AND temp.storeName LIKE ? ");
        }
        sb.append(" order by ");
        if ("1".equals(vo.getSortAllPatient())) {
            sb.append(" patientCountList desc ");
        }
        if ("2".equals(vo.getSortAllPatient())) {
            sb.append(" patientCountList asc ");
        }
        if ("1".equals(vo.getAddSortAllPatient())) {
            sb.append(" addPatientCountList desc ");
        }
        if ("2".equals(vo.getAddSortAllPatient())) {
            sb.append(" addPatientCountList asc ");
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        List<String> params = getQueryParams(userDataAuths, vo);
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                StaffStatisticsListDto dto = new StaffStatisticsListDto();
                int patientCountList = rs.getInt("patientCountList");
                int addPatientCountList = rs.getInt("addPatientCountList");

                dto.setPatientCountList(patientCountList);
                dto.setAddPatientCountList(addPatientCountList);
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getAsyncPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getAsyncPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getAsyncPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * 员工创建的患者统计（分页）
     */
    @Async
    public Future<List<StaffStatisticsListDto>> getPatientStaffStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        List<StaffStatisticsListDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // The limit is appended after the order by, so pages follow the chosen sort.
        sb.append(getPatientStaffStatisticsData(userDataAuths, vo));
        // pageIndex starts at 1; pageIndex 3 with pageSize 10 gives offset 20, so the query ends
        // in "limit 20,10".
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // The offset and size are written into the SQL text rather than bound, so getQueryParams
        // adds nothing for them.
        sb.append(" limit "+firstIndex+","+vo.getPageSize());

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        List<String> params = getQueryParams(userDataAuths, vo);
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                StaffStatisticsListDto dto = new StaffStatisticsListDto();
                String staffName = rs.getString("staffName");
                String storeName = rs.getString("storeName");
                String role = rs.getString("role");
                int patientCountList = rs.getInt("patientCountList");
                int addPatientCountList = rs.getInt("addPatientCountList");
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
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * Builds the grouped per-staff query without a limit, so the paged list and the total count
     * share the same filters and the same placeholder order.
     */
    private String getPatientStaffStatisticsData(List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        StringBuffer sb = new StringBuffer();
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
        // Left joins keep staff rows that have no organisation link; their org columns are null.
        sb.append(" \tLEFT  JOIN  ps_patient_org_store_reg AS pposr ON ( pposr.store_id=ppsr.store_id ) ");
        sb.append(" \tAND ( pposr.STATUS = 1 ) ");
        // Takes the third element from the end of the comma-separated org_id, since StarRocks
        // array subscripts start at 1 after reversing; for "1,2,3,4" the row joins to org "2".
        // Lists with fewer than three elements give no match, so orgId and orgName come back null.
        sb.append(" \tLEFT  JOIN  ps_patient_org AS ppo ON ( ppo.id = reverse(split(pposr.org_id,','))[3]) ");
        sb.append(" \tAND ( ppo.STATUS = 1 ) ");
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
            sb.append(" and pai.login_name LIKE ? ");
        }
        sb.append(
                "    group by " +
                        "        ppi.archives_create_person ");
        sb.append(
                ") temp where 1=1 ");

        // This filter runs after grouping, so it matches the single store name picked for each
        // staff row, not every store that staff member used.
        if (StringUtils.isNotEmpty(vo.getSearchContent())) {
            sb.append(" AND temp.storeName LIKE ? ");
        }
        sb.append(" order by ");
        if ("1".equals(vo.getSortAllPatient())) {
            sb.append(" patientCountList desc ");
        }
        if ("2".equals(vo.getSortAllPatient())) {
            sb.append(" patientCountList asc ");
        }
        if ("1".equals(vo.getAddSortAllPatient())) {
            sb.append(" addPatientCountList desc ");
        }
        if ("2".equals(vo.getAddSortAllPatient())) {
            sb.append(" addPatientCountList asc ");
        }
        return sb.toString();
    }

    /**
     * 员工创建的患者统计总条数
     */
    @Async
    public Future<Integer> getPatientStaffStatisticsCount(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        StringBuffer sb = new StringBuffer();
        // Wrapping the paged query adds no placeholders, so the same parameter list binds
        // unchanged.
        sb.append("select count(1) cou from (");

        sb.append(getPatientStaffStatisticsData(userDataAuths, vo));

        sb.append(" ) temp");
        // Stays 0 when the query fails or returns no row.
        Integer count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        List<String> params = getQueryParams(userDataAuths, vo);
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // The finally block still runs after this return and closes the statement and result
            // set.
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

    /**
     * Collects the statement parameters in the order of the placeholders of the statistics queries.
     */
    private static List<String> getQueryParams(List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo) {
        // The order must match the placeholders as they appear in the SQL: the two create_time
        // bounds in the select list, then the data-auth store ids, then the chosen store ids, then
        // the staff pattern, then the store name pattern. Each condition here mirrors the
        // condition that appended the matching placeholders.
        List<String> params = new ArrayList<>();
        // The start and end times are bound as strings, and the database compares them against
        // create_time.
        params.add(String.valueOf(vo.getStartTime()));
        params.add(String.valueOf(vo.getEndTime()));
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            for (UserDataAuthsVO auth : userDataAuths) {
                params.add(String.valueOf(auth.getId()));
            }
        }
        if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
            for (Object storeId : vo.getStoreIds()) {
                params.add(String.valueOf(storeId));
            }
        }
        if (StringUtils.isNotEmpty(vo.getSearchStaff())) {
            // The pattern is a contains match; a % or _ typed by the user also acts as a wildcard.
            params.add("%" + vo.getSearchStaff() + "%");
        }
        if (StringUtils.isNotEmpty(vo.getSearchContent())) {
            params.add("%" + vo.getSearchContent() + "%");
        }
        return params;
    }

    /**
     * Binds the given values to the statement placeholders in order.
     */
    private static void bindParams(PreparedStatement ps, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            // JDBC placeholder indexes start at 1.
            ps.setString(i + 1, params.get(i));
        }
    }

}
