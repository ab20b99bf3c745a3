package com.tormeria.starrocks;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.statics.PatientOrderStaticsDto;
import com.tormeria.vo.statics.PatientOrderStaticsQo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Builds StarRocks SQL text for patient drug-order statistics and runs those queries,
 * reading results into DTOs or counts.
 */
@Component
public class StarRocksStatisticsUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /**
     * Appends a query that counts patients with at least one matching drug order. The inner query
     * builds one row per order, the middle query one row per patient, and the outer COUNT counts
     * those rows. The caller owns sb, and the text is appended in order, so the filter blocks must
     * stay between the fragments that open and close each level.
     */
    private void isSaleAmountCountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo,
                                            StringBuilder sb
    ) {
        sb.append(" SELECT COUNT(1) as cou FROM ( select any_value ( ppi.id ),   any_value ( ppi.patient_name ) AS patientInfo,   any_value ( ppi.patient_phone ) AS mobile,   any_value ( ppi.patient_member_no ) AS patientNo,   any_value ( t3.icdNames ) AS icd,   any_value ( pps.store_name ) AS openStoreName,   any_value ( pps.store_code ) AS openStoreCode,   any_value ( pai.login_name ) AS accountName,   any_value ( pai.empl_no ) AS accountNo,   cast(   sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount,   count(t1.order_seq) as orderTotalNums,   array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,   array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,   array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,   array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,   array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,   array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo   FROM   ps_patient_info ppi   INNER JOIN (   SELECT     pdo.id,     GROUP_CONCAT( t1.drugInfo ) AS drugInfo,     any_value ( pdo.order_seq ) AS order_seq,     any_value ( pdo.order_amount ) AS order_amount,     any_value (     IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime,     any_value ( pdo.create_time ) AS create_time,     any_value ( pps.store_name ) AS store_name,     any_value ( pps.store_code ) AS store_code,     any_value ( pdo.patient_id ) AS patient_id,   any_value ( pdo.store_id ) AS store_id,     any_value ( pdo.id ) AS orderId    FROM     ps_drug_order pdo     inner JOIN (     SELECT       pdpd.order_id,       CONCAT_WS( '*', pdpd.drug_name, cast( pdpd.amount AS DECIMAL ( 10, 2 )) ) AS drugInfo      FROM       ps_drug_prescription_detail pdpd      WHERE       pdpd.`status` = 1      ) t1 ON pdo.id = t1.order_id     LEFT JOIN ps_patient_store pps ON pdo.store_id = pps.id    WHERE     pdo.`status` = 1      AND pps.`status` = 1  ");
        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            // Keeps orders whose store belongs to the given brand, matched through the store's
            // pharmaceutical_company_id.
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '"+escapeLiteral(vo.getBrandId())+"')");
        }
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            // An order matches when either create_time or pay_time falls inside the range, with
            // both ends inclusive. The outer parentheses opened here and closed on the next line
            // keep this OR from swallowing the rest of the AND chain.
            sb.append(" and ((pdo.create_time>= '" + escapeLiteral(vo.getBuyStartTime()) + "'" + "and pdo.create_time<= '" + escapeLiteral(vo.getBuyEndTime()) + "')");
            sb.append("  or (pdo.pay_time>= '" + escapeLiteral(vo.getBuyStartTime()) + "'" + "and pdo.pay_time<= '" + escapeLiteral(vo.getBuyEndTime()) + "'))");

        }
        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())) {
            sb.append("and pdo.store_id in (");

            // Values are comma-separated, for example "7,9" becomes " '7' , '9' )". The last item
            // closes the IN list. String.split drops trailing empty items, so "7,9," still yields
            // two values.
            String[] split = vo.getSaleStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
        // Closes the per-order subquery. It is grouped by order id, so each order's prescription
        // lines collapse into one row. Filters after this point act on the patient-level join, not
        // on single orders.
        sb.append("  GROUP BY     pdo.id    ) t1 ON ppi.id = t1.patient_id  LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id and ppsr. `status` = 1  AND ppsr.is_create_store = 1 LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id and pps.`status`=1  LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person and pai.status=1   LEFT JOIN(  SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames FROM ps_patient_info ppi  LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id  LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id  WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1   GROUP BY ppi.id  ) t3 on t3.id=ppi.id  WHERE  ppi.`status` = 1  ");
        // Limits results to the stores in the caller's data scope, matched against the store where
        // the order was sold. A null or empty list adds no limit.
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
        // This filters by the store where the patient's record was created (is_create_store = 1),
        // which differs from the sale store filtered above.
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

        // Grouping by patient gives one row per patient, so the outer COUNT counts patients, not
        // orders.
        sb.append("GROUP BY ppi.id");
        sb.append(") temp");
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside a quoted SQL literal. For
     * example, O'Neil becomes O''Neil and a\b becomes a\\b. A null value becomes the text null.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }



    /**
     * Runs the list query, optionally paged, and maps every row into a DTO. The result is returned
     * as an already completed Future. The connection is never closed here, so the caller owns it.
     * On SQLException, the rows read so far are still returned, which may be none.
     */
    public Future<List<PatientOrderStaticsDto>> queryPatientBuyDrugOrderList(Connection connection,
                                                                             List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo) {
        List<PatientOrderStaticsDto> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(queryPatientBuyDrugOrderListData(userDataAuths, vo));
        // The null check comes first so that a missing isPage is treated as unpaged.
        if (ObjectUtil.isNotEmpty(vo.getIsPage()) && vo.getIsPage()) {
            // Treats pageIndex as 1-based. For example, page 3 with size 20 gives offset 40 and "
            // limit 40,20".
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                PatientOrderStaticsDto dto = new PatientOrderStaticsDto();
                // Each column label must match an alias in the SQL built by queryAzDotList. A
                // missing label throws, which ends the loop and returns only the rows already
                // read.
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
                dto.setStoreCode(storeCode);
                //适应症数量
                String indication = rs.getString("indication");
                dto.setIndication(indication);
                //首次购药时间
                String firstBuyDrugTime = rs.getString("firstBuyDrugTime");
                //最后一次购药时间
                String lastBuyDrugTime = rs.getString("lastBuyDrugTime");
                String lastBuyDrugCount = rs.getString("lastBuyDrugCount");
                dto.setLastBuyDrugCount(lastBuyDrugCount);

                String lastSecondBuyTime = rs.getString("lastSecondBuyTime");
                dto.setLastSecondBuyTime(lastSecondBuyTime);
                String lastSecondBuyDrugCount = rs.getString("lastSecondBuyDrugCount");
                dto.setLastSecondBuyDrugCount(lastSecondBuyDrugCount);
                //未购药原因
                String noBuyDrugReason = rs.getString("noBuyDrugReason");
                dto.setNoBuyDrugReason(noBuyDrugReason);
                //是否有不良反应
                String isAdverseReactions = rs.getString("isAdverseReactions");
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
                String standardMedicalSelect = rs.getString("standardMedicalSelect");
                dto.setStandardMedicalSelect(standardMedicalSelect);

                String isEdema = rs.getString("isEdema");

                String isAllergy = rs.getString("isAllergy");
                String isAstriction = rs.getString("isAstriction");
                dto.setIsEdema(isEdema);
                dto.setIsAllergy(isAllergy);
                dto.setIsAstriction(isAstriction);
                String orderSeq = rs.getString("orderSeq");
                dto.setOrderSeq(orderSeq);
                String adverseReactions = rs.getString("adverseReactions");
                dto.setAdverseReactions(adverseReactions);
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);

        } finally {
            // Closing is attempted separately for the statement and the result set, so a failure
            // on one does not skip the other.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(list);
    }

    /**
     * Wraps the same inner query used by the list in COUNT, so the total counts every matching row
     * regardless of paging. Returns 0 when the query fails or yields no row.
     */
    public Future<Integer> queryPatientBuyDrugOrderListCount(Connection connection,
                                                             List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo) {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT COUNT(1) as cou FROM (");
        queryAzDotList(userDataAuths, vo, sb);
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
            // The finally block still runs after this return, so the statement and result set are
            // closed here too.
            return new AsyncResult<>(count);

        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
            log.info("exception: ", e);

        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);

    }


    /**
     * Shares queryAzDotList with the count method, which keeps the list and its total under
     * identical filters.
     */
    private String queryPatientBuyDrugOrderListData(List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo) {
        StringBuilder sb = new StringBuilder();
        queryAzDotList(userDataAuths, vo, sb);
        return sb.toString();
    }


}
