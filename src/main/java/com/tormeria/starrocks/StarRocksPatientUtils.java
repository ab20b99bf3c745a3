package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.PatientInfoDTO;
import com.tormeria.vo.PatientInFoListVo;
import com.tormeria.vo.UserDataAuthsVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean that runs patient list and count queries against StarRocks. Each list method has a
 * count method built from the same filter SQL, so totals match the rows being paged. Values are
 * inlined into plain Statements, so every one must pass through escapeSqlValue. The caller owns
 * the Connection: these methods close their Statement and ResultSet but never the connection.
 */
@Component
public class StarRocksPatientUtils {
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
        List<PatientInfoDTO> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(getProgramPatientSqlData(userDataAuths, storeId, vo));
        // Converts the 1-based page number to an offset. For example, pageIndex 3 and pageSize 20
        // give offset 40, and pageIndex 1 gives 0.
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // Appended after the ORDER BY from getProgramPatientSqlData, so each page follows that
        // ordering.
        sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);

        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                PatientInfoDTO dto = new PatientInfoDTO();
                String id = rs.getString("patientInfoId");
                String patientName = rs.getString("patientName");
                String patientPhone = rs.getString("patientPhone");
                // JDBC getInt returns 0 for SQL NULL, so a missing sex reads as 0.
                int patientSex = rs.getInt("patientSex");
                String patientIdCard = rs.getString("patientIdCard");
                String patientBirthday = rs.getString("patientBirthday");
                String icdCode = rs.getString("icdCode");
                String icdName = rs.getString("icdName");
                String archivesCreatePerson1 = rs.getString("archivesCreatePerson1");
                String archivesCreatePerson2 = rs.getString("archivesCreatePerson2");
                String storeName = rs.getString("storeName");
                // The trailing underscore keeps the row's store id apart from the storeId
                // parameter.
                String storeId_ = rs.getString("storeId");
                String patientMemberNo = rs.getString("patientMemberNo");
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
            // Closing the Statement also closes its current ResultSet under JDBC, so the following
            // rs.close() only covers a Statement that was never opened.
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
        StringBuffer sb = new StringBuffer("SELECT * from patient_applet_list_mv palm  ");
        // "1=1" lets every optional filter below begin with AND without tracking whether it is the
        // first.
        sb.append(" where 1=1 ");
        //门店权限
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and palm.storeId in (");
            // The last id closes the parenthesis. The list is non-empty here, so the IN clause is
            // always closed.
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "')");
                }
            }
        }
        //accountId
        if(ObjectUtil.isNotEmpty(vo.getAccountId())){
            // Keeps only patients whose archive was created by this account and whose status is
            // not -1.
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
            // Exact match on name or phone, not a partial LIKE match.
            sb.append("AND (palm.patientName = '" + escapeSqlValue(vo.getSearchContent()) + "' or palm.patientPhone = '" + escapeSqlValue(vo.getSearchContent()) + "')");
        }

        //门店id
        if (StringUtils.isNotEmpty(vo.getStoreId())) {
            sb.append(" AND palm.storeId = '" + escapeSqlValue(vo.getStoreId()) + "'");
        }

        //疾病id
        if (!CollectionUtils.isEmpty(vo.getIcdCodes())) {
            // The WHERE on ppirf.icd_id drops unmatched left-join rows. Only patients with an
            // active (status = 1) registration for one of the codes remain.
            sb.append("AND palm.patientInfoId in (             select ppif.id             from ps_patient_info ppif                      left join ps_patient_icd_reg ppirf on ppif.id = ppirf.patient_id and ppirf.status = 1             where    ppirf.icd_id in (");
            for (int i = 0; i < vo.getIcdCodes().size(); i++) {
                if (i == vo.getIcdCodes().size() - 1) {
                    sb.append(" '" + escapeSqlValue(vo.getIcdCodes().get(i)) + "'");
                } else {
                    sb.append(" '" + escapeSqlValue(vo.getIcdCodes().get(i)) + "',");
                }
            }
            // Closes both the IN list and the subquery.
            sb.append(" ) ) ");
        }

        sb.append(" order by ");
        // When storeId is given, rows from that store sort first (0 before 1), then everything
        // falls back to newest ppati_createtime.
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
        // String.valueOf turns null into the text "null". For example, O'Brien becomes O''Brien
        // and a\b becomes a\\b. Doubling backslashes keeps a trailing backslash from escaping the
        // closing quote where the engine treats backslash as an escape.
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

        StringBuffer sb = new StringBuffer();
        // Counts the full filtered result as a derived table. The alias temp is required for a
        // subquery in FROM.
        sb.append("select count(1) cou from (");
        // Passing a null storeId omits the store-priority ORDER BY term, since ordering cannot
        // change a count.
        sb.append(getProgramPatientSqlData(userDataAuths, null, vo));
        sb.append(" ) temp");

        // Stays 0 if the query fails; the SQLException is only logged, and 0 is returned.
        Integer count = 0;
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
            // The count query yields one row. If more appeared, the last would win.
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // Returning inside try still runs the finally block, so the Statement is closed on
            // success too.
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
     * 查询患者列表
     *
     * @param connection
     * @param userDataAuths
     * @param vo
     * @return
     */
    @Async
    public Future<List<PatientInfoDTO>> queryPatientInfo(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo) {
        List<PatientInfoDTO> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(getSqlData(userDataAuths, vo, false));
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // getQueryConsumptionVo() must be non-null here. When noConsumerDay is set, no LIMIT is
        // added and every matching row is returned.
        if (ObjectUtil.isEmpty(vo.getQueryConsumptionVo().getNoConsumerDay())) {
            sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);
        }

        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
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
                // ppati_createTime feeds both storeCreateTime and archivesCreateTime below.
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
                // Falls back to createPerson when archivesCreatePerson is null or empty.
                if (StringUtils.isNotEmpty(archivesCreatePerson)) {
                    dto.setArchivesCreatePerson(archivesCreatePerson);
                } else {
                    dto.setArchivesCreatePerson(createPerson);
                }
                dto.setStoreId(storeId);
                dto.setStoreName(storeName);
                dto.setPrescriptionListStr(prescriptionList);
                dto.setStoreListStr(storeList);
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

        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) cou from (");
        // Uses the same getSqlData arguments as queryPatientInfo, so the total matches that
        // query's unpaged rows.
        sb.append(getSqlData(userDataAuths, vo, false));
        sb.append(" ) temp");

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

}
