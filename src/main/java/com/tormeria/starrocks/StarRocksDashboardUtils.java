package com.tormeria.starrocks;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.dashboard.PatientDataResVo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

/**
 * Dashboard counters for one pharmaceutical company, selected by brandId, each returned through a
 * Future. No method here closes the Connection, so the caller owns it and must keep it open until
 * the Future completes.
 */
@Component
public class StarRocksDashboardUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);

    /**
     * 获取企业工作台患者数等数据
     *
     * @param connection
     * @param brandId
     * @return
     */
    @Async
    public Future<PatientDataResVo> dashboardPatientData(Connection connection, String brandId, String timeNowParam, String timeLastParam) {
        // The blocks must keep this order because later ones read values set by earlier ones. The
        // last-month ratios need the current-month counts, and the final share needs both
        // current-month figures. Any SQLException is logged and the partly filled result is still
        // returned.
        PatientDataResVo result = new PatientDataResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql;
        try {
            StringBuffer sb = new StringBuffer();
            // 企业配药患者数
            {
                // Counts all registered patients with no time limit, unlike the monthly counts
                // below.
                sb.append("select count(1) result from ps_patient_split_info p");
                sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
                sb.append(" where p.status = 1");
                sb.append(" and r.pharmaceutical_company_id = ?");
                querySql = sb.toString();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    result.setServicePatients(count);
                }
            }
            // 本月配药单量
            {
                sb = new StringBuffer();
                sb.append("select count(1) result from ps_drug_prescription p");
                sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
                sb.append(" where p.status = 1");
                sb.append(" and s.pharmaceutical_company_id = ?");
                // This is a strict greater-than, so a row created exactly at timeNowParam is not
                // counted here. Because the last-month queries use a strict less-than, such a row
                // falls in neither window.
                sb.append(" and p.create_time > ?");
                querySql = sb.toString();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                ps.setString(2, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    result.setMonthsOrders(count);
                }
            }
            // 本月配药患者数
            {
                sb = new StringBuffer();
                sb.append("select count(distinct p.patient_id) result from ps_drug_prescription p");
                sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
                sb.append(" where p.status = 1");
                sb.append(" and s.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                querySql = sb.toString();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                ps.setString(2, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    result.setMonthsServicePatients(count);
                }
            }
            // 上月配药患者数
            {
                sb = new StringBuffer();
                sb.append("select count(distinct p.patient_id) result from ps_drug_prescription p");
                sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
                sb.append(" where p.status = 1");
                sb.append(" and s.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                // The last-month window runs from timeLastParam to timeNowParam, with both ends
                // exclusive.
                sb.append(" and p.create_time < ?");
                querySql = sb.toString();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                ps.setString(2, timeLastParam);
                ps.setString(3, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    // With no patients last month the ratio is left unset, which avoids dividing
                    // by zero.
                    if (!Objects.equals(count, 0)) {
                        BigDecimal curr = new BigDecimal(result.getMonthsServicePatients());
                        BigDecimal last = new BigDecimal(count);
                        BigDecimal diff = curr.subtract(last);
                        // Month-over-month change in percent. It is rounded to two decimals before
                        // multiplying, so it always comes out as a whole number. Example: 15 now
                        // and 12 last month gives 3/12 = 0.25, so 25. Another: 5 now and 8 last
                        // month gives -0.375, rounded to -0.38, so -38.
                        BigDecimal rate = diff.divide(last, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                        result.setServicePatientsRatio(rate.intValue());
                    }
                }
            }
            // 新增患者数累计
            {
                sb = new StringBuffer();
                sb.append("select count(1) result from ps_patient_split_info p");
                sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
                sb.append(" where p.status = 1");
                sb.append(" and r.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                querySql = sb.toString();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                ps.setString(2, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    result.setMonthsNewPatients(count);
                }
            }
            // 上月新增患者数累计
            {
                sb = new StringBuffer();
                sb.append("select count(1) result from ps_patient_split_info p");
                sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
                sb.append(" where p.status = 1");
                sb.append(" and r.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                sb.append(" and p.create_time < ?");
                querySql = sb.toString();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                ps.setString(2, timeLastParam);
                ps.setString(3, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    // Uses the same zero guard and percentage rule as the service-patient ratio
                    // above.
                    if (!Objects.equals(count, 0)) {
                        BigDecimal curr = new BigDecimal(result.getMonthsNewPatients());
                        BigDecimal last = new BigDecimal(count);
                        BigDecimal diff = curr.subtract(last);
                        BigDecimal rate = diff.divide(last, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                        result.setNewPatientsRatio(rate.intValue());
                    }
                }
            }
            // 新增患者数累计占比
            if (!Objects.equals(result.getMonthsServicePatients(), 0)) {
                BigDecimal ser = new BigDecimal(result.getMonthsServicePatients());
                BigDecimal np = new BigDecimal(result.getMonthsNewPatients());
                BigDecimal rate = np.divide(ser, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                result.setNewPatientsServiceRatio(rate.intValue());
            }

        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 工作台获取男女患者数量
     *
     * @param connection
     * @param brandId
     * @return
     */
    @Async
    public Future<Map> dashboardPatientSex(Connection connection, String brandId) {
        Map result = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The aggregate returns exactly one row. If no patient matches, SUM yields NULL and
            // getInt reads it as 0. Sex values other than '1' and '2' are counted in neither
            // column.
            sb.append("select SUM(CASE p.patient_sex WHEN '1' THEN 1 ELSE 0 END) AS '1',");
            sb.append(" SUM(CASE p.patient_sex WHEN '2' THEN 1 ELSE 0 END) AS '2'");
            sb.append(" from ps_patient_split_info p");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
            sb.append(" where p.status = 1 and p.patient_sex is not null");
            sb.append(" and r.pharmaceutical_company_id = ?");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer count1 = rs.getInt("1");
                Integer count2 = rs.getInt("2");
                // The map keys are the Integers 1 and 2, not the string column labels.
                result.put(1, count1);
                result.put(2, count2);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardPatientSex: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientSex: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardPatientSex: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 获取患者年龄段分布
     *
     * @param connection
     * @param brandId
     * @return
     */
    @Async
    public Future<Map> dashboardPatientAge(Connection connection, String brandId) {
        Map result = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The cutoffs start from today's date and step back cumulatively, each add continuing
            // from the previous one. This gives 18, 30, 40, 50 and 60 years ago.
            Date now = DateUtils.parseYMDDate(new Date());
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.add(Calendar.YEAR,-18);
            String under18 = DateUtils.formatDate(c.getTime());
            // 18 + 12 = 30 years before today.
            c.add(Calendar.YEAR,-12);
            String under30 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR,-10);
            String under40 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR,-10);
            String under50 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR,-10);
            String under60 = DateUtils.formatDate(c.getTime());
            StringBuffer sb = new StringBuffer();
            // CASE 1 WHEN cond yields 1 only when cond is true. Each band's lower bound is
            // inclusive, so a birthday exactly on a cutoff lands in the younger band. A patient
            // turning 18 today counts as under18, and one turning 30 today counts in 18-30.
            sb.append("select ");
            // 18岁以内
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday >= '"+under18+"' THEN 1 ELSE 0 END) AS 'under18',");
            // 18~30
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '"+under18+"' and p.patient_birthday >= '"+under30+"' THEN 1 ELSE 0 END) AS '18-30',");
            // 30~40
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '"+under30+"' and p.patient_birthday >= '"+under40+"' THEN 1 ELSE 0 END) AS '30-40',");
            // 40~50
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '"+under40+"' and p.patient_birthday >= '"+under50+"' THEN 1 ELSE 0 END) AS '40-50',");
            // 50~60
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '"+under50+"' and p.patient_birthday >= '"+under60+"' THEN 1 ELSE 0 END) AS '50-60',");
            // 大于60
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '"+under60+"' THEN 1 ELSE 0 END) AS 'after60'");
            sb.append(" from ps_patient_split_info p");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
            // Patients without a birthday fall in no band, so the six counts add up to the
            // patients whose birthday is known.
            sb.append(" where p.status = 1 and p.patient_birthday is not null");
            sb.append(" and r.pharmaceutical_company_id = ?");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                // SUM over no rows is NULL, which getInt reads as 0.
                Integer count1 = rs.getInt("under18");
                Integer count2 = rs.getInt("18-30");
                Integer count3 = rs.getInt("30-40");
                Integer count4 = rs.getInt("40-50");
                Integer count5 = rs.getInt("50-60");
                Integer count6 = rs.getInt("after60");
                result.put("under18", count1);
                result.put("18-30", count2);
                result.put("30-40", count3);
                result.put("40-50", count4);
                result.put("50-60", count5);
                result.put("after60", count6);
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
