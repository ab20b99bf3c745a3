package com.tormeria.starrocks;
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

@Component
public class StarRocksPatientUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksPatientUtils.class);

    @Async
    public Future<List<PatientInfoDTO>> queryPatientInfoV2(Connection connection, String userStoreId, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, Boolean exportFlag) {
        List<PatientInfoDTO> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(getSqlDataV2(userDataAuths, vo,userStoreId,false,exportFlag));
        if (ObjectUtil.isNotEmpty(vo.getPageIndex()) && !(ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo())
                && ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo().getNoConsumerDay()))) {
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex );
        }

        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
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
                if (StringUtils.isNotEmpty(archivesCreatePerson)) {
                    dto.setArchivesCreatePerson(archivesCreatePerson);
                }
                dto.setStoreName(storeName);
                dto.setStoreId(storeId);
                dto.setStoreListStr(storeList);

                dto.setArchivesCreateTime(formatDateTime);
                String detailAddress = rs.getString("detailAddress");
                dto.setDetailAddress(detailAddress);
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

    @Async
    public Future<Integer> queryPatientInfoCountV2(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, Boolean exportFlag) {
        StringBuffer sb = new StringBuffer();
        sb.append("select count(1) cou from (");
        sb.append(getSqlDataV2(userDataAuths, vo,null,false,false));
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

    @Async
    public Future<List<String>> getPatientIdsByConditions(Connection connection, List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo){
        List<String> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(getSqlDataV2(userDataAuths, vo,null,true,false));
        Statement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.createStatement();
            rs = ps.executeQuery(querySql);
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

    private String getSqlDataV2(List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, String storeId, Boolean idOnly, Boolean exportFlag) {
        StringBuffer sb = new StringBuffer();
        if (exportFlag) {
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
            sb.append(" min ( ppsr.store_id ) AS storeIdFilter, ");       // 最小的服务站id
            sb.append(" any_value ( ppsr.pharmaceutical_company_id ) AS pharmaceuticalCompanyId, ");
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

            sb.append(" array_max (array_concat (array_append ([], ");
            sb.append(" any_value ( ppati.patient_currency_update_time )),array_append ([], ");
            sb.append(" any_value ( ppati.patient_tumour_update_time )))) AS archivesAllUpdateTime, ");

            sb.append(" any_value ( ppo.org_id ) AS orgId, ");
            sb.append(" any_value ( ppo.org_name ) AS orgName, ");

            sb.append(" split_part (array_join (reverse(array_sortby ( ");
            sb.append(" array_concat (array_append ([],any_value ( ppati.patient_currency_create_person )),array_append ([],any_value ( ppati.patient_tumour_create_person ))), ");
            sb.append(" array_concat (array_append ([],any_value ( ppati.patient_currency_update_time )),array_append ([],any_value ( ppati.patient_tumour_update_time ))))),'-'),'-',1) AS archivesAllUpdatePerson ");

            sb.append(" FROM ps_patient_info AS ppati ");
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

            sb.append(" \tLEFT OUTER JOIN  ps_patient_org AS ppo ON ( ppo.id = reverse(split(pposr.org_id,','))[3]) ");
            sb.append(" \tAND ( ppo.STATUS = 1 ) ");

            sb.append(" WHERE ppati.STATUS = 1 ");
            sb.append(" GROUP BY ppati.id) pmlm");
        } else {
            sb.append("SELECT " + (idOnly ? "patientInfoId" : "*" ) + " from patient_manage_list_mv_v2 pmlm ");
        }
        sb.append(" where 1=1 ");
        dealUserDataAuth(userDataAuths, sb);
        exportByPatientIds(vo, sb);
        quickSearchContent(vo, sb);
        queryPatientInfoByCondition(vo, sb, "2");
        queryPatientPortraitInfoByCondition(vo, sb);
        queryDtpMedicineByCondition(vo, sb);
        queryDtpPrescriptionByCondition(vo, sb);
        queryConsumerAndDrugByCondition(vo, sb, "2");
        queryChronicByCondition(vo, sb);
        queryHealthCheckByCondition(vo, sb);
        queryMedicalInsuranceCondition(vo, sb);
        queryDeleteMethodCondition(vo, sb);
        queryOtherInfoByCondition(vo, sb);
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

}
