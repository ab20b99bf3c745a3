/*
 * Builds SQL text for two StarRocks list views and one prescription table, runs it over a
 * caller-supplied JDBC Connection, and maps the rows into response DTOs. Each list method has a
 * count method that wraps the same private query builder as a subquery, so a total and its page
 * apply the same filters. Redis is read both while building the manage-list SQL (exclusion and
 * status id lists) and while mapping rows (a per-prescription status override). The public query
 * methods are @Async and hand back a Future; dataPageFilter pages an already-loaded list in
 * memory, which suits the 100-row batch that queryDrugMainList fetches when the request asks for
 * caching. Statements and result sets are closed here, while the connection is left open for the
 * caller.
 */
package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.tormeria.dto.GetMainListByManageResponseDto;
import com.tormeria.dto.PrescriptionAppletListResponseDto;
import com.tormeria.utils.DateUtils;
import com.tormeria.utils.RedisUtil;
import com.tormeria.vo.GetMainListAppletRequestVO;
import com.tormeria.vo.UserDataAuthsVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * StarRocks 处方列表查询
 **/
@Component
public class StarRocksPresUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksPresUtils.class);

    /**
     * Redis access for the status override read per row and for the id lists that add NOT IN and
     * IN clauses to the manage-list query.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 转义拼接进 SQL 字符串字面量的值
     */
    private static String escapeSql(String value) {
        // A null value comes back unchanged, so whatever the caller concatenates decides how it
        // appears in the SQL.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added before each quote would be doubled again. For example, a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 小程序查询列表
     */
    @Async
    public Future<List<PrescriptionAppletListResponseDto>> queryDrugMainListByApplet(Connection connection, GetMainListAppletRequestVO vo) {
        List<PrescriptionAppletListResponseDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // The builder's SQL already ends with ORDER BY, so the paging clause can be appended
        // directly after it.
        sb.append(getDrugMainListDataByApplet(vo));
        // pageIndex is 1-based: pageIndex 3 with pageSize 10 gives offset 20, which returns rows
        // 21 to 30 of the ordered result.
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            // Each call creates its own Statement on the shared connection and closes it in the
            // finally block.
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                PrescriptionAppletListResponseDto dto = new PrescriptionAppletListResponseDto();
                String pdpre_id = rs.getString("pdpre_id");
                Date pdpre_prescriptionInputTime = rs.getDate("pdpre_prescriptionInputTime");
                String pdpre_prescriptionData = rs.getString("pdpre_prescriptionData");
                String pdpre_presHospitalName = rs.getString("pdpre_presHospitalName");
                String pdpre_presDeptName = rs.getString("pdpre_presDeptName");
                String pdpre_presDoctorName = rs.getString("pdpre_presDoctorName");
                String drugNames = rs.getString("drugNames");
                String diagnosis = rs.getString("diagnosis");
                String storeName = rs.getString("storeName");

                dto.setDrugPrescriptionId(pdpre_id);
                dto.setPrescriptionInputTime(pdpre_prescriptionInputTime);
                dto.setPrescriptionData(pdpre_prescriptionData);
                dto.setPresHospitalName(pdpre_presHospitalName);
                dto.setPresDeptName(pdpre_presDeptName);
                dto.setPresDoctorName(pdpre_presDoctorName);
                dto.setDrugNames(drugNames);
                dto.setDiagnosis(diagnosis);
                dto.setStoreName(storeName);
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPresUtils queryDrugMainListByApplet: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            // Each close has its own try, so a failure closing the statement does not stop the
            // result set from being closed.
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainListByApplet: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainListByApplet: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Wrapping the list in AsyncResult lets a caller that invoked this through Spring's async
        // proxy wait for it with Future.get.
        return new AsyncResult<>(list);
    }


    /**
     * 小程序查询列表总数
     */
    @Async
    public Future<String> queryDrugMainListCountByApplet(Connection connection, GetMainListAppletRequestVO vo) {
        StringBuffer sb = new StringBuffer();
        // The applet list query becomes a subquery, so the count applies exactly the same patient
        // filter without the limit and offset.
        sb.append("select count(1) cou from (");
        sb.append(getDrugMainListDataByApplet(vo));
        sb.append(" ) temp");
        // The string "0" is what comes back when no row is read or the query throws.
        String count = "0";
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                // count(1) yields a single row; the value is read as text, not as a number.
                count = rs.getString("cou");
            }
            // Returning inside the try still runs the finally block, so both closes happen before
            // the Future reaches the caller.
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPresUtils queryDrugMainListCountByApplet: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainListCountByApplet: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainListCountByApplet: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }


    /**
     * 小程序列表查询数据
     */
    private String getDrugMainListDataByApplet(GetMainListAppletRequestVO vo) {
        // The applet list is read straight from prescription_applet_list_mv; the caller adds
        // limit/offset or wraps it for counting.
        StringBuffer sb = new StringBuffer("SELECT * from prescription_applet_list_mv palm ");
        sb.append(" where 1 = 1 ");

        // With a patient id, only that patient's rows are listed; without one, every row whose
        // patientName is not null is listed.
        if (StringUtils.isNotEmpty(vo.getPatientId())) {
            sb.append(" AND palm.patientId = '" + escapeSql(vo.getPatientId()) + "' ");
        } else {
            sb.append(" AND palm.patientName is not null ");
        }

        // ORDER BY stays last so that callers can append limit/offset after it or nest the whole
        // text inside a count.
        sb.append(" ORDER BY palm.createTime DESC ");
        return sb.toString();
    }

    /**
     * 药房列表首页查询列表 star rocks 查询 view
     */
    @Async
    public Future<List<GetMainListByManageResponseDto>> queryDrugMainList(Connection connection, List<UserDataAuthsVO> userDataAuths, GetMainListAppletRequestVO vo) {
        List<GetMainListByManageResponseDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(getDrugMainListData(userDataAuths, vo));

        // In cache mode the first 100 rows are fetched whatever the page, and dataPageFilter later
        // cuts pages out of them; otherwise paging is done in SQL as in the applet list.
        if (vo.needCache()) {
            sb.append(" limit 100 offset 0");
        } else {
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);
        }
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                GetMainListByManageResponseDto dto = new GetMainListByManageResponseDto();
                String drugPrescriptionId = rs.getString("drugPrescriptionId");
                String salesOrder = rs.getString("salesOrder");
                String patientId = rs.getString("patientId");
                String patientName = rs.getString("patientName");
                String patientPhone = rs.getString("patientPhone");
                String patientNo = rs.getString("patientNo");
                // The column named patientSexString is read as an int code; getInt yields 0 when
                // it is SQL NULL, which ends up as "-" below.
                int patientSex = rs.getInt("patientSexString");
                int patientAge = rs.getInt("patientAge");
                String threeMainNo = rs.getString("threeMainNo");
                String patientIdCard = rs.getString("patientIdCard");

                String drugIds = rs.getString("drugIds");
                String drugSpec = rs.getString("drugSpec");
                String manufacturer = rs.getString("manufacturer");
                String unitPrice = rs.getString("unitPrice");
                String amount = rs.getString("amount");
                String singleDose = rs.getString("singleDose");
                String duration = rs.getString("duration");

                dto.setPatientIdCard(patientIdCard);

                dto.setDrugIds(drugIds);
                dto.setDrugSpec(drugSpec);
                dto.setManufacturer(manufacturer);
                dto.setUnitPrice(unitPrice);
                dto.setAmount(amount);
                dto.setSingleDose(singleDose);
                dto.setDuration(duration);

                String presHospitalName = rs.getString("presHospitalName");
                String presDeptName = rs.getString("presDeptName");
                String presDoctorName = rs.getString("presDoctorName");
                String prescriptionInputTimeString = rs.getString("prescriptionInputTimeString");
                String createAccountPerson = rs.getString("createAccountPerson");
                String storeName = rs.getString("storeName");
                String createTime = rs.getString("createTime");
                int mainStatus = rs.getInt("mainStatus");
                int hasMedicalInsurance = rs.getInt("hasMedicalInsurance");

                //缓存状态
                Object value = redisUtil.get("INTEGRATE_MAIN_STATUS_PRESID:" + drugPrescriptionId);
                if (Objects.nonNull(value)) {
                    mainStatus = Integer.parseInt(value.toString());
                }

                String diagnosis = rs.getString("diagnosis");
                String drugNames = rs.getString("drugNames");
                StringBuilder drugNamesNew = new StringBuilder();
                // The view joins drug names with "@@@"; they are rejoined with commas and the
                // trailing comma is removed, so "A@@@B" becomes "A,B,", then "A,B". A null or
                // empty value leaves an empty string.
                if (ObjectUtil.isNotEmpty(drugNames)) {
                    String[] drugNamesSplit = drugNames.split("@@@");
                    for (int i = 0; i < drugNamesSplit.length; i++) {
                        drugNamesNew.append(drugNamesSplit[i]);
                        drugNamesNew.append(",");
                    }
                    drugNamesNew.deleteCharAt(drugNamesNew.lastIndexOf(","));
                }

                String icdNames = rs.getString("icdNames");

                String remarkUser = rs.getString("remarkUser");
                // remarkUser, remarkType and inputTime are parallel "@@@"-joined lists matched by
                // position: index i of the type list selects the user at index i and, when one
                // exists, the time at index i.
                if (StringUtils.isNotEmpty(remarkUser)) {
                    String[] splitRemarkUser = remarkUser.split("@@@");
                    String remarkType = rs.getString("remarkType");
                    String[] splitRemarkType = remarkType.split("@@@");
                    String inputTime = rs.getString("inputTime");
                    String[] splitInputTime = inputTime.split("@@@");
                    // Type 10 fills the input person, 20 or 30 the examiner, 40 or 50 the
                    // allocator, and 55, 56 or 60 the rechecker. When several positions fall in
                    // the same group, the last one wins because each assignment overwrites the one
                    // before.
                    for (int i = 0; i < splitRemarkType.length; i++) {
                        if ("10".equals(splitRemarkType[i])) {
                            dto.setInputPerson(splitRemarkUser[i]);
                            // A shorter time list only leaves the time field unset for that
                            // position; the person is still recorded.
                            if (i < splitInputTime.length) {
                                dto.setInputTime(DateUtils.formatYMDHMSDateTime(splitInputTime[i]));
                            }
                        }
                        if ("20".equals(splitRemarkType[i]) || "30".equals(splitRemarkType[i])) {
                            dto.setExaminePerson(splitRemarkUser[i]);
                            if (i < splitInputTime.length) {
                                dto.setExamineTime(DateUtils.formatYMDHMSDateTime(splitInputTime[i]));
                            }
                        }
                        if ("40".equals(splitRemarkType[i]) || "50".equals(splitRemarkType[i])) {
                            dto.setAllocate(splitRemarkUser[i]);
                            if (i < splitInputTime.length) {
                                dto.setAllocateTime(DateUtils.formatYMDHMSDateTime(splitInputTime[i]));
                            }
                        }
                        if ("55".equals(splitRemarkType[i]) || "56".equals(splitRemarkType[i]) || "60".equals(splitRemarkType[i])) {
                            dto.setReCheckPerson(splitRemarkUser[i]);
                            if (i < splitInputTime.length) {
                                dto.setReCheckTime(DateUtils.formatYMDHMSDateTime(splitInputTime[i]));
                            }
                        }

                    }
                }

                // Set after the remark loop; drugNamesNew is the comma-joined form built above, or
                // empty when the view had no drug names.
                dto.setDrugNames(drugNamesNew.toString());
                dto.setIcdNames(icdNames);

                // Code 1 maps to 男, 2 to 女, and any other value, including 0 for NULL, maps to
                // "-".
                if (1 == patientSex) {
                    dto.setPatientSexString("男");
                } else if (2 == patientSex) {
                    dto.setPatientSexString("女");
                } else {
                    dto.setPatientSexString("-");
                }
                dto.setDrugPrescriptionId(drugPrescriptionId);
                dto.setSalesOrder(salesOrder);
                dto.setPatientId(patientId);
                dto.setPatientName(patientName);
                dto.setPatientPhone(patientPhone);
                dto.setPatientNo(patientNo);
                dto.setPatientAge(patientAge);
                dto.setThreeMainNo(threeMainNo);
                dto.setPatientIdCard(patientIdCard);
                dto.setPresHospitalName(presHospitalName);
                dto.setPresDeptName(presDeptName);
                dto.setPresDoctorName(presDoctorName);
                // The raw input-time string from the view is reformatted through DateUtils before
                // it reaches the DTO.
                dto.setPrescriptionInputTimeString(DateUtils.formatYMDHMSDateTime(prescriptionInputTimeString));
                dto.setCreateAccountPerson(createAccountPerson);
                dto.setStoreName(storeName);
                dto.setCreateTime(createTime);
                //流程处理
                dto.setMainStatus(mainStatus);
                dto.setDiagnosis(diagnosis);
                //医保标识
                dto.setHasMedicalInsuranceStr(hasMedicalInsurance != 1 ? "否" : "是");
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPresUtils queryDrugMainList: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(list);
    }

    /**
     * 获取总数
     */
    @Async
    public Future<String> queryDrugMainListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, GetMainListAppletRequestVO vo) {
        StringBuffer sb = new StringBuffer();
        // Shares getDrugMainListData with queryDrugMainList, so the Redis lists are read again for
        // this query; if they change between the two calls, the total and the page can differ.
        sb.append("select count(1) cou from (");
        sb.append(getDrugMainListData(userDataAuths, vo));
        sb.append(" ) temp");
        // Stays "0" when no row is read or the query fails.
        String count = "0";
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                count = rs.getString("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPresUtils queryDrugMainListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils queryDrugMainListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

    /**
     * 列表查询sql
     */
    private String getDrugMainListData(List<UserDataAuthsVO> userDataAuths, GetMainListAppletRequestVO vo) {
        // Clauses are appended in a fixed order after "1=1", so each optional filter can begin
        // with AND; every IN list quotes and escapes each value, adds a comma after each value but
        // the last, and closes the parenthesis after the last.
        StringBuffer sb = new StringBuffer("SELECT * from prescription_manage_list_mv pmlm ");
        sb.append(" where 1=1 ");

        // Store ids from the user's data permissions become an IN filter; a null or empty list
        // adds no store restriction at all.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pmlm.storeId in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSql(String.valueOf(userDataAuths.get(i).getId())) + "',");
                } else {
                    sb.append("'" + escapeSql(String.valueOf(userDataAuths.get(i).getId())) + "')");
                }
            }
        }

        // The requested store ids add a second IN on the same column, so both must hold:
        // permissions {1,2} with requested {2,3} leave only store 2.
        if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
            sb.append(" and pmlm.storeId in (");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + escapeSql(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeSql(vo.getStoreIds().get(i)) + "')");
                }
            }
        }

        // inputPersonIds is one comma-separated string, so "a,b" becomes createPerson in
        // ('a','b').
        if (ObjectUtil.isNotEmpty(vo.getInputPersonIds())) {
            sb.append(" and pmlm.createPerson in (");
            String[] split = vo.getInputPersonIds().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append("'" + escapeSql(split[i]) + "',");
                } else {
                    sb.append("'" + escapeSql(split[i]) + "')");
                }
            }
        }

        // Value 1 keeps rows that are not null and not 2; any other value keeps rows that are null
        // or not 1. A row holding 3 therefore matches both choices.
        if (ObjectUtil.isNotEmpty(vo.getHasMedicalInsurance())) {
            if (1 == vo.getHasMedicalInsurance()) {
                sb.append(" and pmlm.hasMedicalInsurance is not null and pmlm.hasMedicalInsurance!=2  ");
            } else {
                sb.append(" and (pmlm.hasMedicalInsurance is null or  pmlm.hasMedicalInsurance!=1)  ");
            }
        }
        if (CollectionUtil.isNotEmpty(vo.getPrescriptionIds())) {
            sb.append(" and pmlm.drugPrescriptionId in (");
            for (int i = 0; i < vo.getPrescriptionIds().size(); i++) {
                if (i != vo.getPrescriptionIds().size() - 1) {
                    sb.append("'" + escapeSql(vo.getPrescriptionIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeSql(vo.getPrescriptionIds().get(i)) + "')");
                }
            }
        }
        if (CollectionUtil.isNotEmpty(vo.getPreHospNames())) {
            sb.append(" and pmlm.presHospitalName in (");
            for (int i = 0; i < vo.getPreHospNames().size(); i++) {
                if (i != vo.getPreHospNames().size() - 1) {
                    sb.append("'" + escapeSql(vo.getPreHospNames().get(i)) + "',");
                } else {
                    sb.append("'" + escapeSql(vo.getPreHospNames().get(i)) + "')");
                }
            }
        }

        // Prescription ids in this Redis list are always excluded; the size is checked first so an
        // empty list adds no clause instead of an empty NOT IN.
        long size1 = redisUtil.lGetListSize("INTEGRATE_MAIN_STATUS_DEL_LIST");
        if (0 != size1) {
            sb.append(" and pmlm.drugPrescriptionId not in ( ");
            List<Object> objects = redisUtil.lGet("INTEGRATE_MAIN_STATUS_DEL_LIST", 0L, size1);
            for (int i = 0; i < objects.size(); i++) {
                if (i != objects.size() - 1) {
                    sb.append("'" + escapeSql(objects.get(i).toString()) + "',");
                } else {
                    sb.append("'" + escapeSql(objects.get(i).toString()) + "')");
                }
            }
        }

        if (StringUtils.isNotEmpty(vo.getPatientId())) {
            sb.append(" AND pmlm.patientId = '" + escapeSql(vo.getPatientId()) + "' ");
        }

        // The search name matches a patient-name prefix or an exact sales order. escapeSql leaves
        // % and _ alone, so those characters in the text act as LIKE wildcards.
        if (StringUtils.isNotEmpty(vo.getSearchName())) {
            sb.append(" AND (pmlm.patientName like '" + escapeSql(vo.getSearchName()) + "%' OR pmlm.salesOrder = '" + escapeSql(vo.getSearchName()) + "') ");
        }

        // Substring match on either the sales order or the threeMainNo column.
        if (StringUtils.isNotEmpty(vo.getSearchSaleOrder())) {
            sb.append(" AND (pmlm.salesOrder LIKE '%" + escapeSql(vo.getSearchSaleOrder()) + "%' OR pmlm.threeMainNo LIKE '%" + escapeSql(vo.getSearchSaleOrder()) + "%') ");
        }

        if (StringUtils.isNotEmpty(vo.getStoreName())) {
            sb.append(" AND pmlm.storeName LIKE '%" + escapeSql(vo.getStoreName()) + "%' ");
        }

        // History mode drops rows whose presChannelId is '3'; any other isHistory value, or null,
        // adds nothing.
        if (Objects.nonNull(vo.getIsHistory()) && 1 == vo.getIsHistory()) {
            sb.append(" AND pmlm.presChannelId != '3' ");
        }

        // Both time bounds are inclusive and are compared against createTime as quoted literals,
        // as given.
        if (StringUtils.isNotEmpty(vo.getInputMainStartTimeString())) {
            sb.append(" AND pmlm.createTime >= '" + escapeSql(vo.getInputMainStartTimeString()) + "'");
        }
        if (StringUtils.isNotEmpty(vo.getInputMainEndTimeString())) {
            sb.append(" AND pmlm.createTime <= '" + escapeSql(vo.getInputMainEndTimeString()) + "'");
        }

        if (StringUtils.isNotEmpty(vo.getSearchDrugName())) {
            sb.append(" AND pmlm.drugNames like '%" + escapeSql(vo.getSearchDrugName()) + "%' ");
        }
        // Any listed drug id may match; each is a substring test, so ["7","12"] gives (drugIds
        // LIKE '%7%' or drugIds LIKE '%12%'), and "7" also matches an id such as "17".
        if (CollectionUtil.isNotEmpty(vo.getDrugIds())) {
            sb.append(" and (");
            for (int i = 0; i < vo.getDrugIds().size(); i++) {
                if (i != vo.getDrugIds().size() - 1) {
                    sb.append(" pmlm.drugIds LIKE '%" + escapeSql(vo.getDrugIds().get(i)) + "%' or ");
                } else {
                    sb.append(" pmlm.drugIds LIKE '%" + escapeSql(vo.getDrugIds().get(i)) + "%') ");
                }
            }
        }

        // Opens a group closed at the " ) " below. SQL gives AND priority over OR, so status 20
        // with P1 in the STATUS:20 list and P9 in an AFTER:20 list gives (mainStatus = 20 AND id
        // not in ('P1') OR id in ('P9')).
        if (Objects.nonNull(vo.getMainStatus())) {
            sb.append(" AND (pmlm.mainStatus = " + vo.getMainStatus() + " ");

            // This Redis list names prescriptions that must drop out of the requested status even
            // though the view still shows that status.
            long size = redisUtil.lGetListSize("INTEGRATE_MAIN_STATUS_STATUS:" + vo.getMainStatus().toString());
            if (0 != size) {
                sb.append(" AND pmlm.drugPrescriptionId not in ( ");
                List<Object> objects = redisUtil.lGet("INTEGRATE_MAIN_STATUS_STATUS:" + vo.getMainStatus().toString(), 0L, size);
                for (int i = 0; i < objects.size(); i++) {
                    if (i != objects.size() - 1) {
                        sb.append("'" + escapeSql(objects.get(i).toString()) + "',");
                    } else {
                        sb.append("'" + escapeSql(objects.get(i).toString()) + "')");
                    }
                }
            }

            // For each permitted store, a Redis list keyed by status and store id names extra
            // prescriptions to include under this status whatever their stored status.
            if (!CollectionUtils.isEmpty(userDataAuths)) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < userDataAuths.size(); i++) {

                    long size2 = redisUtil.lGetListSize("INTEGRATE_MAIN_STATUS_STATUS_AFTER:" + vo.getMainStatus().toString() + "###" + userDataAuths.get(i).getId());
                    if (0 != size2) {
                        List<Object> objects = redisUtil.lGet("INTEGRATE_MAIN_STATUS_STATUS_AFTER:" + vo.getMainStatus().toString() + "###" + userDataAuths.get(i).getId(), 0L, size2);
                        for (int j = 0; j < objects.size(); j++) {
                            // Every id is followed by a comma, so the combined buffer always ends
                            // with one extra comma.
                            buffer.append("'" + escapeSql(objects.get(j).toString()) + "',");
                        }
                    }
                }
                if (StringUtils.isNotEmpty(buffer.toString())) {
                    String ids = buffer.toString();
                    sb.append(" OR pmlm.drugPrescriptionId in ( ");
                    // Copies the buffer without its final character, dropping that trailing comma:
                    // "'P9','P10'," becomes "'P9','P10'".
                    sb.append(ids, 0, ids.length() - 1);
                    sb.append(" )");
                }
            }
            sb.append(" ) ");

        }

        // Newest first; the ordering is last so callers can add paging or nest the query for
        // counting.
        sb.append(" order by pmlm.createTime desc");

        return sb.toString();
    }

    /**
     * 状态为 10、20、40 的处方总数
     */
    @Async
    public Future<Integer> getDrugMainStatusCount(Connection connection, List<UserDataAuthsVO> userDataAuths) {
        // Counts rows of the ps_drug_prescription table directly; unlike the list queries it reads
        // no Redis overrides or exclusion lists.
        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) cou from ");
        sb.append("ps_drug_prescription pdpre where ");
        sb.append("pdpre.status = 1 ");

        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pdpre.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSql(String.valueOf(userDataAuths.get(i).getId())) + "',");
                } else {
                    // The closing parenthesis is followed by a space, which keeps the "and"
                    // appended next separate from it.
                    sb.append("'" + escapeSql(String.valueOf(userDataAuths.get(i).getId())) + "') ");
                }
            }
        }
        // Only main_status 10, 20 or 40 is counted, on top of status = 1 and the optional store
        // filter.
        sb.append("and (pdpre.main_status = 10 or pdpre.main_status = 20 or pdpre.main_status = 40) ");

        // Stays 0 when no row is read or the query throws; getInt also yields 0 for a NULL count.
        Integer count = 0;
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPresUtils getDrugMainStatusCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils getDrugMainStatusCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPresUtils getDrugMainStatusCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

    /**
     * 内存分页
     */
    public List<GetMainListByManageResponseDto> dataPageFilter(List<GetMainListByManageResponseDto> list, GetMainListAppletRequestVO vo) {
        // Sorts newest first by createTime using the string's natural order; a null createTime
        // would make the comparator throw NullPointerException.
        list = list.stream().sorted(Comparator.comparing(GetMainListByManageResponseDto::getCreateTime).reversed()).collect(Collectors.toList());
        List<GetMainListByManageResponseDto> listResult = new ArrayList<>();
        // Same 1-based paging as the SQL methods: pageIndex 3 with pageSize 10 starts at index 20.
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // The end index is the smaller of the list size and pageIndex*pageSize: 25 items with page
        // 3 of size 10 give indexes 20 to 24, five items.
        int endIndex = list.size() < vo.getPageIndex() * vo.getPageSize() ? list.size() : vo.getPageIndex() * vo.getPageSize();
        // If the start is past the end of the list, the loop does not run and an empty page comes
        // back; with the 100-row cache batch and size 10, page 11 onward is empty.
        for (int i = firstIndex; i < endIndex; i++) {
            listResult.add(list.get(i));
        }
        return listResult;
    }
}
