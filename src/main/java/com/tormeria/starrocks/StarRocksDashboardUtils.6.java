package com.tormeria.starrocks;
import com.tormeria.vo.dashboard.ConsumerPerStoreRatioResVo;
import com.tormeria.vo.dashboard.MemberConsumptionConversionDataResVo;
import com.tormeria.vo.dashboard.MonthlySalesDataByCategoryResVo;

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
 * Asynchronous dashboard queries that run StarRocks SQL over a supplied connection
 * and map the rows into result objects.
 */
@Component
public class StarRocksDashboardUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);

    /**
     * 中西成药细分品类月度销售数据：消化系统用药、心脑血管用药、糖尿病用药、清热解毒用药、中西成药其他.
     *
     * @param connection 数据来源
     * @return 每月各品类的店均流水及品类销售占比
     */
    @Async
    public Future<List<MonthlySalesDataByCategoryResVo>> monthlySalesDataOfSegmentedTraditional(Connection connection) {
        List<MonthlySalesDataByCategoryResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();

            // Segments come from the first two comma-separated levels of drug_category.
            // '中西成药,消化系统用药,…' matches on the prefix '中西成药,消化系统用药'. A value needs a comma after its
            // second level to reach a named segment; all other 中西成药 items land in 中西成药其他. Average
            // store sales are in 万元: a payment of 500000 over 5 stores gives 500000 / (5 * 10000)
            // = 10.00. The window runs from today minus 11 months up to, but not including, today.
            // So the earliest month is usually partial and today's orders are left out.
            sb.append(" SELECT ")
                    .append("    cd.category AS category, ")
                    .append("    cd.month AS month, ")
                    // 店均流水，单位万元
                    .append("    IFNULL(ROUND(cd.total_category_payment / (cd.store_count * 10000), 2), 0) AS avg_store_sales, ")
                    // 品类销售占比先取店均流水，后续在代码中按月换算为占比
                    .append("    IFNULL(ROUND(cd.total_category_payment / (cd.store_count * 10000), 2), 0) AS category_sales_percentage ")
                    .append(" FROM ( ")
                    // 子查询计算category、月度的品类流水和该品类对应的分店数量
                    .append("    SELECT ")
                    .append("        CASE ")
                    .append("            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1) = '中西成药,消化系统用药' THEN '消化系统用药' ")
                    .append("            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1)= '中西成药,心脑血管用药' THEN '心脑血管用药'")
                    .append("            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1) = '中西成药,糖尿病用药' THEN '糖尿病用药'")
                    .append("            WHEN LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category, LOCATE(',', pdi.drug_category) + 1) - 1)= '中西成药,清热解毒用药' THEN '清热解毒用药'")
                    .append("            ELSE '中西成药其他' ")
                    .append("        END AS category, ")
                    .append("        DATE_FORMAT(pdo.create_time, '%Y-%m') AS month, ")
                    .append("        SUM(pdpd.total_price) AS total_category_payment, ")
                    .append("        COUNT(DISTINCT pdo.store_id) AS store_count ")
                    .append("    FROM ")
                    .append("        ps_drug_order pdo ")
                    .append("        JOIN ps_patient_store pps ON pps.id = pdo.store_id ")
                    .append("        JOIN ps_drug_prescription_detail pdpd ON pdpd.order_id = pdo.id ")
                    .append("        JOIN ps_drug_item pdi ON pdpd.drug_id = pdi.id ")
                    .append("    WHERE ")
                    .append("        pdo.create_time >= DATE_SUB(CURRENT_DATE, INTERVAL 11 MONTH) ")
                    .append("        AND pdo.create_time < CURRENT_DATE ")
                    .append("        AND pdo.status = 1 ")
                    .append("        AND pps.store_name NOT LIKE '%DTP%' ")
                    .append("        AND pdo.patient_id IS NOT NULL ")
                    .append("        AND LEFT(pdi.drug_category, LOCATE(',', pdi.drug_category) - 1) = '中西成药'")
                    .append("        AND pdi.special_new_type = 2 ")
                    .append("    GROUP BY ")
                    .append("        category, ")
                    .append("        DATE_FORMAT(pdo.create_time, '%Y-%m') ")
                    .append(") cd ")
                    // 排序
                    .append("ORDER BY ")
                    .append("    cd.month, ")
                    .append("    cd.category; ");

            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // Rows arrive ordered by month, then category. The list keeps that order.
            while (rs.next()) {
                MonthlySalesDataByCategoryResVo monthlySalesDataByCategoryResVo = new MonthlySalesDataByCategoryResVo();
                monthlySalesDataByCategoryResVo.setAvgStoreSales(rs.getString("avg_store_sales"));
                monthlySalesDataByCategoryResVo.setMonth(rs.getString("month"));
                // At this point the field holds the same value as avg_store_sales, or 0 through
                // IFNULL. It is replaced by the monthly share below.
                monthlySalesDataByCategoryResVo.setCategorySalesPercentage(rs.getBigDecimal("category_sales_percentage"));
                monthlySalesDataByCategoryResVo.setCategory(rs.getString("category"));
                result.add(monthlySalesDataByCategoryResVo);
            }

            // 计算“品类销售占比”
            // 步骤1：按月度分组计算分母
            if (null != result && result.size() > 0) {
                // Sums the per-store averages of all categories in each month to get the
                // denominator. Each category has its own store_count, so the result is a share of
                // summed averages, not of raw payments.
                Map<String, BigDecimal> monthlyTotal = result.stream()
                        .collect(Collectors.groupingBy(
                                MonthlySalesDataByCategoryResVo::getMonth,
                                Collectors.reducing(
                                        BigDecimal.ZERO,
                                        item -> item.getCategorySalesPercentage(),
                                        BigDecimal::add
                                )
                        ));

                // 步骤2：将当月单个品类的店均流水除以当月店均流水总和
                for (MonthlySalesDataByCategoryResVo monthlySalesDataByCategoryResVo: result) {
                    // Each share is the category's average store sales divided by the month's
                    // summed averages, rounded HALF_UP to three places. For example, 3.00 and 1.00
                    // give 0.750 and 0.250. A month whose figures sum to zero makes divide throw
                    // ArithmeticException, which the SQLException handler does not catch.
                    monthlySalesDataByCategoryResVo.setCategorySalesPercentage(monthlySalesDataByCategoryResVo.getCategorySalesPercentage().divide(monthlyTotal.get(monthlySalesDataByCategoryResVo.getMonth()), 3, RoundingMode.HALF_UP));
                }
            }

        } catch (SQLException e) {
            // After a failure the method still returns a completed future holding whatever rows
            // were already read, possibly none.
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            // Each close has its own try, so a failure closing one resource still lets the other
            // close. The connection is not closed here; it stays with the caller.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // The result is already computed, so the returned future is complete. @Async moves the
        // work to Spring's executor only when the method is called through the bean proxy.
        return new AsyncResult<>(result);
    }
    /**
     * 会员消费转化数据-近24个月.
     *
     * @param connection 数据来源
     * @return 新建会员数、活跃会员数、下单两次及以上会员数和累计会员数
     */
    @Async
    public Future<MemberConsumptionConversionDataResVo> memberConsumptionConversionData(Connection connection) {
        MemberConsumptionConversionDataResVo result = new MemberConsumptionConversionDataResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();

            // Only members created in the last 24 months count toward the first three figures.
            // cumulative_members counts every active registered member regardless of creation
            // time. The LEFT JOIN keeps members without orders; for them COUNT(do.id) is 0 and
            // last_order_time is NULL. Only status '1' orders from the same 24-month window count
            // toward order_count and last_order_time.
            sb.append("SELECT ")
                    .append("   COUNT(DISTINCT CASE ")
                    .append("           WHEN create_time >= DATE_SUB(CURRENT_DATE, INTERVAL 24 MONTH) ")
                            .append("           THEN id ")
                            .append("       END) AS members_created, ")
                            .append("   COUNT(DISTINCT CASE ")
                            .append("           WHEN last_order_time IS NOT NULL ")
                            .append("                AND last_order_time >= DATE_SUB(CURRENT_DATE, INTERVAL 24 MONTH) ")
                            .append("                AND create_time >= DATE_SUB(CURRENT_DATE, INTERVAL 24 MONTH) ")
                            .append("           THEN id ")
                            .append("       END) AS active_members, ")
                            .append("   COUNT(DISTINCT CASE ")
                            .append("           WHEN order_count >= 2 ")
                            .append("               AND last_order_time IS NOT NULL ")
                            .append("                AND last_order_time >= DATE_SUB(CURRENT_DATE, INTERVAL 24 MONTH) ")
                            .append("                AND create_time >= DATE_SUB(CURRENT_DATE, INTERVAL 24 MONTH) ")
                            .append("            THEN id ")
                            .append("       END) AS members_with_two_or_more_orders, ")

                    // 最后计算 cumulative_members
                    .append("   COUNT(DISTINCT id) AS cumulative_members ")
                    .append("  FROM ( ")
                    .append("      SELECT ")
                    .append("           pi.id, ")
                    .append("          pi.create_time, ")
                    .append("          MAX(do.create_time) AS last_order_time, ")
                    .append("          COUNT(do.id) AS order_count ")
                    .append("      FROM ")
                    .append("           ps_patient_info pi ")
                    .append("     INNER JOIN ps_patient_store_reg r on r.patient_id = pi.id ")
                    .append("       AND r.status = 1 and r.patient_type = 2")
                    .append("    LEFT JOIN  ps_drug_order do ON pi.id = do.patient_id ")
                    .append("          AND do.status = '1'  AND do.create_time >= DATE_SUB(CURRENT_DATE, INTERVAL 24 MONTH) ")
                    .append("     WHERE ")
                    .append("           pi.status = '1' ")
                    .append("        and r.pharmaceutical_company_id = '1' ")
                    .append("    GROUP BY ")
                    .append("           pi.id, pi.create_time ")
                    .append("  ) AS MemberStats;");

            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // The aggregate query yields one row. If it fails, the fields stay unset and the
            // caller receives an empty result object.
            while (rs.next()) {
                result.setActiveMembers(rs.getString("active_members"));
                result.setMembersWithTwoOrMoreOrders(rs.getString("members_with_two_or_more_orders"));
                result.setMembersCreated(rs.getString("members_created"));
                result.setTotalMembersCreated(rs.getString("cumulative_members"));
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }
    /**
     * 月度消费者店均比.
     *
     * @param connection 数据来源
     * @return 近12个月每月的消费者店均比，按月份倒序
     */
    @Async
    public Future<List<ConsumerPerStoreRatioResVo>>  consumerPerStoreRatio(Connection connection) {
        // Rows are added newest month first, following ORDER BY month DESC.
        List<ConsumerPerStoreRatioResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();

            // Covers whole calendar months. For a current month M, it takes orders from the first
            // of M-11 up to the first of M+1, which is twelve months including all of M. This
            // differs from the rolling window in monthlySalesDataOfSegmentedTraditional.
            sb.append("SELECT ")
                    .append("    month, ")
                    .append("    monthly_consumers, ")
                    .append("    active_stores, ")
                            .append("    CASE ")
                            .append("        WHEN active_stores = 0 THEN NULL ")
                            .append("        ELSE ROUND(monthly_consumers / active_stores, 1) ")
                            .append("    END AS consumer_per_store_ratio ")
                            .append(" FROM ( ")
                            .append("    SELECT ")
                            .append("        DATE_FORMAT(do.create_time, '%Y-%m') AS month, ")
                            .append("        COUNT(DISTINCT do.patient_id) AS monthly_consumers, ")
                            .append("        COUNT(DISTINCT do.store_id) AS active_stores ")
                            .append("    FROM ")
                            .append("        ps_drug_order do ")
                            .append("        JOIN ps_patient_store pps ON pps.id = do.store_id ")
                            .append("    WHERE ")
                            .append("        do.status = '1' ")
                            .append("        AND do.patient_id IS NOT NULL ")
                            .append("        AND pps.store_name NOT LIKE '%DTP%' ")
                            .append("        AND do.create_time >= DATE_SUB(DATE_FORMAT(CURRENT_DATE, '%Y-%m-01'), INTERVAL 11 MONTH) ")
                            .append("        AND do.create_time < DATE_ADD(DATE_FORMAT(CURRENT_DATE, '%Y-%m-01'), INTERVAL 1 MONTH) ")
                            .append("    GROUP BY ")
                            .append("        DATE_FORMAT(do.create_time, '%Y-%m') ")
                            .append(" ) AS MonthlyStats ")
                            .append(" ORDER BY ")
                            .append("    month DESC; ");


            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                ConsumerPerStoreRatioResVo consumerPerStoreRatioResVo = new ConsumerPerStoreRatioResVo();
                consumerPerStoreRatioResVo.setMonth(rs.getString("month"));
                // The ratio arrives with one decimal and is rounded again HALF_UP to a whole
                // number. For example, 12.45 becomes 12.5 in SQL and then 13 here. Joining on
                // pps.id = do.store_id gives every month group at least one store, so the NULL
                // branch for zero stores does not arise from this query.
                consumerPerStoreRatioResVo.setConsumerPerStoreRatio(rs.getBigDecimal("consumer_per_store_ratio").setScale( 0,RoundingMode.HALF_UP).toString());
                result.add(consumerPerStoreRatioResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }
}
