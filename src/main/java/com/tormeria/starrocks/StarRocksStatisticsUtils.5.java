package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisStoreDto;
import com.tormeria.vo.UserDataAuthsVO;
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
 * Builds StarRocks statistics SQL as text and runs it on a connection supplied by the caller.
 * Results are wrapped in AsyncResult, which is an already-completed Future.
 */
@Component
public class StarRocksStatisticsUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /**
     * 查询销售分析患者数量
     */
    public Future<Integer> querySalesAnalysisPersonByDrugCount(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        StringBuilder sb = new StringBuilder();
        // The outer COUNT runs over rows already grouped by ppi.id, so it counts distinct
        // patients, not orders. The '@'-joined lists are each sorted by create_time, so their
        // positions line up with each other.
        sb.append(" SELECT COUNT(1) as cou FROM ( " +
                "select any_value ( ppi.id ),  any_value ( ppi.patient_birthday ) as patientBirthday, " +
                " any_value ( ppi.patient_id_card ) as idCard,  any_value ( (case when ppi.patient_sex=1 then '男' " +
                "  when ppi.patient_sex=2 then '女' else '' end  ))  as patientSex,  any_value ( ppi.patient_name ) as patientName, " +
                " any_value ( ppi.patient_phone ) as mobile,  any_value ( ppi.patient_member_no ) as patientNo,  any_value ( t3.icdNames ) as icd, " +
                " any_value ( pps.store_name ) as openStoreName,  any_value ( pps.store_code ) as openStoreCode,  any_value ( pai.login_name ) as accountName, " +
                " any_value ( pai.empl_no ) as accountNo,  " +
                "cast(  sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount,  " +
                "array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,  " +
                "array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,  " +
                "array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,  " +
                "array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,  " +
                "array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,  " +
                "array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo   " +
                "FROM  ps_patient_info ppi  INNER JOIN (  SELECT   pdo.id,   GROUP_CONCAT( t1.drugInfo ) AS drugInfo,   " +
                "any_value ( pdo.order_seq ) AS order_seq,   any_value ( pdo.order_amount ) AS order_amount,   " +
                "any_value (   IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime,   " +
                "any_value ( pdo.create_time ) AS create_time,   " +
                "any_value ( pps.store_name ) AS store_name,   " +
                "any_value ( pps.store_code ) AS store_code,   " +
                "any_value ( pdo.patient_id ) AS patient_id,   " +
                "any_value ( pdo.id ) AS orderId,   " +
                "any_value ( pdo.store_id ) AS store_id " +
                "   FROM   ps_drug_order pdo   left JOIN ( " +
                "SELECT pdpd.order_id, CONCAT_WS( '*', pdpd.drug_name, cast(pdpd.amount as DECIMAL(10,2)) ) AS drugInfo " +
                "FROM ps_drug_prescription_detail pdpd WHERE pdpd.`status` = 1 ) t1 ON pdo.id = t1.order_id   " +
                "left JOIN ps_patient_store pps ON pdo.store_id = pps.id    WHERE   pdo.`status` = 1    AND pps.`status` = 1" +
                "   GROUP BY   pdo.id   ) t1 ON ppi.id = t1.patient_id  " +
                "LEFT JOIN(  " +
                "SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames " +
                "FROM ps_patient_info ppi " +
                " LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id " +
                " LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id " +
                " WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  ");
        // This continues the t3 subquery opened above. Its GROUP BY has to follow the status
        // filters appended there.
        sb.append( " GROUP BY ppi.id " +
                " ) t3 on t3.id=ppi.id " +
                " LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id " +
                "  AND ppsr.is_create_store = 1  LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id  LEFT JOIN ps_account_info pai ON pai.login_name = ppi.archives_create_person " +
                "  WHERE  ppi.`status` = 1  ");
        //查询某个药品下售卖的患者
        if(vo.getQuerySalesType().equals("1")){
            //药品编号
            sb.append(" AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo INNER JOIN ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id AND pdpd.drug_id = '" + escapeSqlValue(vo.getDrugConditionId()) + "' ) ");
        }else{
            //查询某个销售门店的患者
            sb.append("AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo WHERE pdo.store_id = '" + escapeSqlValue(vo.getStoreConditionId()) + "' ) ");
        }

        // A null or empty auth list adds no store restriction at all. A non-empty list always
        // closes the parenthesis on its last element.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and t1.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        if (ObjectUtil.isNotEmpty(vo.getIcdId())) {
            sb.append(" and ppi.id in ( ");
            sb.append("            SELECT ppi.id " +
                    "             FROM ps_patient_info ppi " +
                    "             LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id " +
                    "              LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id " +
                    "              WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  ");
            sb.append("and pii.id in (");
            // With "3,7" this produces in ( '3' , '7' ). Empty items between commas become ''
            // entries, and trailing commas are dropped by String.split.
            String[] split = vo.getIcdId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' )");
                }
            }
            // This closes the ppi.id in ( subquery opened above.
            sb.append("                 GROUP BY ppi.id) ");
        }

        // The per-patient grouping and the closing ") temp" must come after every condition,
        // because they end the subquery that COUNT reads.
        sb.append(" GROUP BY  ppi.id");

        sb.append(") temp");

        // This stays 0 when the query fails.
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String querySql = sb.toString();

        // Only the statement and result set are closed here. The connection belongs to the caller
        // and stays open.
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                count = rs.getInt("cou");
            }
            // The finally block still closes ps and rs before this value is returned. The return
            // at the end of the method is reached only after an SQLException, and then gives 0.
            return new AsyncResult<Integer>(count);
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

        return new AsyncResult<Integer>(count);
    }

    /**
     * 销售分析-根据售卖门店分析
     */
    public Future<List<SalesAnalysisStoreDto>> querySalesAnalysisStoreList(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, Boolean isPage) {
        // If the query throws, an empty list is returned instead.
        List<SalesAnalysisStoreDto> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The limit is appended after the ORDER BY that this text ends with, so paging runs over
        // the sorted result.
        sb.append(getSalesAnalysisStoreListData(userDataAuths,vo));
        if (isPage) {
            // pageIndex is 1-based, so pageIndex 3 with pageSize 10 gives "limit 20,10". isPage
            // must be non-null because it is unboxed.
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
                SalesAnalysisStoreDto dto = new SalesAnalysisStoreDto();
                String storeId = rs.getString("storeId");
                String storeCode = rs.getString("storeCode");
                String storeName = rs.getString("storeName");
                String orgInfoName = rs.getString("orgInfoName");
                String orgInfoId = rs.getString("orgInfoId");
                // Amount and profit are read as strings, so the decimal text from the query is
                // passed on unchanged.
                String saleAmount = rs.getString("saleAmount");
                int salePersonCount = rs.getInt("salePersonCount");
                int saleOrderCount = rs.getInt("saleOrderCount");
                String saleGrossProfit = rs.getString("saleGrossProfit");
                dto.setStoreId(storeId);
                dto.setStoreCode(storeCode);
                dto.setStoreName(storeName);
                dto.setOrgInfoName(orgInfoName);
                dto.setOrgInfoId(orgInfoId);
                dto.setSaleAmount(saleAmount);
                dto.setSalePersonCount(salePersonCount);
                dto.setSaleOrderCount(saleOrderCount);
                dto.setSaleGrossProfit(saleGrossProfit);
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
        return new AsyncResult<List<SalesAnalysisStoreDto>>(list);
    }

    /**
     * Returns the store list query up to and including ORDER BY, without paging.
     */
    private String getSalesAnalysisStoreListData(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        StringBuilder sb = new StringBuilder();
        isSaleStoreCondition(userDataAuths, vo, sb);
        return sb.toString();
    }

    private void isSaleStoreCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb) {
        // The org join keeps only the last id of the comma-separated org_id, so "1,5,9" joins org
        // 9. The ifnull falls back to the whole string when split_part yields null.
        sb.append("SELECT " +
                " any_value(pps.id) as storeId , " +
                "any_value(pps.store_code) as storeCode," +
                " any_value(pps.store_name) as storeName, " +
                " any_value(ppo.org_name) as orgInfoName, " +
                " any_value(ppo.org_id) as orgInfoId, " +
                " sum(pdo.order_amount) as saleAmount, " +
                " COUNT( DISTINCT pdo.patient_id) as salePersonCount, " +
                " COUNT(pdo.id) as saleOrderCount, " +
                " sum(pdo.gross_profit) as saleGrossProfit " +
                "   FROM ps_drug_order pdo  "+
                "  INNER JOIN ps_patient_store pps on pdo.store_id=pps.id " +
                "  LEFT JOIN ps_patient_org_store_reg pposr on pposr.store_id=pps.id and pposr.status=1 " +
                "  LEFT JOIN ps_patient_org ppo on ppo.id=ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id) and ppo.`status`=1  " +
                "  where pdo.`status`=1 and pps.`status`=1 ");
        //权限
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSqlValue(userDataAuths.get(i).getId()) + "')");
                }
            }
        }
        //药品品牌
        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '" + escapeSqlValue(vo.getBrandId()) + "')");
        }
        //订单时间
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            // Both bounds are inclusive, and an order matches if either create_time or pay_time
            // falls in the range. The outer parentheses keep the OR from escaping the preceding
            // AND conditions.
            sb.append(" and ((pdo.create_time>= '" + escapeSqlValue(vo.getBuyStartTime()) + "'" +
                    "and pdo.create_time<= '" + escapeSqlValue(vo.getBuyEndTime()) + "')");
            sb.append("  or (pdo.pay_time>= '" + escapeSqlValue(vo.getBuyStartTime()) + "'" +
                    "and pdo.pay_time<= '" + escapeSqlValue(vo.getBuyEndTime()) + "'))");
        }
        //门店
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append("and pdo.store_id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSqlValue(split[i]) + "' )");
                }
            }
        }
        //销售机构
        if (ObjectUtil.isNotEmpty(vo.getOrgId())) {
            // This matches when the id appears anywhere within the comma-separated org_id text.
            sb.append(" and pposr.org_id LIKE '%" + escapeSqlValue(vo.getOrgId()) + "%' ");
        }

        //多门店销售机构
        if (CollectionUtil.isNotEmpty(vo.getOrgIds())) {
            // The OR terms are wrapped in parentheses so the group combines with the other
            // conditions as a single AND term.
            sb.append(" and (");
            for (int i = 0; i < vo.getOrgIds().size(); i++) {
                if (i != vo.getOrgIds().size() - 1) {
                    sb.append("  pposr.org_id like '%" + escapeSqlValue(vo.getOrgIds().get(i)) + "%'");
                    sb.append(" or ");
                } else {
                    sb.append("  pposr.org_id like '%" + escapeSqlValue(vo.getOrgIds().get(i)) + "%'");
                    sb.append(")");
                }
            }
        }
        // Every preceding append ends in a space or a closing parenthesis or quote, so no leading
        // space is needed here.
        sb.append("GROUP BY pps.id ");
        //排序
        sb.append(" order by ");
        // Only the first sort field set to "1" (desc) or "2" (asc) is used, checked in this order:
        // amount, order count, person count, gross profit. With none set, the result falls back to
        // amount descending.
        if ("1".equals(vo.getSortSaleAmount())) {
            sb.append(" sum(pdo.order_amount) desc");
        } else if ("2".equals(vo.getSortSaleAmount())) {
            sb.append(" sum(pdo.order_amount) asc");
        } else if ("1".equals(vo.getSortSaleOrderCount())) {
            sb.append(" count(pdo.id) desc");
        } else if ("2".equals(vo.getSortSaleOrderCount())) {
            sb.append(" count(pdo.id) asc");
        } else if ("1".equals(vo.getSortSalePersonCount())) {
            sb.append(" COUNT(pdo.patient_id) desc");
        } else if ("2".equals(vo.getSortSalePersonCount())) {
            sb.append(" COUNT(pdo.patient_id) asc");
        } else if ("1".equals(vo.getSortSaleGrossProfit())) {
            sb.append(" sum(pdo.gross_profit) desc");
        } else if ("2".equals(vo.getSortSaleGrossProfit())) {
            sb.append(" sum(pdo.gross_profit) asc");
        } else {
            sb.append(" sum(pdo.order_amount) DESC");
        }

    }

    /**
     * 查询销售分析门店列表总数
     */
    public Future<Integer> querySalesAnalysisStoreListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        StringBuilder sb = new StringBuilder();
        isSaleStoreCountCondition(userDataAuths, vo, sb);

        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String querySql = sb.toString();

        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                // The count is read by the alias "cou". With more than one row, the last one wins.
                count = rs.getInt("cou");
            }
            return new AsyncResult<Integer>(count);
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

        return new AsyncResult<Integer>(count);
    }

    /**
     * 转义拼接到单引号字符串常量中的值（反斜杠与单引号），null 仍输出为 "null"
     */
    private static String escapeSqlValue(Object value) {
        // Backslashes are doubled as well as quotes, so a value ending in a backslash cannot
        // escape the closing quote of the literal. For example, a'b becomes a''b and a\ becomes
        // a\\.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
