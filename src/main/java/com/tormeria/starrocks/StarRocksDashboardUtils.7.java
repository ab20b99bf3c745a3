package com.tormeria.starrocks;

import com.tormeria.utils.DateHelper;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.dashboard.ChronicDiseaseMembersResVo;
import com.tormeria.vo.dashboard.MemberTransactionAnalysis;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

@Component
public class StarRocksDashboardUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);

    /**
     * Runs every metric as a pair of queries, current period then comparison period. Only the
     * current-period query fills the displayed value. The comparison query fills the growth-rate
     * field.
     */
    @Async
    public Future<MemberTransactionAnalysis> memberTransactionAnalysis(Connection connection) {
        MemberTransactionAnalysis result = new MemberTransactionAnalysis();
        PreparedStatement ps = null;
        ResultSet rs = null;


        try {
            // dates[0..1] bound the current monthly range and dates[2..3] the comparison range.
            // datesYear follows the same layout for the yearly metrics.
            String[] dates = DateHelper.getDatesForComparison();
            String[] datesYear = DateHelper.getDatesForYearlyComparison();
            ////每个门店月平均新增会员量
            BigDecimal avgNewMembersPerStoreThisMonth = new BigDecimal(0);
            BigDecimal avgNewMembersPerStoreLastMonth = new BigDecimal(0);
            String querySqlAvgNewMembersPerStoreThisMonth = avgNewMembersPerStoreThisMonth(dates[0], dates[1]);
            ps = connection.prepareStatement(querySqlAvgNewMembersPerStoreThisMonth);
            rs = ps.executeQuery(querySqlAvgNewMembersPerStoreThisMonth);
            // If several rows come back, the last one wins. With no rows the display field stays
            // unset and the comparison base stays 0.
            while (rs.next()) {
                avgNewMembersPerStoreThisMonth = rs.getBigDecimal("avg_new_members_per_store");
                result.setAvgNewMembersPerStoreThisMonth(rs.getBigDecimal("avg_new_members_per_store").setScale(0, BigDecimal.ROUND_HALF_UP));
            }

            String querySqlAvgNewMembersPerStoreLastMonth = avgNewMembersPerStoreThisMonth(dates[2], dates[3]);
            ps = connection.prepareStatement(querySqlAvgNewMembersPerStoreLastMonth);
            rs = ps.executeQuery(querySqlAvgNewMembersPerStoreLastMonth);
            while (rs.next()) {
                avgNewMembersPerStoreLastMonth = rs.getBigDecimal("avg_new_members_per_store");
                // The rate is set inside the loop, so it is filled only when the previous-month
                // query returns a row. It uses the unrounded current value from above.
                result.setAvgNewMembersPerStoreThisMonthHb(DateHelper.calculateYearGrowthRate(avgNewMembersPerStoreThisMonth, avgNewMembersPerStoreLastMonth));
            }


            //每位会员月均消费次数  每位会员月均消费金额 新消费者占比
            BigDecimal avgTransactionsPerMemberThisMonth = new BigDecimal(0);
            BigDecimal avgTransactionsPerMemberLastMonth = new BigDecimal(0);
            BigDecimal avgSalesPerMemberThisMonth = new BigDecimal(0);
            BigDecimal avgSalesPerMemberLastMonth = new BigDecimal(0);
            BigDecimal newConsumerPercentageThisMonth = new BigDecimal(0);
            BigDecimal newConsumerPercentageLastMonth = new BigDecimal(0);
            // One query supplies three metrics, so the same row fills transactions, sales and
            // new-consumer share.
            String avgTransactionsPerMemberThisMonthQuery = avgTransactionsPerMemberThisMonth(dates[0], dates[1]);
            ps = connection.prepareStatement(avgTransactionsPerMemberThisMonthQuery);
            rs = ps.executeQuery(avgTransactionsPerMemberThisMonthQuery);
            while (rs.next()) {
                avgTransactionsPerMemberThisMonth = rs.getBigDecimal("avg_transactions_per_member");
                result.setAvgTransactionsPerMemberThisMonth(rs.getBigDecimal("avg_transactions_per_member").setScale(1, BigDecimal.ROUND_HALF_UP));
                avgSalesPerMemberThisMonth = rs.getBigDecimal("avg_sales_per_member");
                result.setAvgSalesPerMemberThisMonth(rs.getBigDecimal("avg_sales_per_member").setScale(1, BigDecimal.ROUND_HALF_UP));
                newConsumerPercentageThisMonth = rs.getBigDecimal("new_consumer_percentage");
                // The share is shown as text with one decimal and a percent sign, for example
                // 12.34 becomes "12.3%".
                result.setNewConsumerPercentageThisMonth(rs.getBigDecimal("new_consumer_percentage").setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "%");
            }


            String avgTransactionsPerMemberLastMonthQuery = avgTransactionsPerMemberThisMonth(dates[2], dates[3]);
            ps = connection.prepareStatement(avgTransactionsPerMemberLastMonthQuery);
            rs = ps.executeQuery(avgTransactionsPerMemberLastMonthQuery);
            while (rs.next()) {
                avgTransactionsPerMemberLastMonth = rs.getBigDecimal("avg_transactions_per_member");
                avgSalesPerMemberLastMonth = rs.getBigDecimal("avg_sales_per_member");
                result.setAvgTransactionsPerMemberThisMonthHb(DateHelper.calculateYearGrowthRate(avgTransactionsPerMemberThisMonth, avgTransactionsPerMemberLastMonth));
                result.setAvgSalesPerMemberThisMonthHb(DateHelper.calculateYearGrowthRate(avgSalesPerMemberThisMonth, avgSalesPerMemberLastMonth));
                newConsumerPercentageLastMonth = rs.getBigDecimal("new_consumer_percentage");
                result.setNewConsumerPercentageThisMonthHb(DateHelper.calculateYearGrowthRate(newConsumerPercentageThisMonth, newConsumerPercentageLastMonth));
            }

            //会员复购率 每个消费者的平均消费金额 每个门店的平均消费者数
            BigDecimal repurchaseRateThisYear = new BigDecimal(0);
            BigDecimal repurchaseRateLastYear = new BigDecimal(0);
            BigDecimal avgConsumersPerStoreThisYear = new BigDecimal(0);
            BigDecimal averageOrderValueThisYear = new BigDecimal(0);
            BigDecimal averageOrderValueLastYear = new BigDecimal(0);
            BigDecimal avgConsumersPerStoreLastYear = new BigDecimal(0);
            // The yearly figures come from the same query builder over the yearly ranges. The
            // columns read here must come back from that SQL.
            String repurchaseRateThisYearQuery = avgTransactionsPerMemberThisMonth(datesYear[0], datesYear[1]);
            ps = connection.prepareStatement(repurchaseRateThisYearQuery);
            rs = ps.executeQuery(repurchaseRateThisYearQuery);
            while (rs.next()) {
                repurchaseRateThisYear = rs.getBigDecimal("repurchase_rate");
                averageOrderValueThisYear = rs.getBigDecimal("average_order_value");
                avgConsumersPerStoreThisYear = rs.getBigDecimal("avg_consumers_per_store_this_year");
                result.setRepurchaseRate(rs.getBigDecimal("repurchase_rate").setScale(1, BigDecimal.ROUND_HALF_UP));
                // Order value keeps two decimals, so 12.345 becomes 12.35. The repurchase rate
                // above keeps one.
                result.setAverageOrderValue(rs.getBigDecimal("average_order_value").setScale(2, BigDecimal.ROUND_HALF_UP));
                result.setAvgConsumersPerStoreThisYear(rs.getBigDecimal("avg_consumers_per_store_this_year").setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            String repurchaseRateLastYearQuery = avgTransactionsPerMemberThisMonth(datesYear[2], datesYear[3]);
            ps = connection.prepareStatement(repurchaseRateLastYearQuery);
            rs = ps.executeQuery(repurchaseRateLastYearQuery);
            while (rs.next()) {
                repurchaseRateLastYear = rs.getBigDecimal("repurchase_rate");
                averageOrderValueLastYear = rs.getBigDecimal("average_order_value");
                // The comparison year also reads the column named ..._this_year, because both
                // years run the same SQL and only the range differs.
                avgConsumersPerStoreLastYear = rs.getBigDecimal("avg_consumers_per_store_this_year");
                result.setRepurchaseRateTb(DateHelper.calculateYearGrowthRate(repurchaseRateThisYear, repurchaseRateLastYear));
                result.setAverageOrderValueTb(DateHelper.calculateYearGrowthRate(averageOrderValueThisYear, averageOrderValueLastYear));
                result.setAvgConsumersPerStoreThisYearTb(DateHelper.calculateYearGrowthRate(avgConsumersPerStoreThisYear, avgConsumersPerStoreLastYear));
            }

            //每个门店的平均会员量
            BigDecimal avgMembersPerStoreThisYear = new BigDecimal(0);
            BigDecimal avgMembersPerStoreLastYear = new BigDecimal(0);
            // This takes a single cutoff date, the end of each yearly range, rather than a from/to
            // pair.
            String avgMembersPerStoreThisYearQuery = avgMembersPerStore(datesYear[1]);
            ps = connection.prepareStatement(avgMembersPerStoreThisYearQuery);
            rs = ps.executeQuery(avgMembersPerStoreThisYearQuery);
            while (rs.next()) {
                avgMembersPerStoreThisYear = rs.getBigDecimal("avg_members_per_store");
                result.setAvgMembersPerStore(rs.getBigDecimal("avg_members_per_store").setScale(0, BigDecimal.ROUND_HALF_UP));
            }
            String avgMembersPerStoreLastQuery = avgMembersPerStore(datesYear[3]);
            ps = connection.prepareStatement(avgMembersPerStoreLastQuery);
            rs = ps.executeQuery(avgMembersPerStoreLastQuery);
            while (rs.next()) {
                avgMembersPerStoreLastYear = rs.getBigDecimal("avg_members_per_store");
                result.setAvgMembersPerStoreTb(DateHelper.calculateYearGrowthRate(avgMembersPerStoreThisYear, avgMembersPerStoreLastYear));
            }


            // 流失会员、活跃会员 近一年未消费的会员
            BigDecimal lostMemberRateThisYear = new BigDecimal(0);
            BigDecimal activeMemberRateThisYear = new BigDecimal(0);
            BigDecimal lostMemberRateLastYear = new BigDecimal(0);
            BigDecimal activeMemberRateLastYear = new BigDecimal(0);
            // Lost and active members are measured as of the end date of each yearly range.
            String lostMembersAndActiveMembersThisYearQuery = lostMembersAndActiveMembers(datesYear[1]);
            ps = connection.prepareStatement(lostMembersAndActiveMembersThisYearQuery);
            rs = ps.executeQuery(lostMembersAndActiveMembersThisYearQuery);
            while (rs.next()) {
                lostMemberRateThisYear = rs.getBigDecimal("lost_member_rate");
                activeMemberRateThisYear = rs.getBigDecimal("active_member_rate");
                // Member counts are stored unrounded; only the rates are rounded and given a
                // percent sign.
                result.setLostMembers(rs.getBigDecimal("lost_members"));
                result.setLostMemberRate(rs.getBigDecimal("lost_member_rate").setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "%");
                result.setActiveMembers(rs.getBigDecimal("active_members"));
                result.setActiveMemberRate(rs.getBigDecimal("active_member_rate").setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "%");
            }
            String lostMembersAndActiveMembersLastYearQuery = lostMembersAndActiveMembers(datesYear[3]);
            ps = connection.prepareStatement(lostMembersAndActiveMembersLastYearQuery);
            rs = ps.executeQuery(lostMembersAndActiveMembersLastYearQuery);
            while (rs.next()) {
                lostMemberRateLastYear = rs.getBigDecimal("lost_member_rate");
                activeMemberRateLastYear = rs.getBigDecimal("active_member_rate");
                result.setLostMemberRateTb(DateHelper.calculateYearGrowthRate(lostMemberRateThisYear, lostMemberRateLastYear));
                result.setActiveMemberRateTb(DateHelper.calculateYearGrowthRate(activeMemberRateThisYear, activeMemberRateLastYear));
            }


        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // The result is computed before it is wrapped, so the Future is already complete and may
        // be partly filled.
        return new AsyncResult<>(result);
    }

    /**
     * Reads the cumulative chronic-disease member count and the month-on-month growth with this
     * month's new members.
     */
    @Async
    public Future<ChronicDiseaseMembersResVo> chronicDiseaseMembers(Connection connection) {
        ChronicDiseaseMembersResVo result = new ChronicDiseaseMembersResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            //累计慢病会员数
            String querySql = cumulativeChronicDiseaseMembers();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // Values are read as strings, and the last row wins when more than one comes back.
            while (rs.next()) {
                result.setCumulativeChronicDiseaseMembers(rs.getString("cumulative_chronic_disease_members"));
            }
            //月环比增长率
            String querySqlMonthOnMonthGrowthRate = monthOnMonthGrowthRate();
            ps = connection.prepareStatement(querySqlMonthOnMonthGrowthRate);
            rs = ps.executeQuery(querySqlMonthOnMonthGrowthRate);
            // Only the first row is used.
            if (rs.next()) {
                result.setMonthOnMonthGrowthRate(rs.getString("month_on_month_growth_rate") + "%");
                result.setNewMembersThisMonth(rs.getString("new_members_this_month"));
            }


        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();

            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * Counts registered members per age band. The raw map is empty if the query fails or returns
     * no row.
     */
    @Async
    public Future<Map> chronicDiseaseMemberstAge(Connection connection) {
        Map result = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // 会员年龄分布
            Date now = DateUtils.parseYMDDate(new Date());
            // The offsets add up, giving cutoffs 18, 30, 40, 50 and 60 years before today.
            // Reordering or changing one step moves every later cutoff.
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.add(Calendar.YEAR, -18);
            String under18 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR, -12);
            String under30 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR, -10);
            String under40 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR, -10);
            String under50 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR, -10);
            String under60 = DateUtils.formatDate(c.getTime());

            StringBuffer sb = new StringBuffer();
            //每个年龄段的数量
            sb.append("select ");
            // A birthday on or after a cutoff means younger than that age. A birthday exactly on
            // the cutoff falls in the younger band.
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday >= '" + under18 + "' THEN 1 ELSE 0 END) AS 'under18',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under18 + "' and p.patient_birthday >= '" + under30 + "' THEN 1 ELSE 0 END) AS '18-30',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under30 + "' and p.patient_birthday >= '" + under40 + "' THEN 1 ELSE 0 END) AS '30-40',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under40 + "' and p.patient_birthday >= '" + under50 + "' THEN 1 ELSE 0 END) AS '40-50',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under50 + "' and p.patient_birthday >= '" + under60 + "' THEN 1 ELSE 0 END) AS '50-60',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under60 + "' THEN 1 ELSE 0 END) AS 'after60'");
            sb.append(" from ps_patient_info p");
            // The inner join counts one row per matching registration, so a member with two such
            // registrations is counted twice.
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 2");
            // Rows without a birthday are left out, so the six bands together cover every counted
            // row.
            sb.append(" where p.status = 1 and p.patient_birthday is not null and r.pharmaceutical_company_id = '1'");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                // getInt turns a SQL NULL into 0, which is what SUM gives when no rows match.
                Integer count1 = rs.getInt("under18");
                Integer count2 = rs.getInt("18-30");
                Integer count3 = rs.getInt("30-40");
                Integer count4 = rs.getInt("40-50");
                Integer count5 = rs.getInt("50-60");
                Integer count6 = rs.getInt("after60");

                // The map keys differ from the SQL aliases. The "18-30" column is stored under
                // "19-30", and so on. Callers read these keys, so keep them stable.
                result.put("0-18", count1);
                result.put("19-30", count2);
                result.put("31-40", count3);
                result.put("41-50", count4);
                result.put("51-60", count5);
                result.put("61-200", count6);
            }

        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientAge: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();

            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientAge: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientAge: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

}
