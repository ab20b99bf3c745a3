package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.salesAnalysis.SalesAnalysisAmountDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.vo.UserDataAuthsVO;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.UnaryOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * StarRocks 数据统计
 */
@Component
public class StarRocksStatisticsUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    //========================================销售金额分析统计===============================

    /**
     * @param userDataAuths 用户有权限的数据列表
     * @param vo            查询入参
     * @param sb            sql
     */
    private void isSaleStoreCountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb) {
        // 转义字符串字面量中的引号和反斜杠
        UnaryOperator<String> escape = s -> s.replace("\\", "\\\\").replace("'", "''");
        sb.append(" SELECT COUNT(1) as cou FROM ")
                .append("( select any_value(pps.id) , any_value(pps.store_code) as storeCode, " +
                        " any_value(pps.store_name) as storeName, " +
                        " any_value(ppo.org_name) as orgInfoName, " +
                        " any_value(ppo.org_id) as orgInfoId, " +
                        " sum(pdo.order_amount) as saleAmount, " +
                        " COUNT( DISTINCT pdo.patient_id) as salePersonCount, " +
                        " COUNT(pdo.id) as saleOrderCount, " +
                        " sum(pdo.gross_profit) as saleGrossProfit " +
                        "   FROM ps_drug_order pdo " +
                        "  INNER JOIN ps_patient_store pps on pdo.store_id=pps.id " +
                        " LEFT JOIN ps_patient_org_store_reg pposr on pposr.store_id=pps.id and pposr.status=1 " +
                        " LEFT JOIN ps_patient_org ppo on ppo.id=ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id) " +
                        "and ppo.`status`=1  " +
                        " where pdo.`status`=1 and pps.`status`=1 ");
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + userDataAuths.get(i).getId() + "',");
                } else {
                    sb.append("'" + userDataAuths.get(i).getId() + "')");
                }
            }
        }

        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            sb.append(" and pdo.store_id in (SELECT id FROM " +
                    "ps_patient_store WHERE pharmaceutical_company_id= '"
                    + escape.apply(String.valueOf(vo.getBrandId())) + "')");
        }

        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            sb.append(" and ((pdo.create_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.create_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "')");
            sb.append("  or " +
                    "(pdo.pay_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.pay_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "'))");
        }

        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append("and pdo.store_id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }

        if (ObjectUtil.isNotEmpty(vo.getOrgId())) {
            sb.append(" and pposr.org_id " +
                    "LIKE '%" + escape.apply(String.valueOf(vo.getOrgId())) + "%' ");
        }

        if (CollectionUtil.isNotEmpty(vo.getOrgIds())) {
            sb.append(" and (");
            for (int i = 0; i < vo.getOrgIds().size(); i++) {
                if (i != vo.getOrgIds().size() - 1) {
                    sb.append("  pposr.org_id like '%" + escape.apply(String.valueOf(vo.getOrgIds().get(i))) + "%'");
                    sb.append(" or ");
                } else {
                    sb.append("  pposr.org_id like '%" + escape.apply(String.valueOf(vo.getOrgIds().get(i))) + "%'");
                    sb.append(")");
                }
            }
        }


        sb.append("GROUP BY pps.id ORDER BY sum(pdo.order_amount) DESC");
        sb.append(")")
                .append(" temp");


    }


    /**
     * @param connection    链接
     * @param userDataAuths 用户有权限的数据列表
     * @param vo            查询入参
     * @param isPage        分页
     * @param onlyFiled     只查询Key
     */
    public Future<List<SalesAnalysisAmountDto>> querySalesAnalysisAmountList(Connection connection,
                                                                             List<UserDataAuthsVO> userDataAuths,
                                                                             SalesAnalysisListQo vo,
                                                                             boolean isPage, boolean onlyFiled) {


        List<SalesAnalysisAmountDto> list = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();
        sb.append(getSalesAnalysisAmountListData(userDataAuths, vo, onlyFiled));
        if (isPage) {
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                SalesAnalysisAmountDto dto = new SalesAnalysisAmountDto();
                if (!onlyFiled) {
                    String patientInfoId = rs.getString("patientInfoId");
                    dto.setPatientInfoId(patientInfoId);
                    String patientBirthday = rs.getString("patientBirthday");
                    dto.setPatientBirthday(patientBirthday);
                    String idCard = rs.getString("idCard");
                    dto.setIdCard(idCard);
                    String patientSex = rs.getString("patientSex");
                    dto.setPatientSex(patientSex);
                    String patientName = rs.getString("patientName");
                    dto.setPatientName(patientName);
                    String mobile = rs.getString("mobile");
                    dto.setMobile(mobile);
                    String patientNo = rs.getString("patientNo");
                    dto.setPatientNo(patientNo);
                    String icd = rs.getString("icd");
                    dto.setIcd(icd);
                    String openStoreName = rs.getString("openStoreName");
                    dto.setOpenStoreName(openStoreName);
                    String openStoreCode = rs.getString("openStoreCode");
                    dto.setOpenStoreCode(openStoreCode);
                    String accountName = rs.getString("accountName");
                    dto.setAccountName(accountName);
                    String accountNo = rs.getString("accountNo");
                    dto.setAccountNo(accountNo);
                    int orderTotalNums = rs.getInt("orderTotalNums");
                    dto.setSaleOrderCount(orderTotalNums);
                    String orderTotalAmount = rs.getString("orderTotalAmount");
                    dto.setSaleAmount(orderTotalAmount);
                    String orderNo = rs.getString("orderNo");
                    dto.setOrderNo(orderNo);
                    String saleStoreName = rs.getString("saleStoreName");
                    dto.setSaleStoreName(saleStoreName);
                    String saleStoreNo = rs.getString("saleStoreNo");
                    dto.setSaleStoreNo(saleStoreNo);
                    String orderBuyTime = rs.getString("orderBuyTime");
                    dto.setOrderBuyTime(orderBuyTime);
                    String orderAmount = rs.getString("orderAmount");
                    dto.setOrderAmount(orderAmount);
                    String drugInfo = rs.getString("drugInfo");
                    dto.setDrugInfo(drugInfo);
                } else {
                    String orderTotalAmount = rs.getString("orderTotalAmount");
                    dto.setSaleAmount(orderTotalAmount);
                }
                list.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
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

    private String getSalesAnalysisAmountListData(List<UserDataAuthsVO> userDataAuths,
                                                  SalesAnalysisListQo vo, boolean onlyFiled) {
        StringBuilder sb = new StringBuilder();
        isSaleAmountCondition(userDataAuths, vo, onlyFiled, sb);
        return sb.toString();
    }

    /**
     *
     * @param userDataAuths  用户有权限的数据列表 店铺组织过滤使用
     * @param vo             入参
     * @param onlyFiled      只查询Key
     * @param sb             sql
     */
    private void isSaleAmountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, boolean onlyFiled, StringBuilder sb) {
        // 转义字符串字面量中的引号和反斜杠
        UnaryOperator<String> escape = s -> s.replace("\\", "\\\\").replace("'", "''");
        if (onlyFiled) {
            sb.append(" SELECT cast( sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount ");
        } else {
            sb.append(
                    "SELECT  " +
                            " any_value ( ppi.id ) as patientInfoId, "
                            + " any_value ( ppi.patient_birthday ) as patientBirthday, "
                            + " any_value ( ppi.patient_id_card ) as idCard, "
                            + " any_value ( (case when ppi.patient_sex=1 then '男'   when ppi.patient_sex=2 then '女' else '' end  ))  as patientSex, "
                            + " any_value ( ppi.patient_name ) as patientName,  "
                            + " any_value ( ppi.patient_phone ) AS mobile,  "
                            + " any_value ( ppi.patient_member_no ) AS patientNo,  "
                            + " any_value ( t3.icdNames ) AS icd,  "
                            + " any_value ( pps.store_name ) AS openStoreName,  "
                            + " any_value ( pps.store_code ) AS openStoreCode,  "
                            + " any_value ( pai.login_name ) AS accountName,  "
                            + " any_value ( pai.empl_no ) AS accountNo,  "
                            //订单金额
                            + " cast(  "
                            + " sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )"
                            + ") AS orderTotalAmount,  "
                            //订单数量
                            + " count(t1.order_seq) as orderTotalNums,  "
                            //订单编号
                            + " array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,  "
                            //门店名称
                            + " array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,  "
                            //门店编码
                            + " array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,  "
                            //购买时间
                            + " array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,  "
                            //订单金额
                            + " array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,  "
                            //药品名称*数量
                            + " array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo  ");
        }

        sb.append(
                " FROM  "
                        + " ps_patient_info ppi  "
                        + " INNER JOIN ( "
                        + "  SELECT "
                        + "    pdo.id, "
                        + "    GROUP_CONCAT( t1.drugInfo ) AS drugInfo, "
                        + "    any_value ( pdo.order_seq ) AS order_seq, "
                        + "    any_value ( pdo.order_amount ) AS order_amount, "
                        + "    any_value ( "
                        + "    IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime, "
                        + "    any_value ( pdo.create_time ) AS create_time, "
                        + "    any_value ( pps.store_name ) AS store_name, "
                        + "    any_value ( pps.store_code ) AS store_code, "
                        + "    any_value ( pdo.patient_id ) AS patient_id, "
                        + "  any_value ( pdo.store_id ) AS store_id, "
                        + "    any_value ( pdo.id ) AS orderId "
                        + "   FROM "
                        + "    ps_drug_order pdo "
                        + "    inner JOIN ( "
                        + "    SELECT "
                        + "      pdpd.order_id, "
                        + "      CONCAT_WS( '*', pdpd.drug_name, cast( pdpd.amount AS DECIMAL ( 10, 2 )) ) as drugInfo "
                        + "      FROM "
                        + "      ps_drug_prescription_detail pdpd  "
                        + "    WHERE "
                        + "      pdpd.`status` = 1 "
                        + "     ) t1 ON pdo.id = t1.order_id "
                        + "    LEFT JOIN ps_patient_store pps ON pdo.store_id = pps.id "
                        + "   WHERE "
                        + "    pdo.`status` = 1  "
                        + "    AND pps.`status` = 1  "
        );


        //连锁品牌id
        if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
            sb.append(" and pdo.store_id in (SELECT id FROM " +
                    "ps_patient_store WHERE pharmaceutical_company_id= '"
                    + escape.apply(String.valueOf(vo.getBrandId())) + "')");
        }


        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            sb.append(" and ((pdo.create_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.create_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "')");
            sb.append("  or " +
                    "(pdo.pay_time>= '" + escape.apply(String.valueOf(vo.getBuyStartTime())) + "'" +
                    "and pdo.pay_time<= '" + escape.apply(String.valueOf(vo.getBuyEndTime())) + "'))");
        }

        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())) {
            sb.append("and pdo.store_id in (");
            String[] split = vo.getSaleStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }
        sb.append(
                "  GROUP BY "
                        + "    pdo.id "
                        + "   ) t1 ON ppi.id = t1.patient_id "
                        + " LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id and ppsr. `status` = 1 "
                        + " AND ppsr.is_create_store = 1"
                        + " LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id and pps.`status`=1 "
                        + " LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person and pai.status=1  "
                        //获取icd
                        + " LEFT JOIN( "
                        + " SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames FROM ps_patient_info ppi "
                        + " LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id "
                        + " LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id "
                        + " WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1 "
                        + "  GROUP BY ppi.id "
                        + " ) t3 on t3.id=ppi.id "

                        + " WHERE "
                        + " ppi.`status` = 1  "
        );
        //组织过滤
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and t1.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + userDataAuths.get(i).getId() + "',");
                } else {
                    sb.append("'" + userDataAuths.get(i).getId() + "')");
                }
            }
        }
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append("and pps.id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }

        if (ObjectUtil.isNotEmpty(vo.getAccountId())) {
            sb.append("and pai.id in (");
            String[] split = vo.getAccountId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escape.apply(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escape.apply(split[i]) + "' )");
                }
            }
        }
        sb.append("GROUP BY ppi.id");
        sb.append(" order by ");

        if ("1".equals(vo.getSortSaleAmount())) {
            //销售金额降序
            sb.append(" " +
                    "  sum( t1.`order_amount` ) desc" +
                    "");
        } else if ("2".equals(vo.getSortSaleAmount())) {
            //销售金额升序
            sb.append(" " +
                    "  sum( t1.`order_amount` ) asc" +
                    "");
        } else if ("1".equals(vo.getSortSaleOrderCount())) {
            //销售数量降序
            sb.append(" count(t1.order_seq) desc");
        } else if ("2".equals(vo.getSortSaleOrderCount())) {
            //销售数量升序
            sb.append(" count(t1.order_seq) asc");
        } else {
            //销售金额降序
            sb.append("  sum(t1.`order_amount`) desc");
        }
    }


    public Future<Integer> querySalesAnalysisAmountListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        StringBuilder sb = new StringBuilder();
        if (ObjectUtil.isNotEmpty(vo.getStoreId())
                || ObjectUtil.isNotEmpty(vo.getSaleStoreId())
                || ObjectUtil.isNotEmpty(vo.getAccountId())
                || ObjectUtil.isNotEmpty(vo.getBuyStartTime())) {
            isSaleAmountCountCondition(userDataAuths, vo, sb);
        } else {
            sb.append("SELECT count(1) as cou FROM saleAssay_amount_mv" +
                    " WHERE 1=1");
        }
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


}
