package com.tormeria.starrocks;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.statics.LsStandardMedicationPatientStaticsQo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsDpVo;
import com.tormeria.vo.statics.LsStandardMedicationStaticsQo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Future;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class StarRocksStatisticsUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    private String queryLsStandardMedicalPatientData(List<UserDataAuthsVO> userDataAuths, LsStandardMedicationPatientStaticsQo vo){
        StringBuilder sb = new StringBuilder();
        // lastSecondBuyTime joins the purchase times with '_', splits them, dedups, sorts,
        // reverses and takes the second entry. That is the second-latest distinct time, or '' when
        // there is only one. lastSecondBuyDrugCount sorts the amounts by time without dedup and
        // takes the second from the end.
        sb.append("SELECT     any_value ( ppi.patient_name ) as patientName,     any_value ( ppi.patient_phone ) as patientPhone,     (CASE any_value ( ppi.patient_sex ) WHEN 1 THEN '男' ELSE '女' END) AS patientSex,     any_value ( ppi.patient_id_card ) AS patientIdCard,     any_value ( ppi.patient_birthday ) AS patientBirthday,     any_value ( CASE WHEN ppsr.is_create_store = 1 THEN pps.store_name END ) AS recordStore,     array_remove(array_distinct(array_agg ( pps.store_name )),null) as belongStore,     any_value ( pai.login_name ) AS archivesCreatePerson,     any_value ( ppi.archives_create_time ) AS archivesCreateTime,     MAX( DISTINCT ( IFNULL( pdo.pay_time, pdo.create_time ))) AS lastBuyTime,     ROUND(max_by ( pdpd.amount, IFNULL( pdo.pay_time, pdo.create_time )),1) AS lastBuyAmount,     any_value ( temp.first_buy_time) AS firstBuyTime,     ROUND(SUM( pdpd.amount ),1) AS buyAmount,       IFNULL(         split_part (           array_join (             reverse(               array_sort (                 array_distinct (                   array_sort (                   split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' ))))),             '_'            ),           '_',           2          ),         ''        ) AS lastSecondBuyTime,       ROUND(split_part (         array_join (           REVERSE(             array_sortby (               split ( GROUP_CONCAT( cast( cast( pdpd.amount AS DECIMAL ( 32, 1 ) ) AS string ), '_' ), '_' ),               split ( GROUP_CONCAT( date_format( IFNULL( pdo.pay_time, pdo.create_time ), '%Y-%m-%d %H:%i:%s' ), '_' ), '_' )              )),           '_'          ),         '_',         2        ),1) AS lastSecondBuyDrugCount ");
        // The temp subquery has no date range, so first_buy_time is the patient's earliest
        // purchase of this drug at any time.
        sb.append("FROM    ps_patient_split_info ppi   INNER JOIN ps_drug_order pdo ON ppi.id = pdo.patient_split_id    INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id    LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person    LEFT JOIN  ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id  AND ppsr.patient_type = 1    LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id     LEFT JOIN (     SELECT        pdo.patient_split_id AS patient_id,        MIN( IFNULL( pdo.pay_time, pdo.create_time )) AS first_buy_time     FROM        ps_drug_prescription_detail pdpd        INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id      WHERE        pdo.`status` = 1        AND pdpd.`status` = 1         AND pdpd.drug_id =  '"+ escapeSqlLiteral(vo.getDrugId()) +"'");
        // This store filter applies inside the temp subquery, which is still open here. The outer
        // query repeats the same filter below.
        if (ObjectUtil.isNotEmpty(vo.getStoreIds())) {
            sb.append("       AND pdpd.store_id in ( ");
            for (int i = 0; i < vo.getStoreIds().size(); i ++ ) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'"+ escapeSqlLiteral(vo.getStoreIds().get(i)) + "',");
                }else{
                    sb.append("'"+ escapeSqlLiteral(vo.getStoreIds().get(i)) + "')");
                }
            }
        }
        // This closes the temp subquery and begins the outer filters.
        sb.append("    GROUP BY pdo.patient_split_id ) temp ON temp.patient_id = ppi.id WHERE   pdo.`status` = 1    AND pdpd.`status` = 1    AND pdpd.drug_id =  '"+ escapeSqlLiteral(vo.getDrugId()) +"'  AND IFNULL( pdo.pay_time, pdo.create_time ) >= '"+escapeSqlLiteral(vo.getBuyDrugStartTime())+"'   AND IFNULL( pdo.pay_time, pdo.create_time ) <= '"+escapeSqlLiteral(vo.getBuyDrugEndTime())+"' ");
        // The data-auth list limits the order's store. An empty or null list adds no limit.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlLiteral(userDataAuths.get(i).getId()) + "',");
                }else{
                    sb.append("'" + escapeSqlLiteral(userDataAuths.get(i).getId()) + "')");
                }
            }
        }
        if(ObjectUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" AND pdpd.store_id in ( " );
            for(int i=0; i<vo.getStoreIds().size(); i++){
                if(i != vo.getStoreIds().size() - 1){
                    sb.append("'" + escapeSqlLiteral(vo.getStoreIds().get(i)) + "',");
                }else{
                    sb.append("'" + escapeSqlLiteral(vo.getStoreIds().get(i))  + "')");
                }
            }

        }
        if(ObjectUtil.isNotEmpty(vo.getPidList())){
            sb.append(" AND ppi.id in ( " );
            for(int i=0; i<vo.getPidList().size(); i++){
                if(i != vo.getPidList().size() - 1){
                    sb.append("'" + escapeSqlLiteral(vo.getPidList().get(i)) + "',");
                }else{
                    sb.append("'" + escapeSqlLiteral(vo.getPidList().get(i))  + "')");
                }
            }
        }

        if(ObjectUtil.isNotEmpty(vo.getPatientName())){
            sb.append(" AND ppi.patient_name = '" + escapeSqlLiteral(vo.getPatientName()) + "'");
        }

        if(ObjectUtil.isNotEmpty(vo.getPatientPhone())){
            sb.append(" AND ppi.patient_phone = '" + escapeSqlLiteral(vo.getPatientPhone()) + "'");
        }
        if(ObjectUtil.isNotEmpty(vo.getPatientIdCard())){
            sb.append(" AND ppi.patient_id_card = '" + escapeSqlLiteral(vo.getPatientIdCard()) + "'");
        }
        // Grouping by patient gives one row per patient, so the any_value columns pick a value
        // from that patient's joined rows.
        sb.append(" GROUP BY ppi.id ");
        sb.append(" ORDER BY ppi.id ");
        return sb.toString();
    }

    /**
     * Backslashes are escaped before quotes. Otherwise the backslash added for a quote would be
     * doubled again. For example, a'b becomes a\'b. A null value becomes the text "null".
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    // 标准用药人数及购买率统计数据
    public Future<LsStandardMedicationStaticsDpVo> queryLsStandardMedicalListnew(Connection connection, LsStandardMedicationStaticsQo vo) {
        LsStandardMedicationStaticsDpVo dto = new LsStandardMedicationStaticsDpVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String querySql = queryLsStandardMedicalListSql(vo);
            ps = connection.prepareStatement(querySql);
            bindLsStandardMedicalListParams(ps, vo);
            rs = ps.executeQuery();
            // The statement aggregates with no GROUP BY, so each returned row overwrites the same
            // dto fields.
            while (rs.next()){
                /** 购买率相关计算结果 */
                String peopleNum = rs.getString("peopleNum");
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
                BigDecimal part = new BigDecimal(standardMedicationNum);
                BigDecimal total = part.add(new BigDecimal(noStandardMedicationNum));
                // compareTo is used because BigDecimal.equals also compares scale. A zero total
                // yields "0" instead of throwing on the division.
                if(total.compareTo(new BigDecimal("0"))==0){
                    dto.setStandardMedicationRate("0");
                }else {
                    // The rate is a fraction, not a percentage. It is divided to 4 places and then
                    // rounded to 2, so 1 of 3 gives 0.3333 and then 0.33.
                    BigDecimal percentage = part.divide(total, 4,BigDecimal.ROUND_HALF_UP);
                    dto.setStandardMedicationRate(percentage.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                }
            }
        } catch (SQLException throwables) {
            // On failure the dto is still returned with whatever fields were already set.
            log.error("StarRocksPatientUtils dashboardPatientIndication: ",throwables.getMessage());
            log.info("exception: ",throwables);
        }finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException throwables) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ",throwables.getMessage());
                log.info("exception: ",throwables);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException throwables) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ",throwables.getMessage());
                log.info("exception: ",throwables);
            }
        }
        // The future wraps the dto that was already computed.
        return new AsyncResult<>(dto);
    }
    //计算标准用药人数
    private String queryLsStandardMedicalListSql(LsStandardMedicationStaticsQo vo){
        StringBuilder sb = new StringBuilder();
        // LAG gives each row the previous purchase time for the same patient and drug. A first
        // purchase has no previous time, so DATEDIFF is null and the patient lands in neither
        // bucket. A patient counts in both buckets if their gaps differ. For example, purchases on
        // days 1, 15 and 45 give gaps of 14 and 30.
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
        sb.append("   ) AS subquery");
        sb.append(
                "      LEFT JOIN ps_patient_store pps ON pps.id = subquery.store_id " +
                "     LEFT JOIN ps_pharmaceutical_company ppc ON ppc.id = pps.pharmaceutical_company_id " +
                "     LEFT JOIN ps_drug_item pdi ON pdi.id = subquery.drug_id ");
        // The date range is applied outside the subquery, after LAG has run. So prev_pay_time can
        // come from a purchase before the start time. Both bounds are inclusive.
        sb.append("    WHERE subquery.pay_time  >= ?  AND  subquery.pay_time  <= ? ");
        return sb.toString();
    }

    /**
     * Parameters must be bound in the same order the placeholders are written: store ids, then
     * drug ids, then start and end time. For example, 2 stores and 1 drug use indexes 1–2, then 3,
     * then 4 and 5.
     */
    private void bindLsStandardMedicalListParams(PreparedStatement ps, LsStandardMedicationStaticsQo vo) throws SQLException {
        int index = 1;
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
        // A null time is bound as the text "null".
        ps.setString(index++, String.valueOf(vo.getBuyDrugStartTime()));
        ps.setString(index, String.valueOf(vo.getBuyDrugEndTime()));
    }
}
