/*
 * Builds SQL text for patient, consumption, portrait and blacklist reports on StarRocks and runs
 * it over a Connection the caller supplies, mapping each result row into DTOs or view objects.
 * Each public query method calls a private builder. The builder starts from a materialized view or
 * from an inline grouped join aliased pmlm, then passes one shared StringBuffer through a chain of
 * filter helpers, each of which appends AND clauses. The helpers therefore fix both the order of
 * the clauses and, where placeholders are used, the order of values in the shared params list.
 * Results come back wrapped in Spring AsyncResult futures. On an SQLException the error is logged
 * and the method returns what it has gathered, usually an empty list or a zero count. Paging is
 * done either with a LIMIT suffix on the SQL or in memory by dataPageFilter.
 */
package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.PatientInfoDTO;
import com.tormeria.vo.PatientInFoListVo;
import com.tormeria.vo.QueryConsumptionVo;
import com.tormeria.vo.UserDataAuthsVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import com.tormeria.utils.DateUtils;
import java.math.BigDecimal;
import java.util.Date;
import com.tormeria.utils.ObjectUtils;
import cn.hutool.core.date.DateUtil;
import com.tormeria.common.enums.QueryConsumerPreferenceEnum;
import com.tormeria.common.enums.QueryCouponPreferenceEnum;
import com.tormeria.common.enums.ConsumerTimeType;
import com.tormeria.dto.portrait.MemberPatientDto;
import com.tormeria.dto.portrait.MemberQueryConditionQo;
import com.tormeria.dto.portrait.MemberQueryListQo;
import com.tormeria.dto.portrait.PortraitRmfDto;
import java.sql.PreparedStatement;
import com.tormeria.common.enums.PortraitSceneTypeEnum;
import com.tormeria.dto.portrait.MemberQueryDetailQo;
import com.tormeria.vo.portrait.MemberActListVo;
import com.tormeria.vo.portrait.MemberDegListVo;
import com.tormeria.vo.portrait.MemberQueryDetailVo;
import com.tormeria.vo.portrait.MemberRmfListVo;
import com.tormeria.dto.backList.BackListInfoDto;
import java.util.Comparator;
import java.util.stream.Collectors;

/**
 * Spring bean that runs patient list and count queries against StarRocks. Each list method has a
 * count method built from the same filter SQL, so totals match the rows being paged. Request values
 * are bound as parameters where a builder takes a params list, in the order of its placeholders;
 * values inlined into the SQL must pass through escapeSqlValue. The caller owns the Connection:
 * these methods close their Statement and ResultSet but never the connection.
 */
@Component
public class StarRocksPatientUtils {
    /**
     * Used by the catch blocks of the query methods. Each failure is written twice: at error level
     * with the message, then at info level with the exception and its stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(StarRocksPatientUtils.class);

    /**
     * 查询小程序患者信息
     *
     * @param connection
     * @param storeId
     * @param userDataAuths
     * @param vo
     * @return
     */
    @Async
    public Future<List<PatientInfoDTO>> queryProgramPatientInfo(Connection connection, String storeId, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo) {
        // Builds the mini-program list SQL with the caller's storeId, so rows of that store sort
        // ahead of the rest, and then adds paging. The SQL has no placeholders, so every request
        // value must already be escaped inside getProgramPatientSqlData.
        List<PatientInfoDTO> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(getProgramPatientSqlData(userDataAuths, storeId, vo));
        // The offset counts the rows to skip before the page. For example, pageIndex 3 with
        // pageSize 20 gives (3 - 1) * 20 = 40, so rows 41 to 60 are returned. pageIndex 1 gives
        // offset 0.
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);

        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            // A plain Statement is enough here because all values are inlined as escaped literals
            // and none are bound.
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                PatientInfoDTO dto = new PatientInfoDTO();
                String id = rs.getString("patientInfoId");
                String patientName = rs.getString("patientName");
                String patientPhone = rs.getString("patientPhone");
                // JDBC getInt returns 0 for an SQL NULL, so a patient with no stored sex comes
                // back as 0, not as a missing value.
                int patientSex = rs.getInt("patientSex");
                String patientIdCard = rs.getString("patientIdCard");
                String patientBirthday = rs.getString("patientBirthday");
                String icdCode = rs.getString("icdCode");
                String icdName = rs.getString("icdName");
                String archivesCreatePerson1 = rs.getString("archivesCreatePerson1");
                String archivesCreatePerson2 = rs.getString("archivesCreatePerson2");
                String storeName = rs.getString("storeName");
                String storeId_ = rs.getString("storeId");
                String patientMemberNo = rs.getString("patientMemberNo");
                // The view's createTime column is copied into storeCreateTime. dataPageFilter
                // sorts by that field, so it must keep the same text format on every row.
                String formatDateTime = rs.getString("createTime");

                dto.setPatientInfoId(id);
                dto.setPatientName(patientName);
                dto.setPatientPhone(patientPhone);
                dto.setPatientSex(patientSex);
                dto.setPatientIdCard(patientIdCard);
                dto.setPatientBirthday(patientBirthday);
                dto.setIcdCodeStr(icdCode);
                dto.setIcdNameStr(icdName);
                dto.setPatientMemberNo(patientMemberNo);
                dto.setArchivesCreatePerson1(archivesCreatePerson1);
                dto.setArchivesCreatePerson2(archivesCreatePerson2);
                dto.setStoreName(storeName);
                dto.setStoreId(storeId_);
                dto.setStoreCreateTime(formatDateTime);
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryProgramPatientInfo: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            // The statement and the result set are closed in separate try blocks, so a failure
            // closing one does not stop the other from closing. The connection stays open because
            // it belongs to the caller.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryProgramPatientInfo: ", e.getMessage());
                log.info("exception: ", e);
            }

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryProgramPatientInfo: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // AsyncResult only wraps a value that is already computed. When the call goes through the
        // Spring proxy, @Async runs the whole body on an executor and the caller receives this as
        // a Future.
        return new AsyncResult<>(list);
    }

    /**
     * 查询小程序患者信息sql组装
     *
     * @param userDataAuths
     * @param storeId
     * @param vo
     * @return
     */
    private String getProgramPatientSqlData(List<UserDataAuthsVO> userDataAuths, String storeId, PatientInFoListVo vo) {
        // The view patient_applet_list_mv supplies every column read by queryProgramPatientInfo.
        // The "where 1=1" lets each optional condition below begin with AND, whichever of them are
        // present.
        StringBuffer sb = new StringBuffer("SELECT * from patient_applet_list_mv palm  ");
        sb.append(" where 1=1 ");
        //门店权限
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and palm.storeId in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                // The last element closes the parenthesis instead of adding a comma, so the list
                // never ends with a stray separator. The same pattern is used by every IN-list
                // loop in this class.
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "')");
                }
            }
        }
        //accountId
        if(ObjectUtil.isNotEmpty(vo.getAccountId())){
            // Limits the rows to patients whose archive creator is the given account and whose
            // status is not -1. The account value is escaped and inlined.
            sb.append("  AND palm.patientInfoId in (SELECT id FROM ps_patient_info WHERE archives_create_person= '" + escapeSqlValue(vo.getAccountId()) + "' and status!=-1) ");
        }

        //档案筛选
        if ((ObjectUtil.isNotEmpty(vo.getArchivistId())||ObjectUtil.isNotEmpty(vo.getMztcCreateId())) && CollectionUtil.isNotEmpty(vo.getPatientIds())) {
            sb.append(" and palm.patientInfoId in (");
            for (int i = 0; i < vo.getPatientIds().size(); i++) {
                if (i != vo.getPatientIds().size() - 1) {
                    sb.append("'" + escapeSqlValue(vo.getPatientIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeSqlValue(vo.getPatientIds().get(i)) + "')");
                }
            }
        }

        //查询内容
        if (StringUtils.isNotEmpty(vo.getSearchContent())) {
            // This is an exact match on name or phone, with no wildcard. No leading space is
            // needed, because every fragment that can come before this one ends in a space or a
            // closing parenthesis.
            sb.append("AND (palm.patientName = '" + escapeSqlValue(vo.getSearchContent()) + "' or palm.patientPhone = '" + escapeSqlValue(vo.getSearchContent()) + "')");
        }

        //门店id
        if (StringUtils.isNotEmpty(vo.getStoreId())) {
            sb.append(" AND palm.storeId = '" + escapeSqlValue(vo.getStoreId()) + "'");
        }

        //疾病id
        if (!CollectionUtils.isEmpty(vo.getIcdCodes())) {
            // Keeps patients with an active registration for any of the given ICD ids. Because the
            // subquery's WHERE tests ppirf.icd_id, patients with no matching active registration
            // drop out even though the join is written as a left join.
            sb.append("AND palm.patientInfoId in (             select ppif.id             from ps_patient_info ppif                      left join ps_patient_icd_reg ppirf on ppif.id = ppirf.patient_id and ppirf.status = 1             where    ppirf.icd_id in (");
            for (int i = 0; i < vo.getIcdCodes().size(); i++) {
                // In this loop the last element is detected first and written without a comma. The
                // result is the same as the other loops: ' x', ' y'.
                if (i == vo.getIcdCodes().size() - 1) {
                    sb.append(" '" + escapeSqlValue(vo.getIcdCodes().get(i)) + "'");
                } else {
                    sb.append(" '" + escapeSqlValue(vo.getIcdCodes().get(i)) + "',");
                }
            }
            sb.append(" ) ) ");
        }

        // Rows are ordered by store first when storeId is non-null: the CASE gives 0 to rows of
        // that store and 1 to the rest, so they lead. Ties are broken by newest ppati_createtime.
        // The count path passes null and skips the CASE.
        sb.append(" order by ");
        if (Objects.nonNull(storeId)) {
            sb.append(" (case when palm.storeId = '"+ escapeSqlValue(storeId) +"' then 0 else 1 end),");
        }
        sb.append(" palm.ppati_createtime desc ");

        return sb.toString();
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String escapeSqlValue(Object value) {
        // Doubles each backslash, then doubles each single quote. For example, O'Brien\x becomes
        // O''Brien\\x. String.valueOf turns a null argument into the text null, which then matches
        // as the literal string 'null'.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 查询小程序患者总数
     *
     * @param connection
     * @param userDataAuths
     * @param vo
     * @return
     */
    @Async
    public Future<Integer> queryProgramPatientInfoCount(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo) {

        // Wraps the same SQL the list uses in count(1) so the total matches the filtered rows.
        // Passing null for storeId leaves out the store-first CASE, which would not change the
        // count anyway.
        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) cou from (");
        sb.append(getProgramPatientSqlData(userDataAuths, null, vo));
        sb.append(" ) temp");

        Integer count = 0;
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            // The count query returns one row. The loop keeps the value of the last row read, and
            // count stays 0 if no row comes back.
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block, so the statement and result set
            // are closed before the Future reaches the caller.
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryProgramPatientInfoCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryProgramPatientInfoCount: ", e.getMessage());
                log.info("exception: ", e);
            }

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryProgramPatientInfoCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // Reached only after an SQLException was caught. It returns whatever count held at that
        // point, which is normally 0.
        return new AsyncResult<>(count);
    }

    /**
     * 查询患者列表
     *
     * @param connection
     * @param userDataAuths
     * @param vo
     * @return
     */
    @Async
    public Future<List<PatientInfoDTO>> queryPatientInfo(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo) {
        // Unlike the mini-program path, this one binds values. getSqlData appends '?' placeholders
        // to the SQL and pushes their values into params in the same order, and bindParams later
        // fills them by position.
        List<PatientInfoDTO> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<>();
        // idOnly is false, so the SQL selects every column of patient_manage_list_mv and orders by
        // newest creation time.
        sb.append(getSqlData(userDataAuths, vo, false, params));
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // When noConsumerDay is set, no LIMIT is added and every matching row is returned.
        if (ObjectUtil.isEmpty(vo.getQueryConsumptionVo()) || ObjectUtil.isEmpty(vo.getQueryConsumptionVo().getNoConsumerDay())) {
            // No LIMIT is added when a noConsumerDay value is present. In that case every matching
            // row is returned, e.g. for in-memory paging with dataPageFilter.
            sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            // A PreparedStatement is required because quickSearchContent, exportByPatientIds and
            // the other helpers can leave '?' markers in the SQL.
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                PatientInfoDTO dto = new PatientInfoDTO();
                String id = rs.getString("patientInfoId");
                String patientName = rs.getString("patientName");
                String patientHeadPortrait = rs.getString("patientHeadPortrait");
                String patientPhone = rs.getString("patientPhone");
                String patientMemberNo = rs.getString("patientMemberNo");
                int patientSex = rs.getInt("patientSex");
                String patientIdCard = rs.getString("patientIdCard");
                String patientBirthday = rs.getString("patientBirthday");
                String detailAddress = rs.getString("detailAddress");
                String archivesCreatePerson = rs.getString("archivesCreatePerson");
                String empNo = rs.getString("empNo");
                String createPerson = rs.getString("createPerson");
                String storeId = rs.getString("storeId");
                String storeName = rs.getString("storeName");
                String storeCode = rs.getString("storeCode");
                String prescriptionList = rs.getString("prescriptionList1");
                String storeList = rs.getString("storeList1");
                String storeListCodes = rs.getString("storeListCodes");
                String formatDateTime = rs.getString("ppati_createTime");
                String icdCode = rs.getString("icdCode");
                String icdName = rs.getString("icdName");
                String patientType = rs.getString("patientType");
                String memberLevel = rs.getString("memberLevel");
                String memberValue = rs.getString("memberValue");
                String archivesCreatePerson1 = rs.getString("archivesCreatePerson1");
                String recordCreateTime = rs.getString("archivesCreateTime");
                String archivesCreateStoreName = rs.getString("archivesCreateStoreName");
                String archivesCreateStoreCode = rs.getString("archivesCreateStoreCode");
                String patientSourceChanelName = rs.getString("patientSourceChanelName");
                dto.setPatientSourceChanelName(patientSourceChanelName);
                String medicalInsurancePerson = rs.getString("medicalInsurancePerson");
                String medicalInsurancePersonNo = rs.getString("medicalInsurancePersonNo");
                String medicalInsuranceStoreName = rs.getString("medicalInsuranceStoreName");
                String medicalInsuranceStoreCode = rs.getString("medicalInsuranceStoreCode");
                String medicalInsuranceTime = rs.getString("medicalInsuranceTime");
                String archivesCreatePersonNo = rs.getString("archivesCreatePersonNo");
                dto.setMedicalInsurancePerson(medicalInsurancePerson);
                dto.setMedicalInsurancePersonNo(medicalInsurancePersonNo);
                dto.setMedicalInsuranceStoreName(medicalInsuranceStoreName);
                dto.setMedicalInsuranceStoreCode(medicalInsuranceStoreCode);
                dto.setMedicalInsuranceTime(medicalInsuranceTime);
                dto.setArchivesCreatePersonNo(archivesCreatePersonNo);
                dto.setStoreCreateTime(formatDateTime);
                dto.setPatientType(patientType);
                dto.setMemberLevel(memberLevel);
                dto.setMemberValue(memberValue);
                dto.setPatientInfoId(id);
                dto.setPatientName(patientName);
                dto.setPatientHeadPortrait(patientHeadPortrait);
                dto.setPatientPhone(patientPhone);
                dto.setPatientMemberNo(patientMemberNo);
                dto.setPatientSex(patientSex);
                dto.setPatientIdCard(patientIdCard);
                dto.setPatientBirthday(patientBirthday);
                dto.setDetailAddress(detailAddress);
                dto.setStoreCode(storeCode);
                dto.setStoreListCodes(storeListCodes);
                dto.setRecordCreatePerson(archivesCreatePerson1);
                dto.setRecordCreateTime(recordCreateTime);
                dto.setArchivesCreateStoreName(archivesCreateStoreName);
                dto.setArchivesCreateStoreCode(archivesCreateStoreCode);
                dto.setEmpNo(empNo);
                // The DTO's archivesCreatePerson takes the creator's login name. When that join
                // gave nothing, it falls back to the raw archives_create_person value.
                if (StringUtils.isNotEmpty(archivesCreatePerson)) {
                    dto.setArchivesCreatePerson(archivesCreatePerson);
                } else {
                    dto.setArchivesCreatePerson(createPerson);
                }
                dto.setStoreId(storeId);
                dto.setStoreName(storeName);
                dto.setPrescriptionListStr(prescriptionList);
                dto.setStoreListStr(storeList);
                // The same ppati_createTime value fills both storeCreateTime (set above) and
                // archivesCreateTime.
                dto.setArchivesCreateTime(formatDateTime);
                dto.setIcdCodeStr(icdCode);
                dto.setIcdNameStr(icdName);

                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPatientInfo: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfo: ", e.getMessage());
                log.info("exception: ", e);
            }

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfo: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * 查询患者总数
     *
     * @param connection
     * @param userDataAuths
     * @param vo
     * @return
     */
    @Async
    public Future<Integer> queryPatientInfoCount(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo) {

        // The count reuses getSqlData with a fresh params list and binds it the same way, so the
        // count and the list see the same filters.
        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) cou from (");
        List<Object> params = new ArrayList<>();
        sb.append(getSqlData(userDataAuths, vo, false, params));
        sb.append(" ) temp");

        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPatientInfoCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoCount: ", e.getMessage());
                log.info("exception: ", e);
            }

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }



    /**
     * List query over the v2 source. userStoreId sorts that store's rows first. exportFlag chooses
     * between the v2 view and the inline export join, and also decides which columns are read for
     * each row. exportFlag is a Boolean that gets unboxed, so it must not be null.
     */
    @Async
    public Future<List<PatientInfoDTO>> queryPatientInfoV2(Connection connection, String userStoreId, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, Boolean exportFlag) {
        List<PatientInfoDTO> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<>();
        sb.append(getSqlDataV2(userDataAuths, vo,userStoreId,false,exportFlag, params));
        // Pages only when pageIndex is present and no noConsumerDay is set. For example, pageIndex
        // 2, pageSize 50 with no consumption filter appends "limit 50 offset 50", while any
        // noConsumerDay value returns every match.
        if (ObjectUtil.isNotEmpty(vo.getPageIndex()) && !(ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo())
                && ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo().getNoConsumerDay()))) {
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex );
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            // One variable is reused across rows, but a new PatientInfoDTO is created for each row
            // before it is filled and added.
            PatientInfoDTO dto = null;
            while (rs.next()) {
                dto = new PatientInfoDTO();
                String id = rs.getString("patientInfoId");
                String formatDateTime = rs.getString("ppati_createTime");
                String patientName = rs.getString("patientName");
                String patientPhone = rs.getString("patientPhone");
                String patientMemberNo = rs.getString("patientMemberNo");
                int patientSex = rs.getInt("patientSex");
                String patientIdCard = rs.getString("patientIdCard");
                String patientBirthday = rs.getString("patientBirthday");
                String archivesCreatePerson = rs.getString("archivesCreatePerson");
                String createPerson = rs.getString("createPerson");
                String storeName = rs.getString("storeName");
                String patientType = rs.getString("patientType");
                String memberLevel = rs.getString("memberLevel");
                String memberValue = rs.getString("memberValue");
                String patientSourceChanelName = rs.getString("patientSourceChanelName");
                String storeId = rs.getString("storeId");
                String storeList = rs.getString("storeList1");
                dto.setStoreCreateTime(formatDateTime);
                dto.setPatientType(patientType);
                dto.setMemberLevel(memberLevel);
                dto.setMemberValue(memberValue);
                dto.setPatientInfoId(id);
                dto.setPatientName(patientName);
                dto.setPatientPhone(patientPhone);
                dto.setPatientMemberNo(patientMemberNo);
                dto.setPatientSex(patientSex);
                dto.setPatientIdCard(patientIdCard);
                dto.setPatientBirthday(patientBirthday);
                dto.setPatientSourceChanelName(patientSourceChanelName);
                // Unlike queryPatientInfo there is no fallback here. An empty login name leaves
                // archivesCreatePerson at the DTO's default.
                if (StringUtils.isNotEmpty(archivesCreatePerson)) {
                    dto.setArchivesCreatePerson(archivesCreatePerson);
                }
                dto.setStoreName(storeName);
                dto.setStoreId(storeId);
                dto.setStoreListStr(storeList);

                dto.setArchivesCreateTime(formatDateTime);
                String detailAddress = rs.getString("detailAddress");
                dto.setDetailAddress(detailAddress);
                // The export-only columns, such as orgId, orgName and the medical-insurance
                // fields, are read only in export mode, where the inline select in getSqlDataV2
                // defines them by alias.
                if (exportFlag) {
                    // 如果是导出查询，添加导出字段
                    String empNo = rs.getString("empNo");
                    String storeCode = rs.getString("storeCode");
                    String prescriptionList = rs.getString("prescriptionList1");
                    String storeListCodes = rs.getString("storeListCodes");
                    String icdCode = rs.getString("icdCode");
                    String icdName = rs.getString("icdName");
                    String archivesCreatePerson1 = rs.getString("archivesCreatePerson1");
                    String recordCreateTime = rs.getString("archivesCreateTime");
                    String archivesCreateStoreName = rs.getString("archivesCreateStoreName");
                    String archivesCreateStoreCode = rs.getString("archivesCreateStoreCode");
                    String medicalInsurancePerson = rs.getString("medicalInsurancePerson");
                    String medicalInsurancePersonNo = rs.getString("medicalInsurancePersonNo");
                    String medicalInsuranceStoreName = rs.getString("medicalInsuranceStoreName");
                    String medicalInsuranceStoreCode = rs.getString("medicalInsuranceStoreCode");
                    String medicalInsuranceTime = rs.getString("medicalInsuranceTime");
                    String archivesCreatePersonNo = rs.getString("archivesCreatePersonNo");
                    String orgId = rs.getString("orgId");
                    String orgName = rs.getString("orgName");
                    dto.setOrgId(orgId);
                    dto.setOrgName(orgName);
                    dto.setMedicalInsurancePerson(medicalInsurancePerson);
                    dto.setMedicalInsurancePersonNo(medicalInsurancePersonNo);
                    dto.setMedicalInsuranceStoreName(medicalInsuranceStoreName);
                    dto.setMedicalInsuranceStoreCode(medicalInsuranceStoreCode);
                    dto.setMedicalInsuranceTime(medicalInsuranceTime);
                    dto.setArchivesCreatePersonNo(archivesCreatePersonNo);
                    dto.setStoreCode(storeCode);
                    dto.setStoreListCodes(storeListCodes);
                    dto.setRecordCreatePerson(archivesCreatePerson1);
                    dto.setRecordCreateTime(recordCreateTime);
                    dto.setArchivesCreateStoreName(archivesCreateStoreName);
                    dto.setArchivesCreateStoreCode(archivesCreateStoreCode);
                    dto.setEmpNo(empNo);
                    dto.setPrescriptionListStr(prescriptionList);
                    dto.setIcdCodeStr(icdCode);
                    dto.setIcdNameStr(icdName);
                }
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPatientInfoV2: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoV2: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoV2: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);

    }

    /**
     * Counts over the v2 source. It always builds with storeId null, idOnly false and exportFlag
     * false, so the count runs against patient_manage_list_mv_v2 with no store ordering.
     */
    @Async
    public Future<Integer> queryPatientInfoCountV2(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, Boolean exportFlag) {
        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) cou from (");
        List<Object> params = new ArrayList<>();
        sb.append(getSqlDataV2(userDataAuths, vo,null,false,false, params));
        sb.append(" ) temp");
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPatientInfoCountV2: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoCountV2: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoCountV2: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

    /**
     * Returns just the ids that match the v2 filters. idOnly true selects only patientInfoId and
     * adds no ORDER BY, and no LIMIT is appended, so every matching id is returned in whatever
     * order the engine produces.
     */
    @Async
    public Future<List<String>> getPatientIdsByConditions(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo){
        List<String> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<>();
        sb.append(getSqlDataV2(userDataAuths, vo,null,true,false, params));
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            // Holds the current row's id. A row with a NULL patientInfoId adds null to the list.
            String id = "";
            while (rs.next()) {
                id = rs.getString("patientInfoId");
                list.add(id);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientIdsByConditions: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientIdsByConditions: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientIdsByConditions: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * Builds the v2 SQL. In export mode it selects from a grouped join over ps_patient_info
     * aliased pmlm; otherwise it selects from the v2 view, also aliased pmlm. The shared filter
     * helpers refer only to pmlm columns, so they work against either source. Placeholders and
     * params grow together in the order the helpers are called.
     */
    private String getSqlDataV2(List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, String storeId, Boolean idOnly, Boolean exportFlag, List<Object> params) {
        StringBuffer sb = new StringBuffer();
        if (exportFlag) {
            // The inner select returns one row per patient (GROUP BY ppati.id). Because the joins
            // below can multiply rows, single-valued columns go through any_value and list-valued
            // columns are collapsed into comma-joined arrays.
            sb.append(" SELECT * FROM (SELECT ");
            sb.append(" ppati.id AS patientInfoId, ");
            // 档案创建时间
            sb.append(" any_value ( ppati.archives_create_time ) AS ppati_createTime, ");
            sb.append(" any_value ( ppati.patient_name ) AS patientName, ");
            sb.append(" any_value ( ppati.patient_head_portrait ) AS patientHeadPortrait, ");
            sb.append(" any_value ( ppati.patient_phone ) AS patientPhone, ");
            sb.append(" any_value ( ppati.patient_member_no ) AS patientMemberNo, ");
            sb.append(" any_value ( ppati.patient_sex ) AS patientSex, ");
            sb.append(" any_value ( ppati.patient_id_card ) AS patientIdCard, ");
            sb.append(" any_value ( ppati.patient_birthday ) AS patientBirthday, ");
            // 地址
            sb.append(" any_value ( ppati.detail_address ) AS detailAddress, ");
            sb.append(" any_value ( pai.login_name ) AS archivesCreatePerson, ");
            sb.append(" any_value ( pai.empl_no ) AS empNo, ");
            sb.append(" any_value ( ppati.archives_create_person ) AS createPerson, ");
            sb.append(" any_value ( ppss.id ) AS storeId, ");
            sb.append(" any_value ( ppss.store_name ) AS storeName, ");

            sb.append(" any_value ( ppss.store_code ) AS storeCode, ");

            sb.append(" any_value ( ppati.patient_card_type ) AS patientCardType, ");
            sb.append(" any_value ( ppati.patient_type ) AS patientType, ");
            sb.append(" any_value ( ppati.member_level ) AS memberLevel, ");
            sb.append(" any_value ( ppati.member_value ) AS memberValue, ");
            sb.append(" any_value ( ppati.medical_type ) AS medicalType, ");
            sb.append(" any_value ( ppati.patient_medicine ) AS patientMedicine, ");
            sb.append(" any_value ( ppati.patient_medicine_currency ) AS patientMedicineCurrency, ");
            sb.append(" any_value ( ppati.patient_medicine_tumour ) AS patientMedicineTumour, ");
            sb.append(" any_value ( pdp.hospital_id ) AS hospitalId, ");
            sb.append(" any_value ( ppati.source_channel_name ) AS patientSourceChanelName, ");
            sb.append(" any_value ( pdp.department_id ) AS departmentId, ");
            sb.append(" any_value ( pdp.doctor_id ) AS doctorId, ");
            // storeIdFilter takes the smallest store id of the patient's active registrations.
            // dealUserDataAuth compares this one value against the permitted stores.
            sb.append(" min ( ppsr.store_id ) AS storeIdFilter, ");       // 最小的服务站id
            sb.append(" any_value ( ppsr.pharmaceutical_company_id ) AS pharmaceuticalCompanyId, ");
            // storeIdList joins the patient's distinct store ids with commas. getAccountStore
            // matches against it with a REGEXP anchored on commas.
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( ppsr.store_id ))), ',' ) AS storeIdList, "); // 服务站id组合

            sb.append(" any_value ( `t1`.`login_name` ) AS archivesCreatePerson1, ");
            sb.append(" any_value ( pphrec.first_record_time ) AS archivesCreateTime, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pii.icd_code ))), ',' ) AS icdCode, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pii.icd_name ))), ',' ) AS icdName, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pps.store_name ))), ',' ) AS storeList1, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pps.store_code ))), ',' ) AS storeListCodes, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pdp.pres_hospital_name ))), ',' ) AS prescriptionList1, ");

            sb.append(" any_value ( t1.store_id ) AS archivesCreateStore, ");
            sb.append(" any_value ( t1.empl_no ) AS archivesCreatePersonNo, ");
            sb.append(" any_value ( ppsss.store_code ) AS archivesCreateStoreCode, ");
            sb.append(" any_value ( ppsss.store_name ) AS archivesCreateStoreName, ");

            sb.append(" any_value ( ppati.patient_currency_update_time ) AS archivesCurrencyUpdateTime, ");
            sb.append(" any_value ( ppati.patient_currency_create_person ) AS archivesCurrencyUpdatePerson, ");
            sb.append(" any_value ( ppati.patient_tumour_update_time ) AS archivesTumorUpdateTime, ");
            sb.append(" any_value ( ppati.patient_tumour_create_person ) AS archivesTumorUpdatePerson, ");

            sb.append(" any_value ( t3.login_name ) AS medicalInsurancePerson, ");
            sb.append(" any_value ( t3.empl_no ) AS medicalInsurancePersonNo, ");
            sb.append(" any_value ( t2.store_name ) AS medicalInsuranceStoreName, ");
            sb.append(" any_value ( t2.store_code ) AS medicalInsuranceStoreCode, ");
            sb.append(" any_value ( ppmi.archives_create_time ) AS medicalInsuranceTime, ");

            // archivesAllUpdateTime puts the two archive update times into an array and takes the
            // larger with array_max, i.e. the latest update of either archive.
            sb.append(" array_max (array_concat (array_append ([], ");
            sb.append(" any_value ( ppati.patient_currency_update_time )),array_append ([], ");
            sb.append(" any_value ( ppati.patient_tumour_update_time )))) AS archivesAllUpdateTime, ");

            sb.append(" any_value ( ppo.org_id ) AS orgId, ");
            sb.append(" any_value ( ppo.org_name ) AS orgName, ");

            // archivesAllUpdatePerson sorts the two creators by their update times, reverses the
            // order, joins with '-', and keeps part 1. For example, if A updated at t1 and B at t2
            // > t1, [A,B] is reversed to [B,A], joined to B-A, and part 1 is B, the latest editor.
            sb.append(" split_part (array_join (reverse(array_sortby ( ");
            sb.append(" array_concat (array_append ([],any_value ( ppati.patient_currency_create_person )),array_append ([],any_value ( ppati.patient_tumour_create_person ))), ");
            sb.append(" array_concat (array_append ([],any_value ( ppati.patient_currency_update_time )),array_append ([],any_value ( ppati.patient_tumour_update_time ))))),'-'),'-',1) AS archivesAllUpdatePerson ");

            sb.append(" FROM ps_patient_info AS ppati ");
            // The inner join on an active store registration drops patients who have none, so they
            // never appear in export results.
            sb.append(" \tINNER JOIN  ps_patient_store_reg AS ppsr ON ( ppsr.patient_id = ppati.id ) ");
            sb.append(" \tAND ( ppsr.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS pps ON pps.id = ppsr.store_id ");
            sb.append(" \tLEFT OUTER JOIN  ps_account_info AS pai ON pai.id = ppati.archives_create_person ");
            // ppsrr is a second join on the store registration, limited to the creating store
            // (is_create_store = 1). It supplies storeId, storeName and storeCode through ppss.
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store_reg AS ppsrr ON (( ppsrr.patient_id = ppati.id ) ");
            sb.append(" \tAND ( ppsrr.is_create_store = 1 )) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS ppss ON ( ppss.id = ppsrr.store_id ) ");
            sb.append(" \tAND ( ppss.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_icd_reg AS ppir ON ( ppati.id = ppir.patient_id ) ");
            sb.append(" \tAND ( ppir.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_icd_item AS pii ON ( ppir.icd_id = pii.icd_code ) ");
            sb.append(" \tAND ( pii.STATUS = 1 ) ");

            // Only disease-parameter rows with a first_record_time are joined. Their person and
            // time become the archive-creation fields archivesCreatePerson1 and
            // archivesCreateTime.
            sb.append(" \tLEFT OUTER JOIN  ps_patient_disease_parameter AS pphrec ON ( ppati.id = pphrec.patient_id ) ");
            sb.append(" \tAND ( `pphrec`.`first_record_time` IS NOT NULL ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_account_info AS t1 ON ( pphrec.first_record_person = t1.id ) ");
            sb.append(" \tAND ( t1.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS ppsss ON ( ppsss.id = t1.store_id ) ");
            sb.append(" \tAND ( ppsss.STATUS = 1 ) ");

            sb.append(" \tLEFT OUTER JOIN  ps_drug_prescription AS pdp ON ( ppati.id = pdp.patient_id ) ");
            sb.append(" \tAND ( pdp.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_condition_tumour_diagnosis AS pctd ON ( ppati.id = pctd.patient_id ) ");
            sb.append(" \tAND ( pctd.STATUS = 1 ) ");


            sb.append(" \tLEFT OUTER JOIN  ps_patient_medical_insurance AS ppmi ON ( ppati.id = ppmi.patient_id ) ");
            sb.append(" \tAND ( ppmi.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_account_info AS t3 ON ( t3.id = ppmi.archives_create_person ) ");
            sb.append(" \tAND ( t3.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS t2 ON ( t2.id = t3.store_id ) ");
            sb.append(" \tAND ( t2.STATUS = 1 ) ");

            sb.append(" \tLEFT OUTER JOIN  ps_patient_org_store_reg AS pposr ON ( pposr.store_id=ppsr.store_id ) ");
            sb.append(" \tAND ( pposr.STATUS = 1 ) ");

            // The org id is the third element from the end of the comma list in org_id. For
            // example, a,b,c,d reverses to [d,c,b,a], and StarRocks array index 3 (indexes start
            // at 1) gives b.
            sb.append(" \tLEFT OUTER JOIN  ps_patient_org AS ppo ON ( ppo.id = reverse(split(pposr.org_id,','))[3]) ");
            sb.append(" \tAND ( ppo.STATUS = 1 ) ");

            sb.append(" WHERE ppati.STATUS = 1 ");
            // The alias pmlm matches the view alias, so the WHERE clauses added next apply to the
            // grouped rows.
            sb.append(" GROUP BY ppati.id) pmlm");
        } else {
            // In non-export mode idOnly narrows the select to patientInfoId. That is the only
            // column getPatientIdsByConditions reads.
            sb.append("SELECT " + (idOnly ? "patientInfoId" : "*" ) + " from patient_manage_list_mv_v2 pmlm ");
        }
        // This WHERE sits outside the grouped subquery, so the filters test the per-patient
        // aggregated columns rather than the raw joined rows.
        sb.append(" where 1=1 ");
        // The call order fixes the order of placeholders in the SQL. Each helper that binds values
        // pushes them into params while writing its own '?' markers, so the two stay aligned
        // whatever the order.
        dealUserDataAuth(userDataAuths, sb);
        exportByPatientIds(vo, sb, params);
        quickSearchContent(vo, sb, params);
        queryPatientInfoByCondition(vo, sb, "2", params);
        // The label-portrait filter is applied in the v2 builder but not in getSqlData.
        queryPatientPortraitInfoByCondition(vo, sb);
        queryDtpMedicineByCondition(vo, sb);
        queryDtpPrescriptionByCondition(vo, sb);
        queryConsumerAndDrugByCondition(vo, sb, "2", params);
        queryChronicByCondition(vo, sb);
        queryHealthCheckByCondition(vo, sb);
        queryMedicalInsuranceCondition(vo, sb);
        queryDeleteMethodCondition(vo, sb);
        queryOtherInfoByCondition(vo, sb);
        // Id-only queries skip ORDER BY entirely, because their callers just collect ids.
        if(!idOnly){
            sb.append(" order by ");
            if(Objects.nonNull(storeId)){
                // 转义后拼入SQL字面量
                String escapedStoreId = storeId.replace("\\", "\\\\").replace("'", "''");
                sb.append(" (case when pmlm.storeId = '" + escapedStoreId +"' then 0 else 1 end),");
            }
            sb.append(" pmlm.ppati_createtime desc ");
        }
        return sb.toString();
    }


    /**
     * 转义字符串常量中的特殊字符
     */
    private static String escapeLiteral(String value) {
        // Escapes a quote with a backslash (\') instead of doubling it. Backslashes are replaced
        // first, because replacing quotes first would add backslashes that the second replace
        // would then double, turning \' into \\' and ending the literal early. For example, it's
        // becomes it\'s. A null value throws NullPointerException.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 将参数解析为数值常量
     */
    private static String numberLiteral(String value) {
        // Parses the trimmed text as a BigDecimal and prints it in plain form, so only a number
        // can reach the SQL. For example, " 1E+2 " becomes 100. Non-numeric text throws
        // NumberFormatException before any query runs.
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * 获取查询参数
     *
     * @param userDataAuths 数据权限
     * @param vo            参数
     * @param idOnly        是否只查询患者id
     * @return sql
     */
    private String getSqlData(List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, Boolean idOnly, List<Object> params) {
        // Builds the SQL for patient_manage_list_mv. It runs the same helper chain as getSqlDataV2
        // except the label-portrait filter, and it takes no store-first ordering.
        StringBuffer sb = new StringBuffer("SELECT " + (idOnly ? "patientInfoId" : "*") + " from patient_manage_list_mv pmlm ");
        sb.append(" where 1=1 ");
        dealUserDataAuth(userDataAuths, sb);
        exportByPatientIds(vo, sb, params);
        quickSearchContent(vo, sb, params);
        queryPatientInfoByCondition(vo, sb, "2", params);
        queryDtpMedicineByCondition(vo, sb);
        queryDtpPrescriptionByCondition(vo, sb);
        queryConsumerAndDrugByCondition(vo, sb, "2", params);
        queryChronicByCondition(vo, sb);
        queryHealthCheckByCondition(vo, sb);
        queryMedicalInsuranceCondition(vo, sb);
        queryDeleteMethodCondition(vo, sb);
        queryOtherInfoByCondition(vo, sb);
        // Id-only SQL is ordered by patientInfoId, so repeated runs list ids in a stable order.
        // Full rows are ordered newest first.
        if (idOnly) {
            sb.append(" order by pmlm.patientInfoId ");
        } else {
            sb.append(" order by pmlm.ppati_createtime desc ");
        }
        return sb.toString();
    }

    /**
     * 查询要去除的患者
     */
    private void queryDeleteMethodCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Applies exclusion filters. Each sub-helper that finds its day count set adds a NOT IN
        // that removes patients with matching activity in that recent window.
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo())) {

            // 删除近期接收过短信的患者
            getDeleteSmsPatient(vo, sb);

            // 删除近期消费金额的患者
            getDeleteConsumerPatient(vo, sb);

            // 删除近期复诊过 的患者
            getDeleteFollowPatient(vo, sb);

            // 删除近期领取过优惠券 的患者
            getQueryDeleteCouponPatient(vo, sb);
        }
    }

    /**
     * 获取优惠券 患者id
     */
    private void getQueryDeleteCouponPatient(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteCouponPatient())) {
            // The day count is parsed with Integer.parseInt, so non-numeric text throws. addDay is
            // called with -N and then with +1, a net shift of -6 for N = 7. The window runs from
            // that date at 00:00:00 to today at 23:59:59.
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils
                    .addDay(DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteCouponPatient())), 1));
            // Patients with an active coupon registration (status 1) created inside the window are
            // removed.
            sb.append(" AND pmlm.patientInfoId not in ( ");
            sb.append("SELECT pcpr.patient_id FROM ps_coupon_patient_reg pcpr WHERE `status`=1 ");
            sb.append("  and pcpr.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pcpr.create_time <= '" + now + " 23:59:59' ");
            sb.append(" ) ");
        }
    }

    /**
     * 获取复诊 患者id
     */
    private void getDeleteFollowPatient(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteFollowPatient())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils
                    .addDay(DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteFollowPatient())), 1));

            // 删除近期复诊过 的患者
            sb.append(" AND pmlm.patientInfoId not in ( ");
            // Only follow-up tasks with follow_status 4 count, and they are matched by
            // visit_completetime falling inside the window.
            sb.append("SELECT ppft.patient_id FROM ps_patient_follow_task ppft WHERE ppft.follow_status=4 ");
            sb.append("  and ppft.visit_completetime >= '" + startTime + " 00:00:00' ");
            sb.append(" AND ppft.visit_completetime <= '" + now + " 23:59:59' ");
            sb.append(" ) ");
        }

    }

    /**
     * 获取消费金额 患者id
     */
    private void getDeleteConsumerPatient(PatientInFoListVo vo, StringBuffer sb) {
        // 删除近期消费金额的患者
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteConsumerPatient())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils.addDay(
                    DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteConsumerPatient())),
                    1));
            // Removes patients who have an active order created inside the window.
            sb.append(" AND pmlm.patientInfoId not in ( ");
            sb.append("select pdo.patient_id from ps_drug_order pdo where ");
            sb.append(" pdo.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            // Without this guard a NULL patient_id from the subquery would make NOT IN evaluate to
            // unknown for every row, so the filter would return nothing.
            sb.append("and pdo.patient_id is not null ");
            sb.append(" and pdo.status=1");
            sb.append(" ) ");
        }
    }

    /**
     * 获取短信消息记录
     */
    private void getDeleteSmsPatient(PatientInFoListVo vo, StringBuffer sb) {
        // 删除近期接收过短信的患者
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteSmsPatient())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils
                    .formatDate(DateUtils.addDay(DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteSmsPatient())), 1));
            // SMS history is matched by phone number, not patient id. A patient is removed when
            // their phone appears in a delivery report inside the window.
            sb.append(" AND pmlm.patientPhone not in ( ");
            sb.append("SELECT phone_num FROM ps_sms_send_detail pssd WHERE pssd.report_time is not NULL");
            sb.append(" and pssd.report_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pssd.report_time <= '" + now + " 23:59:59' ");
            // As with the order filter, this keeps NULL phone numbers out of the NOT IN list so
            // the filter does not reject every row.
            sb.append("and pssd.phone_num is not null");
            sb.append(" ) ");
        }
    }

    /**
     * 查询参保登记病历
     */
    private void queryMedicalInsuranceCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Runs the insurance filters only when an insurance filter object is present. Each
        // sub-helper then checks its own field.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicalInsuranceVo())) {
            // 获取是否登记的条件
            getHasMedicalInsuranceRecord(vo, sb);

            // 获取登记门店的条件
            getMedicalStoreIds(vo, sb);

            // 获取登记人的条件
            getMedicalRecordPerson(vo, sb);

            // 参保登记时间的条件
            getMedicalRecordTime(vo, sb);

        }
    }

    /**
     * 参保登记时间的条件
     */
    private void getMedicalRecordTime(PatientInFoListVo vo, StringBuffer sb) {
        // Both dates must be present. A start without an end, or an end without a start, adds
        // nothing.
        if (StringUtils.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreateTime())
                && StringUtils.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeEndTime())) {
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append(
                    " SELECT ppmi.patient_id FROM ps_patient_medical_insurance ppmi " + " INNER JOIN ps_account_info pai on pai.id=ppmi.archives_create_person WHERE ppmi.`status`=1 and pai.`status`=1  ");
            // The inputs are expected to be date-only. The code appends 00:00:00 and 23:59:59 so
            // that both end days are fully included.
            sb.append(" and ppmi.archives_create_time >= '"
                    + escapeLiteral(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreateTime()) + " 00:00:00' ");
            sb.append(" AND ppmi.archives_create_time <= '"
                    + escapeLiteral(vo.getQueryMedicalInsuranceVo().getMedicalRecodeEndTime()) + " 23:59:59' ");
            sb.append(")");
        }
    }

    /**
     * 获取登记人的条件
     */
    private void getMedicalRecordPerson(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreatePerson())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(" SELECT ppmi.patient_id FROM ps_patient_medical_insurance ppmi " + " INNER JOIN ps_account_info pai on pai.id=ppmi.archives_create_person WHERE ppmi.`status`=1 and pai.`status`=1");
            // A substring match on the registrar's login name. % and _ typed by the user keep
            // their LIKE meaning, because escapeLiteral changes only backslashes and quotes.
            sb.append(" and  pai.login_name like '%" + escapeLiteral(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreatePerson())
                    + "%') ");
        }
    }

    /**
     * 获取登记门店的条件
     */
    private void getMedicalStoreIds(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeStoreIds())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(" SELECT ppmi.patient_id FROM ps_patient_medical_insurance ppmi " + " INNER JOIN ps_account_info pai on pai.id=ppmi.archives_create_person WHERE ppmi.`status`=1 and pai.`status`=1 and pai.store_id in(  ");
            // String.split drops trailing empty strings, so "a,b," yields [a,b]. An inner empty
            // item, as in "a,,b", stays as an empty string and is matched as ''.
            String[] split = vo.getQueryMedicalInsuranceVo().getMedicalRecodeStoreIds().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ))");
                }
            }
        }
    }

    /**
     * 获取是否登记的条件
     */
    private void getHasMedicalInsuranceRecord(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryMedicalInsuranceVo().getHasMedicalInsurance())) {
            // "1" keeps patients who have an active insurance record. Any other non-empty value
            // keeps those who have none.
            if ("1".equals(
                    vo.getQueryMedicalInsuranceVo().getHasMedicalInsurance())) {// 是
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(
                        "SELECT patient_id FROM ps_patient_medical_insurance WHERE `status`=1  ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId  not in ( ");
                sb.append(
                        "SELECT patient_id FROM ps_patient_medical_insurance WHERE `status`=1  ) ");
            }
        }
    }

    /**
     * 获取其他的查询参数——目前是 门店id、门店名称、档案建档员、疾病分类、是否开具过处方
     */
    private void queryOtherInfoByCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Filters on the pmlm view's single storeId column, which is an exact match.
        if (StringUtils.isNotEmpty(vo.getStoreId())) {
            // --有条件--门店Id
            sb.append(" AND pmlm.storeId = '" + escapeLiteral(vo.getStoreId()) + "'");
        }
        if (StringUtils.isNotEmpty(vo.getStoreName())) {
            // --有条件--最近就诊门店=选择门店
            sb.append("AND pmlm.storeList1 REGEXP '(^|,)" + escapeLiteral(vo.getStoreName()) + "($|,)'");
        }

        // A substring match on archivesCreatePerson, escaped for the quote only.
        if (StringUtils.isNotEmpty(vo.getArchivist())) {
            // --有条件--档案建档员
            sb.append("AND pmlm.archivesCreatePerson LIKE '%" + escapeLiteral(vo.getArchivist()) + "%' ");
        }

        if (StringUtils.isNotEmpty(vo.getDiseaseType())) {
            // --有条件--疾病分类
            sb.append("AND pmlm.icdName REGEXP '(^|,)" + escapeLiteral(vo.getDiseaseType()) + "($|,)'");
        }

        // "1" keeps patients with an active prescription and "2" keeps those without. Other values
        // add no clause.
        if (StringUtils.isNotEmpty(vo.getHasPrescription())
                && "1".equals(vo.getHasPrescription())) {
            // 是否开具过处方
            sb.append("AND pmlm.patientInfoId in ("
                    + "            select patient_id from ps_drug_prescription pdp where pdp.status =1"
                    + "            group by pdp.patient_id)");
        }

        if (StringUtils.isNotEmpty(vo.getHasPrescription())
                && "2".equals(vo.getHasPrescription())) {
            // 是否开具过处方
            sb.append("AND pmlm.patientInfoId not in ("
                    + "            select patient_id from ps_drug_prescription pdp where pdp.status =1"
                    + "            group by pdp.patient_id)");
        }

        // The raw input is compared with ppati_createTime and no time part is appended, so a
        // date-only end value stops at midnight at the start of that day.
        if (StringUtils.isNotEmpty(vo.getStartTime())) {
            // 加入时间的筛选
            sb.append(" AND pmlm.ppati_createTime >= '" + escapeLiteral(vo.getStartTime()) + "'");
        }

        if (StringUtils.isNotEmpty(vo.getEndTime())) {
            // 加入时间的筛选
            sb.append(" AND pmlm.ppati_createTime <= '" + escapeLiteral(vo.getEndTime()) + "'");
        }
    }

    /**
     * 通过体检情况筛选
     */
    private void queryHealthCheckByCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Runs the health-check filters only when the health filter object is non-null. Each
        // sub-helper checks its own field.
        if (Objects.nonNull(vo.getQueryHealthyVo())) {

            // 通过判断 是否有检测找出患者
            getHasCheck(vo, sb);

            // 通过检测结果找出患者
            getCheckResult(vo, sb);

            // 通过检测门店找出患者
            getCheckStore(vo, sb);

            // 通过检测人员找出患者
            getCheckPerson(vo, sb);

            // 通过检测日期找出患者
            getCheckTime(vo, sb);
        }

    }

    /**
     * 获取检测时间
     */
    private void getCheckTime(PatientInFoListVo vo, StringBuffer sb) {
        // Needs both detection dates. The range covers whole days on quota_day.
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionStartTime())
                && StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionEndTime())) {
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
            sb.append(" ptpd.quota_day >= '" + escapeLiteral(vo.getQueryHealthyVo().getDetectionStartTime())
                    + " 00:00:00' ");
            sb.append(
                    " AND ptpd.quota_day <= '" + escapeLiteral(vo.getQueryHealthyVo().getDetectionEndTime()) + " 23:59:59' ");
            sb.append(" group by ptpd.patient_id )");
        }
    }

    /**
     * 获取检测人员
     */
    private void getCheckPerson(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionPerson())) {
            // A substring match on the creator name of health-data rows. The GROUP BY makes the
            // subquery return each patient once.
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
            sb.append(" ptpd.create_name like '%" + escapeLiteral(vo.getQueryHealthyVo().getDetectionPerson()) + "%' ");
            sb.append(" group by ptpd.patient_id )");
        }
    }

    /**
     * 获取检测门店
     */
    private void getCheckStore(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionStore())) {
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
            sb.append(" ptpd.store_id in (");
            // Store ids are split on commas and each one is quoted and escaped.
            String[] split = vo.getQueryHealthyVo().getDetectionStore().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
            sb.append(" group by ptpd.patient_id )");
        }
    }

    /**
     * 通过检测结果找出患者
     */
    private void getCheckResult(PatientInFoListVo vo, StringBuffer sb) {
        // "1" keeps patients who have at least one record whose exception_flag is not 2 and no
        // record whose exception_flag is 2. Any other value is parsed by numberLiteral and matched
        // exactly against exception_flag.
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionResult())) {
            if ("1".equals(
                    vo.getQueryHealthyVo().getDetectionResult())) {// 检测结果为正常
                sb.append(" AND pmlm.patientInfoId in( ");
                sb.append(" select a.patient_id from ps_threshold_patient_data a where a.patient_id in ( select patient_id from ps_threshold_patient_data ptpd where ptpd.exception_flag != 2  ) and a.patient_id not in (select patient_id from ps_threshold_patient_data ptpd where ptpd.exception_flag = 2 ) group  by patient_id ");
                sb.append(" ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId in( ");
                sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
                sb.append(" ptpd.exception_flag = " + numberLiteral(vo.getQueryHealthyVo().getDetectionResult())
                        + " ");
                sb.append(" group by ptpd.patient_id )");
            }
        }
    }

    /**
     * 通过判断 是否有检测找出患者
     */
    private void getHasCheck(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getHasCheck())) {
            // hasCheck is parsed as an integer, so non-numeric text throws. 1 keeps patients with
            // active health data, 2 keeps those without, and other numbers add nothing.
            if (1 == Integer.parseInt(vo.getQueryHealthyVo().getHasCheck())) {// 是
                sb.append(" AND pmlm.patientInfoId in ("
                        + "            select patient_id from ps_threshold_patient_data ptpdd where ptpdd.status =1 "
                        + "            group by ptpdd.patient_id) ");
            } else if (2 == Integer.parseInt(vo.getQueryHealthyVo().getHasCheck()))// 否
            {
                sb.append(" AND pmlm.patientInfoId not in ("
                        + "            select patient_id from ps_threshold_patient_data ptpdd where ptpdd.status =1 "
                        + "            group by ptpdd.patient_id) ");
            }
        }
    }

    /**
     * 通过慢病条件查询出患者patientId
     */
    private void queryChronicByCondition(PatientInFoListVo vo, StringBuffer sb) {
        // The first six filters need queryChronicVo and run inside this check. The three staff
        // filters after the block test queryChronicVo themselves.
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo())) {

            // 通过慢病的疾病来获取患者的Id
            getChronicMedicineByDisease(vo, sb);

            // 通过是否建档 来获取患者的Id
            getHasChronicRecord(vo, sb);

            // 筛选 有慢病 没建档的患者
            getHasMztc(vo, sb);

            // 达标率查询
            getChronicMedicineRatio(vo, sb);

            // 会员价值查询
            getChronicPatientValue(vo, sb);

            // 会员活跃度查询
            getChronicPatientAct(vo, sb);

        }

        // 通过建档人员来获取患者的Id
        getChronicStaffRecord(vo, sb);

        // 通过建档时间来获取患者的Id
        getChronicStaffRecordTime(vo, sb);

        // 通过建档门店来获取患者的Id
        getChronicStaffRecordStore(vo, sb);
    }

    /**
     * 通过建档门店来获取患者的Id
     */
    private void getChronicStaffRecordStore(PatientInFoListVo vo, StringBuffer sb) {
        // archivesCreateStore is the creator's store id, matched against the quoted comma list.
        if (Objects.nonNull(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeStoreIds())) {
            sb.append(" and pmlm.archivesCreateStore in (");
            String[] split = vo.getQueryChronicVo().getStaffRecodeStoreIds().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
    }

    /**
     * 通过建档时间来获取患者的Id
     */
    private void getChronicStaffRecordTime(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeCreateTime())) {
            // Start and end are checked separately, so either bound can be used alone. The raw
            // input is compared with no time part appended.
            sb.append("AND pmlm.archivesCreateTime >= '"
                    + escapeLiteral(vo.getQueryChronicVo().getStaffRecodeCreateTime()) + "'");
        }
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeEndTime())) {
            sb.append("AND pmlm.archivesCreateTime <= '"
                    + escapeLiteral(vo.getQueryChronicVo().getStaffRecodeEndTime()) + "'");
        }
    }

    /**
     * 通过建档人员来获取患者的Id
     */
    private void getChronicStaffRecord(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeCreatePerson())) {
            // Matches on archivesCreatePerson1, the name of the first-record person, not on the
            // archive creator used elsewhere.
            sb.append("AND pmlm.archivesCreatePerson1 LIKE '%"
                    + escapeLiteral(vo.getQueryChronicVo().getStaffRecodeCreatePerson()) + "%' ");
        }
    }

    /**
     * 会员活跃度查询
     */
    private void getChronicPatientAct(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getActivityLevel())) {
            // The member levels are split on commas and matched as quoted strings.
            sb.append(" AND pmlm.memberLevel in (");
            String[] split = vo.getQueryChronicVo().getActivityLevel().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
    }

    /**
     * 会员价值查询
     */
    private void getChronicPatientValue(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getMembershipValue())) {
            sb.append(" AND pmlm.memberValue in (");
            String[] split = vo.getQueryChronicVo().getMembershipValue().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
    }

    /**
     * 达标率查询
     */
    private void getChronicMedicineRatio(PatientInFoListVo vo, StringBuffer sb) {
        // For each template parent, cun1 counts the selected items. For each patient and disease,
        // cun2 counts submitted non-empty values, and cun3 = cun2 / cun1 * 100. For example, 8
        // filled out of 10 gives 80, which passes a 60 to 90 range. A patient passes if any one
        // disease falls within the bounds.
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getChronicIntegrityStart())
                && StringUtils.isNotEmpty(vo.getQueryChronicVo().getChronicIntegrityEnd())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(
                    "select patient_id from ( select *, ((cun2 / cun1) * 100) cun3 from (select count(1) cun1, parent_id from ps_chronic_disease_template where `status`=1  and is_select=1 group by parent_id ) temp1 inner join ( SELECT count(1) cun2, disease_id , patient_id FROM ps_patient_disease_parameter WHERE status  =1  and disease_id != -1 and submit_value!='' group by patient_id,disease_id) temp2 on temp1.parent_id = temp2.disease_id) temp3 where temp3.cun3 <= "
                            + numberLiteral(vo.getQueryChronicVo().getChronicIntegrityEnd())
                            + " and temp3.cun3 >= "
                            + numberLiteral(vo.getQueryChronicVo().getChronicIntegrityStart()) + " group by patient_id");
            sb.append(" )");
        }
    }

    /**
     * 筛选 有慢病 没建档的患者
     */
    private void getHasMztc(PatientInFoListVo vo, StringBuffer sb) {
        // Only "1" triggers this filter. It keeps patients with exactly one active disease_id -1
        // parameter row, whose option template has the name given in the literal, and who have no
        // active health record.
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getHasMztc())
                && "1".equals(vo.getQueryChronicVo().getHasMztc())) {// 有慢病 条件
            sb.append(" AND pmlm.patientInfoId in (");
            sb.append(
                    " SELECT p.patient_id from ps_patient_disease_parameter p INNER JOIN ps_chronic_disease_template tem ON p.disease_option_id = tem.id " + " where tem.`name` = '通用药历' and p.patient_id in (" + " " + " SELECT t.patient_id FROM (SELECT patient_id,count( patient_id ) cn FROM ps_patient_disease_parameter par WHERE  par.disease_id = - 1 AND par.`status` = 1 GROUP BY par.patient_id HAVING cn = 1 ) t )) ");
            sb.append(
                    " and pmlm.patientInfoId not in (select patient_id from ps_patient_health_records where status = 1 and patient_id is not null) ");
        }
    }

    /**
     * 通过条件查询患者信息——是否建档等
     */
    private void getHasChronicRecord(PatientInFoListVo vo, StringBuffer sb) {
        // "1" requires an archive time and an active disease parameter row. Any other non-empty
        // value requires a null archive time.
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getHasRecord())) {
            if ("1".equals(
                    vo.getQueryChronicVo().getHasRecord())) {// 有建档记录条件
                sb.append(" AND pmlm.archivesCreateTime is not null ");
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(
                        "select ppdp.patient_id from ps_patient_disease_parameter ppdp where ppdp.status =1 ) ");
            } else {
                sb.append(" AND pmlm.archivesCreateTime is null  ");
            }
        }
    }

    /**
     * 通过慢病的疾病查询患者的Id
     */
    private void getChronicMedicineByDisease(PatientInFoListVo vo, StringBuffer sb) {
        // Disease option ids go through numberLiteral and are inlined unquoted, so a non-numeric
        // item throws NumberFormatException.
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getChronicDisease())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(
                    "select ppdp.patient_id from ps_patient_disease_parameter ppdp where ");
            sb.append("  ppdp.disease_option_id in (");
            String[] split = vo.getQueryChronicVo().getChronicDisease().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" " + numberLiteral(split[i]) + " ,");
                } else {
                    sb.append(" " + numberLiteral(split[i]) + " )");
                }
            }
            sb.append(" and ppdp.status =1 )");
        }
    }


    /**
     * Builds StarRocks SQL filter fragments for patient queries.
     */

    /**
     * 消费，处方,药品单个查询
     *
     * @param vo
     * @param sb
     */
    private void queryConsumerAndDrugByCondition(PatientInFoListVo vo, StringBuffer sb, String type, List<Object> params) {
        // The block runs when either the consumption or the drug filter is present and
        // allFieldIsNULL reports at least one field set. A drug-only request still produces the
        // order subquery.
        if (
                (ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo())
                        && !ObjectUtils.allFieldIsNULL(vo.getQueryConsumptionVo())
                ) ||

                        ((ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo())
                                && !ObjectUtils.allFieldIsNULL(vo.getQueryDrugInfoVo())
                        )
                        )
        ) {
            // A drug filter alone reads the consumption filters below as unset.
            if (ObjectUtil.isEmpty(vo.getQueryConsumptionVo())) {
                // This changes the caller's vo. Later builds that use the same vo, such as the
                // matching count, see a non-null QueryConsumptionVo from here on.
                vo.setQueryConsumptionVo(new QueryConsumptionVo());
            }
            //判断是拆分还是非拆分分表字段
            String col;
            // type "1" reads order rows by patient_split_id, which is used by the V3 split tables.
            // Any other type reads by patient_id.
            if (Objects.equals("1", type)) {
                col = "patient_split_id";
            } else {
                col = "patient_id";
            }
            //消费仅药品
            //1.先查询，消费订单表
            sb.append(" AND pmlm.patientInfoId ");
            // hasConsumption "2" turns the main subquery into NOT IN, which keeps patients with no
            // matching order. Other values keep IN.
            if (Objects.equals("2", vo.getQueryConsumptionVo().getHasConsumption())) {
                sb.append(" not ");
            }
            sb.append(" in (");
            sb.append("select ");
            sb.append(col).append(" from ps_drug_order pdo");
            //2.在查询药品
            if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo()) && !ObjectUtils.allFieldIsNULL(vo.getQueryDrugInfoVo())) {
                sb.append(" inner join ps_drug_prescription_detail pdpd on pdo.id = pdpd.order_id and pdpd.status = 1");
                sb.append(" inner join ps_drug_item pdi on pdi.id=pdpd.drug_id and pdi.status = 1");
                //疾病分组
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getGroupIds())) {
                    sb.append(" inner join ps_group_drug_link pgdl on pdi.id=pgdl.drug_item_id and pgdl.status = 1  inner join ps_group_management pgm on pgm.id=pgdl.group_id ");
                    // groupIds is treated as one id and compared with =, not split into a list.
                    sb.append(" and pgm. id = '" + escapeSql(vo.getQueryDrugInfoVo().getGroupIds()) + "'");
                }

            }
            //订单
            sb.append(" where pdo.status=1 ");
            // When hasConsumption is set, orders with no patient id are left out, so NULL ids
            // never reach the IN or NOT IN list.
            if (StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getHasConsumption())) {
                sb.append(" and pdo.").append(col).append(" is not null ");
            }
            // With xfFlag 0 and both dates set, an order's time is its pay_time, or its
            // create_time when pay_time is null, and it must fall inside the whole-day range.
            if (StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getConsumptionStartTime())
                    && StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getConsumptionEndTime()) && vo.getXfFlag() == 0) {
                sb.append(" and ifnull(pdo.pay_time,pdo.create_time) >= '" + escapeSql(vo.getQueryConsumptionVo().getConsumptionStartTime()) + " 00:00:00' ");
                sb.append(" and ifnull(pdo.pay_time,pdo.create_time) <= '" + escapeSql(vo.getQueryConsumptionVo().getConsumptionEndTime()) + " 23:59:59' ");
            }
            if (StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getSalesStores())) {
                sb.append(" and pdo.store_id in (");
                String[] split = vo.getQueryConsumptionVo().getSalesStores().split(",");
                for (int i = 0; i < split.length; i++) {
                    if (i != split.length - 1) {
                        sb.append(" '" + escapeSql(split[i]) + "' ,");
                    } else {
                        sb.append(" '" + escapeSql(split[i]) + "' )");
                    }
                }
            }
            //最近消费
            if (ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo().getNoConsumerDay()) && vo.getXfFlag() == 1) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addDay(new Date(), -(vo.getQueryConsumptionVo().getNoConsumerDay())));
                sb.append(" and ( ifnull(pdo.pay_time,pdo.create_time) >= '" + startTime + " 00:00:00' ");
                sb.append(" and ifnull(pdo.pay_time,pdo.create_time) <= '" + now + " 23:59:59' ) ");
            }

            //2.在查询药品
            if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo())) {
                //药品名称
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getPurchaseMedicine())) {
                    sb.append(" and pdpd.drug_id in (");
                    String[] split = vo.getQueryDrugInfoVo().getPurchaseMedicine().split(",");
                    for (int i = 0; i < split.length; i++) {
                        if (i != split.length - 1) {
                            sb.append(" '" + escapeSql(split[i]) + "' ,");
                        } else {
                            sb.append(" '" + escapeSql(split[i]) + "' )");
                        }
                    }
                }
                //商品介质
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getManufacturer())) {
                    sb.append(" and pdi.manufacturer LIKE '%" + escapeSql(vo.getQueryDrugInfoVo().getManufacturer()) + "%'");
                }
                //慢病病种
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getChronicType())) {
                    // split_part with index array_length picks the last element of drug_category.
                    // For example, a,b,c gives c. The values compared come from
                    // getChronicTypeNames, not from the chronicType field checked above.
                    sb.append(" and split_part(pdi.drug_category, ',', array_length(split(pdi.drug_category,','))) in ( ");
                    List<String> split = vo.getChronicTypeNames();//需要先转换成名称再进行使用
                    for (int i = 0; i < split.size(); i++) {
                        if (i != split.size() - 1) {
                            sb.append(" '" + escapeSql(split.get(i)) + "' ,");
                        } else {
                            sb.append(" '" + escapeSql(split.get(i)) + "' )");
                        }
                    }
                }
            }
            //消费
            sb.append("group by pdo.").append(col).append(") ");
            // Four of these helpers bind values. Each one writes its '?' markers and pushes the
            // matching values in the same call, so params stays aligned with the SQL.
            getConsumerFrequency(vo, sb, type);
            getLastConsumptionTime(vo, sb, type, params);
            getLastConsumerStore(vo, sb, type, params);
            getConsumerAmount(vo, sb, type, params);
            //平均单价
            getConsumerUnitPrice(vo, sb, type, params);
            //最近偏好
            getConsumerPreference(vo, sb, type);
            //优惠偏好
            getCouponPreference(vo, sb);
        }
    }

    /**
     * DTP处方筛选
     *
     * @param vo
     * @param sb
     */
    private void queryDtpPrescriptionByCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Runs the prescription filters only when a prescription filter object is present. Each
        // sub-helper checks its own field.
        if (ObjectUtil.isNotEmpty(vo.getQueryPrescriptionVo())) {
            //有无处方
            getHasDtpPrescription(vo, sb);
            //就诊医生
            getDtpPrescriptionByDoctor(vo, sb);
            //就诊医院
            getDtpPrescriptionByHos(vo, sb);
            //就诊科室
            getDtpPrescriptionByDep(vo, sb);
            //购药信息
            getDtpPrescriptionByDrug(vo, sb);

        }
    }

    /**
     * 购药信息
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByDrug(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getDrugInformation())) {
            sb.append(" AND pmlm.patientInfoId in (( ");
            // Matches patients by patient_split_id on orders that contain any of the given drug
            // ids. Neither the order nor the detail status is tested here.
            sb.append("SELECT pdo.patient_split_id from ps_drug_order pdo inner join ps_drug_prescription_detail pdpd on pdo.id = pdpd.order_id where pdpd.drug_id in (");
            String[] split = vo.getQueryPrescriptionVo().getDrugInformation().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSql(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split[i]) + "' )");
                }
            }
            sb.append(" ) ) ");
        }
    }

    /**
     * 就诊科室
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByDep(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getVisitingDepartment())) {
            sb.append(" AND pmlm.patientInfoId in ( " +
                    "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null ");
            sb.append(" and pdp.department_id in (");
            String[] split = vo.getQueryPrescriptionVo().getVisitingDepartment().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    // Department ids are trimmed and parsed as long integers, so " 12, 15" works
                    // and "x" throws NumberFormatException before the query runs.
                    sb.append(" " + Long.parseLong(split[i].trim()) + " ,");
                } else {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " )");
                }
            }

            sb.append("group by pdp.patient_id) ");
        }
    }

    /**
     * 就诊医院
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByHos(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getVisitingHospital())) {
            // Same pattern as the department filter, applied to the prescription's hospital_id.
            sb.append(" AND pmlm.patientInfoId in ( " +
                    "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null ");
            sb.append(" and pdp.hospital_id in (");
            String[] split = vo.getQueryPrescriptionVo().getVisitingHospital().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " ,");
                } else {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " )");
                }
            }

            sb.append("group by pdp.patient_id) ");
        }
    }

    /**
     * 就诊医生
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByDoctor(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getVisitingDoctor())) {
            // Same pattern, applied to doctor_id. Non-numeric ids throw.
            sb.append(" AND pmlm.patientInfoId in ( " +
                    "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null ");
            sb.append(" and pdp.doctor_id in (");
            String[] split = vo.getQueryPrescriptionVo().getVisitingDoctor().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " ,");
                } else {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " )");
                }
            }

            sb.append("group by pdp.patient_id) ");
        }
    }

    /**
     * 有无处方
     *
     * @param vo
     * @param sb
     */
    private void getHasDtpPrescription(PatientInFoListVo vo, StringBuffer sb) {
        // hasPrescription is parsed as an integer. 1 keeps patients with an active prescription, 2
        // keeps those without, and other numbers add nothing.
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getHasPrescription())) {
            if (1 == Integer.parseInt(vo.getQueryPrescriptionVo().getHasPrescription())
            ) {
                sb.append(" AND pmlm.patientInfoId in (" +
                        "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null " +
                        "            group by pdp.patient_id) ");
            } else if (2 == Integer.parseInt(vo.getQueryPrescriptionVo().getHasPrescription())) {
                sb.append(" AND pmlm.patientInfoId not in (" +
                        "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null " +
                        "            group by pdp.patient_id) ");
            }
        }
    }

    /**
     * 肿瘤档案和慢病档案查询
     *
     * @param vo
     * @param sb
     */
    private void queryDtpMedicineByCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Runs the archive filters only when the medicine filter object is present. Each
        // sub-helper checks its own field.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo())) {
            //有无档案
            getHasMedicine(vo, sb);
            //综合完整度
            getQueryMedicineRatio(vo, sb);
            //档案类型
            getQueryMedicineType(vo, sb);
            //档案录入时间段
            getDtpUpdateTime(vo, sb);
            //档案录入人
            getDtpEnterPerson(vo, sb);
        }
    }

    /**
     * 档案录入人
     *
     * @param vo
     * @param sb
     */
    private void getDtpEnterPerson(PatientInFoListVo vo, StringBuffer sb) {
        // medicineType "1" matches the tumour archive's editor and "2" matches the chronic
        // archive's editor. An empty type matches the latest editor of either archive. Any other
        // value, such as "1,2", adds no clause.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getEnterPerson())) {
            if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                if ("1".equals(vo.getQueryMedicineVo().getMedicineType())) {
                    sb.append(" AND pmlm.archivesTumorUpdatePerson LIKE '%" + escapeSql(vo.getQueryMedicineVo().getEnterPerson()) + "%' ");
                }
                if ("2".equals(vo.getQueryMedicineVo().getMedicineType())) {
                    sb.append(" AND pmlm.archivesCurrencyUpdatePerson LIKE '%" + escapeSql(vo.getQueryMedicineVo().getEnterPerson()) + "%' ");
                }
            }
            if (ObjectUtil.isEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.archivesAllUpdatePerson LIKE '%" + escapeSql(vo.getQueryMedicineVo().getEnterPerson()) + "%' ");
            }
        }
    }

    /**
     * 档案录入时间段
     *
     * @param vo
     * @param sb
     */
    private void getDtpUpdateTime(PatientInFoListVo vo, StringBuffer sb) {
        // Needs both dates. A single type filters one archive's update time. Several
        // comma-separated types match if either archive was updated inside the range. An empty
        // type uses the later of the two times.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getUpdateCreateTime()) &&
                ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getUpdateEndTime())) {
            if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                String medicineType = vo.getQueryMedicineVo().getMedicineType();
                int length = medicineType.split(",").length;
                //档案类型是单选
                if (Integer.valueOf("1").equals(length)) {
                    if ("1".equals(vo.getQueryMedicineVo().getMedicineType())) {
                        sb.append(" AND pmlm.archivesTumorUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                        sb.append(" AND pmlm.archivesTumorUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'");
                    }
                    if ("2".equals(vo.getQueryMedicineVo().getMedicineType())) {
                        sb.append(" AND pmlm.archivesCurrencyUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                        sb.append(" AND pmlm.archivesCurrencyUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'");
                    }
                }
                //档案类型是多选
                else {
                    sb.append(" AND ((pmlm.archivesCurrencyUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                    sb.append(" AND pmlm.archivesCurrencyUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59')");
                    sb.append(" or( pmlm.archivesTumorUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                    sb.append(" AND pmlm.archivesTumorUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'))");
                }
            }
            if (ObjectUtil.isEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.archivesAllUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                sb.append(" AND pmlm.archivesAllUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'");
            }
        }
    }

    /**
     * 档案类型
     *
     * @param vo
     * @param sb
     */
    private void getQueryMedicineType(PatientInFoListVo vo, StringBuffer sb) {
        // "1" requires a positive tumour score and "2" a positive chronic score. Any other
        // non-empty value, such as "1,2", accepts either one.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getMedicineType())) {
            //肿瘤档案
            if ("1".equals(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.patientMedicineTumour is not null and pmlm.patientMedicineTumour>0 ");
            }
            //慢病档案
            else if ("2".equals(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.patientMedicineCurrency is not null and pmlm.patientMedicineCurrency>0 ");
            }
            //肿瘤档案和慢病档案
            else {
                sb.append(" AND (pmlm.patientMedicineTumour is not null and pmlm.patientMedicineTumour>0 ");
                sb.append(" OR pmlm.patientMedicineCurrency is not null and pmlm.patientMedicineCurrency>0 ) ");
            }
        }
    }

    /**
     * 医疗完整度
     *
     * @param vo
     * @param sb
     */
    private void getQueryMedicineRatio(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryMedicineVo().getMedicineIntegrityStart()) &&
                StringUtils.isNotEmpty(vo.getQueryMedicineVo().getMedicineIntegrityEnd())) {
            // Both bounds are parsed as integers. A patient passes when either archive score falls
            // within the range.
            sb.append(" AND ( (pmlm.patientMedicineCurrency >= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityStart()) +
                    " and pmlm.patientMedicineCurrency <= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityEnd()) + ") " +
                    "or (pmlm.patientMedicineTumour >= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityStart()) +
                    " and pmlm.patientMedicineTumour <= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityEnd()) + " ) )");
        }
    }

    /**
     * 有无档案
     *
     * @param vo
     * @param sb
     */
    private void getHasMedicine(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryMedicineVo().getHasMedicine())) {
            if ("1".equals(vo.getQueryMedicineVo().getHasMedicine())) {
                // "1" needs a positive score in either archive; any other value needs both scores
                // to be 0. A patient whose scores are NULL matches neither branch.
                sb.append(" AND (pmlm.patientMedicineCurrency >0 or patientMedicineTumour>0 ) ");
            } else {
                sb.append(" AND (pmlm.patientMedicineCurrency =0 and patientMedicineTumour=0 ) ");
            }
        }
    }


    /**
     * 数据权限处理
     *
     * @param userDataAuths
     * @param sb
     */
    private void dealUserDataAuth(List<UserDataAuthsVO> userDataAuths, StringBuffer sb) {
        // Keeps rows whose storeIdFilter is one of the permitted stores, OR whose pharmaceutical
        // company equals the company of the first permission entry. The outer parentheses keep
        // that OR inside a single AND term.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and (pmlm.storeIdFilter in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSql(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSql(userDataAuths.get(i).getId()) + "')");
                }
            }
            sb.append(" or pmlm.pharmaceuticalCompanyId = '").append(escapeSql(userDataAuths.get(0).getPharmaceuticalCompanyId())).append("')");
        }
    }

    /**
     * 医保类型
     *
     * @param vo
     * @param sb
     */
    private void getPatientInsuranceType(PatientInFoListVo vo, StringBuffer sb, String type) {
        // The table is chosen by type: "1" uses ps_patient_split_info, anything else uses
        // ps_patient_info. medical_type is matched as a comma list with one alternative per
        // requested value.
        if (StringUtils.isNotEmpty(vo.getQueryPatientVo().getInsuranceType())) {
            sb.append(" AND pmlm.patientInfoId in ( select id from ");
            if (StringUtils.equals("1", type)) {
                sb.append("ps_patient_split_info");
            } else {
                sb.append("ps_patient_info");
            }
            sb.append(" where medical_type REGEXP '");
            String[] split = vo.getQueryPatientVo().getInsuranceType().split(",");
            // (^|,)1($|,)|(^|,)2($|,)|(^|,)3($|,)
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append("(^|,)" + escapeSql(split[i]) + "($|,)|");
                } else {
                    sb.append("(^|,)" + escapeSql(split[i]) + "($|,)'");
                }
            }
            sb.append(" ) ");
        }
    }

    /**
     * 患者基本信息查询
     *
     * @param vo
     * @param sb
     */
    private void queryPatientInfoByCondition(PatientInFoListVo vo, StringBuffer sb, String type, List<Object> params) {
        // Five of these helpers bind values: birthday, open store, account store, account name and
        // create time. Their '?' markers appear in this order in the SQL.
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientVo())) {
            //出生日期
            getQueryBirthday(vo, sb, params);
            //患者性别
            getPatientSex(vo, sb);
            //患者年龄
            getPatientAge(vo, sb);
            //拓店员工
            getOpenStore(vo, sb, params);
            //客户经理
            getAccountStore(vo, sb, params);
            //有无建档
            getIsAssign(vo, sb);
            //关注情况
            getAccountName(vo, sb, params);
            //录入时间
            getPatientCreateTime(vo, sb, params);
            //病种
            getPatientIcd(vo, sb);
            //适应症
            getPatientIndications(vo, sb);
            //身份证
            getPatientHasIdCard(vo, sb);
            //医保类型
            getPatientInsuranceType(vo, sb, type);
        }
    }

    /**
     * 身份证
     *
     * @param vo
     * @param sb
     */
    private void getPatientHasIdCard(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPatientVo().getHasIdCard())) {
            if ("1".equals(vo.getQueryPatientVo().getHasIdCard())) {
                // "1" needs a non-empty id card. Any other value accepts null or an empty string.
                sb.append(" AND (pmlm.patientIdCard is not null and  pmlm.patientIdCard !='' ) ");
            } else {
                sb.append(" AND (pmlm.patientIdCard  is null or  pmlm.patientIdCard ='' ) ");
            }
        }
    }

    /**
     * 适应症
     *
     * @param vo
     * @param sb
     */
    private void getPatientIndications(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientVo().getIndications())) {
            // Indications come as a list, not a comma string, and each one is quoted and escaped.
            sb.append(" AND pmlm.patientIndication in ( ");
            List<String> split = vo.getQueryPatientVo().getIndications();
            for (int i = 0; i < split.size(); i++) {
                if (i != split.size() - 1) {
                    sb.append(" '" + escapeSql(split.get(i)) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split.get(i)) + "' )");
                }
            }
        }
    }

    /**
     * 患者画像
     *
     * @param vo
     * @param sb
     */
    private void queryPatientPortraitInfoByCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Only the label filter is under this object. It is called from the v2 builder.
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientPortraitVo())) {
            //标签
            getQueryLabelIds(vo, sb);

        }
    }

    /**
     * 标签
     *
     * @param vo
     * @param sb
     */
    private void getQueryLabelIds(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientPortraitVo().getLabelIds())) {
            // Keeps patients holding any of the given labels through an active label registration.
            sb.append(" AND pmlm.patientInfoId in ( select patient_id from ps_member_label_reg");
            sb.append(" where label_id in (");
            String[] split = vo.getQueryPatientPortraitVo().getLabelIds().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSql(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split[i]) + "' )");
                }
            }
            sb.append(" and status = 1) ");
        }
    }

    /**
     * 有无建档
     *
     * @param vo
     * @param sb
     */
    private void getIsAssign(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientVo().getIsAssign())) {
            // "1" needs an archive creator; any other value needs none.
            if ("1".equals(vo.getQueryPatientVo().getIsAssign())) {
                sb.append(" AND pmlm.archivesCreatePerson is not null ");
            } else {
                sb.append(" AND pmlm.archivesCreatePerson is null ");
            }
        }
    }

    /**
     * 病种
     *
     * @param vo
     * @param sb
     */
    private void getPatientIcd(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPatientVo().getDiseaseType())) {
            // Keeps patients with an active ICD registration for any of the comma-separated ids.
            sb.append(" AND pmlm.patientInfoId in ( select ppir.patient_id from ps_patient_icd_reg ppir where ppir.icd_id in (");
            String[] split = vo.getQueryPatientVo().getDiseaseType().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSql(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split[i]) + "' )");
                }
            }
            sb.append(" and ppir.status = 1) ");
        }
    }

    /**
     * 患者类型
     *
     * @param vo
     * @param sb
     */
    private void getPatientType(PatientInFoListVo vo, StringBuffer sb) {
        // "1" keeps DTP patients (isDtp = 1). Any other non-empty value keeps common patients
        // (isCommon = 1). Only the V3 builder calls this.
        if (Objects.nonNull(vo.getQueryPatientVo()) && StringUtils.isNotEmpty(vo.getQueryPatientVo().getPatientType())) {
            //DTP患者
            if ("1".equals(vo.getQueryPatientVo().getPatientType())) {
                sb.append(" AND pmlm.isDtp = " + Integer.valueOf(vo.getQueryPatientVo().getPatientType()) + " ");
            }
            //普通患者
            else {
                sb.append(" AND pmlm.isCommon = " + Integer.valueOf("1") + " ");

            }
        }
    }

    /**
     * 转义字符串字面量中的特殊字符
     *
     * @param value
     * @return
     */
    private static String escapeSql(Object value) {
        // Same rules as escapeSqlValue: backslashes doubled, quotes doubled, and a null value
        // inlined as the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Binds each value by position: list element i fills placeholder i + 1.
     */
    private void bindParams(PreparedStatement ps, List<Object> params) throws SQLException {
        // JDBC placeholders start at 1, so element 0 fills the first '?'. setObject lets the
        // driver choose the SQL type, so BigDecimal amounts bind as decimals and strings bind as
        // strings.
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }


    /**
     * Builds StarRocks patient-query SQL fragments.
     * Holds helpers that append filter clauses for creation time,
     * archivist, store, age, sex, birthday, quick search, explicit patient ids,
     * and the consumption-based preference and amount filters.
     */

    private void getPatientCreateTime(PatientInFoListVo patientInFoListVo,
                                      StringBuffer sb, List<Object> params) {
        // Both bounds are bound as values with a time part added, so a date-only input D covers D
        // 00:00:00 to D 23:59:59.
        if (StringUtils.isNotEmpty(patientInFoListVo.getQueryPatientVo().getStartTime())) {
            sb.append(" AND pmlm.ppati_createTime >= ?");
            params.add(patientInFoListVo.getQueryPatientVo().getStartTime() + " 00:00:00");
        }
        if (StringUtils.isNotEmpty(patientInFoListVo.getQueryPatientVo().getEndTime())) {
            sb.append(" AND pmlm.ppati_createTime <= ?");
            params.add(patientInFoListVo.getQueryPatientVo().getEndTime() + " 23:59:59");
        }
    }

    private void getAccountName(PatientInFoListVo patientInFoListVo,
                                StringBuffer sb, List<Object> params) {
        if (StringUtils.isNotEmpty(patientInFoListVo.getQueryPatientVo().getArchivist())) {
            // The surrounding % is added to the bound value rather than to the SQL, so this is a
            // substring match on the creator name.
            sb.append(" AND pmlm.archivesCreatePerson LIKE ? ");
            params.add("%" + patientInFoListVo.getQueryPatientVo().getArchivist() + "%");
        }
        // Keeps patients in ps_patient_split_info whose archive creator is the given account and
        // whose status is 1. Both builders use this clause.
        if (ObjectUtil.isNotEmpty(patientInFoListVo.getAccountId())) {
            sb.append("  AND pmlm.patientInfoId in "
                    + "(SELECT id FROM ps_patient_split_info "
                    + "WHERE archives_create_person= ? and status=1) ");
            params.add(patientInFoListVo.getAccountId());
        }
    }

    /**
     * Items are not trimmed, so "A, B" produces a pattern for " B" that includes the leading
     * space.
     */
    private void 	getAccountStore(PatientInFoListVo query, StringBuffer sb, List<Object> params) {
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getBelongStore())) {
            sb.append(" AND pmlm.storeIdList REGEXP ? ");
            // The pattern is bound as one value; each store id is quoted, so it matches only as a
            // whole element of the comma list.
            StringBuilder regexp = new StringBuilder();
            String[] split = query.getQueryPatientVo().getBelongStore().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    regexp.append("(^|,)" + Pattern.quote(split[i]) + "($|,)|");
                } else {
                    regexp.append("(^|,)" + Pattern.quote(split[i]) + "($|,)");
                }
            }
            params.add(regexp.toString());
        }
    }

    /**
     * Each store id gets its own '?' and its value is pushed in the same loop pass, which keeps
     * markers and values matched one to one.
     */
    private void getOpenStore(PatientInFoListVo query, StringBuffer sb, List<Object> params) {
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getRecordStore())) {
            sb.append(" AND pmlm.storeId in ( ");
            String[] split = query.getQueryPatientVo().getRecordStore().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(split[i]);
            }
        }
    }

    /**
     * The age is parsed as an integer. For current year Y, age 30 and today's month-day MD, it
     * appends patientBirthday <= (Y-30)-MD 00:00:00 and patientBirthday >= (Y-31)-MD 23:59:59.
     */
    private void getPatientAge(PatientInFoListVo query, StringBuffer sb) {
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getAge())) {
            int year = DateUtil.year(new Date());
            int start = year - Integer.parseInt(query.getQueryPatientVo().getAge());
            int end = year - Integer.parseInt(query.getQueryPatientVo().getAge()) - 1;
            String formatDate = DateUtil.format(new Date(), "MM-dd");
            sb.append(" AND pmlm.patientBirthday <= '" + String.valueOf(start)
                    + "-" + formatDate + " 00:00:00' ");
            sb.append(" AND pmlm.patientBirthday >= '" + String.valueOf(end) + "-"
                    + formatDate + " 23:59:59' ");
        }
    }

    private void getPatientSex(PatientInFoListVo query, StringBuffer sb) {
        // Two sources can add the sex condition. The top-level gender is inlined through string
        // concatenation, while the nested one is parsed with Integer.parseInt. If both are set,
        // both clauses are added.
        if (Objects.nonNull(query.getGender())) {
            sb.append("AND pmlm.patientSex = " + query.getGender() + " ");
        }
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getGender())) {
            sb.append(" AND pmlm.patientSex = "
                    + Integer.parseInt(query.getQueryPatientVo().getGender()) + " ");
        }
    }

    private void getQueryBirthday(PatientInFoListVo query, StringBuffer sb, List<Object> params) {
        // Birthday bounds are bound as given, with no time part appended.
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getBirthdayStartTime())) {
            sb.append(" AND pmlm.patientBirthday >= ? ");
            params.add(query.getQueryPatientVo().getBirthdayStartTime());
        }
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getBirthdayEndTime())) {
            sb.append(" AND pmlm.patientBirthday <= ? ");
            params.add(query.getQueryPatientVo().getBirthdayEndTime());
        }
    }

    private void quickSearchContent(PatientInFoListVo query, StringBuffer sb, List<Object> params) {
        // Name and phone match by prefix, while id card and member number match exactly. The four
        // values are pushed in the same order as the four '?' markers.
        if (StringUtils.isNotEmpty(query.getSearchContent())) {
            sb.append("AND (pmlm.patientName like ? or pmlm.patientPhone like ?"
                    + " or pmlm.patientIdCard = ?"
                    + " or pmlm.patientMemberNo = ?)");
            params.add(query.getSearchContent() + "%");
            params.add(query.getSearchContent() + "%");
            params.add(query.getSearchContent());
            params.add(query.getSearchContent());
        }
    }

    private void exportByPatientIds(PatientInFoListVo query, StringBuffer sb, List<Object> params) {
        // One '?' per id, with values pushed in list order. An empty or null list adds no clause.
        if (CollectionUtil.isNotEmpty(query.getPatientIds())) {
            sb.append(" and pmlm.patientInfoId in (");
            for (int i = 0; i < query.getPatientIds().size(); i++) {
                if (i != query.getPatientIds().size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
                params.add(query.getPatientIds().get(i));
            }
        }
    }

    /**
     * The enum description is split on '-'. "a-b" gives both bounds, "-b" only an upper bound, and
     * "a" only a lower bound. String.split drops trailing empty parts, so "a-" also becomes a
     * lower bound only. The rate is status-3 coupons over all coupons, times 100, within the last
     * three months.
     */
    private void getCouponPreference(PatientInFoListVo query, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getCouponPreference())) {
            String[] split = QueryCouponPreferenceEnum.
                    getDesc(Integer.valueOf(query.getQueryConsumptionVo().getCouponPreference())).
                    split("-");
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -3));

            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(" select  temp1.patient_id from  (SELECT pcpr.patient_id, COUNT( 1 ) couponTotalNums, " +
                    "SUM( CASE WHEN pcpr.coupon_reg_status = 3 THEN 1 ELSE 0 END ) couponCheckNums  " +
                    "FROM ps_coupon_patient_reg pcpr  WHERE  pcpr.`status` = 1 ");
            sb.append(" and pcpr.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" and pcpr.create_time <= '" + now + " 23:59:59' ");
            sb.append("" +
                    " GROUP BY pcpr.patient_id) temp1");
            if (split.length > 1 && ObjectUtil.isNotEmpty(split[0])) {
                sb.append(" where (temp1.couponCheckNums/temp1.couponTotalNums)*100 >= " + split[0]);
                sb.append(" and (temp1.couponCheckNums/temp1.couponTotalNums)*100<=  " + split[1]);
            }
            if (split.length > 1 && ObjectUtil.isEmpty(split[0])) {
                sb.append(" where (temp1.couponCheckNums/temp1.couponTotalNums)*100<=  " + split[1]);
            }
            if (split.length == 1) {
                sb.append(" where (temp1.couponCheckNums/temp1.couponTotalNums)*100 >= " + split[0]);
            }
            sb.append(")");
        }
    }

    /**
     * The two branches differ only in the order column: patient_split_id for type "1", patient_id
     * otherwise. Each sums order amounts over the last six months and applies the same lower and
     * upper bound rules as the coupon filter.
     */
    private void getConsumerPreference(PatientInFoListVo query, StringBuffer sb, String type) {
        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerPreference())) {
            if ("1".equals(type)) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -6));
                String[] split = QueryConsumerPreferenceEnum.
                        getDesc(Integer.valueOf(query.getQueryConsumptionVo().getConsumerPreference())).
                        split("-");
                sb.append(" AND pmlm.patientInfoId is not null ");
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(" SELECT temp1.patient_split_id FROM " +
                        "(SELECT pdo.patient_split_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) as patientCount FROM ps_drug_order pdo  " +
                        "WHERE pdo.`status`=1");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) >= '" + startTime + " 00:00:00' ");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) <= '" + now + " 23:59:59' ");
                sb.append(" GROUP BY pdo.patient_split_id ) temp1  WHERE temp1.patient_split_id IS NOT NULL ");
                if (split.length > 1 && ObjectUtil.isNotEmpty(split[0])) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length > 1 && ObjectUtil.isEmpty(split[0])) {
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length == 1) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                }
                sb.append(")");
            } else {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -6));
                String[] split = QueryConsumerPreferenceEnum.
                        getDesc(Integer.valueOf(query.getQueryConsumptionVo().getConsumerPreference())).
                        split("-");
                sb.append(" AND pmlm.patientInfoId is not null ");
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(" SELECT temp1.patient_id FROM " +
                        "(SELECT pdo.patient_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) as patientCount FROM ps_drug_order pdo  " +
                        "WHERE pdo.`status`=1");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) >= '" + startTime + " 00:00:00' ");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) <= '" + now + " 23:59:59' ");
                sb.append(" GROUP BY pdo.patient_id ) temp1  WHERE temp1.patient_id IS NOT NULL ");
                if (split.length > 1 && ObjectUtil.isNotEmpty(split[0])) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length > 1 && ObjectUtil.isEmpty(split[0])) {
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length == 1) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                }
                sb.append(")");
            }
        }
    }

    /**
     * The average is the total order amount divided by the number of orders, across all time. For
     * example, "100-300" binds 100 and 300, "-300" binds only 300 as the upper bound, and "100"
     * binds only the lower bound. Values go through BigDecimal, so non-numeric text throws.
     */
    private void getConsumerUnitPrice(PatientInFoListVo query, StringBuffer sb, String type, List<Object> params) {

        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerUnitPrice())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerUnitPrice();
                String[] split = consumerAmount.split("-");
                sb.append("SELECT temp1.patient_split_id FROM " +
                        "(SELECT pdo.patient_split_id,SUM(pdo.order_amount) as orderAmount,COUNT(1) as patientCount " +
                        "FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_split_id)temp1 " +
                        "WHERE temp1.patient_split_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount/temp1.patientCount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    } else {
                        sb.append("  temp1.orderAmount/temp1.patientCount >= ?");
                        params.add(new BigDecimal(split[0].trim()));
                        sb.append(" and temp1.orderAmount/temp1.patientCount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    }
                } else {
                    sb.append("  temp1.orderAmount/temp1.patientCount >= ?");
                    params.add(new BigDecimal(split[0].trim()));
                }
                sb.append(")");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerUnitPrice();
                String[] split = consumerAmount.split("-");
                sb.append("SELECT temp1.patient_id FROM " +
                        "(SELECT pdo.patient_id,SUM(pdo.order_amount) as orderAmount,COUNT(1) as patientCount " +
                        "FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_id)temp1 " +
                        "WHERE temp1.patient_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount/temp1.patientCount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    } else {
                        sb.append("  temp1.orderAmount/temp1.patientCount >= ?");
                        params.add(new BigDecimal(split[0].trim()));
                        sb.append(" and temp1.orderAmount/temp1.patientCount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    }
                } else {
                    sb.append("  temp1.orderAmount/temp1.patientCount >= ?");
                    params.add(new BigDecimal(split[0].trim()));
                }
                sb.append(")");
            }
        }
    }

    /**
     * Same bound parsing as the unit price filter, applied to the total order amount across all
     * time.
     */
    private void getConsumerAmount(PatientInFoListVo query, StringBuffer sb, String type, List<Object> params) {

        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerAmount())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerAmount();
                String[] split = consumerAmount.split("-");
                sb.append(" SELECT temp1.patient_split_id FROM (SELECT pdo.patient_split_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_split_id)temp1 " +
                        "WHERE temp1.patient_split_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    } else {
                        sb.append("  temp1.orderAmount >= ?");
                        params.add(new BigDecimal(split[0].trim()));
                        sb.append(" and temp1.orderAmount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    }
                } else {
                    sb.append("  temp1.orderAmount >= ?");
                    params.add(new BigDecimal(split[0].trim()));
                }
                sb.append(")");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerAmount();
                String[] split = consumerAmount.split("-");
                sb.append(" SELECT temp1.patient_id FROM (SELECT pdo.patient_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_id)temp1 " +
                        "WHERE temp1.patient_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    } else {
                        sb.append("  temp1.orderAmount >= ?");
                        params.add(new BigDecimal(split[0].trim()));
                        sb.append(" and temp1.orderAmount<=  ?");
                        params.add(new BigDecimal(split[1].trim()));
                    }
                } else {
                    sb.append("  temp1.orderAmount >= ?");
                    params.add(new BigDecimal(split[0].trim()));
                }
                sb.append(")");
            }

        }
    }

    /**
     * Joins each active order to the patient's latest order time and keeps patients whose order at
     * exactly that time was placed in one of the given stores. If several orders share that latest
     * time, any one of them can match.
     */
    private void getLastConsumerStore(PatientInFoListVo query, StringBuffer sb, String type, List<Object> params) {

        if (StringUtils.isNotEmpty(query.getQueryConsumptionVo().getLastConsumerStores())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("SELECT " +
                        " pdo.patient_split_id FROM " +
                        " ps_drug_order pdo " +
                        " INNER JOIN   " +
                        "( SELECT pdo1.patient_split_id, " +
                        "MAX( IFNULL(pdo1.pay_time,pdo1.create_time)  ) AS lastConsumerTime FROM ps_drug_order pdo1 " +
                        "WHERE pdo1.`status` = 1 GROUP BY pdo1.patient_split_id " +
                        ")  " +
                        "  temp ON pdo.patient_split_id = temp.patient_split_id " +
                        "  AND IFNULL(pdo.pay_time,pdo.create_time)  = temp.lastConsumerTime  WHERE pdo.`status`=1 ");

                sb.append("and  pdo.store_id in (");
                String[] split = query.getQueryConsumptionVo().getLastConsumerStores().split(",");
                for (int i = 0; i < split.length; i++) {
                    if (i != split.length - 1) {
                        sb.append(" ? ,");
                    } else {
                        sb.append(" ? )");
                    }
                    params.add(split[i]);
                }
                sb.append(" ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("SELECT " +
                        " pdo.patient_id FROM " +
                        " ps_drug_order pdo " +
                        " INNER JOIN   " +
                        "( SELECT pdo1.patient_id, " +
                        "MAX( IFNULL(pdo1.pay_time,pdo1.create_time)  ) AS lastConsumerTime FROM ps_drug_order pdo1 " +
                        "WHERE pdo1.`status` = 1 GROUP BY pdo1.patient_id " +
                        ")  " +
                        "  temp ON pdo.patient_id = temp.patient_id " +
                        "  AND IFNULL(pdo.pay_time,pdo.create_time)  = temp.lastConsumerTime  WHERE pdo.`status`=1 ");

                sb.append("and  pdo.store_id in (");
                String[] split = query.getQueryConsumptionVo().getLastConsumerStores().split(",");
                for (int i = 0; i < split.length; i++) {
                    if (i != split.length - 1) {
                        sb.append(" ? ,");
                    } else {
                        sb.append(" ? )");
                    }
                    params.add(split[i]);
                }
                sb.append(" ) ");
            }
        }

    }

    /**
     * Needs both dates. The HAVING tests max(create_time), so pay_time plays no part in this
     * filter.
     */
    private void getLastConsumptionTime(PatientInFoListVo query, StringBuffer sb, String type, List<Object> params) {

        if (StringUtils.isNotEmpty(query.getQueryConsumptionVo().getLastConsumptionStartTime())
                && StringUtils.isNotEmpty(query.getQueryConsumptionVo().getLastConsumptionEndTime())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("select pdo.patient_split_id from ps_drug_order pdo where ");
                sb.append(" pdo.patient_split_id is not null ");
                sb.append(" and pdo.status=1");
                sb.append(" GROUP BY pdo.patient_split_id ");
                sb.append(" HAVING max(pdo.create_time) >= ? ");
                params.add(query.getQueryConsumptionVo().getLastConsumptionStartTime() + " 00:00:00");
                sb.append(" AND max(pdo.create_time) <= ? ");
                params.add(query.getQueryConsumptionVo().getLastConsumptionEndTime() + " 23:59:59");
                sb.append(" ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("select pdo.patient_id from ps_drug_order pdo where ");
                sb.append(" pdo.patient_id is not null ");
                sb.append(" and pdo.status=1");
                sb.append(" GROUP BY pdo.patient_id ");
                sb.append(" HAVING max(pdo.create_time) >= ? ");
                params.add(query.getQueryConsumptionVo().getLastConsumptionStartTime() + " 00:00:00");
                sb.append(" AND max(pdo.create_time) <= ? ");
                params.add(query.getQueryConsumptionVo().getLastConsumptionEndTime() + " 23:59:59");
                sb.append(" ) ");
            }

        }
    }

    /**
     * The value 5 means more than five orders, while any other value means exactly that many. For
     * example, 3 appends =3 and 5 appends >5. The comparison unboxes the value, so it must not be
     * null.
     */
    private void getConsumerFrequency(PatientInFoListVo query, StringBuffer sb, String type) {

        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerFrequency())) {
            String col;
            if ("1".equals(type)) {
                col = "patient_split_id";
            } else {
                col = "patient_id";
            }
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append("SELECT " + col + " FROM (select " + col + "," +
                    "COUNT(" + col + ") as consumerCount from ps_drug_order pdoo " +
                    "WHERE pdoo.`status`=1 group by pdoo." + col + ") t " +
                    "WHERE t.consumerCount");
            if (5 != query.getQueryConsumptionVo().getConsumerFrequency()) {
                sb.append("=" + query.getQueryConsumptionVo().getConsumerFrequency());
            } else {
                sb.append(">" + query.getQueryConsumptionVo().getConsumerFrequency());
            }
            sb.append(")");
        }
    }





    /**
     * RMF
     *
     * @param userDataAuths
     * @param resVo
     * @return
     */
    public Future<List<PortraitRmfDto>> getRmfAvg(Connection conn, List<UserDataAuthsVO> userDataAuths, Object resVo) {
        // Runs getRmfData with the permitted stores and maps one PortraitRmfDto per patient.
        List<PortraitRmfDto> portraitRmfList = new ArrayList<>();
        StringBuffer sbData = new StringBuffer();
        sbData.append(this.getRmfData(userDataAuths, null));
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sbData.toString();
        try {
            ps = conn.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                PortraitRmfDto rmfDto = new PortraitRmfDto();

                String patientId = rs.getString("patientId");
                rmfDto.setPatientId(patientId);
                String frequencyCount = rs.getString("frequencyCount");
                rmfDto.setFrequencyCount(frequencyCount);
                String orderAmount = rs.getString("orderAmount");
                rmfDto.setOrderAmount(orderAmount);
                String orderAmountPer = rs.getString("orderAmountPer");
                rmfDto.setOrderAmountPer(orderAmountPer);
                String lastTime = rs.getString("lastTime");
                rmfDto.setLastTime(lastTime);
                String storeId = rs.getString("storeId");
                rmfDto.setStoreId(storeId);
                String lastTimePer = rs.getString("lastTimePer");
                rmfDto.setLastTimePer(lastTimePer);
                portraitRmfList.add(rmfDto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getRmfAvg: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getRmfAvg: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getRmfAvg: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(portraitRmfList);
    }

    private String getRmfData(List<UserDataAuthsVO> userDataAuths, Object resVo) {
        StringBuffer sb = new StringBuffer();
        // For each patient this computes the order count, the summed amount (placed in two
        // columns) and the days since the last order (also in two columns). Only the patient's
        // creating-store registration is joined, to provide storeId.
        sb.append("SELECT pdo.patient_id as patientId," +
                " count( pdo.patient_id ) as frequencyCount, " +
                "SUM( pdo.order_amount ) as orderAmount, " +
                "SUM( pdo.order_amount ) as orderAmountPer, " +
                "any_value(ppsr.store_id) as storeId," +
                " DATEDIFF(DATE(NOW()),max(IFNULL(pdo.pay_time,pdo.create_time))) as lastTime,"+
                " DATEDIFF( DATE( NOW()), max( IFNULL( pdo.pay_time, pdo.create_time ))) as lastTimePer" +
                " FROM ps_drug_order pdo " +
                " inner join ps_patient_info ppi on pdo.patient_id=ppi.id " +
                " INNER JOIN ps_patient_store_reg ppsr on ppsr.patient_id=ppi.id and ppsr.is_create_store=1 " +
                "WHERE pdo.`status` = 1 ");
        String now = DateUtils.formatDate(new Date());
        // 默认最近24个月
        String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(),-24));
        sb.append(" and ((pdo.create_time>= '"+startTime+" 00:00:00'and pdo.create_time<= '"+now+" 23:59:59')");
        sb.append("  or (pdo.pay_time>= '"+startTime+" 00:00:00'and pdo.pay_time<= '"+now+" 23:59:59'))");
        sb.append(" AND pdo.patient_id IS NOT NULL ");
        // Limits orders to the permitted stores by their store_id. The ids are inlined between
        // quotes as given.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("\'" + userDataAuths.get(i).getId() + "\',");
                } else {
                    sb.append("\'" + userDataAuths.get(i).getId() + "\')");
                }
            }
        }
        sb.append(" GROUP BY pdo.patient_id");
        return sb.toString();
    }

    /**
     * 查询患者基本信息
     *
     * @param conn
     * @return
     */
    public Future<List<MemberPatientDto>> queryPatientIdById(Connection conn) {

        // Takes no filter. It returns every active patient with an active creating store, plus the
        // patient's creation month.
        List<MemberPatientDto> patientDtos = new ArrayList<>();
        StringBuffer sbData = new StringBuffer();
        sbData.append(this.getPortraitPatientIdData());
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sbData.toString();
        try {
            ps = conn.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                MemberPatientDto memberPatientDto = new MemberPatientDto();
                String storeId = rs.getString("storeId");
                String patientId = rs.getString("patientId");
                String createTime = rs.getString("createTime");
                memberPatientDto.setPatientId(patientId);
                memberPatientDto.setStoreId(storeId);
                memberPatientDto.setCreatTime(createTime);
                patientDtos.add(memberPatientDto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPatientIdById: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientIdById: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientIdById: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(patientDtos);
    }

    private String getPortraitPatientIdData() {
        StringBuffer sb = new StringBuffer();
        // DATE_FORMAT with '%Y-%m' reduces the creation time to a year-month string.
        sb.append("SELECT ppi.id AS patientId," +
                " pps.id AS storeId," +
                " DATE_FORMAT(ppi.create_time,'%Y-%m') as createTime" +
                " FROM ps_patient_info ppi" +
                " INNER JOIN ps_patient_store_reg ppsr ON ppi.id = ppsr.patient_id " +
                " AND ppsr.is_create_store = 1 " +
                "INNER JOIN ps_patient_store pps ON pps.id = ppsr.store_id " +
                " WHERE ppi.`status` = 1 " +
                " AND ppsr.`status` = 1 " +
                " AND pps.`status` =1");
        return sb.toString();
    }


    /**
     * The builder fills params, and the loop binds them in the same order before the query runs.
     */
    public Future<List<String>> getConsumerPatientIdByCondition(Connection conn, MemberQueryConditionQo resVo) {
        List<String> consumerPatientIds = new ArrayList<>();
        StringBuffer sbData = new StringBuffer();
        List<Object> params = new ArrayList<>();
        sbData.append(this.getConsumerPatientIdByConditionData(resVo, params));
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sbData.toString();

        try {
            ps = conn.prepareStatement(querySql);
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                String  id= rs.getString("patientInfoId");
                consumerPatientIds.add(id);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getConsumerPatientIdByCondition: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getConsumerPatientIdByCondition: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getConsumerPatientIdByCondition: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(consumerPatientIds);
    }

    /**
     * 查询未消费患者查询条件
     *
     * @param resVo
     * @return
     */
    private String getConsumerPatientIdByConditionData(MemberQueryConditionQo resVo) {
        // Returns only the SQL text. The values for its placeholders go into a list that is then
        // discarded.
        return getConsumerPatientIdByConditionData(resVo, new ArrayList<>());
    }

    private String getConsumerPatientIdByConditionData(MemberQueryConditionQo resVo, List<Object> params) {
        //--查询条件：所有活跃中的会员
        StringBuffer sb = new StringBuffer("SELECT patientInfoId from patient_manage_list_mv_v2 pmlm ");
        sb.append(" where 1=1 ");
        sb.append(" AND pmlm.patientInfoId  in ( ");
        sb.append("SELECT id FROM ps_patient_info WHERE `status`=1 ");
        sb.append(" ) ");

        //--情况一：未在指定时间节点后新增订单

            if (ObjectUtil.isNotEmpty(resVo.getConsumerRangTime()) && ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerRangTimeType())) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));

                sb.append(" AND pmlm.patientInfoId not in ( ");
                sb.append("select pdo.patient_id from ps_drug_order pdo where  ");
                sb.append(" pdo.create_time >= '" + startTime + " 00:00:00' ");
                sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
                sb.append("and pdo.patient_id is not null");
                sb.append(" and pdo.status=1");
                sb.append(" ) ");

            }

        //--情况二：姓名为空、手机号为空或手机号含*
        if (ObjectUtil.isNotEmpty(resVo.getOtherCondition()) && "1".equals(resVo.getOtherCondition())) {
            // Selects patients whose name is empty, whose phone is empty, or whose phone contains
            // an asterisk.
            sb.append(" AND pmlm.patientInfoId  in ( ");
            sb.append("SELECT id FROM ps_patient_info WHERE `status`=1 and patient_name ='' or patient_phone='' or patient_phone like '%*%'");
            sb.append(" ) ");
        }

        //--情况四：消费次数大于N+消费金额在X-Y之间
        if (ObjectUtil.isNotEmpty(resVo.getConsumerRangTime()) && ConsumerTimeType.CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerRangTimeType())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));
            if (ObjectUtil.isNotEmpty(resVo.getOtherCondition()) && "2".equals(resVo.getOtherCondition())) {
                sb.append(" and (( ");
            } else {
                sb.append(" and ");
            }
            sb.append("  pmlm.patientInfoId  in ( ");
            sb.append("select pdo.patient_id from ps_drug_order pdo where  ");
            sb.append(" pdo.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            sb.append("and pdo.patient_id is not null");
            sb.append(" and pdo.status=1");
            sb.append(" ) ");
        }

        // The time window applies only when consumerAmountType equals the no-consumption code, and
        // that same code switches the comparison to a single "greater than". Otherwise "a-b" is a
        // range. If b is missing or smaller than a, only >= a is kept; for example, "500-100"
        // becomes >= 500. Amounts are bound as strings.
        if (ObjectUtil.isNotEmpty(resVo.getConsumerAmount())) {
            sb.append(" AND pmlm.patientInfoId  in ( ");
            sb.append("SELECT temp.patient_id  FROM " +
                    " ( SELECT  SUM( pdo.order_amount ) AS orderAmount, pdo.patient_id  FROM  ps_drug_order pdo  WHERE  pdo.`status` = 1  AND pdo.patient_id IS NOT NULL ");
            if (ObjectUtil.isNotEmpty(resVo.getConsumerRangTime()) && ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerAmountType())) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));
                sb.append(" and pdo.create_time >= '" + startTime + " 00:00:00' ");
                sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            }
            sb.append(" GROUP BY pdo.patient_id  " +
                    ") temp  " +
                    "WHERE temp.orderAmount");
            if (ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerAmountType())) {
                sb.append("> ?");
                params.add(resVo.getConsumerAmount());
            } else {
                String startAmount = resVo.getConsumerAmount().split("-")[0];
                String endAmount = resVo.getConsumerAmount().split("-").length > 1 ? resVo.getConsumerAmount().split("-")[1] : null;
                if (endAmount == null || new BigDecimal(endAmount).compareTo(new BigDecimal(startAmount)) < 0) {
                    sb.append(">= ?");
                    params.add(startAmount);
                } else {
                    sb.append(">= ?");
                    params.add(startAmount);
                    sb.append(" and temp.orderAmount<= ?");
                    params.add(endAmount);
                }
            }
            sb.append(" ) ");
        }

        // Keeps patients with more than N active orders. The window follows the same
        // consumerAmountType rule as the amount filter.
        if (ObjectUtil.isNotEmpty(resVo.getConsumerFrequency())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append("SELECT patient_id FROM (select patient_id,COUNT(patient_id) as consumerCount from ps_drug_order pdo WHERE pdo.`status`=1 ");
            if (ObjectUtil.isNotEmpty(resVo.getConsumerRangTime()) && ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerAmountType())) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));
                sb.append(" and pdo.create_time >= '" + startTime + " 00:00:00' ");
                sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            }
            sb.append("group by pdo.patient_id) t WHERE t.consumerCount");
            sb.append("> ?");
            params.add(resVo.getConsumerFrequency());
            sb.append(")");
        }

        // 注册后30-90天且无订单的患者
        if (ObjectUtil.isNotEmpty(resVo.getOtherCondition()) && "2".equals(resVo.getOtherCondition())) {
            // The group "(( " is open only when case four (orders in the last N months) is set.
            boolean grouped = ObjectUtil.isNotEmpty(resVo.getConsumerRangTime()) && ConsumerTimeType.CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerRangTimeType());
           // Trace with case four set: "and (( A AND amount AND frequency ) or C )", where A is
           // the recent-order test and C is the new-patient test. The amount and frequency clauses
           // land inside the first group. Without case four, C is simply AND-ed.
           sb.append(grouped ? " ) or pmlm.patientInfoId  in ( " : " and pmlm.patientInfoId  in ( ");
            // C keeps active patients created more than 30 and fewer than 90 days ago who have no
            // active orders.
            sb.append(" SELECT id FROM ps_patient_info WHERE STATUS = 1 AND ( DATEDIFF( DATE( NOW()), create_time )> 30  and DATEDIFF( DATE( NOW()), create_time )< 90 ) AND id IS NOT NULL AND id NOT IN ( SELECT patient_id FROM ps_drug_order WHERE STATUS = 1 and patient_id is not NULL )"); sb.append(grouped ? " )) " : " ) ");
        }

        return sb.toString();
    }


    /**
     * 查询门店画像列表数量
     * @param conn
     * @param userDataAuths
     * @param resVo
     * @return
     */

    public Future<Integer> queryPortraitListByTypeCount(Connection conn,List<UserDataAuthsVO> userDataAuths, MemberQueryListQo resVo) {
        // Counts stores, not members. The inner query groups by pps.id, so the outer count(1)
        // equals the number of matching stores. The month and store filters are bound with
        // setString in the order they are appended.
        StringBuffer sb = new StringBuffer();
        List<String> params = new ArrayList<>();
        sb.append(" SELECT COUNT(1) as cou from ( ");
        sb.append(" select any_value(pps.id) FROM ps_patient_store pps LEFT JOIN ps_portrait_statics_info ppsi ON pps.id = ppsi.store_id AND ppsi.scene_type = " + resVo.getSceneType());
        if (ObjectUtil.isNotEmpty(resVo.getQueryTime())) {
            sb.append(" and DATE_FORMAT(ppsi.create_time, '%Y-%m')= ?");
            params.add(String.valueOf(resVo.getQueryTime()));
        }
        // ppo is matched on the last element of org_id. If split_part yields NULL, ifnull falls
        // back to the whole org_id.
        sb.append(" LEFT JOIN ps_patient_org_store_reg pposr ON pposr.store_id = ppsi.store_id LEFT JOIN ps_patient_org ppo ON ppo.id = ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id)  WHERE pps.`status` = 1");

        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pps.id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("\'" + userDataAuths.get(i).getId() + "\',");
                } else {
                    sb.append("\'" + userDataAuths.get(i).getId() + "\')");
                }
            }
        }
        // Query store ids and filter store ids both add their own IN clause, so a store must
        // appear in both lists to be counted.
        if (ObjectUtil.isNotEmpty(resVo.getQueryStoreId())) {
            sb.append(" and pps.id in (");
            String[] storeId = resVo.getQueryStoreId().split(",");
            for (int i = 0; i < storeId.length; i++) {
                if (i != storeId.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(storeId[i]);
            }
        }
        if (ObjectUtil.isNotEmpty(resVo.getStoreId())) {
            sb.append(" and pps.id in (");
            String[] storeId = resVo.getStoreId().split(",");
            for (int i = 0; i < storeId.length; i++) {
                if (i != storeId.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(storeId[i]);
            }
        }
        sb.append(" GROUP BY pps.id");
        sb.append(") temp");
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = conn.prepareStatement(querySql);
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPortraitListByTypeCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPortraitListByTypeCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPortraitListByTypeCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }


    /**
     * Builds and runs the StarRocks queries for the patient portrait list and detail views.
     */


    public Future<List<Object>> queryPortraitListByType(Connection connection,
                                                        List<UserDataAuthsVO> userDataAuths,
                                                        MemberQueryListQo vo) {
        // params comes back filled by the builder, beginning with the scene type, and is bound in
        // that order.
        List<Object> list = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(queryPortraitListByTypeData(userDataAuths, vo, params));

        if (ObjectUtil.isNotEmpty(vo.getPageIndex())) {
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            // This is the MySQL "offset, count" form. For example, page 2 of size 10 appends
            // "limit 10,10".
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }

        // 执行sql
        PreparedStatement statement = null;
        ResultSet rs = null;
        String sql_str = sb.toString();
        try {
            statement=connection.prepareStatement(sql_str);
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            // 执行sql查询语句获取返回结果
            rs=statement.executeQuery();
            while (rs.next()) {
                // The scene type chooses the view object. The three checks are independent, so a
                // scene type matching none of them skips every row and returns an empty list.
                if (PortraitSceneTypeEnum.PORTRAIT_DEG.getValue().equals(vo.getSceneType())) {
                    MemberDegListVo dto = new MemberDegListVo();

                    Integer totalMemberCount = rs.getInt("totalMemberCount");
                    rs.getString("orgName");
                    rs.getString("storeCode");
                    String storeName = rs.getString("storeName");
                    String storeId = rs.getString("storeId");

                    dto.setStoreId(storeId);
                    // createTime is selected only in line mode, so it is read only when
                    // queryLineFlag is set.
                    if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
                        String createTime = rs.getString("createTime");
                        dto.setCreateTime(createTime);
                    }
                    dto.setStoreName(storeName);
                    dto.setTotalMemberCount(totalMemberCount);

                    Integer commonMemberCount = rs.getInt("commonMemberCount");
                    Integer copperMemberCount = rs.getInt("copperMemberCount");
                    Integer sliverMemberCount = rs.getInt("sliverMemberCount");
                    Integer goldMemberCount = rs.getInt("goldMemberCount");
                    Integer diamondMemberCount = rs.getInt("diamondMemberCount");

                    dto.setCommonMemberCount(commonMemberCount);
                    dto.setCopperMemberCount(copperMemberCount);
                    dto.setSliverMemberCount(sliverMemberCount);
                    dto.setGoldMemberCount(goldMemberCount);
                    dto.setDiamondMemberCount(diamondMemberCount);

                    list.add(dto);
                }
                if (PortraitSceneTypeEnum.PORTRAIT_ACT.getValue().equals(vo.getSceneType())) {
                    MemberActListVo dto = new MemberActListVo();

                    Integer totalMemberCount = rs.getInt("totalMemberCount");
                    rs.getString("orgName");
                    String storeCode = rs.getString("storeCode");
                    String storeName = rs.getString("storeName");
                    String storeId = rs.getString("storeId");

                    dto.setStoreId(storeId);
                    if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
                        String createTime = rs.getString("createTime");
                        dto.setCreateTime(createTime);
                    }
                    dto.setStoreName(storeName);
                    dto.setTotalMemberCount(totalMemberCount);
                    dto.setStoreCode(storeCode);

                    //活跃度
                    Integer newMemberCount = rs.getInt("newMemberCount");
                    Integer coreMemberCount = rs.getInt("coreMemberCount");
                    Integer commonMemberCount = rs.getInt("commonMemberCount");
                    Integer invalidMemberCount = rs.getInt("invalidMemberCount");
                    Integer severeMemberCount = rs.getInt("severeMemberCount");
                    Integer deepMemberCount = rs.getInt("deepMemberCount");
                    Integer moderateMemberCount = rs.getInt("moderateMemberCount");
                    Integer lightMemberCount = rs.getInt("lightMemberCount");
                    Integer noLevelMemberCount = rs.getInt("noLevelMemberCount");

                    dto.setNewMemberCount(newMemberCount);
                    dto.setCoreMemberCount(coreMemberCount);
                    dto.setCommonMemberCount(commonMemberCount);
                    dto.setInvalidMemberCount(invalidMemberCount);
                    dto.setSevereMemberCount(severeMemberCount);
                    dto.setDeepMemberCount(deepMemberCount);
                    dto.setModerateMemberCount(moderateMemberCount);
                    dto.setLightMemberCount(lightMemberCount);
                    dto.setNoLevelMemberCount(noLevelMemberCount);

                    list.add(dto);
                }
                // The RMF view also carries orgName. The other two view objects do not take it.
                if (PortraitSceneTypeEnum.PORTRAIT_RMF.getValue().equals(vo.getSceneType())) {
                    MemberRmfListVo dto = new MemberRmfListVo();
                    if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
                        String createTime = rs.getString("createTime");
                        dto.setCreateTime(createTime);
                    }

                    String storeId = rs.getString("storeId");
                    dto.setStoreId(storeId);

                    Integer totalMemberCount = rs.getInt("totalMemberCount");
                    String orgName = rs.getString("orgName");
                    String storeCode = rs.getString("storeCode");
                    String storeName = rs.getString("storeName");
                    dto.setStoreName(storeName);
                    dto.setTotalMemberCount(totalMemberCount);
                    dto.setStoreCode(storeCode);
                    dto.setOrgName(orgName);

                    //rmf
                    Integer importMainCount = rs.getInt("importMainCount");
                    Integer importValueCount = rs.getInt("importValueCount");
                    Integer importDevelopCount = rs.getInt("importDevelopCount");
                    Integer importRetentionCount = rs.getInt("importRetentionCount");
                    Integer commonImportCount = rs.getInt("commonImportCount");
                    Integer commonMemberCount = rs.getInt("commonMemberCount");
                    Integer commonRetentionCount = rs.getInt("commonRetentionCount");
                    Integer notValueCount = rs.getInt("notValueCount");

                    dto.setImportMainCount(importMainCount);
                    dto.setImportValueCount(importValueCount);
                    dto.setImportDevelopCount(importDevelopCount);
                    dto.setImportRetentionCount(importRetentionCount);
                    dto.setCommonImportCount(commonImportCount);
                    dto.setCommonMemberCount(commonMemberCount);
                    dto.setCommonRetentionCount(commonRetentionCount);
                    dto.setNotValueCount(notValueCount);

                    list.add(dto);
                }
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPortraitListByType: ", e.getMessage());
            log.info("exception: ",e);
        }  finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPortraitListByType: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPortraitListByType: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * Returns only the SQL text. The values for its placeholders go into a list that is then
     * discarded.
     */
    private String queryPortraitListByTypeData(List<UserDataAuthsVO> userDataAuths, MemberQueryListQo vo) {
        return queryPortraitListByTypeData(userDataAuths, vo, new ArrayList<>());
    }

    /**
     * Counts tagged members per store. COUNT(tag_name) is the total, and each SUM(IF(tag =
     * literal, 1, 0)) adds 1 for each row carrying that tag. The scene type is the first bound
     * value, followed by the month, the permission ids, the query ids and the filter ids, in the
     * order their '?' markers appear.
     */
    private String queryPortraitListByTypeData(List<UserDataAuthsVO> userDataAuths, MemberQueryListQo vo, List<Object> params) {
        //统计门店下各标签的会员数量
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT");
        //每个门店的线图-时间
        if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
            sb.append(" DATE_FORMAT(ppsi.create_time, '%Y-%m') as createTime,");
        }
        sb.append(" any_value(pps.id) AS storeId, any_value(pps.store_name) AS storeName, any_value(pps.store_code) AS storeCode, any_value(ppo.org_name) AS orgName, COUNT( ppsi.tag_name ) AS totalMemberCount,");

        if (PortraitSceneTypeEnum.PORTRAIT_DEG.getValue().equals(vo.getSceneType())) {
            sb.append(" SUM( IF ( ppsi.tag_name = '普卡会员', 1, 0 )) AS commonMemberCount, SUM( IF ( ppsi.tag_name = '铜牌会员', 1, 0 )) AS copperMemberCount, SUM( IF ( ppsi.tag_name = '银牌会员', 1, 0 )) AS sliverMemberCount, SUM(IF( ppsi.tag_name = '金牌会员', 1, 0 )) AS goldMemberCount, SUM( if( ppsi.tag_name = '钻石会员', 1, 0 )) AS diamondMemberCount");
        }
        if (PortraitSceneTypeEnum.PORTRAIT_ACT.getValue().equals(vo.getSceneType())) {
            sb.append(" SUM(IF( ppsi.tag_name = '新增会员', 1, 0 )) AS newMemberCount, SUM(IF( ppsi.tag_name = '核心会员', 1, 0 )) AS coreMemberCount, SUM(IF( ppsi.tag_name = '普通会员', 1, 0 )) AS commonMemberCount, SUM(IF( ppsi.tag_name = '无效会员', 1, 0 )) AS invalidMemberCount, SUM(IF( ppsi.tag_name = '重度睡眠', 1, 0 )) AS severeMemberCount, SUM(IF( ppsi.tag_name = '深度睡眠', 1, 0 )) AS deepMemberCount, SUM(IF( ppsi.tag_name = '中度睡眠', 1, 0 )) AS moderateMemberCount, SUM(IF( ppsi.tag_name = '轻度睡眠', 1, 0 )) AS lightMemberCount, SUM(IF( ppsi.tag_name = '未分级', 1, 0 )) AS noLevelMemberCount");
        }
        if (PortraitSceneTypeEnum.PORTRAIT_RMF.getValue().equals(vo.getSceneType())) {
            sb.append(" SUM(IF( ppsi.tag_name = '重要保持', 1, 0 )) AS importMainCount, SUM(IF( ppsi.tag_name = '重要价值', 1, 0 )) AS importValueCount, SUM(IF( ppsi.tag_name = '重要发展', 1, 0 )) AS importDevelopCount, SUM(IF( ppsi.tag_name = '重要挽留', 1, 0 )) AS importRetentionCount, SUM(IF( ppsi.tag_name = '一般重要', 1, 0 )) AS commonImportCount, SUM(IF( ppsi.tag_name = '一般客户', 1, 0 )) AS commonMemberCount, SUM(IF( ppsi.tag_name = '一般挽留', 1, 0 )) AS commonRetentionCount, SUM(IF( ppsi.tag_name = '无价值', 1, 0 )) AS notValueCount");
        }

        sb.append(" FROM ps_patient_store pps LEFT JOIN ps_portrait_statics_info ppsi ON pps.id = ppsi.store_id AND ppsi.scene_type = ?");
        params.add(vo.getSceneType());
        // In line mode the month filter is skipped, so every month is returned and grouped.
        // Otherwise only the single given month is counted.
        if (ObjectUtil.isNotEmpty(vo.getQueryTime()) && ObjectUtil.isEmpty(vo.getQueryLineFlag())) {
            //按月份筛选
            sb.append(" and DATE_FORMAT(ppsi.create_time, '%Y-%m')= ?");
            params.add(String.valueOf(vo.getQueryTime()));
        }
        sb.append(" LEFT JOIN ps_patient_org_store_reg pposr ON pposr.store_id = ppsi.store_id LEFT JOIN ps_patient_org ppo ON ppo.id = ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id)"+
                " WHERE pps.`status` = 1");
        //权限参数条件判断---门店id
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pps.id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
                // Permission ids are bound as strings through String.valueOf. A null id would
                // become the text null.
                params.add(String.valueOf(userDataAuths.get(i).getId()));
            }
        }

        //查询参数---门店id
        if (ObjectUtil.isNotEmpty(vo.getQueryStoreId())) {
            sb.append(" and pps.id in (");
            String[] split = vo.getQueryStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(split[i]);
            }
        }

        //筛选参数---门店id
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append(" and pps.id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(split[i]);
            }
        }

        // With no flags the result groups by store. Line mode alone gives "GROUP BY pps.id,
        // month". Total and line mode together give "GROUP BY month". Total mode alone has no
        // GROUP BY and returns one aggregate row.
        if (ObjectUtil.isEmpty(vo.getQueryTotalFlag())) {
            //按门店分组
            sb.append(" GROUP BY pps.id");
        }
        //每个门店的线图-分组
        if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
            sb.append((ObjectUtil.isEmpty(vo.getQueryTotalFlag()) ? "," : " GROUP BY") + " DATE_FORMAT(ppsi.create_time, '%Y-%m')");
        }

        return sb.toString();
    }

    public Future<Object> queryPortraitDetail(Connection connection, List<UserDataAuthsVO> userDataAuths, MemberQueryDetailQo vo) {
        // One result object is filled. If the query returns several rows, the last one wins; if it
        // returns none, the object keeps its defaults.
        MemberQueryDetailVo dto = new MemberQueryDetailVo();
        StringBuffer sb = new StringBuffer();
        sb.append(queryPortraitDetailData(userDataAuths, vo));

        // 执行sql
        PreparedStatement statement = null;
        ResultSet rs = null;
        String sql_str = sb.toString();
        try {
            statement=connection.prepareStatement(sql_str);
            // 执行sql查询语句获取返回结果
            rs=statement.executeQuery();
            while (rs.next()) {
                //机构或门店名称
                String storeName = rs.getString("storeName");
                dto.setStoreName(storeName);

                //核心会员
                int curCoreMemberCount = rs.getInt("curCoreMemberCount");
                dto.setCurCoreMemberCount(curCoreMemberCount);
                int coreMemberRatio = rs.getInt("coreMemberRatio");
                // Despite the name, each ratio column is the current month's count minus the
                // previous month's. For example, 12 now and 9 last month gives 3.
                dto.setCoreMemberRatio(ObjectUtil.isEmpty(coreMemberRatio) ? "--" : String.valueOf(coreMemberRatio));

                //普通会员
                int curCommonMemberCount = rs.getInt("curCommonMemberCount");
                dto.setCurCommonMemberCount(curCommonMemberCount);
                int commonMemberRatio = rs.getInt("commonMemberRatio");
                dto.setCommonMemberRatio(ObjectUtil.isEmpty(commonMemberRatio) ? "--" : String.valueOf(commonMemberRatio));

                //轻度风险
                int curLightMemberCount = rs.getInt("curLightMemberCount");
                dto.setCurLightMemberCount(curLightMemberCount);
                int lightMemberRatio = rs.getInt("lightMemberRatio");
                dto.setLightMemberRatio(ObjectUtil.isEmpty(lightMemberRatio) ? "--" : String.valueOf(lightMemberRatio));

                //中度风险
                int curModerateMemberCount = rs.getInt("curModerateMemberCount");
                dto.setCurModerateMemberCount(curModerateMemberCount);
                int moderateMemberRatio = rs.getInt("moderateMemberRatio");
                dto.setModerateMemberRatio(ObjectUtil.isEmpty(moderateMemberRatio) ? "--" : String.valueOf(moderateMemberRatio));

                //深度风险
                int curDeepMemberCount = rs.getInt("curDeepMemberCount");
                dto.setCurDeepMemberCount(curDeepMemberCount);
                int deepMemberRatio = rs.getInt("deepMemberRatio");
                dto.setDeepMemberRatio(ObjectUtil.isEmpty(deepMemberRatio) ? "--" : String.valueOf(deepMemberRatio));

                //重度风险
                int curSevereMemberCount = rs.getInt("curSevereMemberCount");
                dto.setCurSevereMemberCount(curSevereMemberCount);
                int severeMemberRatio = rs.getInt("severeMemberRatio");
                dto.setSevereMemberRatio(ObjectUtil.isEmpty(severeMemberRatio) ? "--" : String.valueOf(severeMemberRatio));

                //新增会员
                int curNewMemberCount = rs.getInt("curNewMemberCount");
                dto.setCurNewMemberCount(curNewMemberCount);
                int newMemberRatio = rs.getInt("newMemberRatio");
                dto.setNewMemberRatio(ObjectUtil.isEmpty(newMemberRatio) ? "--" : String.valueOf(newMemberRatio));

                //未分级会员
                int curUnratedMemberCount = rs.getInt("curUnratedMemberCount");
                dto.setCurUnratedMemberCount(curUnratedMemberCount);
                int unratedMemberRatio = rs.getInt("unratedMemberRatio");
                dto.setUnratedMemberRatio(ObjectUtil.isEmpty(unratedMemberRatio) ? "--" : String.valueOf(unratedMemberRatio));

                //无效会员
                int curInvalidMemberCount = rs.getInt("curInvalidMemberCount");
                dto.setCurInvalidMemberCount(curInvalidMemberCount);
                int invalidMemberRatio = rs.getInt("invalidMemberRatio");
                dto.setInvalidMemberRatio(ObjectUtil.isEmpty(invalidMemberRatio) ? "--" : String.valueOf(invalidMemberRatio));

                //上个月核心会员数量
                int lastCoreMemberCount = rs.getInt("lastCoreMemberCount");
                dto.setLastCoreMemberCount(lastCoreMemberCount);

                //上个月普通会员数量
                int lastCommonMemberCount = rs.getInt("lastCommonMemberCount");
                dto.setLastCommonMemberCount(lastCommonMemberCount);

                //上个月轻度风险会员数量
                int lastLightMemberCount = rs.getInt("lastLightMemberCount");
                dto.setLastLightMemberCount(lastLightMemberCount);

                //上个月中度风险会员数量
                int lastModerateMemberCount = rs.getInt("lastModerateMemberCount");
                dto.setLastModerateMemberCount(lastModerateMemberCount);

                //上个月深度风险会员数量
                int lastDeepMemberCount = rs.getInt("lastDeepMemberCount");
                dto.setLastDeepMemberCount(lastDeepMemberCount);

                //上个月重度风险会员数量
                int lastSevereMemberCount = rs.getInt("lastSevereMemberCount");
                dto.setLastSevereMemberCount(lastSevereMemberCount);

                //上个月新会员数量
                int lastNewMemberCount = rs.getInt("lastNewMemberCount");
                dto.setLastNewMemberCount(lastNewMemberCount);

                //上个月未分级会员数量
                int lastUnratedMemberCount = rs.getInt("lastUnratedMemberCount");
                dto.setLastUnratedMemberCount(lastUnratedMemberCount);

                //上个月无效会员数量
                int lastInvalidMemberCount = rs.getInt("lastInvalidMemberCount");
                dto.setLastInvalidMemberCount(lastInvalidMemberCount);

                //本月总的会员数量
                int curTotalMemberCount = rs.getInt("curTotalMemberCount");
                dto.setCurTotalMemberCount(curTotalMemberCount);

                //上个月总的会员数量
                int lastTotalMemberCount = rs.getInt("lastTotalMemberCount");
                dto.setLastTotalMemberCount(lastTotalMemberCount);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPortraitDetail: ", e.getMessage());
            log.info("exception: ",e);
        }  finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPortraitDetail: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPortraitDetail: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(dto);
    }


	/**
	 * ta aggregates the given store and month for scene type 1. tb takes rows whose create_time
	 * plus one month falls in the given month, i.e. the month before. For a January query, the
	 * join's second branch pairs ta.mm = 1 with tb.mm = 12 of the prior year.
	 */
	private String queryPortraitDetailData(List<UserDataAuthsVO> userDataAuths, MemberQueryDetailQo vo) {
		//查询条件   门店、时间点
		// 转义反斜杠和单引号，避免 SQL 注入
		String storeId = String.valueOf(vo.getStoreId()).replace("\\", "\\\\").replace("'", "\\'");
		String queryTime = String.valueOf(vo.getQueryTime()).replace("\\", "\\\\").replace("'", "\\'");
        StringBuilder sb = new StringBuilder();
        // Each inner query groups by month and filters to one month, so ta has at most one row.
        // The any_value wrappers only satisfy the outer aggregation, and ifnull turns a missing
        // last month into 0.
        sb.append("SELECT any_value(ta.store_name) as storeName, ifnull(any_value(ta.curTotalMemberCount),0) as curTotalMemberCount, " +
                " ifnull(any_value(tb.lastTotalMemberCount),0) as lastTotalMemberCount," +
                " any_value(ifnull(ta.coreMemberCount,0)) as curCoreMemberCount," +
                " any_value ( ifnull( ta.coreMemberCount, 0 )-ifnull( tb.coreMemberCount, 0 )) AS coreMemberRatio," +
                " any_value(ifnull(ta.commonMemberCount,0)) as curCommonMemberCount," +
                " any_value (ifnull( ta.commonMemberCount, 0 )-ifnull( tb.commonMemberCount, 0 )) AS commonMemberRatio," +
                " any_value(ifnull(ta.lightMemberCount,0)) as curLightMemberCount," +
                " any_value (ifnull( ta.lightMemberCount, 0 )-ifnull( tb.lightMemberCount, 0 )) AS lightMemberRatio, " +
                " any_value(ifnull(ta.moderateMemberCount,0)) as curModerateMemberCount," +
                " any_value (ifnull( ta.moderateMemberCount, 0 )-ifnull( tb.moderateMemberCount, 0 )) AS moderateMemberRatio," +
                " any_value(ifnull(ta.deepMemberCount,0)) as curDeepMemberCount," +
                " any_value (ifnull( ta.deepMemberCount, 0 )-ifnull( tb.deepMemberCount, 0 )) AS deepMemberRatio, " +
                " any_value(ifnull(ta.severeMemberCount,0)) as curSevereMemberCount," +
                " any_value (ifnull( ta.severeMemberCount, 0 )-ifnull( tb.severeMemberCount, 0 )) AS severeMemberRatio," +
                " any_value(ifnull(ta.newMemberCount,0)) as curNewMemberCount," +
                " any_value (ifnull( ta.newMemberCount, 0 )-ifnull( tb.newMemberCount, 0 )) AS newMemberRatio," +
                " any_value(ifnull(ta.unratedMemberCount,0)) as curUnratedMemberCount, " +
                " any_value (ifnull( ta.unratedMemberCount, 0 )-ifnull( tb.unratedMemberCount, 0 )) AS unratedMemberRatio, " +
                " any_value(ifnull(ta.invalidMemberCount,0)) as curInvalidMemberCount, " +
                " any_value (ifnull( ta.invalidMemberCount, 0 )-ifnull( tb.invalidMemberCount, 0 )) AS invalidMemberRatio," +
                " any_value(ifnull(tb.coreMemberCount,0)) as lastCoreMemberCount," +
                " any_value(ifnull(tb.commonMemberCount,0)) as lastCommonMemberCount," +
                " any_value(ifnull(tb.lightMemberCount,0)) as lastLightMemberCount, " +
                " any_value(ifnull(tb.moderateMemberCount,0)) as lastModerateMemberCount," +
                " any_value(ifnull(tb.deepMemberCount,0)) as lastDeepMemberCount," +
                " any_value(ifnull(tb.severeMemberCount,0)) as lastSevereMemberCount," +
                " any_value(ifnull(tb.newMemberCount,0)) as lastNewMemberCount," +
                " any_value(ifnull(tb.unratedMemberCount,0)) as lastUnratedMemberCount," +
                " any_value(ifnull(tb.invalidMemberCount,0)) as lastInvalidMemberCount" +
                " FROM (SELECT any_value(ppsi.create_time) as create_time, " +
                "  any_value(YEAR(ppsi.create_time)) yy, " +
                "  any_value(MONTH(ppsi.create_time)) mm, " +
                "  any_value(pps.store_name)  as store_name, " +
                "  any_value(ppsi.store_id) as store_id, " +
                "  COUNT(ppsi.id) as curTotalMemberCount," +
                " IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '核心会员', 1, 0 )),0) AS coreMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '普通会员', 1, 0 )),0) AS commonMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '轻度睡眠', 1, 0 )),0) AS lightMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '中度睡眠', 1, 0 )),0) AS moderateMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '深度睡眠', 1, 0 )),0) AS deepMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '重度睡眠', 1, 0 )),0) AS severeMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '新增会员', 1, 0 )),0) AS newMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '未分级', 1, 0 )),0) AS unratedMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '无效会员', 1, 0 )),0) AS invalidMemberCount " +
                " FROM " +
                "  ps_portrait_statics_info ppsi " +
                "  LEFT JOIN ps_patient_store pps on ppsi.store_id=pps.id " +
                " WHERE " +
                "  ppsi.`status` = 1 AND ppsi.scene_type = 1 " +
                "   " +
                "and ppsi.store_id='" + storeId + "' " +
				" and DATE_FORMAT(ppsi.create_time, '%Y-%m')='" + queryTime + "'" +
                " GROUP BY DATE_FORMAT(ppsi.create_time, '%Y-%m') " +
                "  ) ta " +
                "  LEFT JOIN " +
                "  ( " +
                "  SELECT " +
                "  any_value(YEAR(ppsi.create_time)) yy, " +
                "  any_value(MONTH(ppsi.create_time)) mm, " +
                "  any_value(ppsi.store_id) as store_id, " +
                "  COUNT(ppsi.id) as lastTotalMemberCount," +
                "IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '核心会员', 1, 0 )),0) AS coreMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '普通会员', 1, 0 )),0) AS commonMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '轻度睡眠', 1, 0 )),0) AS lightMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '中度睡眠', 1, 0 )),0) AS moderateMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '深度睡眠', 1, 0 )),0) AS deepMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '重度睡眠', 1, 0 )),0) AS severeMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '新增会员', 1, 0 )),0) AS newMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '未分级', 1, 0 )),0) AS unratedMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '无效会员', 1, 0 )),0) AS invalidMemberCount " +
                " FROM " +
                "  ps_portrait_statics_info ppsi " +
                " WHERE " +
                "  ppsi.`status` = 1 AND ppsi.scene_type = 1 " +
                "   " +
                "and ppsi.store_id='" + storeId + "' " +
				" and DATE_FORMAT(ppsi.create_time + INTERVAL 1 MONTH, '%Y-%m')='" + queryTime + "'" +
                " GROUP BY DATE_FORMAT(ppsi.create_time, '%Y-%m') " +
                "  ) tb on ta.store_id=tb.store_id and ( (ta.yy = tb.yy and tb.mm = ta.mm - 1) OR (tb.yy=ta.yy - 1 AND tb.mm = 12 AND ta.mm = 1) )  ");
        return sb.toString();
	}

	/**
	 * 患者总数
	 */
	public Future<Integer> getPatientTotalCount(Connection connection, List<UserDataAuthsVO> userDataAuths) {
		// Counts distinct active patients that have at least one active store registration. GROUP
		// BY ppi.id makes a patient with several registrations count once.
		StringBuilder sb = new StringBuilder();
		sb.append("    select" +
				"        count(temp.id) as cou" +
				"    from" +
				"        (" +
				"        select" +
				"            ppi.id id" +
				"        from" +
				"            ps_patient_split_info ppi" +
				"        inner join ps_patient_store_reg PPSR on" +
				"            PPSR.patient_id = ppi.id" +
				"            and PPSR.`status` = 1" +
				"  where  " +
				" ppi.status = 1 ");

		if (!CollectionUtils.isEmpty(userDataAuths)) {
			// The placeholder loop and the binding loop below run over the same list, so the
			// number of '?' markers always equals the number of bound ids.
			sb.append(" and PPSR.store_id in (");
			for (int i = 0; i < userDataAuths.size(); i++) {
				if (i != userDataAuths.size() - 1) {
					sb.append("?,");
				} else {
					sb.append("?)");
				}
			}
		}

		sb.append("   group by            ppi.id" +
				") temp");

		Integer count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String querySql = sb.toString();
		try {
			ps = connection.prepareStatement(querySql);
			if (!CollectionUtils.isEmpty(userDataAuths)) {
				int index = 1;
				for (UserDataAuthsVO auth : userDataAuths) {
					ps.setString(index++, String.valueOf(auth.getId()));
				}
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt("cou");
			}
			return new AsyncResult<>(count);
		} catch (SQLException e) {
			log.error("StarRocksPatientUtils getPatientTotalCount: ",e.getMessage());
			log.info("exception: ",e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientTotalCount: ",e.getMessage());
				log.info("exception: ",e);
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientTotalCount: ",e.getMessage());
				log.info("exception: ",e);
			}
		}
		return new AsyncResult<>(count);
	}

	/**
	 * Uses the same SELECT and conditions as getBackListListData, wrapped in COUNT.
	 * bindBackListParams fills the markers, so the order of clauses here must stay the same as in
	 * that method.
	 */
	public Future<Integer> getBackListListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo) {
		StringBuilder sb = new StringBuilder();
		sb.append("     SELECT COUNT(1) as cou FROM (" +
				"   SELECT" +
				"      be.id AS id," +
				"      pa.patient_name AS patientName," +
				"      pa.patient_member_no patientCardNo," +
				"      pa.patient_phone telphone," +
				"      be.service_type AS serviceType," +
				"      be.create_time AS createTime," +
				"      be.remark AS remark," +
				"      pai.login_name isAccountName," +
				"      ppss.store_name cardStoreName," +
				"      ( SELECT paii.login_name FROM ps_account_info paii WHERE paii.id = be.create_person_id AND paii.`status` = 1 ) createProsenName" +
				"    FROM" +
				"      ps_backlist_emp be" +
				"      INNER JOIN ps_patient_info pa ON pa.id = be.patient_id" +
				"       AND pa.`status` = 1" +
				"      LEFT  JOIN `ps_account_info` AS `pai` ON `pai`.`id` = `pa`.`archives_create_person`" +
				"      LEFT  JOIN `ps_patient_store_reg` AS `ppsr` ON ((" +
				"            `ppsr`.`patient_id` = `pa`.`id`" +
				"             )" +
				"       AND ( `ppsr`.`is_create_store` = 1 ))" +
				"       AND ( `ppsr`.`STATUS` = 1 )" +
				"      LEFT  JOIN `ps_patient_store` AS `ppss` ON ( `ppss`.`id` = `ppsr`.`store_id` )" +
				"       AND ( `ppss`.`STATUS` = 1 )" +
				"         WHERE" +
				"      be.STATUS =1 ");

		if (!CollectionUtils.isEmpty(userDataAuths)) {
			sb.append(" and ppsr.store_id in (");
			for (int i = 0; i < userDataAuths.size(); i++) {
				if (i != userDataAuths.size() - 1) {
					sb.append("?,");
				} else {
					sb.append("?)");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getCardStoreId())) {
			sb.append(" and ppss.id in (");
			String[] split = vo.getCardStoreId().split(",");
			for (int i=0; i<split.length; i++) {
 				// One '?' per comma-separated card store id. bindBackListParams splits the same
 				// string the same way, so the counts match.
 				if (i!=split.length-1) {
					sb.append(" ? ,");
				} else {
					sb.append(" ? )");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getParams())) {
			sb.append(" and ( ");
			sb.append("  pa.patient_name like ?");
			sb.append(" or pa.patient_phone like ?");
			sb.append(" or pa.patient_member_no like ?");
			sb.append(" )");
		}

		if(ObjectUtil.isNotEmpty(vo.getBeginTime())) {
			// Both markers are filled from the single beginTime, at 00:00:00 and 23:59:59. For a
			// day D, this keeps records created on D only.
			sb.append("and be.create_time between ?");
			sb.append(" and ?");
		}

		sb.append("  order by be.create_time desc ");
		sb.append(") temp");

		Integer count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String querySql = sb.toString();
		try {
			ps = connection.prepareStatement(querySql);
			bindBackListParams(ps, userDataAuths, vo);
			rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt("cou");
			}
			return new AsyncResult<>(count);
		} catch (SQLException e) {
			log.error("StarRocksPatientUtils getBackListListCount: ",e.getMessage());
			log.info("exception: ",e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getBackListListCount: ",e.getMessage());
				log.info("exception: ",e);
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getBackListListCount: ",e.getMessage());
				log.info("exception: ",e);
			}
		}
		return new AsyncResult<>(count);
	}

	/**
	 * isPage is unboxed, so it must not be null. When it is true, pageIndex and pageSize must be
	 * set.
	 */
	public Future<List<BackListInfoDto>> getBackListList(Connection connection, List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo, Boolean isPage) {
		List<BackListInfoDto> list = new ArrayList<>();
		StringBuffer sb = new StringBuffer();
		// 门店查询条件
		sb.append(getBackListListData(userDataAuths, vo));

		if (isPage) {
			int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
			// MySQL "offset, count" form. For example, page 3 of size 20 appends "limit 40,20".
			sb.append(" limit " + firstIndex + "," + vo.getPageSize());
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		String querySql = sb.toString();
		try {
			ps = connection.prepareStatement(querySql);
			bindBackListParams(ps, userDataAuths, vo);
			rs = ps.executeQuery();
			while(rs.next()){
				BackListInfoDto dto = new BackListInfoDto();
				String id = rs.getString("id");
				dto.setId(id);
				String patientName = rs.getString("patientName");
				dto.setPatientName(patientName);
				String patientCardNo = rs.getString("patientCardNo");
				dto.setPatientCardNo(patientCardNo);
				String telphone = rs.getString("telphone");
				dto.setTelphone(telphone);
				String isAccountName = rs.getString("isAccountName");
				dto.setIsAccountName(isAccountName);
				String cardStoreName = rs.getString("cardStoreName");
				dto.setCardStoreName(cardStoreName);
				int serviceType = rs.getInt("serviceType");
				dto.setServiceType(serviceType);
				String remark = rs.getString("remark");
				dto.setRemark(remark);
				String createTime = rs.getString("createTime");
				dto.setCreateTime(DateUtils.parseYMDFullDateTime(createTime));
				String createProsenName = rs.getString("createProsenName");
				dto.setCreateProsenName(createProsenName);
				list.add(dto);
			}
		} catch (SQLException e) {
			log.error("StarRocksPatientUtils getBackListList: ",e.getMessage());
			log.info("exception: ",e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getBackListList: ",e.getMessage());
				log.info("exception: ",e);
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getBackListList: ",e.getMessage());
				log.info("exception: ",e);
			}
		}
		return new AsyncResult<>(list);
	}

	/**
	 * Selects active blacklist entries of active patients, together with the creator's login name,
	 * the creating store's name and the entry creator's name. The LEFT JOIN to ppsr is limited to
	 * the creating store.
	 */
	private String getBackListListData(List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo) {
		StringBuilder sb = new StringBuilder();

		sb.append(" SELECT" +
				"      be.id AS id," +
				"      pa.patient_name AS patientName," +
				"      pa.patient_member_no patientCardNo," +
				"      pa.patient_phone telphone," +
				"      be.service_type AS serviceType," +
				"      be.create_time AS createTime," +
				"      be.remark AS remark," +
				"      pai.login_name isAccountName," +
				"      ppss.store_name cardStoreName," +
				"      ( SELECT paii.login_name FROM ps_account_info paii WHERE paii.id = be.create_person_id AND paii.`status` = 1 ) createProsenName" +
				"    FROM" +
				"      ps_backlist_emp be" +
				"      INNER JOIN ps_patient_info pa ON pa.id = be.patient_id" +
				"       AND pa.`status` = 1" +
				"      LEFT  JOIN `ps_account_info` AS `pai` ON `pai`.`id` = `pa`.`archives_create_person`" +
				"      LEFT  JOIN `ps_patient_store_reg` AS `ppsr` ON ((" +
				"            `ppsr`.`patient_id` = `pa`.`id`" +
				"             )" +
				"       AND ( `ppsr`.`is_create_store` = 1 ))" +
				"       AND ( `ppsr`.`STATUS` = 1 )" +
				"      LEFT  JOIN `ps_patient_store` AS `ppss` ON ( `ppss`.`id` = `ppsr`.`store_id` )" +
				"       AND ( `ppss`.`STATUS` = 1 )" +
				"         WHERE" +
				"      be.STATUS =1 ");

		if (!CollectionUtils.isEmpty(userDataAuths)) {
			sb.append(" and ppsr.store_id in (");
			for (int i = 0; i < userDataAuths.size(); i++) {
				if (i != userDataAuths.size() - 1) {
					sb.append("?,");
				} else {
					sb.append("?)");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getCardStoreId())) {
			sb.append(" and ppss.id in (");
			String[] split = vo.getCardStoreId().split(",");
			for (int i=0; i<split.length; i++) {
				if (i!=split.length-1) {
					sb.append(" ? ,");
				} else {
					sb.append(" ? )");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getParams())) {
			sb.append(" and ( ");
			sb.append("  pa.patient_name like ?");
			sb.append(" or pa.patient_phone like ?");
			sb.append(" or pa.patient_member_no like ?");
			sb.append(" )");
		}

		if(ObjectUtil.isNotEmpty(vo.getBeginTime())) {
			sb.append("and be.create_time between ?");
			sb.append(" and ?");
		}

		sb.append("  order by be.create_time desc ");

		return sb.toString();
	}

	/**
	 * Binds in the same order the builders append markers: permission ids, card store ids, three
	 * search patterns, then the two time bounds. index advances by one per value, starting at 1.
	 */
	private void bindBackListParams(PreparedStatement ps, List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo) throws SQLException {
		int index = 1;
		if (!CollectionUtils.isEmpty(userDataAuths)) {
			for (UserDataAuthsVO auth : userDataAuths) {
				ps.setString(index++, String.valueOf(auth.getId()));
			}
		}
		if (ObjectUtil.isNotEmpty(vo.getCardStoreId())) {
			for (String cardStoreId : vo.getCardStoreId().split(",")) {
				ps.setString(index++, cardStoreId);
			}
		}
		if (ObjectUtil.isNotEmpty(vo.getParams())) {
			// The same %text% pattern fills all three search markers, so name, phone and member
			// number are each tested with a substring match.
			String params = "%" + vo.getParams() + "%";
			ps.setString(index++, params);
			ps.setString(index++, params);
			ps.setString(index++, params);
		}
		if (ObjectUtil.isNotEmpty(vo.getBeginTime())) {
			String beginTime = String.valueOf(vo.getBeginTime());
			ps.setString(index++, beginTime + " 00:00:00");
			ps.setString(index++, beginTime + " 23:59:59");
		}
	}





    /**
     * 查询分页列表查询
     */
    public Future<List<PatientInfoDTO>> queryPatientInfoV3(Connection connection, String userStoreId, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, boolean exportFlag) {
        // List query over the V3 split-table source. It binds userStoreId as the last placeholder
        // for store-first ordering. exportFlag is a primitive boolean, so it cannot be null here.
        List<PatientInfoDTO> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        List<Object> params = new ArrayList<>();
        sb.append(getSqlDataV3(userDataAuths, vo,userStoreId, false,exportFlag, params));
        // Pages when pageIndex is set and no noConsumerDay is present; this is the same rule as in
        // V2, written in negated form. For example, pageIndex 1 with pageSize 30 appends "limit 30
        // offset 0".
        if (ObjectUtil.isNotEmpty(vo.getPageIndex()) && (!ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo()) || !ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo().getNoConsumerDay()))) {
            // 设置了无消费天数时不在SQL中分页
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);
        }
        String querySql = sb.toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                PatientInfoDTO dto = new PatientInfoDTO();
                String id = rs.getString("patientInfoId");
                String formatDateTime = rs.getString("ppati_createTime");
                String patientName = rs.getString("patientName");
                String patientPhone = rs.getString("patientPhone");
                String patientMemberNo = rs.getString("patientMemberNo");
                int patientSex = rs.getInt("patientSex");
                String patientIdCard = rs.getString("patientIdCard");
                String patientBirthday = rs.getString("patientBirthday");
                String archivesCreatePerson = rs.getString("archivesCreatePerson");
                String createPerson = rs.getString("createPerson");
                String storeName = rs.getString("storeName");
                String patientType = rs.getString("patientType");
                String memberLevel = rs.getString("memberLevel");
                String memberValue = rs.getString("memberValue");
                String patientSourceChanelName = rs.getString("patientSourceChanelName");
                String storeId = rs.getString("storeId");
                String storeList = rs.getString("storeList1");
                // patientIndication is read in both modes, so both the V3 view and the export
                // select must provide that column.
                String patientIndication = rs.getString("patientIndication");
                dto.setPatientIndication(patientIndication);
                dto.setStoreCreateTime(formatDateTime);
                dto.setPatientType(patientType);
                dto.setMemberLevel(memberLevel);
                dto.setMemberValue(memberValue);

                dto.setPatientInfoId(id);
                dto.setPatientName(patientName);
                dto.setPatientPhone(patientPhone);
                dto.setPatientMemberNo(patientMemberNo);
                dto.setPatientSex(patientSex);
                dto.setPatientIdCard(patientIdCard);
                dto.setPatientBirthday(patientBirthday);
                dto.setPatientSourceChanelName(patientSourceChanelName);
                if (StringUtils.isNotEmpty(archivesCreatePerson)) {
                    dto.setArchivesCreatePerson(archivesCreatePerson);
                }
                dto.setStoreName(storeName);
                dto.setStoreId(storeId);
                dto.setStoreListStr(storeList);
                dto.setArchivesCreateTime(formatDateTime);
                // Unlike V2, detailAddress here is read only in export mode.
                if (exportFlag) {
                    String detailAddress = rs.getString("detailAddress");
                    String empNo = rs.getString("empNo");
                    String storeCode = rs.getString("storeCode");
                    String prescriptionList = rs.getString("prescriptionList1");
                    String storeListCodes = rs.getString("storeListCodes");
                    String icdCode = rs.getString("icdCode");
                    String icdName = rs.getString("icdName");
                    String archivesCreatePerson1 = rs.getString("archivesCreatePerson1");
                    String recordCreateTime = rs.getString("archivesCreateTime");
                    String archivesCreateStoreName = rs.getString("archivesCreateStoreName");
                    String archivesCreateStoreCode = rs.getString("archivesCreateStoreCode");
                    String medicalInsurancePerson = rs.getString("medicalInsurancePerson");
                    String medicalInsurancePersonNo = rs.getString("medicalInsurancePersonNo");
                    String medicalInsuranceStoreName = rs.getString("medicalInsuranceStoreName");
                    String medicalInsuranceStoreCode = rs.getString("medicalInsuranceStoreCode");
                    String medicalInsuranceTime = rs.getString("medicalInsuranceTime");
                    String archivesCreatePersonNo = rs.getString("archivesCreatePersonNo");
                    String orgId = rs.getString("orgId");
                    String orgName = rs.getString("orgName");
                    dto.setOrgId(orgId);
                    dto.setOrgName(orgName);
                    dto.setMedicalInsurancePerson(medicalInsurancePerson);
                    dto.setMedicalInsurancePersonNo(medicalInsurancePersonNo);
                    dto.setMedicalInsuranceStoreName(medicalInsuranceStoreName);
                    dto.setMedicalInsuranceStoreCode(medicalInsuranceStoreCode);
                    dto.setMedicalInsuranceTime(medicalInsuranceTime);
                    dto.setArchivesCreatePersonNo(archivesCreatePersonNo);
                    dto.setDetailAddress(detailAddress);
                    dto.setStoreCode(storeCode);
                    dto.setStoreListCodes(storeListCodes);
                    dto.setRecordCreatePerson(archivesCreatePerson1);
                    dto.setRecordCreateTime(recordCreateTime);
                    dto.setArchivesCreateStoreName(archivesCreateStoreName);
                    dto.setArchivesCreateStoreCode(archivesCreateStoreCode);
                    dto.setEmpNo(empNo);
                    dto.setPrescriptionListStr(prescriptionList);
                    dto.setIcdCodeStr(icdCode);
                    dto.setIcdNameStr(icdName);
                }
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPatientInfoV3: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoV3: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoV3: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * Builds the V3 SQL. The export source is ps_patient_split_info, and type "1" makes the
     * consumption and insurance filters use split-table columns. The store-first CASE is a
     * placeholder appended after all filters, so its value goes into params last, which matches
     * its position at the end of the SQL.
     */
    private String getSqlDataV3(List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, String userStoreId, boolean idOnly, boolean exportFlag, List<Object> params) {
        StringBuffer sb = new StringBuffer();
        if (exportFlag) {
            sb.append(" SELECT * FROM (SELECT ");
            sb.append(" ppati.id AS patientInfoId, ");
            sb.append(" any_value ( ppati.archives_create_time ) AS ppati_createTime, ");
            sb.append(" any_value ( ppati.patient_name ) AS patientName, ");
            sb.append(" any_value ( ppati.patient_head_portrait ) AS patientHeadPortrait, ");
            sb.append(" any_value ( ppati.patient_phone ) AS patientPhone, ");
            sb.append(" any_value ( ppati.patient_member_no ) AS patientMemberNo, ");
            sb.append(" any_value ( ppati.patient_sex ) AS patientSex, ");
            sb.append(" any_value ( ppati.patient_id_card ) AS patientIdCard, ");
            sb.append(" any_value ( ppati.patient_birthday ) AS patientBirthday, ");
            sb.append(" any_value ( ppati.detail_address ) AS detailAddress, ");
            sb.append(" any_value ( pai.login_name ) AS archivesCreatePerson, ");
            sb.append(" any_value ( pai.empl_no ) AS empNo, ");
            sb.append(" any_value ( ppati.archives_create_person ) AS createPerson, ");
            sb.append(" any_value ( ppss.id ) AS storeId, ");
            sb.append(" any_value ( ppss.store_name ) AS storeName, ");
            sb.append(" any_value ( ppss.store_code ) AS storeCode, ");
            sb.append(" any_value ( ppati.patient_card_type ) AS patientCardType, ");
            // patientType is derived from the is_dtp and is_common flags, one label per flag
            // combination, and is empty when no combination matches.
            sb.append(" CASE WHEN (((any_value(`ppati`.`is_dtp`)) = 0) AND ((any_value(`ppati`.`is_common`)) = 1)) THEN '普药患者' WHEN (((any_value(`ppati`.`is_dtp`)) = 1) AND ((any_value(`ppati`.`is_common`)) = 0)) THEN 'DTP患者' WHEN (((any_value(`ppati`.`is_dtp`)) = 1) AND ((any_value(`ppati`.`is_common`)) = 1)) THEN 'DTP患者;普药患者' ELSE '' END AS `patientType`, ");
            sb.append(" any_value ( ppati.member_level ) AS memberLevel, ");
            sb.append(" any_value ( ppati.member_value ) AS memberValue, ");
            sb.append(" any_value ( ppati.medical_type ) AS medicalType, ");
            sb.append(" any_value ( ppati.patient_indication ) AS patientIndication, ");
            sb.append(" any_value ( ppati.is_dtp ) AS isDtp, any_value ( ppati.is_common ) AS isCommon, ");
            sb.append(" any_value ( ppati.patient_medicine ) AS patientMedicine, ");
            sb.append(" any_value ( ppati.patient_medicine_currency ) AS patientMedicineCurrency, ");
            sb.append(" any_value ( ppati.patient_medicine_tumour ) AS patientMedicineTumour, ");
            sb.append(" any_value ( pdp.hospital_id ) AS hospitalId, ");
            sb.append(" any_value ( ppati.source_channel_name ) AS patientSourceChanelName, ");
            sb.append(" any_value ( pdp.department_id ) AS departmentId, ");
            sb.append(" any_value ( pdp.doctor_id ) AS doctorId, ");
            sb.append(" min ( ppsr.store_id ) AS storeIdFilter, ");
            sb.append(" any_value ( ppo.org_id ) AS orgId, ");
            sb.append(" any_value ( ppo.org_name ) AS orgName, ");
            sb.append(" any_value ( ppsr.pharmaceutical_company_id ) AS pharmaceuticalCompanyId, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( ppsr.store_id ))), ',' ) AS storeIdList, ");
            sb.append(" any_value ( t1.login_name ) AS archivesCreatePerson1, ");
            sb.append(" any_value ( pphrec.first_record_time ) AS archivesCreateTime, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pii.icd_code ))), ',' ) AS icdCode, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pii.icd_name ))), ',' ) AS icdName, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pps.store_name ))), ',' ) AS storeList1, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pps.store_code ))), ',' ) AS storeListCodes, ");
            sb.append(" array_join ( reverse( array_distinct ( array_agg ( pdp.pres_hospital_name ))), ',' ) AS prescriptionList1, ");
            sb.append(" any_value ( t1.store_id ) AS archivesCreateStore, ");
            sb.append(" any_value ( t1.empl_no ) AS archivesCreatePersonNo, ");
            sb.append(" any_value ( ppsss.store_code ) AS archivesCreateStoreCode, ");
            sb.append(" any_value ( ppsss.store_name ) AS archivesCreateStoreName, ");
            sb.append(" any_value ( ppati.patient_currency_update_time ) AS archivesCurrencyUpdateTime, ");
            sb.append(" any_value ( ppati.patient_currency_create_person ) AS archivesCurrencyUpdatePerson, ");
            sb.append(" any_value ( ppati.patient_tumour_update_time ) AS archivesTumorUpdateTime, ");
            sb.append(" any_value ( ppati.patient_tumour_create_person ) AS archivesTumorUpdatePerson, ");
            sb.append(" any_value ( t3.login_name ) AS medicalInsurancePerson, ");
            sb.append(" any_value ( t3.empl_no ) AS medicalInsurancePersonNo, ");
            sb.append(" any_value ( t2.store_name ) AS medicalInsuranceStoreName, ");
            sb.append(" any_value ( t2.store_code ) AS medicalInsuranceStoreCode, ");
            sb.append(" any_value ( ppmi.archives_create_time ) AS medicalInsuranceTime, ");
            sb.append(" array_max (array_concat (array_append ([], ");
            sb.append(" any_value ( ppati.patient_currency_update_time )),array_append ([], ");
            sb.append(" any_value ( ppati.patient_tumour_update_time )))) AS archivesAllUpdateTime, ");
            sb.append(" split_part (array_join (reverse(array_sortby ( ");
            sb.append(" array_concat (array_append ([],any_value ( ppati.patient_currency_create_person )),array_append ([],any_value ( ppati.patient_tumour_create_person ))), ");
            sb.append(" array_concat (array_append ([],any_value ( ppati.patient_currency_update_time )),array_append ([],any_value ( ppati.patient_tumour_update_time ))))),'-'),'-',1) AS archivesAllUpdatePerson ");
            sb.append(" FROM ps_patient_split_info AS ppati ");
            sb.append(" \tINNER JOIN  ps_patient_store_reg AS ppsr ON ( ppsr.patient_id = ppati.id ) ");
            sb.append(" \tAND ( ppsr.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS pps ON pps.id = ppsr.store_id ");
            sb.append(" \tLEFT OUTER JOIN  ps_account_info AS pai ON pai.id = ppati.archives_create_person ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store_reg AS ppsrr ON (( ppsrr.patient_id = ppati.id ) ");
            sb.append(" \tAND ( ppsrr.is_create_store = 1 )) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS ppss ON ( ppss.id = ppsrr.store_id ) ");
            sb.append(" \tAND ( ppss.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_icd_reg AS ppir ON ( ppati.id = ppir.patient_id ) ");
            sb.append(" \tAND ( ppir.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_icd_item AS pii ON ( ppir.icd_id = pii.icd_code ) ");
            sb.append(" \tAND ( pii.STATUS = 1 ) ");
            sb.append(" LEFT OUTER JOIN `ps_patient_disease_parameter` AS `pphrec` ON ((" +
                    "     `ppati`.`id` = `pphrec`.`patient_id` " +
                    "     )" +
                    "     and `pphrec`.first_record_time IS NOT NULL " +
                    "     ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_account_info AS t1 ON ( pphrec.first_record_person = t1.id ) ");
            sb.append(" \tAND ( t1.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS ppsss ON ( ppsss.id = t1.store_id ) ");
            sb.append(" \tAND ( ppsss.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_drug_prescription AS pdp ON ( ppati.id = pdp.patient_id ) ");
            sb.append(" \tAND ( pdp.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_condition_tumour_diagnosis AS pctd ON ( ppati.id = pctd.patient_id ) ");
            sb.append(" \tAND ( pctd.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_medical_insurance AS ppmi ON ( ppati.id = ppmi.patient_id ) ");
            sb.append(" \tAND ( ppmi.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_account_info AS t3 ON ( t3.id = ppmi.archives_create_person ) ");
            sb.append(" \tAND ( t3.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_store AS t2 ON ( t2.id = t3.store_id ) ");
            sb.append(" \tAND ( t2.STATUS = 1 ) ");
            sb.append(" \tLEFT OUTER JOIN  ps_patient_org_store_reg AS pposr ON ( pposr.store_id=ppsr.store_id ) ");
            sb.append(" \tAND ( pposr.STATUS = 1 ) ");
            // Same org lookup as in V2: the third element from the end of pposr.org_id.
            sb.append(" \tLEFT OUTER JOIN  ps_patient_org AS ppo ON ( ppo.id = reverse(split(pposr.org_id,','))[3]) ");
            sb.append(" \tAND ( ppo.STATUS = 1 ) ");
            sb.append(" WHERE ppati.STATUS = 1  ");
            sb.append(" GROUP BY ppati.id) pmlm");
        } else {
            sb.append("SELECT " + (idOnly ? "patientInfoId" : "*") + " from patient_split_manage_list_mv_v3 pmlm ");
        }
        sb.append(" where 1=1 ");
        //用户数据权限
        dealUserDataAuth(userDataAuths, sb);
        exportByPatientIds(vo, sb, params);
        //快速搜索内容
        quickSearchContent(vo, sb, params);

        //查询患者档案查询基本信息条件
        queryPatientInfoByCondition(vo, sb, "1", params);
        //患者类型条件
        getPatientType(vo, sb);
        //DTP药品条件
        queryDtpMedicineByCondition(vo, sb);


        queryDtpPrescriptionByCondition(vo, sb);

        queryConsumerAndDrugByCondition(vo, sb, "1", params);

        //慢病管理患者
        queryChronicByCondition(vo, sb);

        //健康管理患者
        queryHealthCheckByCondition(vo, sb);

        //查询医保
        queryMedicalInsuranceCondition(vo, sb);

        queryDeleteMethodCondition(vo, sb);

        queryOtherInfoByCondition(vo, sb);
        if (!idOnly) {
            //排序
            sb.append(" order by ");
            if (Objects.nonNull(userStoreId)) {
                // Added after every filter helper, so userStoreId is the final element of params,
                // matching this last '?'.
                sb.append(" (case when pmlm.storeId = ? then 0 else 1 end),");
                params.add(userStoreId);
            }
            sb.append(" pmlm.ppati_createtime desc ");
        }

        return sb.toString();
    }

    /**
     * 查询总条数
     */
    public Future<Integer> queryPatientInfoCountV3(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, boolean exportFlag) {
        // Counts over the V3 view with no ordering value, so params holds only filter values.
        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) cou from (");
        List<Object> params = new ArrayList<>();
        sb.append(getSqlDataV3(userDataAuths, vo,null,false,false, params));
        sb.append(" ) temp");
        String querySql = sb.toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Integer count = 0;

        try {
            ps = connection.prepareStatement(querySql);
            bindParams(ps, params);
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);

        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryPatientInfoCountV3: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoCountV3: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryPatientInfoCountV3: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

    /**
     * Marks each DTO from the caller's storeId (sort 1 for a match, 0 otherwise), sorts the list,
     * and then pages it in memory. The DTOs in the input list are changed in place. A null or
     * empty list returns a new empty list.
     */
    public List<PatientInfoDTO> dataPageFilter(List<PatientInfoDTO> list, String storeId, PatientInFoListVo vo) {
        if (CollectionUtil.isEmpty(list)) {
            return new ArrayList<>();
        }
        for (PatientInfoDTO pd : list) {
            if (StringUtils.equals(pd.getStoreId(), storeId)) {
                pd.setSort(1);
            } else {
                pd.setSort(0);
            }
        }

        // Rows of the given store come first (sort 1 before 0), then newer storeCreateTime. That
        // field is compared as text, and a null value in it fails the comparator.
        list = list.stream().sorted(
                Comparator.comparing(PatientInfoDTO::getSort, Comparator.reverseOrder())
                        .thenComparing(PatientInfoDTO::getStoreCreateTime, Comparator.reverseOrder())
        ).collect(Collectors.toList());


        // Without a pageSize the whole sorted list is returned.
        if (ObjectUtil.isEmpty(vo.getPageSize())) {
            return list;
        }

        List<PatientInfoDTO> listResult = new ArrayList<>();
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // The end index is the smaller of the list size and pageIndex * pageSize. For example,
        // with 45 rows and pages of 20, page 3 gives indexes 40 to 44 (five rows), and page 4
        // starts at 60, so the loop returns an empty list.
        int endIndex = list.size() < vo.getPageIndex() * vo.getPageSize() ? list.size() : vo.getPageIndex() * vo.getPageSize();

        for (int i = firstIndex; i < endIndex; i++) {
            listResult.add(list.get(i));
        }
        return listResult;

    }


}
