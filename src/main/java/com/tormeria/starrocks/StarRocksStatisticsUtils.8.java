package com.tormeria.starrocks;

import cn.hutool.core.util.ObjectUtil;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.statics.PatientOrderStaticsQo;
import java.util.List;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Only builds SQL text into a caller-supplied StringBuilder and holds no state.
 */
@Component
public class StarRocksStatisticsUtils {

    /**
     * Appends to {@code sb} the StarRocks query listing, per store, patient and drug, the purchase history
     * and the latest finished follow-up, limited to the purchase date range, the user's authorised stores
     * and the optional store and drug filters.
     */
    private void queryAzDotList(List<UserDataAuthsVO> userDataAuths, PatientOrderStaticsQo vo, StringBuilder sb) {
        // lastBuyDrugCount sorts the per-order amounts by their purchase time strings, reverses
        // them and takes the first, which is the latest order's amount. For example, amounts 2 at
        // T1 and 3 at T2 with T1 < T2 give [2,3], then [3,2], then "3". This works only because
        // '%Y-%m-%d %H:%i:%s' is fixed-width, so text order matches time order. '_' is the joiner
        // because neither numbers nor that format contain it. A group with one order skips the
        // sort and returns its amount directly.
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
        // The base query ends with trailing spaces, so this "and" does not fuse with the previous
        // token. BETWEEN includes both bounds. It filters on create_time, whereas temp filters on
        // IFNULL(pay_time, create_time). A null bound is rendered as the text 'null'.
        sb.append("    and pdo.create_time BETWEEN '" + literal(vo.getBuyDrugStartTime()) + "'and '" + literal(vo.getBuyDrugEndTime()) + "'");

        // A null or empty authorisation list adds no store restriction at all. The text starts
        // without a space and relies on the previous fragment ending in a quote.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append("and pdo.store_id in (");
            // Every item but the last ends with a comma, and the last closes the parenthesis. The
            // emptiness check above guarantees a last item, so the list is always closed.
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + literal(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        // These conditions are ANDed with the authorised-store list, so the rows come from the
        // intersection of the two sets.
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
        // The drug filter applies to pdi.id, which the LEFT JOIN makes equal to pdpd.drug_id. Rows
        // whose drug has no ps_drug_item entry are dropped once this filter is present.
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
        // The previous fragment ends in a quote or parenthesis, so "GROUP BY" needs no leading
        // space. Grouping uses pps.id, while temp and ppas are joined on pdo.store_id. Rows of the
        // same patient have no defined order relative to each other.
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
        // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added in
        // front of each quote would itself be doubled. For example, a'b becomes a\'b, and a\'b
        // becomes a\\\'b. The result is only the inside of a literal, and callers supply the
        // surrounding quotes. String.valueOf turns null into "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
