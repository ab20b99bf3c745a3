package com.tormeria.starrocks;

import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.dto.salesAnalysis.SalesAnalysisPersonDto;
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
 * Builds and runs StarRocks queries for drug sales analysis.
 */
@Component
public class StarRocksStatisticsUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /** Escapes a value for use inside a single-quoted SQL string literal. */
    private static String escapeSalesAnalysisSqlValue(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    private void isSaleDrugConditionSql(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb){
        sb.append("SELECT any_value ( pdi.id ) AS drugId,  any_value ( pdi.product_code ) AS drugCode,  any_value ( pdi.product_name ) AS drugName,  "+
                "any_value ( pdi.drug_spec ) AS drugSpec,  any_value ( pdi.manufacturer ) AS manufacturer,  cast(  SUM( pdpd.amount ) AS DECIMAL ( 32, 2 ))"+
                " AS saleCount,  COUNT( DISTINCT pdo.patient_id ) AS salePersonCount,  COUNT( DISTINCT pdo.id ) AS saleOrderCount   FROM  ps_drug_order pdo  "+
                "INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id  INNER JOIN ps_drug_item pdi ON pdi.id = pdpd.drug_id  WHERE  pdo.`status` = 1   "+
                "AND pdpd.`status` = 1   AND pdi.`status` = 1 ");
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i <userDataAuths.size() ; i++) {
                if (i!=userDataAuths.size()-1){
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"',");
                }else {
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"')");
                }
            }
        }
        if (ObjectUtil.isNotEmpty(vo.getBrandId())){
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '" + escapeSalesAnalysisSqlValue(vo.getBrandId()) + "')");
        }
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime()) && ObjectUtil.isNotEmpty(vo.getBuyEndTime())){
            sb.append(" and ((pdo.create_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.create_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"')");
            sb.append("  or (pdo.pay_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.pay_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"'))");
        }
        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())){
            sb.append("and pdo.store_id in (");
            String[] split = vo.getSaleStoreId().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        if (ObjectUtil.isNotEmpty(vo.getDrugInfo())){
            sb.append("and pdi.id in (");
            String[] split = vo.getDrugInfo().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        sb.append("  GROUP BY pdi.id");
        sb.append(" order by ");
        if ("1".equals(vo.getSortSaleCount())){
            sb.append("   SUM( pdpd.amount ) desc");
        }
        else if ("2".equals(vo.getSortSaleCount())){
            sb.append("   SUM( pdpd.amount ) asc");
        }
        else if ("1".equals(vo.getSortSaleOrderCount())){
            sb.append(" COUNT( DISTINCT pdo.id ) desc");
        }
        else if ("2".equals(vo.getSortSaleOrderCount())){
            sb.append(" COUNT( DISTINCT pdo.id ) asc");
        }
        else if ("1".equals(vo.getSortSalePersonCount())){
            sb.append(" COUNT( DISTINCT pdo.patient_id ) desc");
        }
        else if ("2".equals(vo.getSortSalePersonCount())){
            sb.append(" COUNT( DISTINCT pdo.patient_id ) asc");
        }else {
            sb.append("   SUM( pdpd.amount ) desc");
        }
    }

    public Future<Integer> querySalesAnalysisDrugListCount(Connection connection, List<UserDataAuthsVO> userDataAuths,SalesAnalysisListQo vo){
        StringBuilder sb = new StringBuilder();
        isSaleDrugCountCondition(userDataAuths, vo, sb);
        Integer count=0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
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
        return new AsyncResult<>(count);
    }

    private void isSaleDrugCountCondition(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, StringBuilder sb) {
        sb.append(" SELECT COUNT(1) as cou FROM ( select any_value ( pdi.product_code ) AS drugCode,  any_value ( pdi.product_name ) AS drugName,  "+
                "any_value ( pdi.drug_spec ) AS drugSpec,  any_value ( pdi.manufacturer ) AS manufacturer,  cast(  SUM( pdpd.amount ) AS DECIMAL ( 32, 2 " +
                ")) AS saleCount,  COUNT( DISTINCT pdo.patient_id ) AS salePersonCount,  COUNT( DISTINCT pdo.id ) AS saleOrderCount   FROM  ps_drug_order pdo  "+
                "INNER JOIN ps_drug_prescription_detail pdpd ON pdo.id = pdpd.order_id  INNER JOIN ps_drug_item pdi ON pdi.id = pdpd.drug_id  WHERE  pdo.`status` = 1   "+
                "AND pdpd.`status` = 1   AND pdi.`status` = 1 ");
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i <userDataAuths.size() ; i++) {
                if (i!=userDataAuths.size()-1){
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"',");
                }else {
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"')");
                }
            }
        }
        if (ObjectUtil.isNotEmpty(vo.getBrandId())){
            sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE pharmaceutical_company_id= '" + escapeSalesAnalysisSqlValue(vo.getBrandId()) + "')");
        }
        if (ObjectUtil.isNotEmpty(vo.getBuyStartTime()) && ObjectUtil.isNotEmpty(vo.getBuyEndTime())){
            sb.append(" and ((pdo.create_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.create_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"')");
            sb.append("  or (pdo.pay_time>= '"+escapeSalesAnalysisSqlValue(vo.getBuyStartTime())+"'and pdo.pay_time<= '"+escapeSalesAnalysisSqlValue(vo.getBuyEndTime())+"'))");
        }
        if (ObjectUtil.isNotEmpty(vo.getSaleStoreId())){
            sb.append("and pdo.store_id in (");
            String[] split = vo.getSaleStoreId().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        if (ObjectUtil.isNotEmpty(vo.getDrugInfo())){
            sb.append("and pdi.id in (");
            String[] split = vo.getDrugInfo().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
        }
        sb.append(" GROUP BY pdi.id");
        sb.append(") temp");
    }

    public Future<List<SalesAnalysisPersonDto>> querySalesAnalysisPersonByDrug(Connection connection, List<UserDataAuthsVO> userDataAuths,SalesAnalysisListQo vo,Boolean isPage){
        List<SalesAnalysisPersonDto>  list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append(getSalesAnalysisPersonByDrugData(userDataAuths,vo));
        if (isPage){
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        // sql语句
        String querySql = sb.toString();
        try {
            // 创建执行对象
            ps = connection.prepareStatement(querySql);
            // 执行查询
            rs = ps.executeQuery(querySql);
            // 解析结果集
            while (rs.next()) {
                SalesAnalysisPersonDto dto = new SalesAnalysisPersonDto();
                //1基础信息
                String patientInfoId = rs.getString("patientInfoId");
                dto.setPatientInfoId(patientInfoId);
                //2、出生日期
                String patientBirthday = rs.getString("patientBirthday");
                dto.setPatientBirthday(patientBirthday);
                //2、身份证号
                String idCard = rs.getString("idCard");
                dto.setIdCard(idCard);
                //3、性别
                String patientSex = rs.getString("patientSex");
                dto.setPatientSex(patientSex);
                //4、患者姓名
                String patientName = rs.getString("patientName");
                dto.setPatientName(patientName);
                //5、手机号码
                String mobile = rs.getString("mobile");
                dto.setMobile(mobile);
                //6、患者编号
                String patientNo = rs.getString("patientNo");
                dto.setPatientNo(patientNo);
                //7、诊断
                String icd = rs.getString("icd");
                dto.setIcd(icd);
                //1、开户门店名称
                String openStoreName = rs.getString("openStoreName");
                dto.setOpenStoreName(openStoreName);
                //2、开户门店编号
                String openStoreCode = rs.getString("openStoreCode");
                dto.setOpenStoreCode(openStoreCode);
                //4、开户人帐号
                String accountName = rs.getString("accountName");
                dto.setAccountName(accountName);
                //5、开户人code
                String accountNo = rs.getString("accountNo");
                dto.setAccountNo(accountNo);
                //1、下单金额总计
                String orderTotalAmount = rs.getString("orderTotalAmount");
                dto.setOrderTotalAmount(orderTotalAmount);
                //2、多个订单标号
                String orderNo = rs.getString("orderNo");
                dto.setOrderNo(orderNo);
                //3、销售门店名称
                String saleStoreName = rs.getString("saleStoreName");
                dto.setSaleStoreName(saleStoreName);
                //4、销售门店code
                String saleStoreNo = rs.getString("saleStoreNo");
                dto.setSaleStoreNo(saleStoreNo);
                //5、销售时间多个时间用@隔开
                String orderBuyTime = rs.getString("orderBuyTime");
                dto.setOrderBuyTime(orderBuyTime);
                //6、单笔用药金额多个订单金额用@隔开
                String orderAmount = rs.getString("orderAmount");
                dto.setOrderAmount(orderAmount);
                //7、药品信息
                String drugInfo = rs.getString("drugInfo");
                dto.setDrugInfo(drugInfo);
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
        return new AsyncResult<>(list);
    }

    private String getSalesAnalysisPersonByDrugData(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo) {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT  any_value ( ppi.id ) as patientInfoId,  any_value ( ppi.patient_birthday ) as patientBirthday,  any_value ( ppi.patient_id_card ) as idCard,"+
                "  any_value ( (case when ppi.patient_sex=1 then '男'   when ppi.patient_sex=2 then '女' else '' end  ))  as patientSex,  any_value ( ppi.patient_name ) as patientName,  any_value ( ppi.patient_phone ) as mobile,  any_value ( ppi.patient_member_no ) as patientNo,  "+
                "any_value ( t3.icdNames ) as icd,  any_value ( pps.store_name ) as openStoreName,  any_value ( pps.store_code ) as openStoreCode,  "+
                "any_value ( pai.login_name ) as accountName,  any_value ( pai.empl_no ) as accountNo,  cast(  sum( t1.`order_amount` ) AS DECIMAL ( 32, 2 )) AS orderTotalAmount,  "+
                "array_join ( array_sortby ( array_agg ( t1.order_seq ), array_agg ( t1.create_time )), '@' ) AS orderNo,  "+
                "array_join ( array_sortby ( array_agg ( t1.`store_name` ), array_agg ( t1.create_time )), '@' ) AS saleStoreName,  "+
                "array_join ( array_sortby ( array_agg ( t1.`store_code` ), array_agg ( t1.create_time )), '@' ) AS saleStoreNo,  "+
                "array_join ( array_sortby ( array_agg ( t1.orderBuyTime ), array_agg ( t1.create_time )), '@' ) AS orderBuyTime,  "+
                "array_join ( array_sortby ( array_agg ( CAST( t1.`order_amount` AS string ) ), array_agg ( t1.create_time )), '@' ) AS orderAmount,  "+
                "array_join ( array_sortby ( array_agg ( t1.drugInfo ), array_agg ( t1.create_time )), '@' ) AS drugInfo   FROM  "+
                "ps_patient_info ppi  INNER JOIN ( "+
                " SELECT   pdo.id,   GROUP_CONCAT( t1.drugInfo ) AS drugInfo,   any_value ( pdo.order_seq ) AS order_seq,   "+
                "any_value ( pdo.order_amount ) AS order_amount,   any_value (   IFNULL( pdo.pay_time, pdo.create_time )) AS orderBuyTime,   "+
                "any_value ( pdo.create_time ) AS create_time,   any_value ( pps.store_name ) AS store_name,   "+
                "any_value ( pps.store_code ) AS store_code,   any_value ( pdo.patient_id ) AS patient_id,   any_value ( pdo.id ) AS orderId,   "+
                " any_value ( pdo.store_id ) AS store_id    FROM   ps_drug_order pdo   left JOIN ( SELECT pdpd.order_id, "+
                "CONCAT_WS( '*', pdpd.drug_name, cast(pdpd.amount as DECIMAL(10,2)) ) AS drugInfo FROM " +
                "ps_drug_prescription_detail pdpd WHERE pdpd.`status` = 1 ) t1 ON pdo.id = t1.order_id   "+
                "left JOIN ps_patient_store pps ON pdo.store_id = pps.id    WHERE   pdo.`status` = 1    "+
                "AND pps.`status` = 1   GROUP BY   pdo.id   ) t1 ON ppi.id = t1.patient_id  "+
                "LEFT JOIN(  SELECT ppi.id,GROUP_CONCAT(pii.icd_name) as icdNames FROM ps_patient_info ppi  " +
                "LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id  LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id  " +
                "WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  "
        );
        sb.append(" GROUP BY ppi.id" +
                "  ) t3 on t3.id=ppi.id  "+
                "LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id   AND ppsr.is_create_store = 1  " +
                "LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id  LEFT JOIN ps_account_info pai ON pai.login_name = ppi.archives_create_person   WHERE  ppi.`status` = 1  ");
        if (vo.getQuerySalesType().equals("1")){
            sb.append(" AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo INNER JOIN ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id " +
                    "AND pdpd.drug_id = '" + escapeSalesAnalysisSqlValue(vo.getDrugConditionId()) + "' ) ");
        }else {
            sb.append(" AND t1.orderId IN ( SELECT pdo.id FROM ps_drug_order pdo " +
                    "WHERE pdo.store_id = '" + escapeSalesAnalysisSqlValue(vo.getStoreConditionId()) + "' ) ");
        }
        if (!CollectionUtils.isEmpty(userDataAuths)){
            sb.append(" and t1.store_id in (");
            for (int i = 0; i <userDataAuths.size() ; i++) {
                if (i!=userDataAuths.size()-1){
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"',");
                }else {
                    sb.append("'"+escapeSalesAnalysisSqlValue(userDataAuths.get(i).getId())+"')");
                }
            }
        }
        if (ObjectUtil.isNotEmpty(vo.getIcdId())){
            sb.append(" and ppi.id in ( ");
            sb.append("            SELECT ppi.id              FROM ps_patient_info ppi" +
                    "              LEFT JOIN ps_patient_icd_reg ppir on ppi.id=ppir.patient_id  " +
                    "              LEFT JOIN ps_icd_item pii on pii.id=ppir.icd_id  " +
                    "             WHERE ppi.`status`=1 and ppir.`status`=1 and pii.`status`=1  ");
            sb.append("and pii.id in (");
            String[] split = vo.getIcdId().split(",");
            for (int i = 0; i <split.length ; i++) {
                if (i!=split.length-1){
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' ,");
                }else {
                    sb.append(" '"+escapeSalesAnalysisSqlValue(split[i])+"' )");
                }
            }
            sb.append("                 GROUP BY ppi.id) ");
        }
        sb.append(" GROUP BY ppi.id");
        sb.append(" order by ppi.id ");
        return sb.toString();
    }
}
