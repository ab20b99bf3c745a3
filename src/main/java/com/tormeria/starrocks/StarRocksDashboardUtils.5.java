package com.tormeria.starrocks;
import com.tormeria.vo.dashboard.AverageSalesRevenueOfStoreResVo;
import com.tormeria.vo.dashboard.MonthlySalesDataByCategoryResVo;
import com.tormeria.vo.dashboard.TopTenBestSellingDrugResVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

/**
 * starrocks 查询工具类
 */
@Component
public class StarRocksDashboardUtils {

    private final static Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);


    /**
     * 本月慢病药品销量前十名
     */
    @Async
    public Future<List<TopTenBestSellingDrugResVo>> topTenBestSellingDrugs(Connection con){
        // The caller owns the connection: only the statement and result set are closed here. A
        // caught SQLException is only logged, so the returned list may be empty or hold just the
        // rows read so far.
        List<TopTenBestSellingDrugResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The window is the current calendar month, from the 1st of this month up to but
            // excluding the 1st of next month. Stores whose name contains DTP are excluded. Ties
            // at tenth place are cut by LIMIT in whatever order the engine returns them.
            sb.append("SELECT " +
                    "     pdi.product_code, " +
                    "     pdi.product_name, " +
                    "    CAST(SUM(pdpd.amount) AS UNSIGNED) AS total_quantity_sold " +
                    " FROM " +
                    "     ps_drug_order pdo " +
                    " JOIN" +
                    "        ps_patient_store pps ON pps.id = pdo.store_id   " +
                    " JOIN " +
                    "     ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id " +
                    " JOIN " +
                    "     ps_drug_item pdi ON pdpd.drug_id = pdi.id " +
                    " WHERE " +
                    "     pdo.patient_id is not null    " +
                    "    AND   pdo.status = 1     " +
                    "     AND   pps.store_name NOT LIKE '%DTP%'       " +
                    "     AND   pdi.is_chronic_disease = 1     " +
                    "     AND   pdi.special_new_type = 2        " +
                    "    AND   pdo.create_time >= DATE_FORMAT(CURRENT_DATE, '%Y-%m-01')     " +
                    "    AND   pdo.create_time < DATE_ADD(DATE_FORMAT(CURRENT_DATE, '%Y-%m-01'), INTERVAL 1 MONTH) " +
                    " GROUP BY " +
                    "     pdi.product_code, " +
                    "     pdi.product_name " +
                    " ORDER BY " +
                    "     total_quantity_sold DESC " +
                    " LIMIT 10; ");
            String querySql = sb.toString();
            ps = con.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                TopTenBestSellingDrugResVo topTenBestSellingDrugResVo = new TopTenBestSellingDrugResVo();
                topTenBestSellingDrugResVo.setProductCode(rs.getString("product_code"));
                topTenBestSellingDrugResVo.setProductName(rs.getString("product_name"));
                // The summed amount is cast to an unsigned integer in SQL and carried to the view
                // object as text.
                topTenBestSellingDrugResVo.setTotalQuantitySold(rs.getString("total_quantity_sold"));
                result.add(topTenBestSellingDrugResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(result);
    }


    /**
     * 平均门店销售额（按类别）
     */
    @Async
    public Future<List<AverageSalesRevenueOfStoreResVo>> averageSalesRevenueOfStores(Connection con){
        // The window is the 365 days before today, and today's orders are excluded. A caught
        // SQLException is only logged, so the returned list may be empty or partial.
        List<AverageSalesRevenueOfStoreResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The category is the text before the first comma of drug_category. A value with no
            // comma, or with a prefix other than the four listed, falls to 其他. The inner query
            // sums per store and category, so COUNT(DISTINCT store_id) counts the stores that sold
            // in that category. The average is in units of 10,000 and rounded to 2 places. For
            // example, 1,250,000 over 5 stores gives 1250000 / 50000 = 25.00.
            sb.append(" SELECT " +
                    "      category, " +
                    "      IFNULL(ROUND(SUM(category_sales.total_payment) / (COUNT(DISTINCT store_id)*10000), 2), 0) AS avg_store_sales, " +
                    "     SUM(category_sales.total_payment) AS category_sales_percentage_display " +
                    "     FROM ( " +
                    "       SELECT " +
                    "            pdo.store_id, " +
                    "           CASE " +
                    "               WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '中西成药' THEN '中西成药' " +
                    "             WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '中药饮片' THEN '中药饮片' " +
                    "              WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '保健食品' THEN '保健食品' " +
                    "             WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '医疗器械' THEN '医疗器械' " +
                    "               ELSE '其他' " +
                    "           END AS category, " +
                    "           SUM(pdpd.total_price) AS total_payment " +
                    "       FROM " +
                    "            ps_drug_order pdo " +
                    "       JOIN " +
                    "            ps_patient_store pps ON pps.id = pdo.store_id " +
                    "       JOIN " +
                    "            ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id " +
                    "       JOIN " +
                    "            ps_drug_item pdi ON pdpd.drug_id = pdi.product_code " +
                    "       WHERE " +
                    "            pdo.create_time >= DATE_SUB(CURRENT_DATE, INTERVAL 365 DAY) " +
                    "           AND pdo.create_time < CURRENT_DATE " +
                    "           AND pdo.status = 1 " +
                    "           AND pps.store_name  NOT LIKE '%DTP%' " +
                    "           AND pdo.patient_id is not null " +
                    "          AND pdi.special_new_type = 2 " +
                    "      GROUP BY " +
                    "            pdo.store_id, " +
                    "          category " +
                    " ) AS category_sales " +
                    "   GROUP BY " +
                    "        category ");
            String querySql = sb.toString();
            ps = con.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                AverageSalesRevenueOfStoreResVo averageSalesRevenueOfStoreResVo = new AverageSalesRevenueOfStoreResVo();
                averageSalesRevenueOfStoreResVo.setAvgStoreSales(rs.getString("avg_store_sales"));
                averageSalesRevenueOfStoreResVo.setCategory(rs.getString("category"));
                // The "percentage display" column carries the raw summed total_price for the
                // category, not a ratio.
                averageSalesRevenueOfStoreResVo.setCategorySalesPercentageDisplay(rs.getString("category_sales_percentage_display"));
                result.add(averageSalesRevenueOfStoreResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 按类别划分的月份数据
     */
    public Future<List<MonthlySalesDataByCategoryResVo>> monthlySalesDataByCategory(Connection con){
        // This method is not marked @Async, so the query runs on the caller's thread and the
        // returned Future is already complete. A caught SQLException is only logged, so the list
        // may be empty or partial.
        List<MonthlySalesDataByCategoryResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The window starts 11 months before today, and today is excluded. The first month
            // bucket is therefore partial, and up to twelve month labels can appear.
            // avg_store_sales and category_sales_percentage use the same expression in SQL. The
            // second one is turned into a share of its month below. IFNULL keeps both non-null,
            // with 0 as the fallback.
            sb.append(" SELECT " +
                    "    cd.category AS category, " +
                    "    cd.MONTH AS month, " +
                    "    IFNULL( ROUND( cd.total_category_payment / ( cd.store_count * 10000 ), 2 ), 0 ) AS avg_store_sales,  " +
                    "    IFNULL(ROUND(cd.total_category_payment / (cd.store_count * 10000), 2), 0) AS category_sales_percentage " +
                    "    FROM " +
                    "    ( " +
                    "    SELECT  " +
                    "    CASE " +
                    "            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '中西成药' THEN '中西成药' " +
                    "              WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '中药饮片' THEN '中药饮片' " +
                    "              WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '保健食品' THEN '保健食品' " +
                    "              WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '医疗器械' THEN '医疗器械' " +
                    "              ELSE '其他' " +
                    "        END AS category , " +
                    "    DATE_FORMAT( pdo.create_time, '%Y-%m' ) AS MONTH, " +
                    "      SUM( pdpd.total_price ) AS total_category_payment, " +
                    "      COUNT( DISTINCT pdo.store_id ) AS store_count " +
                    "     FROM " +
                    "      ps_drug_order pdo " +
                    "      JOIN ps_patient_store pps ON pps.id = pdo.store_id " +
                    "      JOIN ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id " +
                    "      JOIN ps_drug_item pdi ON pdpd.drug_id = pdi.product_code " +
                    "     WHERE " +
                    "      pdo.create_time >= DATE_SUB( CURRENT_DATE, INTERVAL 11 MONTH ) " +
                    "       AND pdo.create_time < CURRENT_DATE " +
                    "       AND pdo.STATUS = 1 " +
                    "       AND pps.store_name NOT LIKE '%DTP%' " +
                    "       AND pdo.patient_id IS NOT NULL " +
                    "       AND pdi.special_new_type = 2 " +
                    "   GROUP BY " +
                    "      category, " +
                    "      DATE_FORMAT( pdo.create_time, '%Y-%m' ) " +
                    "     ) cd " +
                    "   ORDER BY " +
                    "    cd.MONTH, " +
                    "    cd.category; ");

            String querySql = sb.toString();
            ps = con.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                MonthlySalesDataByCategoryResVo monthlySalesDataByCategoryResVo = new MonthlySalesDataByCategoryResVo();
                monthlySalesDataByCategoryResVo.setAvgStoreSales(rs.getString("avg_store_sales"));
                monthlySalesDataByCategoryResVo.setMonth(rs.getString("month"));
                // This field holds the per-store average until the loop below replaces it with the
                // share of its month.
                monthlySalesDataByCategoryResVo.setCategorySalesPercentage(rs.getBigDecimal("category_sales_percentage"));
                monthlySalesDataByCategoryResVo.setCategory(rs.getString("category"));
                result.add(monthlySalesDataByCategoryResVo);
            }
            // The stored value is divided by the sum of all category values for the same month and
            // kept to 3 places with HALF_UP. For example, 25.00, 15.00 and 10.00 in one month sum
            // to 50.00 and become 0.500, 0.300 and 0.200. If a month's values sum to zero, divide
            // throws ArithmeticException. The SQLException handler does not catch that, so it
            // propagates to the caller.
            if (null != result && result.size() > 0) {
                // 各类别占当月合计的比例
                Map<String, BigDecimal> monthlyTotal = result.stream()
                        .collect(Collectors.groupingBy(MonthlySalesDataByCategoryResVo::getMonth,
                                Collectors.reducing(BigDecimal.ZERO,
                                        item -> item.getCategorySalesPercentage(),
                                        BigDecimal::add)));
                // Every month key was collected from this same list, so get never misses here.
                for (MonthlySalesDataByCategoryResVo monthlySalesDataByCategoryResVo : result) {
                    monthlySalesDataByCategoryResVo.setCategorySalesPercentage(monthlySalesDataByCategoryResVo.getCategorySalesPercentage()
                            .divide(monthlyTotal.get(monthlySalesDataByCategoryResVo.getMonth()),3, RoundingMode.HALF_UP));
                }
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(result);
    }



    /**
     * 中西成药各子类门店平均销售额
     */
    @Async
    public Future<List<AverageSalesRevenueOfStoreResVo>> averageSalesRevenueOfZXCPharmacy(Connection con){
        // The scope is limited to items whose first drug_category segment is 中西成药, over the 365
        // days before today. A caught SQLException is only logged, so the list may be empty or
        // partial.
        List<AverageSalesRevenueOfStoreResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The CASE compares the text up to the second comma, found by searching again just
            // after the first comma, against the two-level "中西成药,<sub>" labels. An item with no
            // second comma, or with an unlisted subcategory, lands in 中西成药其他. The average per
            // store is in units of 10,000 and rounded to 2 places, as in the top-level category
            // query.
            sb.append(" SELECT " +
                    "      category, " +
                    "      IFNULL(ROUND(SUM(category_sales.total_payment) / (COUNT(DISTINCT store_id)*10000), 2), 0) AS avg_store_sales, " +
                    "     SUM(category_sales.total_payment) AS category_sales_percentage_display " +
                    "     FROM ( " +
                    "       SELECT " +
                    "            pdo.store_id, " +
                    "           CASE " +
                    "                WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1) = '中西成药,消化系统用药' THEN '消化系统用药' " +
                    "            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1)= '中西成药,心脑血管用药' THEN '心脑血管用药' " +
                    "            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1) = '中西成药,糖尿病用药' THEN '糖尿病用药' " +
                    "            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1)= '中西成药,清热解毒用药' THEN '清热解毒用药' " +
                    "              ELSE '中西成药其他' " +
                    "           END AS category, " +
                    "           SUM(pdpd.total_price) AS total_payment " +
                    "       FROM " +
                    "            ps_drug_order pdo " +
                    "       JOIN " +
                    "            ps_patient_store pps ON pps.id = pdo.store_id " +
                    "       JOIN " +
                    "            ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id " +
                    "       JOIN " +
                    "            ps_drug_item pdi ON pdpd.drug_id = pdi.product_code " +
                    "       WHERE " +
                    "            pdo.create_time >= DATE_SUB(CURRENT_DATE, INTERVAL 365 DAY) " +
                    "           AND pdo.create_time < CURRENT_DATE " +
                    "           AND pdo.status = 1 " +
                    "           AND pps.store_name  NOT LIKE '%DTP%' " +
                    "           AND pdo.patient_id is not null " +
                    "            AND LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '中西成药' " +
                    "          AND pdi.special_new_type = 2 " +
                    "      GROUP BY " +
                    "            pdo.store_id, " +
                    "          category " +
                    " ) AS category_sales " +
                    "    GROUP BY " +
                    "         category ");
            String querySql = sb.toString();
            ps = con.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                AverageSalesRevenueOfStoreResVo averageSalesRevenueOfStoreResVo = new AverageSalesRevenueOfStoreResVo();
                averageSalesRevenueOfStoreResVo.setAvgStoreSales(rs.getString("avg_store_sales"));
                averageSalesRevenueOfStoreResVo.setCategory(rs.getString("category"));
                averageSalesRevenueOfStoreResVo.setCategorySalesPercentageDisplay(rs.getString("category_sales_percentage_display"));
                result.add(averageSalesRevenueOfStoreResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(result);
    }

}
