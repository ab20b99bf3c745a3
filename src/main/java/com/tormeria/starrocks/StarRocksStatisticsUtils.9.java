package com.tormeria.starrocks;

import cn.hutool.core.util.ObjectUtil;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.statics.LsStandardMedicationStaticsQo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Builds StarRocks statistics SQL for standard-medication figures; a staticFlag of "1" groups by
 * store and drug, and any other value, including null, groups by drug alone.
 */
@Component
public class StarRocksStatisticsUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    //标准用药构造SQL的统一方法
    private String queryLsStandardMedicalData(List<UserDataAuthsVO> userDataAuths , LsStandardMedicationStaticsQo vo) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT " +
                "    array_join ( array_distinct ( array_agg ( ppc.pharmaceutical_company_name )), ',' ) AS brandName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_name )), ',' ) AS storeName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_code )), ',' ) AS storeCode, " +
                "    any_value ( subquery.drug_name ) as drugName, " +
                "    any_value ( pdi.product_code ) AS productCode, ");

        // Under per-store grouping store_id is a group key and can be selected directly; otherwise
        // it has to be aggregated into a comma list.
        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append("    subquery.store_id AS storeId, ");
        }
        else {
            sb.append("    array_join ( array_distinct ( array_agg ( subquery.store_id )), ',' ) AS storeId, ");
        }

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


        if (Objects.equals("1",vo.getStaticFlag())){
            // The LAG partition must match the GROUP BY keys, so a gap is measured between
            // purchases of the same drug at the same store here, and across stores in the branch
            // below.
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id, pdpd.store_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }
        else {
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }

        sb.append("   FROM " +
                "     ps_drug_prescription_detail pdpd " +
                "    INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id " +
                "    WHERE " +
                "     pdo.`status` = 1 " +
                "      AND pdo.patient_split_id IS NOT NULL " +
                " AND pdo.patient_split_id != '' " +
                "       AND pdpd.`status` = 1 ");

        // Each empty or null filter list is skipped entirely, which leaves that dimension
        // unrestricted rather than matching nothing.
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlLiteral(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSqlLiteral(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        if (ObjectUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and pdpd.store_id in ( ");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + escapeSqlLiteral(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeSqlLiteral(vo.getStoreIds().get(i)) + "')");
                }
            }
        }

        if (ObjectUtil.isNotEmpty(vo.getDrugIds())){
            sb.append(" and pdpd.drug_id in ( ");
            for (int i = 0; i < vo.getDrugIds().size(); i++) {
                if (i != vo.getDrugIds().size() - 1) {
                    sb.append("'" + escapeSqlLiteral(vo.getDrugIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeSqlLiteral(vo.getDrugIds().get(i)) + "')");
                }
            }
        }

        // The date range is applied outside the subquery so LAG has already seen purchases before
        // the start time; moving it inside would turn each in-range first purchase into a null
        // gap.
        sb.append("   ) AS subquery" +
                "      LEFT JOIN ps_patient_store pps ON pps.id = subquery.store_id" +
                "      LEFT JOIN ps_pharmaceutical_company ppc ON ppc.id = pps.pharmaceutical_company_id" +
                "      LEFT JOIN ps_drug_item pdi ON pdi.id = subquery.drug_id ");

        // A null start or end time becomes the text null inside the quotes, since escapeSqlLiteral
        // goes through String.valueOf.
        sb.append("    WHERE subquery.pay_time  >= '" + escapeSqlLiteral(vo.getBuyDrugStartTime()) + "'  AND  subquery.pay_time  <= '" + escapeSqlLiteral(vo.getBuyDrugEndTime()) + "' ");


        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append(" GROUP BY subquery.store_id, subquery.drug_id ");
        }
        else {
            sb.append(" GROUP BY subquery.drug_id ");
            sb.append(" ORDER BY drug_id  DESC ");
        }

        return sb.toString();
    }





    /**
     * Counts result groups: drugs, or store and drug pairs under staticFlag "1", for the same
     * statistics query. The caller keeps ownership of the connection; only the statement and
     * result set are closed here.
     */
    public Future<Integer> queryLsStandardMedicalListCount(Connection connection , List<UserDataAuthsVO> userDataAuths , LsStandardMedicationStaticsQo vo) {
        StringBuilder sb = new StringBuilder();
        // COUNT(1) over the grouped query yields one row whose value is the number of groups, not
        // of orders or patients.
        sb.append(" SELECT COUNT(1) as cou FROM (");
        sb.append("SELECT " +
                "    array_join ( array_distinct ( array_agg ( ppc.pharmaceutical_company_name )), ',' ) AS brandName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_name )), ',' ) AS storeName, " +
                "    array_join ( array_distinct ( array_agg ( pps.store_code )), ',' ) AS storeCode, " +
                "    any_value ( subquery.drug_name ) as drugName, " +
                "    any_value ( pdi.product_code ) AS productCode, ");

        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append("    subquery.store_id AS storeId, ");
        }
        else {
            sb.append("    array_join ( array_distinct ( array_agg ( subquery.store_id )), ',' ) AS storeId, ");
        }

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


        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id, pdpd.store_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }
        else {
            sb.append("    LAG( IFNULL( pdo.pay_time, pdo.create_time )) OVER ( PARTITION BY pdo.patient_split_id, pdpd.drug_id ORDER BY IFNULL( pdo.pay_time, pdo.create_time ) ASC ) AS prev_pay_time  ");
        }

        sb.append("   FROM " +
                "     ps_drug_prescription_detail pdpd " +
                "    INNER JOIN ps_drug_order pdo ON pdpd.order_id = pdo.id " +
                "    WHERE " +
                "     pdo.`status` = 1 " +
                "      AND pdo.patient_split_id IS NOT NULL " +
                " AND pdo.patient_split_id != '' " +
                "     AND pdpd.`status` = 1 ");

        // Values are added in exactly the order their placeholders appear: auth ids, store ids,
        // drug ids, lookback start, end, outer start, outer end. Reordering either side shifts
        // every binding.
        List<String> params = new ArrayList<>();

        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append("and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                params.add(String.valueOf(userDataAuths.get(i).getId()));
                if (i != userDataAuths.size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
            }
        }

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
        params.add(String.valueOf(vo.getBuyDrugStartTime()));
        sb.append("  and IFNULL( pdo.pay_time, pdo.create_time ) <= ?");
        params.add(String.valueOf(vo.getBuyDrugEndTime()));

        sb.append("   ) AS subquery" +
                "      LEFT JOIN ps_patient_store pps ON pps.id = subquery.store_id" +
                "      LEFT JOIN ps_pharmaceutical_company ppc ON ppc.id = pps.pharmaceutical_company_id" +
                "      LEFT JOIN ps_drug_item pdi ON pdi.id = subquery.drug_id ");

        // The start and end are bound a second time so the lookback rows feed only prev_pay_time
        // and are dropped from the totals.
        sb.append("    WHERE subquery.pay_time  >= ?  AND  subquery.pay_time  <= ? ");
        params.add(String.valueOf(vo.getBuyDrugStartTime()));
        params.add(String.valueOf(vo.getBuyDrugEndTime()));


        if (Objects.equals("1",vo.getStaticFlag())){
            sb.append(" GROUP BY subquery.store_id, subquery.drug_id ");
            sb.append(" ORDER BY store_id, drug_id  DESC ");
        }
        else {
            sb.append(" GROUP BY subquery.drug_id");
        }

        sb.append(")" + " temp");

        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            for (int i = 0; i < params.size(); i++) {
                // Every value is bound as a string, so ids and times rely on the database
                // converting them.
                ps.setString(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            // Only one row is expected; if several came back, the last one would win.
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // On a SQLException the method falls through and returns the initial count of 0, so a
            // failed query looks the same as an empty result.
            return new AsyncResult(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils queryLsStandardMedicalListCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicalListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils queryLsStandardMedicalListCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult(count);
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other way round would double the
     * backslash just added. Example: a'b becomes a\'b, and a\b becomes a\\b.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

}
