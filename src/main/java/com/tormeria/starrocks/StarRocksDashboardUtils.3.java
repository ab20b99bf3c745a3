package com.tormeria.starrocks;

import com.tormeria.utils.DateUtils;
import com.tormeria.vo.dashboard.DashboardCommonReqVO;
import com.tormeria.vo.dashboard.DashboardDtpDrugReqVO;
import com.tormeria.vo.dashboard.SaleDataResVo;
import com.tormeria.vo.dashboard.SaleRankDataCommonResVO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

/**
 * 看板纯查询 - 占比、数量、金额等
*/
@Component
public class StarRocksDashboardUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);

    /**
     * Runs on Spring's async executor when called through the bean proxy. The caller owns the
     * connection, which this method never closes.
     */
    @Async
    public Future<Map> dashboardDtpDrugPatientSex(Connection connection, DashboardDtpDrugReqVO dashboardDtpDrugReqVO){
        // Keys are the Integer values 1 and 2, not strings. Each maps to the number of
        // prescriptions with that patient_sex code.
        Map result = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // 时间参数
        Map<String, String> timeParams = setStartAndEnd(dashboardDtpDrugReqVO.getQueryType());
        String start = timeParams.get("start");
        String end = timeParams.get("end");
        try {
            //男女数量
            StringBuffer sb = new StringBuffer();
            // Sex codes other than '1' and '2' are counted in neither column, so the two counts
            // can add up to less than the number of matching prescriptions.
            sb.append("select SUM(CASE p.patient_sex WHEN '1' THEN 1 ELSE 0 END) AS '1',");
            sb.append(" SUM(CASE p.patient_sex WHEN '2' THEN 1 ELSE 0 END) AS '2'");
            sb.append(" from ps_drug_prescription p");
            sb.append(" where p.status = 1");
            // The start is inclusive and the end is exclusive.
            sb.append(" and p.prescription_input_time  >= '").append(start).append("'");
            sb.append(" and p.prescription_input_time < '").append(end).append("'");
            // Each prescription is counted once, even when several of its detail rows have the
            // requested drug, because the subquery is an IN filter rather than a join.
            sb.append(" and p.id in (select main_id from ps_drug_prescription_detail where status = 1");
            sb.append(" and drug_id = ?)");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // The drug id is bound as its string form.
            ps.setString(1, String.valueOf(dashboardDtpDrugReqVO.getDrugId()));
            rs = ps.executeQuery();
            // An aggregate with no GROUP BY returns exactly one row, so this loop body runs once.
            while (rs.next()) {
                Integer count1 = rs.getInt("1");
                Integer count2 = rs.getInt("2");
                result.put(1, count1);
                result.put(2, count2);
            }
        } catch (SQLException e){
            log.error("StarRocksPatientUtils dashboardDtpDrugPatientSex: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardDtpDrugPatientSex: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardDtpDrugPatientSex: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Fills the yearly, monthly and yesterday totals and the two change ratios, using five queries
     * in sequence on one connection. The ratio steps read totals set by the steps before them, so
     * the order of the steps must stay as it is.
     */
    @Async
    public Future<SaleDataResVo> dashboardSaleData(Connection connection, String brandId){
        SaleDataResVo result = new SaleDataResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            //年度合计
            Date now = new Date();
            // The pattern fixes month and day, so this is always the first day of the current
            // year.
            String timeParam = DateUtils.formatDate(now, "yyyy-01-01");
            StringBuffer sb = new StringBuffer();
            sb.append("select sum(o.pay_amount) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeParam).append("'");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Totals are rounded to two decimals with HALF_UP, so 12.345 becomes 12.35.
                BigDecimal resultValue = rs.getBigDecimal("result");
                result.setYearTotal(resultValue.setScale(2, RoundingMode.HALF_UP));
            }

            //年度合计同比
            Date yearStart = DateUtils.parseY_M_DDate(timeParam);
            Calendar c = Calendar.getInstance();
            c.setTime(yearStart);
            c.add(Calendar.YEAR, -1);
            // The same year-to-date window shifted back one year. The upper bound is today's month
            // and day last year plus one day, and the bound is exclusive, so last year's matching
            // day is included.
            String lastYearStart = DateUtils.formatDate(c.getTime(), "yyyy-MM-dd");
            c.setTime(now);
            c.add(Calendar.YEAR, -1);
            // Adding a day after the year shift still gives a valid date. For example, 29 February
            // becomes 28 February of the previous year, then 1 March.
            c.add(Calendar.DATE, +1);
            String lastYearCurr = DateUtils.formatDate(c.getTime(), "yyyy-MM-dd");
            sb = new StringBuffer();
            sb.append("select sum(o.pay_amount) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(lastYearStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(lastYearCurr).append("'");
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                // This reads the current-year total stored in the first step.
                BigDecimal diff = result.getYearTotal().subtract(resultValue);
                // The ratio is rounded to two decimals before scaling. For example, 150.00 against
                // 120.00 gives 30 / 120 = 0.25, then 25.00, so 25 is stored. 1 against 3 gives
                // 0.33, so 33. The result is always a whole percent.
                BigDecimal rate = diff.divide(resultValue, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                result.setYearTotalRatio(rate.intValue());
            }

            //月度合计
            timeParam = DateUtils.formatDate(now, "yyyy-MM-01");
            sb = new StringBuffer();
            sb.append("select sum(o.pay_amount) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeParam).append("'");
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                result.setMonthsTotal(resultValue.setScale(2, RoundingMode.HALF_UP));
            }

            //月度合计环比
            c = Calendar.getInstance();
            c.setTime(now);
            // Rolling back from a day such as the 31st can land on the last day of the previous
            // month. Because the format forces day 01, the result is always the first day of the
            // previous month.
            c.add(Calendar.MONTH, -1);
            String monthLast = DateUtils.formatDate(c.getTime(), "yyyy-MM-01");
            sb = new StringBuffer();
            // This window covers the whole previous calendar month. It is compared with the
            // current month-to-date total.
            sb.append("select sum(o.pay_amount) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(monthLast).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeParam).append("'");
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                // This reads the month-to-date total stored in the step above.
                BigDecimal diff = result.getMonthsTotal().subtract(resultValue);
                BigDecimal rate = diff.divide(resultValue, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                result.setMonthsTotalRatio(rate.intValue());
            }

            //昨日合计
            String timeEnd = DateUtils.formatDate(now, "yyyy-MM-dd");
            // Yesterday's date with an exclusive upper bound of today's date. This covers
            // yesterday up to, but not including, midnight today.
            String timeStart = DateUtils.formatDate(DateUtils.addDay(now, -1), "yyyy-MM-dd");
            sb = new StringBuffer();
            sb.append("select sum(o.pay_amount) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                result.setYesterdayTotal(resultValue.setScale(2, RoundingMode.HALF_UP));
            }
        } catch (SQLException e){
            log.error("StarRocksPatientUtils dashboardSaleData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }


    /**
     * Returns stores ranked by yesterday's paid amount for the brand, highest first, with at most
     * pageSize rows.
     */
    @Async
    public Future<List<SaleRankDataCommonResVO>> dashboardSaleYesterdayStoreData(Connection connection, DashboardCommonReqVO dashboardCommonReqVO){
        List<SaleRankDataCommonResVO> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        //昨日合计
        Date now = new Date();
        String timeEnd = DateUtils.formatDate(now, "yyyy-MM-dd");
        String timeStart = DateUtils.formatDate(DateUtils.addDay(now, -1), "yyyy-MM-dd");
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select s.store_name name, sum(o.pay_amount) total from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            // pageSize is appended to the SQL text unconditionally.
            sb.append(" group by o.store_id, s.store_name order by total desc limit ").append(dashboardCommonReqVO.getPageSize());
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, String.valueOf(dashboardCommonReqVO.getBrandId()));
            rs = ps.executeQuery();
            // Ranks start at 1 and follow the SQL order. Stores with equal totals still get
            // distinct, consecutive ranks.
            int rankNum = 1;
            while (rs.next()) {
                SaleRankDataCommonResVO vo = new SaleRankDataCommonResVO();
                String name = rs.getString("name");
                BigDecimal total = rs.getBigDecimal("total");
                vo.setRank(rankNum++);
                vo.setName(name);
                vo.setTotal(total.setScale(2, RoundingMode.HALF_UP));
                result.add(vo);
            }
        } catch (SQLException e){
            log.error("StarRocksPatientUtils dashboardSaleYesterdayStoreData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleYesterdayStoreData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleYesterdayStoreData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Returns drugs ranked by yesterday's paid amount for the brand, highest first, with at most
     * pageSize rows.
     */
    @Async
    public Future<List<SaleRankDataCommonResVO>> dashboardSaleYesterdayDrugData(Connection connection, DashboardCommonReqVO dashboardCommonReqVO){
        List<SaleRankDataCommonResVO> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        //昨日合计
        Date now = new Date();
        String timeEnd = DateUtils.formatDate(now, "yyyy-MM-dd");
        String timeStart = DateUtils.formatDate(DateUtils.addDay(now, -1), "yyyy-MM-dd");
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select d.drug_name name, sum(o.pay_amount) total from ps_drug_order o");
            // The join is per detail row, so an order's pay_amount is added once for every
            // matching detail row of the same drug.
            sb.append(" inner join ps_drug_prescription_detail d on d.order_id = o.id and d.status = 1");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            // Rows are grouped by drug id as well as name, so two drugs that share a name stay
            // separate.
            sb.append(" group by d.drug_id, d.drug_name order by total desc limit ").append(dashboardCommonReqVO.getPageSize());
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, String.valueOf(dashboardCommonReqVO.getBrandId()));
            rs = ps.executeQuery();
            int rankNum = 1;
            while (rs.next()) {
                SaleRankDataCommonResVO vo = new SaleRankDataCommonResVO();
                String name = rs.getString("name");
                BigDecimal total = rs.getBigDecimal("total");
                vo.setRank(rankNum++);
                vo.setName(name);
                vo.setTotal(total.setScale(2, RoundingMode.HALF_UP));
                result.add(vo);
            }
        } catch (SQLException e){
            log.error("StarRocksPatientUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Returns level-3 organisations ranked by yesterday's paid amount for the brand. The row count
     * is unlimited when pageSize is null.
     */
    @Async
    public Future<List<SaleRankDataCommonResVO>> dashboardSaleYesterdayOrgData(Connection connection, DashboardCommonReqVO dashboardCommonReqVO){
        List<SaleRankDataCommonResVO> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        //昨日合计
        Date now = new Date();
        String timeEnd = DateUtils.formatDate(now, "yyyy-MM-dd");
        String timeStart = DateUtils.formatDate(DateUtils.addDay(now, -1), "yyyy-MM-dd");
        try {
            StringBuffer sb = new StringBuffer();
            // org_id is read as a comma-separated list, and the third element becomes the grouping
            // key.
            sb.append("select split_part(r.org_id, ',', 3) orgId, og.org_name name, sum(o.pay_amount) total from ps_drug_order o");
            sb.append(" inner join ps_patient_org_store_reg r on r.store_id = o.store_id and r.status = 1");
            // An organisation matches when its id appears anywhere inside the registration's
            // org_id text.
            sb.append(" inner join ps_patient_org og on r.org_id like concat('%',og.id,'%') and og.status = 1");
            // Only level-3 organisations are kept, which lines up with taking the third element of
            // org_id.
            sb.append(" where o.status = 1 and og.level = 3 and og.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            sb.append(" group by orgId, og.org_name order by total desc");
            // This is the only ranking query that allows a null pageSize, which means no LIMIT.
            if (Objects.nonNull(dashboardCommonReqVO.getPageSize())) {
                sb.append(" limit ").append(dashboardCommonReqVO.getPageSize());
            }
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, String.valueOf(dashboardCommonReqVO.getBrandId()));
            rs = ps.executeQuery();
            int rankNum = 1;
            while (rs.next()) {
                SaleRankDataCommonResVO vo = new SaleRankDataCommonResVO();
                String name = rs.getString("name");
                BigDecimal total = rs.getBigDecimal("total");
                vo.setRank(rankNum++);
                vo.setName(name);
                vo.setTotal(total.setScale(2, RoundingMode.HALF_UP));
                result.add(vo);
            }
        } catch (SQLException e){
            log.error("StarRocksPatientUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

}
