package com.tormeria.starrocks;

import cn.hutool.core.util.ObjectUtil;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsDto;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDto;
import com.tormeria.vo.statics.LsStandardMedicationStaticsQo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class StarRocksStatisticsUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /**
     * 查询规范用药统计列表
     * @return
     */
    public Future<List<LsStandardMedicationStaticsDto>> queryLsStandardMedicalList(Connection connection,List<UserDataAuthsVO> userDataAuths , LsStandardMedicationStaticsQo vo) {
        List<LsStandardMedicationStaticsDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(queryLsStandardMedicalData(userDataAuths ,vo));
        if (ObjectUtil.isNotEmpty(vo.getIsPage()) && vo.getIsPage() == true){
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize()); // 分页
        }
        PreparedStatement ps = null;
        ResultSet rs =  null;
        String querySql = sb.toString();

        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()){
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
                String pidListString = rs.getString("pidList");
                pidListString = pidListString.replace("[", "").replace("]", "").replace("\"", "");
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
                List<String> noStandardMedicationPidList = new ArrayList<>(Arrays.asList(noStandardMedicationPidListString.split(",")));
                noStandardMedicationPidList.removeAll(standardMedicationPidList);
                dto.setNoStandardMedicationPidList(noStandardMedicationPidList);
                BigDecimal part = new BigDecimal(standardMedicationNum);
                BigDecimal total = part.add(new BigDecimal(noStandardMedicationNum));
                if (total.compareTo(new BigDecimal("0")) == 0) {
                    dto.setStandardMedicationRate("0.00%");
                } else {
                    BigDecimal percentage = part.divide(total, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
                    dto.setStandardMedicationRate(percentage.setScale(2, BigDecimal.ROUND_HALF_UP) + "%");
                }
                list.add(dto);
            }

        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryLsStandardMedicalList: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicalList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicalList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * 患者药品购买信息统计列表
     * @param userDataAuths
     * @param vo
     * @return
     */
    public Future<List<LsStandardMedicationPatientStaticsDto>> queryLsStandardMedicaPatientList(Connection connection,List<UserDataAuthsVO> userDataAuths , LsStandardMedicationPatientStaticsQo vo) {
        List<LsStandardMedicationPatientStaticsDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(queryLsStandardMedicalPatientData(userDataAuths ,vo));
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
                String patientIdCard = rs.getString("patientIdCard");
                int age = 0;
                if (StringUtils.isNotEmpty(patientIdCard)){
                    try {
                        Date birthDayFromIdCard = DateUtils.getBirthDayFromIdCard(patientIdCard);
                        age = DateUtils.getAgeByBirthDay(birthDayFromIdCard);
                    }catch (Exception e){
                        log.info("-=-----规范用药详情统计身份证计算年龄解析异常-----");
                    }
                }else if (StringUtils.isNotEmpty(patientBirthday)){
                LocalDate birthday = LocalDate.parse(patientBirthday);
                LocalDate currentDate = LocalDate.now();
                age = Period.between(birthday, currentDate).getYears();
                }
                dto.setAge(String.valueOf(age));
                String belongStore = rs.getString("belongStore");
                belongStore = belongStore.replace("[", "").replace("]", "").replace("\"", "");
                dto.setBelongStore(belongStore);
                String recordStore = rs.getString("recordStore");
                dto.setRecordStore(recordStore);
                String archivesCreatePerson = rs.getString("archivesCreatePerson");
                dto.setArchivist(archivesCreatePerson);
                String archivesCreateTime = rs.getString("archivesCreateTime");
                dto.setArchivistTime(archivesCreateTime);
                String buyAmount = rs.getString("buyAmount");
                dto.setBuyDrugNum(buyAmount);
                String lastBuyTime = rs.getString("lastBuyTime");
                dto.setLastBuyDrugTime(lastBuyTime);
                String lastBuyAmount = rs.getString("lastBuyAmount");
                dto.setLastBuyDrugCount(lastBuyAmount);
                String lastSecondBuyTime = rs.getString("lastSecondBuyTime");
                dto.setLastSecondBuyTime(lastSecondBuyTime);
                String firstBuyTime = rs.getString("firstBuyTime");
                dto.setFirstBuyDrugTime(firstBuyTime);
                String lastSecondBuyDrugCount = rs.getString("lastSecondBuyDrugCount");
                dto.setLastSecondBuyDrugCount(lastSecondBuyDrugCount);
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryLsStandardMedicaPatientList: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicaPatientList: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicaPatientList: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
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
        StringBuilder sb = new StringBuilder();
        // 绑定到 SQL 占位符的参数，按出现顺序
        List<String> params = new ArrayList<>();
        sb.append(" SELECT COUNT(1) as cou FROM (");
        sb.append("SELECT     any_value ( ppi.patient_name ) as patientName,     any_value ( ppi.patient_phone ) as patientPhone,     (CASE any_value ( ppi.patient_sex ) WHEN 1 THEN '男' ELSE '女' END) AS patientSex,     any_value ( ppi.patient_id_card ) AS patientIdCard,     any_value ( ppi.patient_birthday ) AS patientBirthday,     any_value ( CASE WHEN ppsr.is_create_store = 1 THEN pps.store_name END ) AS recordStore,     array_remove(array_distinct(array_agg ( pps.store_name )),null) as belongStore,     any_value ( pai.login_name ) AS archivesCreatePerson,     any_value ( ppi.archives_create_time ) AS archivesCreateTime,     MAX( DISTINCT ( IFNULL( pdo.pay_time, pdo.create_time ))) AS lastBuyTime,     ROUND(max_by ( pdpd.amount, IFNULL( pdo.pay_time, pdo.create_time )),1) AS lastBuyAmount,     any_value ( temp.first_buy_time) AS firstBuyTime,     ROUND(SUM( pdpd.amount ),1) AS buyAmount,      " +
                " IFNULL(         split_part (           array_join (             reverse(               array_sort (                 array_distinct (                   array_sort (                   split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' ))))),             '_'            ),           '_',           2          ),         ''        ) AS lastSecondBuyTime,      " +
                " ROUND(split_part (         array_join (           REVERSE(             array_sortby (               split ( GROUP_CONCAT( cast( cast( pdpd.amount AS DECIMAL ( 32, 1 ) ) AS string ), '_' ), '_' ),               split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' )              )),           '_'          ),         '_',         2        ),1) AS lastSecondBuyDrugCount ");
        sb.append("FROM    ps_patient_split_info ppi   INNER JOIN ps_drug_order pdo ON ppi.id = pdo.patient_split_id    INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id    LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person    LEFT JOIN  ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id  AND ppsr.patient_type = 1    LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id " +
                "    LEFT JOIN (     SELECT        pdo.patient_split_id AS patient_id,        MIN( IFNULL( pdo.pay_time, pdo.create_time )) AS first_buy_time     FROM        ps_drug_prescription_detail pdpd        INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id      WHERE        pdo.`status` = 1        AND pdpd.`status` = 1 " +
                "        AND pdpd.drug_id =  ?");
        params.add(String.valueOf(vo.getDrugId()));
        //按门店筛选
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())) {
            sb.append("       AND pdpd.store_id in ( ");
            for (int i = 0 ; i < vo.getStoreIds().size() ; i ++){
                if (i != vo.getStoreIds().size() -1){
                    sb.append("?,");
                }else {
                    sb.append("?)");
                }
                params.add(String.valueOf(vo.getStoreIds().get(i)));
            }
        }
        sb.append("    GROUP BY pdo.patient_split_id ) temp ON temp.patient_id = ppi.id " +
                "WHERE   pdo.`status` = 1    AND pdpd.`status` = 1    " +
                "AND pdpd.drug_id =  ?  " +
                "AND IFNULL( pdo.pay_time, pdo.create_time ) >= ?   " +
                "AND IFNULL( pdo.pay_time, pdo.create_time ) <= ? ");
        params.add(String.valueOf(vo.getDrugId()));
        params.add(String.valueOf(vo.getBuyDrugStartTime()));
        params.add(String.valueOf(vo.getBuyDrugEndTime()));
        //用户查看权限
        if (!CollectionUtils.isEmpty(userDataAuths)) {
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
        sb.append(" GROUP BY ppi.id ");
        sb.append(" ORDER BY ppi.id ");
        sb.append(") temp");

        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();

        try {
            ps = connection.prepareStatement(querySql);
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryLsStandardMedicalPatientListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicalPatientListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicalPatientListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

}
