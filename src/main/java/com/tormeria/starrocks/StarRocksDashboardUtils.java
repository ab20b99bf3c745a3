/*
 * Runs dashboard reporting queries over patients, prescriptions, orders, follow-up tasks, members
 * and test records through a JDBC Connection that each public method receives, and maps the rows
 * into response objects, maps or lists wrapped in an AsyncResult. Each public method builds its
 * SQL in a StringBuffer, directly or through a private builder, and runs its queries one after
 * another on a single PreparedStatement variable, so later steps such as period ratios read fields
 * that earlier steps set. Private helpers supply day windows, MM-dd chart axes, zero-filled series
 * and reusable SQL builders. All public methods but one are @Async, SQLExceptions are logged and
 * swallowed, and the connection is never closed here.
 */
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
import com.tormeria.common.execption.BusinessException;
import com.tormeria.dto.dashboard.EChartDataResDTO;
import com.tormeria.dto.dashboard.EchartsResponseDTO;
import com.tormeria.vo.dashboard.DashboardCommonReqVO;
import com.tormeria.vo.dashboard.DashboardDtpDrugReqVO;
import com.tormeria.vo.dashboard.DtpDrugResVO;
import com.tormeria.vo.dashboard.HospitalPresResVO;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import com.tormeria.vo.dashboard.SaleDataResVo;
import com.tormeria.vo.dashboard.SaleRankDataCommonResVO;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.dashboard.AvgGrossMarginPerStoreResVo;
import com.tormeria.vo.dashboard.DtoAnalysisReqVo;
import com.tormeria.vo.dashboard.DtoAnalysisResVo;
import com.tormeria.vo.dashboard.FollowTaskDataResVo;
import com.tormeria.vo.dashboard.ShopTransactAnalysisRes;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import com.tormeria.vo.dashboard.AverageSalesRevenueOfStoreResVo;
import com.tormeria.vo.dashboard.MonthlySalesDataByCategoryResVo;
import com.tormeria.vo.dashboard.TopTenBestSellingDrugResVo;
import com.tormeria.vo.dashboard.ConsumerPerStoreRatioResVo;
import com.tormeria.vo.dashboard.MemberConsumptionConversionDataResVo;
import com.tormeria.utils.DateHelper;
import com.tormeria.vo.dashboard.ChronicDiseaseMembersResVo;
import com.tormeria.vo.dashboard.MemberTransactionAnalysis;

@Component
public class StarRocksDashboardUtils {
    /**
     * Receives the message and stack trace from every catch block, and the built SQL text from
     * avgNewMembersPerStoreThisMonth at info level.
     */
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
        // Runs six count queries in a fixed order and then derives one share. The previous-period
        // blocks and the final share divide by counts that earlier blocks stored in result, so the
        // blocks cannot be reordered. timeNowParam opens the current period and timeLastParam the
        // previous one; both are bound as text and compared with create_time, and the current
        // period has no upper bound.
        PatientDataResVo result = new PatientDataResVo();
        // ps and rs are reassigned by every block; each block closes the previous statement first,
        // and the finally block sees only the last pair.
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql;
        try {
            StringBuffer sb = new StringBuffer();
            // 企业配药患者数
            {
                // Counts every distinct patient with a status-1, patient_type 1 registration at
                // the brand's company, with no time filter, so this is an all-time total; DISTINCT
                // keeps a patient registered at several stores at one.
                sb.append("select count(distinct p.id) result from ps_patient_split_info p");
                sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
                sb.append(" where p.status = 1");
                sb.append(" and r.pharmaceutical_company_id = ?");
                querySql = sb.toString();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                rs = ps.executeQuery();
                // A COUNT without GROUP BY returns exactly one row, so the loop body runs once and
                // the setter always receives a number, 0 when nothing matches.
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    result.setServicePatients(count);
                }
            }
            // 本月配药单量
            {
                // Counts prescription rows, not patients, created strictly after timeNowParam; the
                // join to ps_patient_store is what scopes prescriptions to the company and to
                // status-1 stores.
                sb = new StringBuffer();
                sb.append("select count(1) result from ps_drug_prescription p");
                sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
                sb.append(" where p.status = 1");
                sb.append(" and s.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                querySql = sb.toString();
                // Closing the old statement before reassigning ps also closes its open result set;
                // without it every statement but the last would stay open, because the finally
                // block only sees the final one.
                ps.close();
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
                // Same window as the order count, but counting distinct patient_id; the next block
                // uses this stored value as its current figure.
                sb.append("select count(distinct p.patient_id) result from ps_drug_prescription p");
                sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
                sb.append(" where p.status = 1");
                sb.append(" and s.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                querySql = sb.toString();
                ps.close();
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
                // The previous period is open at both ends, after timeLastParam and before
                // timeNowParam, while the current period starts after timeNowParam, so a row
                // created exactly at timeNowParam falls into neither period.
                sb.append(" and p.create_time < ?");
                querySql = sb.toString();
                ps.close();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                // Placeholders are bound in text order: brand id, then the lower bound
                // timeLastParam, then the upper bound timeNowParam.
                ps.setString(2, timeLastParam);
                ps.setString(3, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    // A previous count of 0 skips the ratio, which avoids dividing by zero and
                    // leaves servicePatientsRatio as the new PatientDataResVo holds it.
                    if (!Objects.equals(count, 0)) {
                        BigDecimal curr = new BigDecimal(result.getMonthsServicePatients());
                        BigDecimal last = new BigDecimal(count);
                        BigDecimal diff = curr.subtract(last);
                        // The quotient is rounded to two places before multiplying by 100, so the
                        // ratio is a whole percent: 30 patients now against 25 before gives 5 / 25
                        // = 0.20, stored as 20, and 2 against 3 gives -0.33, stored as -33.
                        BigDecimal rate = diff.divide(last, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                        result.setServicePatientsRatio(rate.intValue());
                    }
                }
            }
            // 新增患者数累计
            {
                sb = new StringBuffer();
                // New patients are split-info records created after timeNowParam that have a
                // status-1, patient_type 1 registration at the company; the count is stored for
                // the ratio and the share that follow.
                sb.append("select count(distinct p.id) result from ps_patient_split_info p");
                sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
                sb.append(" where p.status = 1");
                sb.append(" and r.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                querySql = sb.toString();
                ps.close();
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
                sb.append("select count(distinct p.id) result from ps_patient_split_info p");
                sb.append(" inner join ps_patient_store_reg r on r.patient_id = p.id and r.status = 1 and r.patient_type = 1");
                sb.append(" where p.status = 1");
                sb.append(" and r.pharmaceutical_company_id = ?");
                sb.append(" and p.create_time > ?");
                sb.append(" and p.create_time < ?");
                querySql = sb.toString();
                ps.close();
                ps = connection.prepareStatement(querySql);
                ps.setString(1, brandId);
                ps.setString(2, timeLastParam);
                // Same binding order as the previous-period prescribing count: brand,
                // timeLastParam, timeNowParam.
                ps.setString(3, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer count = rs.getInt("result");
                    // As above, a previous count of 0 leaves newPatientsRatio unset.
                    if (!Objects.equals(count, 0)) {
                        BigDecimal curr = new BigDecimal(result.getMonthsNewPatients());
                        BigDecimal last = new BigDecimal(count);
                        BigDecimal diff = curr.subtract(last);
                        // Example: 12 new patients now against 8 before gives 4 / 8 = 0.50, stored
                        // as 50.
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
            // Any SQLException from the blocks above ends up here; the future still completes
            // normally, carrying every field set before the failure and whatever the result object
            // holds for the rest.
            log.error("StarRocksDashboardUtils dashboardPatientData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                // The statement is closed before the result set; under JDBC closing a statement
                // also closes its current result set, and closing a result set that is already
                // closed has no effect.
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        // AsyncResult is a Future that is already complete; when the call went through the Spring
        // proxy, the caller's Future completes with this value.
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
        // The map uses the Integer keys 1 and 2, not strings, so callers must look values up with
        // Integer keys.
        Map result = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // Each SUM adds 1 for a row whose patient_sex equals the text 1 or the text 2; any
            // other value adds to neither column. The quoted aliases are the column labels the
            // loop reads back.
            sb.append("select SUM(CASE p.patient_sex WHEN '1' THEN 1 ELSE 0 END) AS '1',");
            sb.append(" SUM(CASE p.patient_sex WHEN '2' THEN 1 ELSE 0 END) AS '2'");
            sb.append(" from ps_patient_split_info p");
            // One row per patient and company, so a patient registered in several stores counts once.
            sb.append(" inner join (select distinct patient_id, pharmaceutical_company_id from ps_patient_store_reg where status = 1 and patient_type = 1) r on r.patient_id = p.id");
            // Rows with a null sex are dropped before summing; when no patient matches, SUM yields
            // NULL, which getInt reads as 0, so both keys then hold 0.
            sb.append(" where p.status = 1 and p.patient_sex is not null");
            sb.append(" and r.pharmaceutical_company_id = ?");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            // The aggregate returns one row, so each key is put exactly once.
            while (rs.next()) {
                Integer count1 = rs.getInt("1");
                Integer count2 = rs.getInt("2");
                result.put(1, count1);
                result.put(2, count2);
            }
        } catch (SQLException e) {
            // A failure before the row is read leaves the map empty, so callers must cope with
            // both keys missing.
            log.error("StarRocksDashboardUtils dashboardPatientSex: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientSex: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientSex: ", e.getMessage());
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
        // Keys are the same strings as the SQL column aliases, from under18 to after60.
        Map result = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The boundaries start from the value DateUtils.parseYMDDate returns for the current
            // time, and each later c.add builds on the previous one.
            Date now = DateUtils.parseYMDDate(new Date());
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.add(Calendar.YEAR,-18);
            String under18 = DateUtils.formatDate(c.getTime());
            // The offsets are cumulative: 18 years, then 12 more for 30, then 10 more each for 40,
            // 50 and 60 years before the start date.
            c.add(Calendar.YEAR,-12);
            String under30 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR,-10);
            String under40 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR,-10);
            String under50 = DateUtils.formatDate(c.getTime());
            c.add(Calendar.YEAR,-10);
            String under60 = DateUtils.formatDate(c.getTime());
            StringBuffer sb = new StringBuffer();
            // Each column uses a simple CASE that compares the constant 1 with a boolean
            // condition, so a true condition contributes 1. Every band includes its older boundary
            // and excludes the younger one, so a birthday equal to the under18 boundary counts in
            // under18 and one equal to the under30 boundary counts in 18-30. The boundary strings
            // are written into the SQL as literals.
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
            // Only split-info records are counted, restricted to patients registered with the
            // company through the distinct registration subquery.
            sb.append(" from ps_patient_split_info p");
            // One row per patient and company, as in dashboardPatientSex.
            sb.append(" inner join (select distinct patient_id, pharmaceutical_company_id from ps_patient_store_reg where status = 1 and patient_type = 1) r on r.patient_id = p.id");
            // Null birthdays are excluded; for the rest the six bands are disjoint and together
            // cover every date, so the six counts add up to the patients counted.
            sb.append(" where p.status = 1 and p.patient_birthday is not null");
            sb.append(" and r.pharmaceutical_company_id = ?");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            // One aggregate row arrives; SUM over no rows is NULL and getInt reads it as 0, so
            // each band is 0 when no patient matches.
            while (rs.next()) {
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
            // A failure leaves the map empty, as in dashboardPatientSex.
            log.error("StarRocksDashboardUtils dashboardPatientAge: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientAge: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientAge: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }


    /**
     * Asynchronous StarRocks queries for dashboard figures (patient indications, hospital
     * prescriptions and drug sales), along with date-range and chart-data helpers.
     */


    /**
     * 获取患者疾病分布 (限定药企品牌id)
     * @param brandId
     * @return
     */
    @Async
    public Future<Map> dashboardPatientIndication(Connection connection, String brandId) {
        // Keys are the ten disease names of the ICD patterns; each value is counted on its own, so
        // a patient with several matching diagnoses appears under several keys and the values need
        // not add up to a patient total.
        Map result = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select ");
            // Each scalar subquery counts distinct patients with a status-1, patient_type 1 ICD
            // registration whose icd_id belongs to a status-1 ps_icd_item whose name contains the
            // pattern, and who also have a status-1, patient_type 1 registration at the company.
            // DISTINCT keeps a patient with several stores or several matching ICD items at one.
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%肺癌%' and status = 1)) as feiai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%胃癌%' and status = 1)) as weiai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%食管癌%' and status = 1)) as shiguanai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%肝癌%' and status = 1)) as ganai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%乳腺癌%' and status = 1)) as ruxianai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%肠癌%' and status = 1)) as changai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%子宫颈癌%' and status = 1)) as zigongjingai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%白血病%' and status = 1)) as baixuebing,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%淋巴癌%' and status = 1)) as linbaai,");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            sb.append(" (select id from ps_icd_item where icd_name like '%鼻咽癌%' and status = 1)) as biyanai");
            // Selecting from dual gives exactly one row that holds all ten subquery results.
            sb.append(" from dual");
            String querySql = sb.toString();
            // The SQL holds exactly ten placeholders, one per subquery, in the order the loop
            // binds them; adding or removing a subquery means changing the loop bound to match.
            ps = connection.prepareStatement(querySql);
            //每个子查询各绑定一次品牌id
            for (int index = 1; index <= 10; index++) {
                ps.setString(index, brandId);
            }
            rs = ps.executeQuery();
            // The loop reads the one row; a subquery that matches nothing yields COUNT 0.
            while (rs.next()) {
                Integer count1 = rs.getInt("feiai");
                Integer count2 = rs.getInt("weiai");
                Integer count3 = rs.getInt("shiguanai");
                Integer count4 = rs.getInt("ganai");
                Integer count5 = rs.getInt("ruxianai");
                Integer count6 = rs.getInt("changai");
                Integer count7 = rs.getInt("zigongjingai");
                Integer count8 = rs.getInt("baixuebing");
                Integer count9 = rs.getInt("linbaai");
                Integer count10 = rs.getInt("biyanai");
                result.put("肺癌", count1);
                result.put("胃癌", count2);
                result.put("食管癌", count3);
                result.put("肝癌", count4);
                result.put("乳腺癌", count5);
                result.put("肠癌", count6);
                result.put("子宫颈癌", count7);
                result.put("白血病", count8);
                result.put("淋巴癌", count9);
                result.put("鼻咽癌", count10);
            }
        } catch (SQLException e) {
            // A failure leaves the map empty, since all ten keys are put in the single row read.
            log.error("StarRocksDashboardUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardPatientIndication: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 设置开始 结束时间
     * @param queryType
     * @return
     */
    private Map<String, String> setStartAndEnd(Integer queryType) {
        // Returns a map with keys start and end for a day window that callers use as start
        // inclusive and end exclusive. Type 3 gives six days back to tomorrow, seven days ending
        // with today; type 4 gives 29 days back to tomorrow, thirty days. Any other type throws
        // BusinessException, and because callers compute the window before their try block, that
        // exception leaves the calling method instead of being logged.
        String start;
        String end;
        switch (queryType) {
            case 3:
                // dashboardDtpDrugSaleOrPatientCount parses these strings back with the pattern
                // yyyy-MM-dd, so DateUtils.formatDate's output and that pattern must stay
                // compatible.
                start = DateUtils.formatDate(DateUtils.addDay(new Date(), -6));
                end = DateUtils.formatDate(DateUtils.addDay(new Date(), 1));
                break;
            case 4:
                start = DateUtils.formatDate(DateUtils.addDay(new Date(), -29));
                end = DateUtils.formatDate(DateUtils.addDay(new Date(), 1));
                break;
            default:
                throw new BusinessException("参数错误");
        }
        Map<String, String> result = new HashMap<>();
        result.put("start", start);
        result.put("end", end);
        return result;
    }

    /**
     * 获取处方量排名医院 （限定药企品牌id）
     * @param dashboardCommonReqVO
     * @return
     */
    @Async
    public Future<List<HospitalPresResVO>> dashboardHospitalPresData(Connection connection, DashboardCommonReqVO dashboardCommonReqVO) {
        // Ranks hospitals by their number of prescriptions in the query-type window, highest
        // first, at status-1 stores of the company; the list holds at most pageSize entries.
        List<HospitalPresResVO> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Computed outside the try, so an unsupported queryType throws BusinessException from this
        // method rather than producing an empty list.
        Map<String, String> timeParams = setStartAndEnd(dashboardCommonReqVO.getQueryType());
        String start = timeParams.get("start");
        String end = timeParams.get("end");
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select ");
            // Grouping is by the hospital name text stored on each prescription, not by an id;
            // presCount is the number of prescription rows per name.
            sb.append(" p.pres_hospital_name hospitalName, count(1) presCount");
            sb.append(" from ps_drug_prescription p");
            sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
            sb.append(" where p.status = 1 and s.pharmaceutical_company_id = ?");
            // The window applies to prescription_input_time, start inclusive and end exclusive,
            // matching setStartAndEnd.
            sb.append(" and p.prescription_input_time  >= ?");
            sb.append(" and p.prescription_input_time < ?");
            // The limit is taken from pageSize, so the list length never exceeds it.
            sb.append(" group by p.pres_hospital_name order by presCount desc limit ").append(dashboardCommonReqVO.getPageSize());
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // setObject lets the driver choose the SQL type from the brand id's Java type.
            ps.setObject(1, dashboardCommonReqVO.getBrandId());
            ps.setString(2, start);
            ps.setString(3, end);
            rs = ps.executeQuery();
            //数据已按处方量排序，直接按顺序排名
            int rankNum = 1;
            // Ranks are assigned 1, 2, 3 in result order, so two hospitals with equal counts still
            // get different ranks.
            while (rs.next()) {
                HospitalPresResVO dto = new HospitalPresResVO();
                String hospitalName = rs.getString("hospitalName");
                Integer presCount = rs.getInt("presCount");
                dto.setRank(rankNum++);
                dto.setHospitalName(hospitalName);
                dto.setPresCount(presCount);
                result.add(dto);
            }
        } catch (SQLException e) {
            // A failure returns the list with the hospitals read so far, possibly empty.
            log.error("StarRocksDashboardUtils dashboardHospitalPresData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardHospitalPresData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardHospitalPresData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 获取用药销售额排名药品 （限定药企品牌id）
     * @param dashboardCommonReqVO
     * @return
     */
    @Async
    public Future<List<DtpDrugResVO>> dashboardDtpDrugData(Connection connection, DashboardCommonReqVO dashboardCommonReqVO) {
        // Ranks drugs by the summed total_price of status-1 detail lines on status-1 prescriptions
        // at status-1 stores of the company within the window, highest first, at most pageSize
        // rows. The list order is the ranking; no rank number is set on the entries.
        List<DtpDrugResVO> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, String> timeParams = setStartAndEnd(dashboardCommonReqVO.getQueryType());
        String start = timeParams.get("start");
        String end = timeParams.get("end");
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select ");
            sb.append(" d.drug_id drugId, d.drug_name drugName, sum(d.total_price) price");
            sb.append(" from ps_drug_prescription_detail d");
            sb.append(" inner join ps_drug_prescription p on d.main_id = p.id");
            sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
            sb.append(" where p.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and d.status = 1 and p.status = 1");
            sb.append(" and p.prescription_input_time  >= ?");
            sb.append(" and p.prescription_input_time < ?");
            // Grouping by both drug_id and drug_name gives one row per id and name pair.
            sb.append(" group by d.drug_id, d.drug_name order by price desc limit ").append(dashboardCommonReqVO.getPageSize());
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setObject(1, dashboardCommonReqVO.getBrandId());
            ps.setString(2, start);
            ps.setString(3, end);
            rs = ps.executeQuery();
            while (rs.next()) {
                DtpDrugResVO dto = new DtpDrugResVO();
                String drugId = rs.getString("drugId");
                String drugName = rs.getString("drugName");
                BigDecimal price = rs.getBigDecimal("price");
                dto.setDrugId(drugId);
                dto.setDrugName(drugName);
                // Totals are rounded to two places with HALF_UP, so 123.455 becomes 123.46.
                dto.setTotalPrice(price.setScale(2, RoundingMode.HALF_UP));
                result.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils dashboardDtpDrugData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardDtpDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardDtpDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }



    /**
     * 组合X轴数据，并按照天数据进行组合
     * 组合X轴也只取月份-日进行组合 MM-dd
     * @param start
     * @param end
     * @return
     * @throws Exception
     */
    private List<String> combineXAxisByTime(Date start, Date end) throws Exception {
        // Builds one MM-dd label per day from start up to but not including end; a start six days
        // before today and an end of tomorrow yield seven labels ending with today. A null date
        // throws a plain Exception, and a start not before end yields an empty list.
        if (Objects.isNull(start) || Objects.isNull(end)) throw new Exception("参数错误");
        List<String> xAxis = new ArrayList<>();
        while (start.getTime() < end.getTime()) {
            // The MM-dd labels must equal the '%m-%d' strings the chart query returns, because
            // organizeEChartData matches them by string equality.
            xAxis.add(DateUtils.formatDate(start, "MM-dd"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            // Adding 1 to DAY_OF_WEEK moves the date forward one day, as adding to DATE does,
            // rolling over month and year ends; the local start is replaced on each pass and the
            // caller's Date object is not changed.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            start = calendar.getTime();
        }
        return xAxis;
    }

    /**
     * 组合x轴 一个x轴对应一个数值，没有数值的定值为0
     * 以x轴为基准，与查询数据进行匹配
     * @param xAxis
     * @param data
     * @return
     */
    private EchartsResponseDTO organizeEChartData(List<String> xAxis, List<EChartDataResDTO> data) {
        // Returns one series value per x-axis label, in label order, taking the queried value for
        // a matching time and 0 for a day without data. Example: three labels with data only for
        // the second, valued 7, give the series 0, 7, 0. Data for a time not on the axis is
        // ignored.
        EchartsResponseDTO responseDTO = new EchartsResponseDTO();
        responseDTO.setXAxis(xAxis);
        // Collectors.toMap throws IllegalStateException on a repeated time key and fails on a null
        // value; the caller groups by day and reads values with getInt, which keeps keys unique
        // and values non-null.
        Map<String, Integer> dataMap = data.stream().collect(Collectors.toMap(EChartDataResDTO::getTime, EChartDataResDTO::getValue));
        List<Integer> values = new ArrayList<>();
        for (String time : xAxis) {
            Integer currValue = dataMap.get(time);
            if (Objects.isNull(currValue)) {
                values.add(0);
                continue;
            }
            values.add(currValue);
        }
        responseDTO.setSeries(values);
        return responseDTO;
    }

    /**
     * 药品销量、患者量折线图
     * @param dashboardDtpDrugReqVO
     * @return
     */
    @Async
    public Future<EchartsResponseDTO> dashboardDtpDrugSaleOrPatientCount(Connection connection, DashboardDtpDrugReqVO dashboardDtpDrugReqVO) throws Exception {
        // Produces a daily chart for one drug over the query-type window: the x axis is built from
        // the window before any query, and the series is then matched to it. setStartAndEnd and
        // combineXAxisByTime run outside the try, so their exceptions leave this method, which
        // declares throws Exception; an SQLException instead returns a result that has the axis
        // but no series.
        EchartsResponseDTO result = new EchartsResponseDTO();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, String> timeParams = setStartAndEnd(dashboardDtpDrugReqVO.getQueryType());
        String start = timeParams.get("start");
        String end = timeParams.get("end");
        //组合X轴数据，并按照天数据进行组合
        result.setXAxis(combineXAxisByTime(DateUtils.parseDate(start, "yyyy-MM-dd"), DateUtils.parseDate(end, "yyyy-MM-dd")));
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select ");
            // The day is formatted as '%m-%d' so that it equals the MM-dd labels built above.
            sb.append(" date_format(p.prescription_input_time, '%m-%d') as time,");
            // patientOrSale 1 selects the summed detail amount; any other value, including null
            // since Objects.equals accepts it, selects the count of distinct patients per day.
            if (Objects.equals(dashboardDtpDrugReqVO.getPatientOrSale(), 1)) {
                sb.append(" sum(d.amount) value");
            } else {
                sb.append(" count(distinct p.patient_id) value");
            }
            sb.append(" from ps_drug_prescription_detail d");
            sb.append(" inner join ps_drug_prescription p on d.main_id = p.id");
            // No company or store filter applies here; rows are limited only by status, window and
            // drug id.
            sb.append(" where d.status = 1 and p.status = 1");
            sb.append(" and p.prescription_input_time  >= ?");
            sb.append(" and p.prescription_input_time < ?");
            sb.append(" and d.drug_id = ?");
            sb.append(" group by time");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, start);
            ps.setString(2, end);
            ps.setObject(3, dashboardDtpDrugReqVO.getDrugId());
            rs = ps.executeQuery();
            // Holds one entry per day that had data; days without rows are filled with 0 by
            // organizeEChartData.
            List<EChartDataResDTO> list = new ArrayList<>();
            while (rs.next()) {
                EChartDataResDTO dto = new EChartDataResDTO();
                String time = rs.getString("time");
                // getInt reads the sum or count as an int, and a NULL sum as 0.
                Integer value = rs.getInt("value");
                dto.setTime(time);
                dto.setValue(value);
                list.add(dto);
            }
            //组合x轴的值，无数据的天数定义为0
            result = organizeEChartData(result.getXAxis(), list);
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils dashboardDtpDrugSaleOrPatientCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardDtpDrugSaleOrPatientCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardDtpDrugSaleOrPatientCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }


    /**
     * 看板纯查询 - 占比、数量、金额等
     */


    @Async
    public Future<Map> dashboardDtpDrugPatientSex(Connection connection, DashboardDtpDrugReqVO dashboardDtpDrugReqVO){
        // Returns a map with the Integer keys 1 and 2 for the two sex codes, over the query-type
        // window and one drug.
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
            // Each prescription row adds 1 for its patient_sex, so a patient with several
            // prescriptions for the drug is counted once per prescription.
            sb.append("select SUM(CASE p.patient_sex WHEN '1' THEN 1 ELSE 0 END) AS '1',");
            sb.append(" SUM(CASE p.patient_sex WHEN '2' THEN 1 ELSE 0 END) AS '2'");
            sb.append(" from ps_drug_prescription p");
            sb.append(" where p.status = 1");
            // The window dates are written into the SQL as literals, while the drug id is bound as
            // the only parameter.
            sb.append(" and p.prescription_input_time  >= '").append(start).append("'");
            sb.append(" and p.prescription_input_time < '").append(end).append("'");
            // The IN subquery keeps each prescription at one row even when it has several status-1
            // lines for the drug.
            sb.append(" and p.id in (select main_id from ps_drug_prescription_detail where status = 1");
            sb.append(" and drug_id = ?)");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // String.valueOf binds the drug id as text whatever its Java type.
            ps.setString(1, String.valueOf(dashboardDtpDrugReqVO.getDrugId()));
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer count1 = rs.getInt("1");
                Integer count2 = rs.getInt("2");
                result.put(1, count1);
                result.put(2, count2);
            }
        } catch (SQLException e){
            log.error("StarRocksDashboardUtils dashboardDtpDrugPatientSex: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardDtpDrugPatientSex: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardDtpDrugPatientSex: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Fills three totals for the brand, year to date, month to date and yesterday, and two ratios
     * that compare the first two with the same spans one year and one month earlier, using
     * status-1 orders at status-1 stores of the company. Each ratio reads the total stored by the
     * block before it, so the blocks run in this order. Date bounds are written into the SQL as
     * literals, and the brand id is the one bound parameter of each query.
     */
    @Async
    public Future<SaleDataResVo> dashboardSaleData(Connection connection, String brandId){
        SaleDataResVo result = new SaleDataResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            //年度合计
            Date now = new Date();
            // The pattern keeps only the current year and fixes month and day at 01, giving the
            // start of the year as a string.
            String timeParam = DateUtils.formatDate(now, "yyyy-01-01");
            StringBuffer sb = new StringBuffer();
            // Each sum is 0, not NULL, for a period without orders.
            sb.append("select ifnull(sum(o.pay_amount), 0) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            // An order is dated by its pay_time, or by create_time when pay_time is NULL, and must
            // fall strictly after the period's start string.
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeParam).append("'");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            // Thanks to the ifnull in the SQL the single row never carries NULL, so setScale can
            // be called directly; 1234.5 is stored as 1234.50.
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                result.setYearTotal(resultValue.setScale(2, RoundingMode.HALF_UP));
            }

            //年度合计同比
            Date yearStart = DateUtils.parseY_M_DDate(timeParam);
            Calendar c = Calendar.getInstance();
            c.setTime(yearStart);
            c.add(Calendar.YEAR, -1);
            String lastYearStart = DateUtils.formatDate(c.getTime(), "yyyy-MM-dd");
            c.setTime(now);
            c.add(Calendar.YEAR, -1);
            // Adding one day to today-minus-a-year makes the exclusive upper bound include last
            // year's same calendar day, so both spans run from the start of the year through the
            // current day of the year.
            c.add(Calendar.DATE, +1);
            String lastYearCurr = DateUtils.formatDate(c.getTime(), "yyyy-MM-dd");
            sb = new StringBuffer();
            sb.append("select ifnull(sum(o.pay_amount), 0) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(lastYearStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(lastYearCurr).append("'");
            querySql = sb.toString();
            // Closes the year-to-date statement, and with it its result set, before ps is reused
            // for the comparison query.
            ps.close();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                // With no sales last year the ratio is left unset, which avoids dividing by zero.
                if (resultValue.compareTo(new BigDecimal(0)) != 0) {
                    BigDecimal diff = result.getYearTotal().subtract(resultValue);
                    // Example: 120000 this year against 100000 last year gives 20000 / 100000 =
                    // 0.20, stored as 20; a fall to 90000 gives -0.10, stored as -10.
                    BigDecimal rate = diff.divide(resultValue, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setYearTotalRatio(rate.intValue());
                }
            }

            //月度合计
            timeParam = DateUtils.formatDate(now, "yyyy-MM-01");
            sb = new StringBuffer();
            sb.append("select ifnull(sum(o.pay_amount), 0) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeParam).append("'");
            querySql = sb.toString();
            ps.close();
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
            c.add(Calendar.MONTH, -1);
            // First day of last month, the lower bound of the comparison span.
            String monthLast = DateUtils.formatDate(c.getTime(), "yyyy-MM-01");
            // As for the year, the upper bound is today's day last month plus one day, exclusive.
            // A day past the end of the previous month is clamped to its last day, so then the
            // whole previous month is taken.
            c.add(Calendar.DATE, +1);
            String monthLastCurr = DateUtils.formatDate(c.getTime(), "yyyy-MM-dd");
            sb = new StringBuffer();
            // This window covers the previous month up to the same day. It is compared with the
            // current month-to-date total.
            sb.append("select ifnull(sum(o.pay_amount), 0) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(monthLast).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(monthLastCurr).append("'");
            querySql = sb.toString();
            ps.close();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                // Uses the same zero guard as the year ratio above.
                if (resultValue.compareTo(new BigDecimal(0)) != 0) {
                    BigDecimal diff = result.getMonthsTotal().subtract(resultValue);
                    // Example: 33000 this month against 30000 over the same days last month gives
                    // 0.10, stored as 10.
                    BigDecimal rate = diff.divide(resultValue, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setMonthsTotalRatio(rate.intValue());
                }
            }

            //昨日合计
            String timeEnd = DateUtils.formatDate(now, "yyyy-MM-dd");
            // Yesterday's span runs strictly between yesterday's date string and today's; the
            // three ranking methods below use the same bounds.
            String timeStart = DateUtils.formatDate(DateUtils.addDay(now, -1), "yyyy-MM-dd");
            sb = new StringBuffer();
            sb.append("select ifnull(sum(o.pay_amount), 0) result from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            querySql = sb.toString();
            ps.close();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, brandId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal resultValue = rs.getBigDecimal("result");
                // Rounded to two places with HALF_UP like the other totals.
                result.setYesterdayTotal(resultValue.setScale(2, RoundingMode.HALF_UP));
            }
        } catch (SQLException e){
            // A failure leaves the totals and ratios of the failing block and every later block
            // unset, so a ratio can be missing while its total is present.
            log.error("StarRocksDashboardUtils dashboardSaleData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }


    /**
     * Ranks the company's status-1 stores by yesterday's summed pay_amount of status-1 orders,
     * highest first, returning at most pageSize entries numbered 1, 2, 3 in that order.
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
            // A store appears only if it had at least one matching order yesterday.
            sb.append("select s.store_name name, sum(o.pay_amount) total from ps_drug_order o");
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            // Grouping by store id as well as name keeps two stores that share a name as separate
            // rows.
            sb.append(" group by o.store_id, s.store_name order by total desc limit ").append(dashboardCommonReqVO.getPageSize());
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // The brand id is bound as text through String.valueOf.
            ps.setString(1, String.valueOf(dashboardCommonReqVO.getBrandId()));
            rs = ps.executeQuery();
            // Ranks come from position, so equal totals still get different ranks.
            int rankNum = 1;
            while (rs.next()) {
                SaleRankDataCommonResVO vo = new SaleRankDataCommonResVO();
                String name = rs.getString("name");
                BigDecimal total = rs.getBigDecimal("total");
                vo.setRank(rankNum++);
                vo.setName(name);
                // Totals are rounded to two places with HALF_UP.
                vo.setTotal(total.setScale(2, RoundingMode.HALF_UP));
                result.add(vo);
            }
        } catch (SQLException e){
            log.error("StarRocksDashboardUtils dashboardSaleYesterdayStoreData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleYesterdayStoreData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleYesterdayStoreData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Returns drugs ranked by their line amounts in the brand's orders paid yesterday, highest
     * first, with at most pageSize rows.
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
            // Only the drug name is selected while grouping also uses drug_id, so two drugs
            // sharing a name appear as separate rows with the same name.
            sb.append("select d.drug_name name, sum(d.total_price) total from ps_drug_order o");
            // The join is per detail row, and each row adds its own amount, so a drug is credited
            // with its own lines of the order, not with the order's whole pay_amount.
            sb.append(" inner join ps_drug_prescription_detail d on d.order_id = o.id and d.status = 1");
            // The company filter reaches the drug lines through the order's store, which must also
            // have status 1.
            sb.append(" inner join ps_patient_store s on s.id = o.store_id and s.status = 1");
            sb.append(" where o.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            // One row per drug id and name pair, ordered by the summed line totals; the counter
            // below numbers them in that order.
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
            log.error("StarRocksDashboardUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleYesterdayDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Ranks level-3 organisations of the brand by yesterday's order amounts, highest first; orders
     * reach organisations through status-1 store-to-organisation registrations, and pageSize, when
     * given, caps the list.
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
            // split_part takes the third comma-separated element of the registration's org_id list
            // as the grouping key; the Java loop reads only name and total.
            sb.append("select split_part(r.org_id, ',', 3) orgId, og.org_name name, sum(o.pay_amount) total from ps_drug_order o");
            // Each order joins every status-1 registration of its store and then every
            // organisation whose id is in that registration's list, so an order adds its amount to
            // each level-3 organisation it reaches this way.
            sb.append(" inner join ps_patient_org_store_reg r on r.store_id = o.store_id and r.status = 1");
            // An organisation matches when its id is a whole element of the registration's org_id
            // list.
            sb.append(" inner join ps_patient_org og on find_in_set(og.id, r.org_id) > 0 and og.status = 1");
            // Here the company filter sits on the organisation rather than on the store as in the
            // other rankings, and only organisations at level 3 are kept.
            sb.append(" where o.status = 1 and og.level = 3 and og.pharmaceutical_company_id = ?");
            sb.append(" and ifnull(o.pay_time, o.create_time) >'").append(timeStart).append("'");
            sb.append(" and ifnull(o.pay_time, o.create_time) <'").append(timeEnd).append("'");
            sb.append(" group by orgId, og.org_name order by total desc");
            // pageSize is optional here: null leaves the query without a limit, while the store
            // and drug rankings always append one.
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
            // A failure returns the organisations read so far, possibly none.
            log.error("StarRocksDashboardUtils dashboardSaleYesterdayOrgData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleYesterdayOrgData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardSaleYesterdayOrgData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }


    /**
     * Runs the asynchronous dashboard queries against StarRocks.
     */

    /**
     * 仪表盘 - 随访任务数据
     *
     * @param connection    连接
     * @param userDataAuths 权限
     * @param timeNowParam  本期开始时间
     * @param timeLastParam 上期开始时间
     * @return 随访任务数据
     */
    @Async
    public Future<FollowTaskDataResVo> dashboardFollowTaskData(Connection connection, List<UserDataAuthsVO> userDataAuths,
                                                               String timeNowParam, String timeLastParam) {
        // For three task kinds, buildType 3, 12 and 1 in that order, computes the task count, done
        // count and completion rate from timeNowParam onward and, when a rate exists, compares it
        // with the rate from timeLastParam up to timeNowParam. Each kind passes identical
        // arguments to queryFollowTaskSql and bindFollowTaskParams, so placeholders and bound
        // values line up.
        FollowTaskDataResVo result = new FollowTaskDataResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String querySql;
            // 返访完成率
            BigDecimal dropCompletionRate = null;
            // No end bound is passed, so the current period runs from timeNowParam onward.
            querySql = queryFollowTaskSql(3, userDataAuths, timeNowParam, null);
            ps = connection.prepareStatement(querySql);
            // The binder receives the same arguments as the builder, so it binds exactly the
            // placeholders that were written.
            bindFollowTaskParams(ps, userDataAuths, timeNowParam, null);
            rs = ps.executeQuery();
            // The aggregate returns one row; SUM over no tasks is NULL, which getInt reads as 0,
            // so an empty period gives 0 tasks and no rate.
            while (rs.next()) {
                Integer allTask = rs.getInt("allTask");
                Integer done = rs.getInt("done");
                result.setDrop(allTask);
                // Counts are stored even when allTask is 0; only the rate needs a non-zero total.
                result.setDropDone(done);
                if (!Objects.equals(allTask, 0)) {
                    BigDecimal allTaskCount = new BigDecimal(allTask);
                    BigDecimal doneCount = new BigDecimal(done);
                    // Example: 8 done out of 10 counted tasks gives 0.80, so the rate is 80.
                    dropCompletionRate = doneCount.divide(allTaskCount, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setDropRatio(dropCompletionRate.intValue());
                }
            }
            // The comparison query runs only when the current rate was computed, because the
            // change is taken relative to it.
            if (Objects.nonNull(dropCompletionRate)) {
                // The previous period runs from timeLastParam up to but not including
                // timeNowParam, and the current one starts at timeNowParam, so the two meet
                // without overlapping.
                querySql = queryFollowTaskSql(3, userDataAuths, timeLastParam, timeNowParam);
                ps.close();
                ps = connection.prepareStatement(querySql);
                bindFollowTaskParams(ps, userDataAuths, timeLastParam, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer allTask = rs.getInt("allTask");
                    Integer done = rs.getInt("done");
                    // done counts follow_status 4 and allTask counts every status other than 1, so
                    // a non-zero done means allTask is non-zero and the division is defined.
                    if (!Objects.equals(done, 0)) {
                        BigDecimal allTaskCount = new BigDecimal(allTask);
                        BigDecimal doneCount = new BigDecimal(done);
                        BigDecimal dropCompletionRateLastMonth = doneCount.divide(allTaskCount, 2, BigDecimal.ROUND_HALF_UP)
                                .multiply(new BigDecimal(100));
                        // The prior rate is rounded to two places before scaling, so a small
                        // non-zero done can still give 0: 1 done of 300 is 0.0033, rounded to
                        // 0.00. This check skips that case, which would otherwise divide by zero.
                        if (dropCompletionRateLastMonth.compareTo(new BigDecimal(0)) != 0) {
                            // Relative change of the two rates: 80 now against 50 before gives 30
                            // / 50 = 0.60, stored as 60.
                            BigDecimal dropQoqRatioNow = dropCompletionRate.subtract(dropCompletionRateLastMonth);
                            result.setDropQoqRatio(dropQoqRatioNow
                                    .divide(dropCompletionRateLastMonth, 2, BigDecimal.ROUND_HALF_UP)
                                    .multiply(new BigDecimal(100))
                                    .intValue());
                        }
                    }
                }
            }
            // 患者复购提醒完成率
            BigDecimal rebuyCompletionRate = null;
            // Same steps for buildType 12, whose type and text filter are written by
            // queryFollowTaskSql.
            querySql = queryFollowTaskSql(12, userDataAuths, timeNowParam, null);
            ps.close();
            ps = connection.prepareStatement(querySql);
            bindFollowTaskParams(ps, userDataAuths, timeNowParam, null);
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer allTask = rs.getInt("allTask");
                Integer done = rs.getInt("done");
                result.setRebuy(allTask);
                result.setRebuyDone(done);
                if (!Objects.equals(allTask, 0)) {
                    BigDecimal allTaskCount = new BigDecimal(allTask);
                    BigDecimal doneCount = new BigDecimal(done);
                    rebuyCompletionRate = doneCount.divide(allTaskCount, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setRebuyRatio(rebuyCompletionRate.intValue());
                }
            }
            if (Objects.nonNull(rebuyCompletionRate)) {
                querySql = queryFollowTaskSql(12, userDataAuths, timeLastParam, timeNowParam);
                ps.close();
                ps = connection.prepareStatement(querySql);
                bindFollowTaskParams(ps, userDataAuths, timeLastParam, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer allTask = rs.getInt("allTask");
                    Integer done = rs.getInt("done");
                    if (!Objects.equals(done, 0)) {
                        BigDecimal allTaskCount = new BigDecimal(allTask);
                        BigDecimal doneCount = new BigDecimal(done);
                        BigDecimal rebuyCompletionRateLastMonth = doneCount.divide(allTaskCount, 2, BigDecimal.ROUND_HALF_UP)
                                .multiply(new BigDecimal(100));
                        if (rebuyCompletionRateLastMonth.compareTo(new BigDecimal(0)) != 0) {
                            BigDecimal rebuyQoqRatioNow = rebuyCompletionRate.subtract(rebuyCompletionRateLastMonth);
                            result.setRebuyQoqRatio(rebuyQoqRatioNow
                                    .divide(rebuyCompletionRateLastMonth, 2, BigDecimal.ROUND_HALF_UP)
                                    .multiply(new BigDecimal(100))
                                    .intValue());
                        }
                    }
                }
            }
            // 患者购药后随访完成率
            BigDecimal afterBuyCompletionRate = null;
            // Same steps for buildType 1, limited by queryFollowTaskSql to tasks whose other text
            // matches its pattern.
            querySql = queryFollowTaskSql(1, userDataAuths, timeNowParam, null);
            ps.close();
            ps = connection.prepareStatement(querySql);
            bindFollowTaskParams(ps, userDataAuths, timeNowParam, null);
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer allTask = rs.getInt("allTask");
                Integer done = rs.getInt("done");
                result.setAfterBuy(allTask);
                result.setAfterBuyDone(done);
                if (!Objects.equals(allTask, 0)) {
                    BigDecimal allTaskCount = new BigDecimal(allTask);
                    BigDecimal doneCount = new BigDecimal(done);
                    afterBuyCompletionRate = doneCount.divide(allTaskCount, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setAfterBuyRatio(afterBuyCompletionRate.intValue());
                }
            }
            if (Objects.nonNull(afterBuyCompletionRate)) {
                querySql = queryFollowTaskSql(1, userDataAuths, timeLastParam, timeNowParam);
                ps.close();
                ps = connection.prepareStatement(querySql);
                bindFollowTaskParams(ps, userDataAuths, timeLastParam, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer allTask = rs.getInt("allTask");
                    Integer done = rs.getInt("done");
                    if (!Objects.equals(done, 0)) {
                        BigDecimal allTaskCount = new BigDecimal(allTask);
                        BigDecimal doneCount = new BigDecimal(done);
                        BigDecimal afterBuyCompletionRateLastMonth = doneCount.divide(allTaskCount, 2, BigDecimal.ROUND_HALF_UP)
                                .multiply(new BigDecimal(100));
                        if (afterBuyCompletionRateLastMonth.compareTo(new BigDecimal(0)) != 0) {
                            BigDecimal afterBuyQoqRatioNow = afterBuyCompletionRate.subtract(afterBuyCompletionRateLastMonth);
                            result.setAfterBuyQoqRatio(afterBuyQoqRatioNow
                                    .divide(afterBuyCompletionRateLastMonth, 2, BigDecimal.ROUND_HALF_UP)
                                    .multiply(new BigDecimal(100))
                                    .intValue());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A failure leaves the kind being processed and every later kind unset, while earlier
            // kinds keep their values.
            log.error("StarRocksDashboardUtils dashboardFollowTaskData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardFollowTaskData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dashboardFollowTaskData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 仪表盘 - 随访任务sql
     *
     * @param buildType    随访任务类型
     * @param userDataAuths 权限
     * @param start        开始
     * @param end          结束
     * @return sql
     */
    private String queryFollowTaskSql(Integer buildType, List<UserDataAuthsVO> userDataAuths, String start, String end) {
        // Builds the aggregate SQL for one task kind and period. The placeholder order is fixed,
        // start, then end when present, then one per store, and bindFollowTaskParams must keep the
        // same order and the same conditions.
        StringBuffer sb = new StringBuffer();
        // allTask counts every status-1 task whose follow_status is not 1, including a NULL
        // status, which matches no WHEN; done counts those whose follow_status is 4, so a
        // follow_status 4 task appears in both sums.
        sb.append("select sum(case t.follow_status when 1 then 0 else 1 end) allTask,");
        sb.append(" sum(case t.follow_status when 4 then 1 else 0 end) as done");
        sb.append(" from ps_patient_follow_task t");
        sb.append(" where t.status = 1");
        // Only 1, 3 and 12 add a kind filter; any other buildType appends nothing and counts every
        // status-1 task in the period.
        switch (buildType) {
            case 1:
                sb.append(" and t.build_type = 1 and t.other like '%患者购药后%'");
                break;
            case 3:
                sb.append(" and t.build_type = 3");
                break;
            case 12:
                sb.append(" and t.build_type in (1,2,3,4,5) and t.other like '%患者用药到期%'");
                break;
        }
        sb.append(" and t.visit_starttime >= ?");
        // StringUtils.isEmpty treats null and the empty string alike, so either leaves the period
        // without an upper bound.
        if (!StringUtils.isEmpty(end)) {
            sb.append(" and t.visit_starttime < ?");
        }
        // A null or empty auth list adds no store filter at all, so the counts then cover every
        // store.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and t.store_id in (");
            // Writes one placeholder per auth entry and closes the list after the last: three
            // entries give ?,?,?) .
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("?" + ",");
                } else {
                    sb.append("?" + ") ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Binds values in the placeholder order written by queryFollowTaskSql, using the same
     * emptiness checks on end and userDataAuths, so the index never skips or overruns a
     * placeholder. Example: a start, an end and two auths bind indexes 1 to 4.
     */
    private void bindFollowTaskParams(PreparedStatement ps, List<UserDataAuthsVO> userDataAuths, String start, String end)
            throws SQLException {
        int index = 1;
        ps.setString(index++, start);
        if (!StringUtils.isEmpty(end)) {
            ps.setString(index++, end);
        }
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            for (UserDataAuthsVO auth : userDataAuths) {
                // Store ids are bound as text through String.valueOf; list order sets placeholder
                // order, which does not change the IN result.
                ps.setString(index++, String.valueOf(auth.getId()));
            }
        }
    }

    /**
     * 查询处方按月的药量和患者量
     *
     * @param connection        连接
     * @param dtoAnalysisReqVo  入参
     * @return 按月统计结果
     */
    @Async
    public Future<List<DtoAnalysisResVo>> dtoAnalysis(Connection connection, DtoAnalysisReqVo dtoAnalysisReqVo) {
        // Returns one entry per month with the distinct patient phones and summed detail amounts
        // from status-1 prescriptions whose drug product code and store code are in the request
        // lists, in ascending month order; months without rows are absent.
        List<DtoAnalysisResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The inner query yields one row per detail line, so salesQuantity adds line amounts
            // while patientCount counts distinct phone numbers rather than patient ids.
            sb.append("SELECT  DATE_FORMAT( create_time, '%Y-%m' ) AS MONTH, COUNT( DISTINCT patient_phone ) AS patientCount, SUM( quantity ) AS salesQuantity  FROM");
            sb.append(" ( SELECT  o.create_time, o.patient_phone AS patient_phone, d.amount AS quantity FROM  `ps_drug_prescription` o");
            sb.append(" INNER JOIN `ps_patient_store` pps ON pps.id =  o.store_id ");
            // Detail lines are joined to items on d.drug_id = pdi.id and filtered by the item's
            // product_code; the status filter applies to the prescription only.
            sb.append(" INNER JOIN `ps_drug_prescription_detail` d ON o.id = d.main_id  INNER JOIN `ps_drug_item` pdi ON pdi.id = d.drug_id WHERE pdi.product_code  IN ( ");
            // String.split drops trailing empty pieces, so a list ending in a comma adds no extra
            // code, while the empty string still gives one empty code and so one placeholder.
            String[] split = dtoAnalysisReqVo.getDrugCodes().split(",");
            // Writes one placeholder per drug code and closes the IN list after the last, so two
            // codes give two placeholders and a closing bracket.
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1){
                    sb.append(" ?" + " ,");
                }else{
                    sb.append(" ?" + " )");
                }
            }
            sb.append(" AND pps.store_code IN (");
            // Store codes are split and written the same way, and their placeholders follow all
            // the drug placeholders.
            String[] storeCodes = dtoAnalysisReqVo.getStoreCodes().split(",");
            for (int i = 0; i < storeCodes.length; i++) {
                if (i != storeCodes.length - 1){
                    sb.append(" ?" + " ,");
                }else{
                    sb.append(" ?" + " )");
                }
            }
            sb.append(" AND o.STATUS = 1");
            // 1：本年度，其他：最近月份
            if(dtoAnalysisReqVo.getType()==1){
                // Type 1 starts the window at the first of January of the current year.
                sb.append(" AND o.create_time >= CONCAT( YEAR ( CURDATE()), '-01-01' )");
            }else{
                // Any other type starts 11 months before today's date, so the earliest month is
                // usually partial and up to 12 month groups appear.
                sb.append(" AND o.create_time >= DATE_SUB(CURDATE(), INTERVAL 11 MONTH)");
            }
            sb.append(" ) AS RelevantOrders");
            // Grouping and ordering use the year-month text, which sorts chronologically.
            sb.append(" GROUP BY MONTH");
            sb.append(" ORDER BY MONTH");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // 按占位符顺序绑定药品编码和门店编码
            int index = 1;
            // Binding follows the text order: all drug codes, then all store codes, the order in
            // which the two IN lists were written.
            for (String drugCode : split) {
                ps.setString(index++, drugCode);
            }
            for (String storeCode : storeCodes) {
                ps.setString(index++, storeCode);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                DtoAnalysisResVo dto = new DtoAnalysisResVo();
                // All three values are read as strings, so numbers reach the response as text.
                dto.setMonth(rs.getString("MONTH"));
                dto.setPatientCount(rs.getString("patientCount"));
                dto.setSalesQuantity(rs.getString("salesQuantity"));
                result.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils dtoAnalysis: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dtoAnalysis: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dtoAnalysis: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 门店交易分析
     *
     * @param connection        连接
     * @param startTime         开始日期
     * @param endTime           结束日期
     * @return 单店平均交易次数和销售额
     */
    @Async
    public Future<ShopTransactAnalysisRes> shopTransactAnalysis(Connection connection,String startTime,String endTime) {
        // Computes, for status-1 orders with a patient in the given day range at stores whose name
        // does not contain DTP, the average number of special_new_type 2 orders per store and the
        // average pay_amount per store. Example: 12 such orders paying 6000 in all across 4 stores
        // give 3 and 1500.
        ShopTransactAnalysisRes result = new ShopTransactAnalysisRes();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // NULLIF turns a store count of zero into NULL so the division cannot fail. IFNULL
            // then reports 0 for both averages when no store matches. The DISTINCT subquery gives
            // one row per order with a special drug line, so each order is counted and its
            // pay_amount summed once.
            sb.append(" SELECT      IFNULL(SUM(CASE WHEN i.special_new_type = 2 THEN 1 ELSE 0 END) / NULLIF(COUNT(DISTINCT CASE WHEN i.special_new_type = 2 THEN o.store_id END), 0), 0) AS avg_transaction_count,     IFNULL(SUM(CASE WHEN i.special_new_type = 2 THEN o.pay_amount ELSE 0 END) / NULLIF(COUNT(DISTINCT CASE WHEN i.special_new_type = 2 THEN o.store_id END), 0), 0) AS avg_transaction_sales FROM      ps_drug_order o JOIN       ps_patient_store pps ON pps.id = o.store_id    JOIN      (SELECT DISTINCT d.order_id, i.special_new_type FROM ps_drug_prescription_detail d JOIN ps_drug_item i ON d.drug_id = i.id WHERE i.special_new_type = 2) i ON o.id = i.order_id WHERE      o.patient_id is not null ");
            // Both bounds are inclusive; the bound values get their times of day below.
            sb.append(" AND o.create_time>= ? " +
                    "AND o.create_time<= ?");
            // Stores are excluded by name text, and the special_new_type filter is repeated on the
            // joined rows.
            sb.append(" AND o.status = 1     AND i.special_new_type = 2      AND pps.store_name  NOT LIKE '%DTP%'    ");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // startTime and endTime are expected as date-only text, because the start-of-day and
            // end-of-day times are appended here.
            ps.setString(1, startTime + " 00:00:00");
            ps.setString(2, endTime + " 23:59:59");
            rs = ps.executeQuery();
            // One aggregate row is read, and both averages are kept as strings.
            while (rs.next()) {
                result.setSalesFrequency(rs.getString("avg_transaction_count"));
                result.setSalesAmount(rs.getString("avg_transaction_sales"));
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils shopTransactAnalysis: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils shopTransactAnalysis: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils shopTransactAnalysis: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 单店平均毛利
     *
     * @param connection        连接
     * @return 按月的单店平均毛利
     */
    @Async
    public Future<List<AvgGrossMarginPerStoreResVo>> avgGrossMarginPerStore(Connection connection) {
        // Returns one entry per month for the current month and the eleven before it, newest
        // first, each holding the summed gross_profit of qualifying orders divided by the number
        // of distinct stores with such orders that month, rounded to one place. Example: 4500
        // across 3 stores gives 1500.0.
        List<AvgGrossMarginPerStoreResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // Orders qualify when status 1, with a patient, a non-null gross_profit, a positive
            // pay_amount, at least one special_new_type 2 line and a store name without DTP. The
            // DISTINCT subquery keeps an order with several such lines at one row, so its profit
            // is summed once. The month key is the first day of the month as text.
            sb.append(" SELECT     DATE_FORMAT(o.create_time, '%Y-%m-01') AS `MONTH`," +
                    "     ROUND(         SUM(CAST(o.gross_profit AS DECIMAL(30,4))) / COUNT(DISTINCT o.store_id),         1     )" +
                    " AS avg_gross_margin_per_store  FROM     ps_drug_order o JOIN   ps_patient_store pps " +
                    "ON pps.id = o.store_id    JOIN (     SELECT DISTINCT order_id     " +
                    "FROM ps_drug_prescription_detail d     JOIN ps_drug_item i ON d.drug_id = i.id      " +
                    "WHERE i.special_new_type = 2 ) d ON o.id = d.order_id WHERE      o.patient_id is not null  " +
                    "   AND o.create_time >= DATE_SUB(DATE_FORMAT(NOW(), '%Y-%m-01'), INTERVAL 11 MONTH)     " +
                    "AND o.create_time < DATE_ADD(DATE_FORMAT(NOW(), '%Y-%m-01'), INTERVAL 1 MONTH)     " +
                    "AND o.status = 1      AND o.gross_profit IS NOT NULL      AND o.pay_amount > 0      " +
                    "AND pps.store_name  NOT LIKE '%DTP%'    GROUP BY     DATE_FORMAT(o.create_time, '%Y-%m-01') " +
                    "ORDER BY     `MONTH` DESC; ");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // The SQL has no placeholders, so nothing is bound before executing.
            rs = ps.executeQuery();
            // Months without qualifying orders produce no row and are absent from the list.
            while (rs.next()) {
                AvgGrossMarginPerStoreResVo avgGrossMarginPerStoreResVo = new AvgGrossMarginPerStoreResVo();
                avgGrossMarginPerStoreResVo.setAvgGrossMarginPerStore(rs.getString("avg_gross_margin_per_store"));
                avgGrossMarginPerStoreResVo.setMonth(rs.getString("MONTH"));
                result.add(avgGrossMarginPerStoreResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils avgGrossMarginPerStore: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils avgGrossMarginPerStore: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils avgGrossMarginPerStore: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * starrocks 查询工具类
     */



    /**
     * 本月慢病药品销量前十名
     */
    @Async
    public Future<List<TopTenBestSellingDrugResVo>> topTenBestSellingDrugs(Connection con){
        // Lists up to ten products with is_chronic_disease 1 and special_new_type 2 by summed line
        // amount in the current calendar month, from status-1 orders with a patient at stores
        // without DTP in the name. Each detail line adds its amount, and products are grouped by
        // code and name.
        List<TopTenBestSellingDrugResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The sum is cast to an unsigned integer type before the ordering and the limit of ten
            // apply.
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
                // The quantity is passed on as text.
                topTenBestSellingDrugResVo.setTotalQuantitySold(rs.getString("total_quantity_sold"));
                result.add(topTenBestSellingDrugResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils topTenBestSellingDrugs: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils topTenBestSellingDrugs: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils topTenBestSellingDrugs: ", e.getMessage());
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
        // Returns one row per category with the average per-store sales over the last 365 days in
        // units of ten thousand, and the category's summed sales. The inner query sums line totals
        // per store and category; the outer query divides each category's sum by its number of
        // stores times 10000.
        List<AverageSalesRevenueOfStoreResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // Example: a category totalling 300000 across 3 stores gives 300000 / 30000 = 10.00. A
            // value takes one of the four labels only when its text before the first comma equals
            // that label; every other value falls into the ELSE label. The window ends before
            // today, so today's orders are left out.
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
            // Only labels with sales in the window produce a row.
            while (rs.next()) {
                AverageSalesRevenueOfStoreResVo averageSalesRevenueOfStoreResVo = new AverageSalesRevenueOfStoreResVo();
                // category_sales_percentage_display carries the summed sales, not a percentage,
                // and is passed through as a string.
                averageSalesRevenueOfStoreResVo.setAvgStoreSales(rs.getString("avg_store_sales"));
                averageSalesRevenueOfStoreResVo.setCategory(rs.getString("category"));
                averageSalesRevenueOfStoreResVo.setCategorySalesPercentageDisplay(rs.getString("category_sales_percentage_display"));
                result.add(averageSalesRevenueOfStoreResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils averageSalesRevenueOfStores: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils averageSalesRevenueOfStores: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils averageSalesRevenueOfStores: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * 按类别划分的月份数据
     */
    public Future<List<MonthlySalesDataByCategoryResVo>> monthlySalesDataByCategory(Connection con){
        // Returns one row per month and category for the window from 11 months before today up to
        // yesterday, with average per-store sales in units of ten thousand and, after the loop,
        // each category's share of its month. This method has no @Async, so it runs on the
        // caller's thread and returns an already completed future.
        List<MonthlySalesDataByCategoryResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // avg_store_sales and category_sales_percentage use the same expression; the second is
            // selected separately so Java can replace it with the monthly share while the first
            // keeps the average. store_count counts the stores that sold the category in that
            // month.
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
                // getBigDecimal keeps this value numeric for the monthly sums below, while
                // avg_store_sales is read as text.
                monthlySalesDataByCategoryResVo.setCategorySalesPercentage(rs.getBigDecimal("category_sales_percentage"));
                monthlySalesDataByCategoryResVo.setCategory(rs.getString("category"));
                result.add(monthlySalesDataByCategoryResVo);
            }
            // The stored value is divided by the sum of all category values for the same month and
            // kept to 3 places with HALF_UP. For example, 25.00, 15.00 and 10.00 in one month sum
            // to 50.00 and become 0.500, 0.300 and 0.200. A month whose values sum to zero gets
            // shares of 0, as the SQL's IFNULL fallback does.
            if (null != result && result.size() > 0) {
                // 各类别占当月合计的比例
                Map<String, BigDecimal> monthlyTotal = result.stream()
                        .collect(Collectors.groupingBy(MonthlySalesDataByCategoryResVo::getMonth,
                                Collectors.reducing(BigDecimal.ZERO,
                                        item -> item.getCategorySalesPercentage(),
                                        BigDecimal::add)));
                for (MonthlySalesDataByCategoryResVo monthlySalesDataByCategoryResVo : result) {
                    // The map was built from this same list, so every month in the list has a
                    // total.
                    BigDecimal total = monthlyTotal.get(monthlySalesDataByCategoryResVo.getMonth());
                    monthlySalesDataByCategoryResVo.setCategorySalesPercentage(total.compareTo(new BigDecimal(0)) == 0 ? BigDecimal.ZERO.setScale(3)
                            : monthlySalesDataByCategoryResVo.getCategorySalesPercentage().divide(total, 3, RoundingMode.HALF_UP));
                }
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils monthlySalesDataByCategory: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils monthlySalesDataByCategory: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils monthlySalesDataByCategory: ", e.getMessage());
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
        // Like averageSalesRevenueOfStores, but limited to items whose drug_category starts with
        // the segment 中西成药 and split further by the text up to the second comma; the four listed
        // two-segment values get their own labels and everything else in the group takes the ELSE
        // label.
        List<AverageSalesRevenueOfStoreResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The inner LOCATE finds the first comma and the outer one searches from just after
            // it, so LEFT keeps the first two segments: a category A,B,C becomes A,B. Averages are
            // per store over the last 365 days and in units of ten thousand, as in the
            // all-category version.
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
            log.error("StarRocksDashboardUtils averageSalesRevenueOfZXCPharmacy: ", e.getMessage());
            log.info("exception: ",e);
        }finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils averageSalesRevenueOfZXCPharmacy: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils averageSalesRevenueOfZXCPharmacy: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(result);
    }


    /**
     * Asynchronous dashboard queries that run StarRocks SQL over a supplied connection
     * and map the rows into result objects.
     */

    /**
     * 中西成药细分品类月度销售数据：消化系统用药、心脑血管用药、糖尿病用药、清热解毒用药、中西成药其他.
     *
     * @param connection 数据来源
     * @return 每月各品类的店均流水及品类销售占比
     */
    @Async
    public Future<List<MonthlySalesDataByCategoryResVo>> monthlySalesDataOfSegmentedTraditional(Connection connection) {
        // The monthly counterpart of averageSalesRevenueOfZXCPharmacy: one row per month and
        // subcategory of the 中西成药 group, for the window from 11 months before today up to
        // yesterday, with average per-store sales and each subcategory's share of the month.
        List<MonthlySalesDataByCategoryResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();

            // store_count is taken per month and subcategory, so each average divides that month's
            // subcategory sales by the stores that sold it that month: 60000 from 2 stores gives
            // 60000 / 20000 = 3.00.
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
            // Rows arrive ordered by month then category and the list keeps that order; the shares
            // computed below do not depend on it.
            while (rs.next()) {
                MonthlySalesDataByCategoryResVo monthlySalesDataByCategoryResVo = new MonthlySalesDataByCategoryResVo();
                monthlySalesDataByCategoryResVo.setAvgStoreSales(rs.getString("avg_store_sales"));
                monthlySalesDataByCategoryResVo.setMonth(rs.getString("month"));
                monthlySalesDataByCategoryResVo.setCategorySalesPercentage(rs.getBigDecimal("category_sales_percentage"));
                monthlySalesDataByCategoryResVo.setCategory(rs.getString("category"));
                result.add(monthlySalesDataByCategoryResVo);
            }

            // 计算“品类销售占比”
            // 步骤1：按月度分组计算分母
            if (null != result && result.size() > 0) {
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
                    // give 0.750 and 0.250. A month whose figures sum to zero, such as one with
                    // only small sales, gets shares of 0, as the SQL's IFNULL fallback does.
                    BigDecimal total = monthlyTotal.get(monthlySalesDataByCategoryResVo.getMonth());
                    monthlySalesDataByCategoryResVo.setCategorySalesPercentage(total.compareTo(new BigDecimal(0)) == 0 ? BigDecimal.ZERO.setScale(3)
                            : monthlySalesDataByCategoryResVo.getCategorySalesPercentage().divide(total, 3, RoundingMode.HALF_UP));
                }
            }

        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils monthlySalesDataOfSegmentedTraditional: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils monthlySalesDataOfSegmentedTraditional: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils monthlySalesDataOfSegmentedTraditional: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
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
        // Reads one row of four counts and returns them as strings. The company id and
        // patient_type are fixed in the SQL text, so no brand parameter is taken.
        MemberConsumptionConversionDataResVo result = new MemberConsumptionConversionDataResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();

            // Only members created in the last 24 months count toward the first three figures.
            // cumulative_members counts every active registered member regardless of creation
            // time. The LEFT JOIN keeps members without orders; for them COUNT(DISTINCT do.id) is 0
            // and last_order_time is NULL. DISTINCT counts each order once for a member registered
            // in several stores. Only status '1' orders from the same 24-month window count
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
                    .append("          COUNT(DISTINCT do.id) AS order_count ")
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

            // Example: a patient created 30 months ago with two recent orders counts only in
            // cumulative_members; one created last year with a single order this year counts in
            // members_created and active_members but not in the two-or-more column.
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // The outer query aggregates without GROUP BY, so exactly one row is read.
            while (rs.next()) {
                result.setActiveMembers(rs.getString("active_members"));
                result.setMembersWithTwoOrMoreOrders(rs.getString("members_with_two_or_more_orders"));
                result.setMembersCreated(rs.getString("members_created"));
                result.setTotalMembersCreated(rs.getString("cumulative_members"));
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils memberConsumptionConversionData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberConsumptionConversionData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberConsumptionConversionData: ", e.getMessage());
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
        // Returns one entry per month for the current month and the eleven before it, newest
        // first, with distinct paying patients divided by the distinct stores that took their
        // orders, for status-1 orders at stores whose name does not contain DTP.
        List<ConsumerPerStoreRatioResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();

            // Every grouped month has at least one order joined to a store, so active_stores is at
            // least 1 in the rows returned and the NULL branch does not arise.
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
                // The ratio is rounded twice, to one place in SQL and then to a whole number here:
                // 89 consumers over 20 stores is 4.45, rounded to 4.5 and then to 5.
                consumerPerStoreRatioResVo.setConsumerPerStoreRatio(rs.getBigDecimal("consumer_per_store_ratio").setScale( 0,RoundingMode.HALF_UP).toString());
                result.add(consumerPerStoreRatioResVo);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils consumerPerStoreRatio: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils consumerPerStoreRatio: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils consumerPerStoreRatio: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }


    /**
     * Fills the member report in pairs of queries: each figure is read for the current window,
     * then for the earlier window, and the pair goes to DateHelper.calculateYearGrowthRate with
     * the current value first. Month windows come from dates and year windows from datesYear; this
     * code uses indexes 0 and 1 as the current bounds and 2 and 3 as the earlier ones. Each helper
     * query aggregates without GROUP BY, so each loop runs once.
     */
    @Async
    public Future<MemberTransactionAnalysis> memberTransactionAnalysis(Connection connection) {
        MemberTransactionAnalysis result = new MemberTransactionAnalysis();
        PreparedStatement ps = null;
        ResultSet rs = null;


        try {
            String[] dates = DateHelper.getDatesForComparison();
            String[] datesYear = DateHelper.getDatesForYearlyComparison();
            ////每个门店月平均新增会员量
            BigDecimal avgNewMembersPerStoreThisMonth = new BigDecimal(0);
            // Current and earlier values are kept in locals so the comparison can use them after
            // the statement is replaced; each starts at 0 in case its loop body does not run.
            BigDecimal avgNewMembersPerStoreLastMonth = new BigDecimal(0);
            String querySqlAvgNewMembersPerStoreThisMonth = avgNewMembersPerStoreThisMonth(dates[0], dates[1]);
            ps = connection.prepareStatement(querySqlAvgNewMembersPerStoreThisMonth);
            rs = ps.executeQuery(querySqlAvgNewMembersPerStoreThisMonth);
            while (rs.next()) {
                // The unrounded value is kept for the growth rate, while the response gets it
                // rounded to a whole number.
                avgNewMembersPerStoreThisMonth = rs.getBigDecimal("avg_new_members_per_store");
                result.setAvgNewMembersPerStoreThisMonth(rs.getBigDecimal("avg_new_members_per_store").setScale(0, BigDecimal.ROUND_HALF_UP));
            }

            // The same builder with the earlier month bounds gives last month's figure.
            String querySqlAvgNewMembersPerStoreLastMonth = avgNewMembersPerStoreThisMonth(dates[2], dates[3]);
            ps.close();
            ps = connection.prepareStatement(querySqlAvgNewMembersPerStoreLastMonth);
            rs = ps.executeQuery(querySqlAvgNewMembersPerStoreLastMonth);
            while (rs.next()) {
                avgNewMembersPerStoreLastMonth = rs.getBigDecimal("avg_new_members_per_store");
                // The growth rate is set only inside this loop, after last month's figure has been
                // read.
                result.setAvgNewMembersPerStoreThisMonthHb(DateHelper.calculateYearGrowthRate(avgNewMembersPerStoreThisMonth, avgNewMembersPerStoreLastMonth));
            }


            //每位会员月均消费次数  每位会员月均消费金额 新消费者占比
            BigDecimal avgTransactionsPerMemberThisMonth = new BigDecimal(0);
            BigDecimal avgTransactionsPerMemberLastMonth = new BigDecimal(0);
            BigDecimal avgSalesPerMemberThisMonth = new BigDecimal(0);
            BigDecimal avgSalesPerMemberLastMonth = new BigDecimal(0);
            BigDecimal newConsumerPercentageThisMonth = new BigDecimal(0);
            BigDecimal newConsumerPercentageLastMonth = new BigDecimal(0);
            // One query supplies three monthly figures: average orders per consumer, average
            // payment per consumer and the percentage of consumers whose patient record was
            // created inside the window.
            String avgTransactionsPerMemberThisMonthQuery = avgTransactionsPerMemberThisMonth(dates[0], dates[1]);
            ps.close();
            ps = connection.prepareStatement(avgTransactionsPerMemberThisMonthQuery);
            rs = ps.executeQuery(avgTransactionsPerMemberThisMonthQuery);
            while (rs.next()) {
                avgTransactionsPerMemberThisMonth = rs.getBigDecimal("avg_transactions_per_member");
                result.setAvgTransactionsPerMemberThisMonth(rs.getBigDecimal("avg_transactions_per_member").setScale(1, BigDecimal.ROUND_HALF_UP));
                avgSalesPerMemberThisMonth = rs.getBigDecimal("avg_sales_per_member");
                result.setAvgSalesPerMemberThisMonth(rs.getBigDecimal("avg_sales_per_member").setScale(1, BigDecimal.ROUND_HALF_UP));
                newConsumerPercentageThisMonth = rs.getBigDecimal("new_consumer_percentage");
                // The percentage is rounded to one place and stored as text with a % sign, while
                // the raw value is kept for the comparison.
                result.setNewConsumerPercentageThisMonth(rs.getBigDecimal("new_consumer_percentage").setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "%");
            }


            String avgTransactionsPerMemberLastMonthQuery = avgTransactionsPerMemberThisMonth(dates[2], dates[3]);
            ps.close();
            ps = connection.prepareStatement(avgTransactionsPerMemberLastMonthQuery);
            rs = ps.executeQuery(avgTransactionsPerMemberLastMonthQuery);
            while (rs.next()) {
                avgTransactionsPerMemberLastMonth = rs.getBigDecimal("avg_transactions_per_member");
                avgSalesPerMemberLastMonth = rs.getBigDecimal("avg_sales_per_member");
                // All three month-over-month rates are set inside the loop over last month's row,
                // each from the stored current value and the value just read.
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
            // The same builder runs with the year bounds to read the repurchase rate, the average
            // payment per consumer and consumers per store for the year.
            String repurchaseRateThisYearQuery = avgTransactionsPerMemberThisMonth(datesYear[0], datesYear[1]);
            ps.close();
            ps = connection.prepareStatement(repurchaseRateThisYearQuery);
            rs = ps.executeQuery(repurchaseRateThisYearQuery);
            while (rs.next()) {
                repurchaseRateThisYear = rs.getBigDecimal("repurchase_rate");
                averageOrderValueThisYear = rs.getBigDecimal("average_order_value");
                avgConsumersPerStoreThisYear = rs.getBigDecimal("avg_consumers_per_store_this_year");
                // repurchase_rate is a fraction, such as 0.30 for 3 repeat buyers among 10
                // consumers, rounded here to one place, giving 0.3.
                result.setRepurchaseRate(rs.getBigDecimal("repurchase_rate").setScale(1, BigDecimal.ROUND_HALF_UP));
                result.setAverageOrderValue(rs.getBigDecimal("average_order_value").setScale(2, BigDecimal.ROUND_HALF_UP));
                result.setAvgConsumersPerStoreThisYear(rs.getBigDecimal("avg_consumers_per_store_this_year").setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            String repurchaseRateLastYearQuery = avgTransactionsPerMemberThisMonth(datesYear[2], datesYear[3]);
            ps.close();
            ps = connection.prepareStatement(repurchaseRateLastYearQuery);
            rs = ps.executeQuery(repurchaseRateLastYearQuery);
            while (rs.next()) {
                repurchaseRateLastYear = rs.getBigDecimal("repurchase_rate");
                averageOrderValueLastYear = rs.getBigDecimal("average_order_value");
                // Last year's consumers-per-store value is read from the column named for this
                // year, because both runs share one builder.
                avgConsumersPerStoreLastYear = rs.getBigDecimal("avg_consumers_per_store_this_year");
                result.setRepurchaseRateTb(DateHelper.calculateYearGrowthRate(repurchaseRateThisYear, repurchaseRateLastYear));
                result.setAverageOrderValueTb(DateHelper.calculateYearGrowthRate(averageOrderValueThisYear, averageOrderValueLastYear));
                result.setAvgConsumersPerStoreThisYearTb(DateHelper.calculateYearGrowthRate(avgConsumersPerStoreThisYear, avgConsumersPerStoreLastYear));
            }

            //每个门店的平均会员量
            BigDecimal avgMembersPerStoreThisYear = new BigDecimal(0);
            BigDecimal avgMembersPerStoreLastYear = new BigDecimal(0);
            // Members per store takes only an end bound: it counts patients and stores created up
            // to the end of each year window.
            String avgMembersPerStoreThisYearQuery = avgMembersPerStore(datesYear[1]);
            ps.close();
            ps = connection.prepareStatement(avgMembersPerStoreThisYearQuery);
            rs = ps.executeQuery(avgMembersPerStoreThisYearQuery);
            while (rs.next()) {
                avgMembersPerStoreThisYear = rs.getBigDecimal("avg_members_per_store");
                result.setAvgMembersPerStore(rs.getBigDecimal("avg_members_per_store").setScale(0, BigDecimal.ROUND_HALF_UP));
            }
            String avgMembersPerStoreLastQuery = avgMembersPerStore(datesYear[3]);
            ps.close();
            ps = connection.prepareStatement(avgMembersPerStoreLastQuery);
            rs = ps.executeQuery(avgMembersPerStoreLastQuery);
            while (rs.next()) {
                avgMembersPerStoreLastYear = rs.getBigDecimal("avg_members_per_store");
                // As with the other comparisons, the rate is set only after last year's figure has
                // been read.
                result.setAvgMembersPerStoreTb(DateHelper.calculateYearGrowthRate(avgMembersPerStoreThisYear, avgMembersPerStoreLastYear));
            }


            // 流失会员、活跃会员 近一年未消费的会员
            BigDecimal lostMemberRateThisYear = new BigDecimal(0);
            BigDecimal activeMemberRateThisYear = new BigDecimal(0);
            BigDecimal lostMemberRateLastYear = new BigDecimal(0);
            BigDecimal activeMemberRateLastYear = new BigDecimal(0);
            // Lost and active counts also take only the end bound of each year window.
            String lostMembersAndActiveMembersThisYearQuery = lostMembersAndActiveMembers(datesYear[1]);
            ps.close();
            ps = connection.prepareStatement(lostMembersAndActiveMembersThisYearQuery);
            rs = ps.executeQuery(lostMembersAndActiveMembersThisYearQuery);
            while (rs.next()) {
                lostMemberRateThisYear = rs.getBigDecimal("lost_member_rate");
                activeMemberRateThisYear = rs.getBigDecimal("active_member_rate");
                result.setLostMembers(rs.getBigDecimal("lost_members"));
                // Rates are stored as text with one decimal and a % sign, while the raw values
                // feed the comparison.
                result.setLostMemberRate(rs.getBigDecimal("lost_member_rate").setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "%");
                result.setActiveMembers(rs.getBigDecimal("active_members"));
                result.setActiveMemberRate(rs.getBigDecimal("active_member_rate").setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "%");
            }
            String lostMembersAndActiveMembersLastYearQuery = lostMembersAndActiveMembers(datesYear[3]);
            ps.close();
            ps = connection.prepareStatement(lostMembersAndActiveMembersLastYearQuery);
            rs = ps.executeQuery(lostMembersAndActiveMembersLastYearQuery);
            while (rs.next()) {
                lostMemberRateLastYear = rs.getBigDecimal("lost_member_rate");
                activeMemberRateLastYear = rs.getBigDecimal("active_member_rate");
                result.setLostMemberRateTb(DateHelper.calculateYearGrowthRate(lostMemberRateThisYear, lostMemberRateLastYear));
                result.setActiveMemberRateTb(DateHelper.calculateYearGrowthRate(activeMemberRateThisYear, activeMemberRateLastYear));
            }


        } catch (SQLException e) {
            // A failure leaves the figure being read and every later figure unset, while earlier
            // ones keep their values.
            log.error("StarRocksDashboardUtils memberTransactionAnalysis: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberTransactionAnalysis: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberTransactionAnalysis: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * Fills the cumulative count from cumulativeChronicDiseaseMembers and, from
     * monthOnMonthGrowthRate, the number of such patients created this month with the change
     * against last month.
     */
    @Async
    public Future<ChronicDiseaseMembersResVo> chronicDiseaseMembers(Connection connection) {
        ChronicDiseaseMembersResVo result = new ChronicDiseaseMembersResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            //累计慢病会员数
            String querySql = cumulativeChronicDiseaseMembers();
            // The first query uses the same builder as degreeCompletion, so both report the same
            // total.
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                result.setCumulativeChronicDiseaseMembers(rs.getString("cumulative_chronic_disease_members"));
            }
            //月环比增长率
            String querySqlMonthOnMonthGrowthRate = monthOnMonthGrowthRate();
            ps.close();
            ps = connection.prepareStatement(querySqlMonthOnMonthGrowthRate);
            rs = ps.executeQuery(querySqlMonthOnMonthGrowthRate);
            // Only the first row is read; the query orders months newest first, so it is the
            // current month whenever patients were created this month.
            if (rs.next()) {
                // The growth value is stored as text with % appended.
                result.setMonthOnMonthGrowthRate(rs.getString("month_on_month_growth_rate") + "%");
                result.setNewMembersThisMonth(rs.getString("new_members_this_month"));
            }


        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils chronicDiseaseMembers: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();

            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils chronicDiseaseMembers: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils chronicDiseaseMembers: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * Counts patients by age band with the same boundary logic as dashboardPatientAge, but from
     * ps_patient_info, for patient_type 2 registrations at the company fixed as '1' in the SQL.
     */
    @Async
    public Future<Map> chronicDiseaseMembersAge(Connection connection) {
        Map result = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // 会员年龄分布
            Date now = DateUtils.parseYMDDate(new Date());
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
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday >= '" + under18 + "' THEN 1 ELSE 0 END) AS 'under18',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under18 + "' and p.patient_birthday >= '" + under30 + "' THEN 1 ELSE 0 END) AS '18-30',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under30 + "' and p.patient_birthday >= '" + under40 + "' THEN 1 ELSE 0 END) AS '30-40',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under40 + "' and p.patient_birthday >= '" + under50 + "' THEN 1 ELSE 0 END) AS '40-50',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under50 + "' and p.patient_birthday >= '" + under60 + "' THEN 1 ELSE 0 END) AS '50-60',");
            sb.append(" SUM(CASE 1 WHEN p.patient_birthday < '" + under60 + "' THEN 1 ELSE 0 END) AS 'after60'");
            sb.append(" from ps_patient_info p");
            // The registrations are made distinct per patient and company, so a member registered in
            // several stores is counted once.
            sb.append(" inner join (select distinct patient_id, pharmaceutical_company_id from ps_patient_store_reg where status = 1 and patient_type = 2) r on r.patient_id = p.id");
            // Null birthdays are left out; the bands are disjoint and cover every date, so their
            // counts add up to the patients counted.
            sb.append(" where p.status = 1 and p.patient_birthday is not null and r.pharmaceutical_company_id = '1'");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                Integer count1 = rs.getInt("under18");
                Integer count2 = rs.getInt("18-30");
                Integer count3 = rs.getInt("30-40");
                Integer count4 = rs.getInt("40-50");
                Integer count5 = rs.getInt("50-60");
                Integer count6 = rs.getInt("after60");

                // Output keys differ from the column aliases, under18 is stored as 0-18, 18-30 as
                // 19-30 and so on up to after60 as 61-200; only the labels change, not the date
                // boundaries.
                result.put("0-18", count1);
                result.put("19-30", count2);
                result.put("31-40", count3);
                result.put("41-50", count4);
                result.put("51-60", count5);
                result.put("61-200", count6);
            }

        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils chronicDiseaseMembersAge: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();

            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils chronicDiseaseMembersAge: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils chronicDiseaseMembersAge: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }




    /**
     * Returns the number of ps_threshold_patient_data records whose quota_day is in the current
     * calendar year and the average per distinct patient, rounded to one place, both as strings
     * under annualTotalTests and averageTestsPerPerson. Example: 45 records from 10 patients give
     * 4.5. With no records the count is 0 and NULLIF makes the average NULL, read as a null
     * string.
     */
    @Async
    public Future<Map> memberDetectionData(Connection connection) {
        Map result=new HashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The join keeps only records whose patient exists in ps_patient_info; no status or
            // company filter is applied.
            sb.append("SELECT " +
                    "      COUNT(*) AS annual_total_tests, " +
                    "     ROUND(COUNT(*) / NULLIF(COUNT(DISTINCT p.id), 0), 1) AS average_tests_per_person " +
                    " FROM ps_threshold_patient_data tpd " +
                    " JOIN ps_patient_info p ON tpd.patient_id = p.id " +
                    " WHERE YEAR(tpd.quota_day) = YEAR(CURDATE()); ");

            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                String annualTotalTests = rs.getString("annual_total_tests");
                String averageTestsPerPerson = rs.getString("average_tests_per_person");
                result.put("annualTotalTests",annualTotalTests);
                result.put("averageTestsPerPerson",averageTestsPerPerson);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils memberDetectionData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberDetectionData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberDetectionData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Returns one map per day that has records, from six days before today onward, with the date
     * and the count as strings under testDate and dailyTestCount, in date order. Days without
     * records are absent, unlike the zero-filled series of organizeEChartData.
     */
    @Async
    public Future<List<Map>> dailyTestCount(Connection connection) {
        List<Map> result = new ArrayList<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT " +
                    "      DATE(tpd.quota_day) AS test_date, " +
                    "     COUNT(*) AS daily_test_count " +
                    " FROM ps_threshold_patient_data tpd " +
                    " JOIN ps_patient_info p ON tpd.patient_id = p.id " +
                    " WHERE quota_day >= CURDATE() - INTERVAL 6 DAY " +
                    " GROUP BY DATE(quota_day) " +
                    " ORDER BY test_date;");

            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                String testDate=rs.getString("test_date");
                String testCount = rs.getString("daily_test_count");
                Map map=new HashMap();
                map.put("testDate",testDate);
                map.put("dailyTestCount",testCount);
                result.add(map);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils dailyTestCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dailyTestCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils dailyTestCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Puts two counts into the map, patients whose submitted disease parameters fill a whole
     * template under degreeCompletionMembers and all patients counted by
     * cumulativeChronicDiseaseMembers under totalMembers. Both queries share the same patient
     * criteria, so the first count is part of the second and a caller can form the completion
     * share.
     */
    @Async
    public Future<Map> degreeCompletion(Connection connection) {
        Map result=new HashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String querySql = degreeCompletionSql();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                String degreeCompletionMembers = rs.getString("degreeCompletion");
                result.put("degreeCompletionMembers", degreeCompletionMembers);
            }
            // Reuses the builder of chronicDiseaseMembers, so both methods report the same total.
            String querySqlDiseaseMembers = cumulativeChronicDiseaseMembers();
            ps.close();
            ps = connection.prepareStatement(querySqlDiseaseMembers);
            rs = ps.executeQuery(querySqlDiseaseMembers);
            while (rs.next()) {
                String totalMembers = rs.getString("cumulative_chronic_disease_members");
                result.put("totalMembers", totalMembers);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils degreeCompletion: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils degreeCompletion: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils degreeCompletion: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

    /**
     * Counts status-1 follow tasks of build types 6, 9 and 10 with follow_status 1 created from 29
     * days before today onward, one map per type. Each map holds a single entry, the type label
     * mapped to the count as a string, and types with no tasks are absent.
     */
    @Async
    public Future<List<Map>> memberFollowUpData(Connection connection) {
        List<Map> result = new ArrayList<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The IN filter admits only the three listed types, so the ELSE label never appears;
            // rows are ordered by label text.
            sb.append("  SELECT " +
                    "     (CASE ppfc.build_type " +
                    "         WHEN 6 THEN '\u68c0\u6d4b\u56de\u8bbf' " +
                    "         WHEN 9 THEN '\u81ea\u4e3b\u56de\u8bbf' " +
                    "         WHEN 10 THEN '\u8fc7\u836f\u56de\u8bbf' " +
                    "         ELSE '\u672a\u77e5\u7c7b\u578b' " +
                    "      END) AS taskTypeName, " +
                    "     COUNT(*) AS task_count " +
                    " FROM " +
                    "     ps_patient_follow_task ppfc " +
                    " WHERE " +
                    "     ppfc.status = 1 " +
                    "      AND ppfc.build_type IN (6, 9, 10) " +
                    "     AND ppfc.follow_status = 1 " +
                    "     AND ppfc.create_time >= CURDATE() - INTERVAL 29 DAY " +
                    " GROUP BY " +
                    "     ppfc.build_type " +
                    " ORDER BY " +
                    "     taskTypeName;");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                Map map=new HashMap();
                String taskTypeName = rs.getString("taskTypeName");
                String taskCount = rs.getString("task_count");
                map.put(taskTypeName,taskCount);
                result.add(map);
            }
        } catch (SQLException e) {
            log.error("StarRocksDashboardUtils memberFollowUpData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (null != ps) ps.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberFollowUpData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (null != rs) rs.close();
            } catch (SQLException e) {
                log.error("StarRocksDashboardUtils memberFollowUpData: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(result);
    }

    /**
     * Builds the SQL counting distinct status-1 patients with a status-1, patient_type 2
     * registration at company 1 and at least one status-1 disease parameter that has a
     * first_record_time. chronicDiseaseMembers and degreeCompletion both run it, so a change here
     * changes both reports.
     */
    private String cumulativeChronicDiseaseMembers() {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT "
                + "      COUNT(DISTINCT pi.id) AS cumulative_chronic_disease_members "
                + " FROM "
                + "      ps_patient_info pi "
                + " JOIN "
                + "      ps_patient_store_reg reg ON pi.id = reg.patient_id "
                + "       AND reg.status = 1 AND reg.patient_type = 2 "
                + "  AND reg.pharmaceutical_company_id = 1"
                + " JOIN "
                + "      ps_patient_disease_parameter AS ppdp ON  pi.id = ppdp.patient_id "
                + "       AND ppdp.status =1 "
                + "      AND ppdp.first_record_time IS NOT NULL  "
                + " WHERE "
                + "      pi.status = 1 ");
        return sb.toString();
    }

    /**
     * Builds the SQL counting the same patients as cumulativeChronicDiseaseMembers, limited to
     * those with at least one fully filled disease template. temp1 counts the status-1, is_select
     * 1 template items per disease, temp2 counts a patient's status-1 non-empty submissions per
     * disease, and cun3 is their ratio as a percentage; a patient qualifies when some disease
     * reaches exactly 100. Example: 5 items and 5 submissions give 100 and qualify; 4 submissions
     * give 80 and do not.
     */
    private String degreeCompletionSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("         SELECT "
                + "      COUNT(DISTINCT pi.id) AS degreeCompletion "
                + " FROM "
                + "      ps_patient_info pi "
                + " JOIN "
                + "      ps_patient_store_reg reg ON pi.id = reg.patient_id "
                + "         AND reg.status = 1 AND reg.patient_type = 2 "
                + " AND reg.pharmaceutical_company_id = 1 "
                + " JOIN "
                + "      ps_patient_disease_parameter AS ppdp ON  pi.id = ppdp.patient_id "
                + "         AND ppdp.status =1 "
                + "        AND ppdp.first_record_time IS NOT NULL  "
                + " WHERE "
                + "      pi.status = 1 "
                + "        AND reg.pharmaceutical_company_id = 1 "
                + "     AND pi.id IN ("
                + "     SELECT "
                + "       patient_id "
                + "     FROM "
                + "       ( "
                + "       SELECT "
                + "          *, "
                + "          (( cun2 / cun1 ) * 100 ) cun3 "
                + "        FROM "
                + "          ( SELECT count( 1 ) cun1, parent_id FROM ps_chronic_disease_template WHERE `status` = 1 AND is_select = 1 GROUP BY parent_id ) temp1 "
                + "          INNER JOIN ( SELECT count( 1 ) cun2, disease_id, patient_id FROM ps_patient_disease_parameter WHERE STATUS = 1 AND disease_id != - 1 AND submit_value != '' GROUP BY patient_id, disease_id ) temp2 ON temp1.parent_id = temp2.disease_id "
                + "        ) temp3 "
                + "     WHERE "
                + "       temp3.cun3 = 100 "
                + "     GROUP BY "
                + "       patient_id "
                + "     )  "
        );

        return sb.toString();
    }

    /**
     * Builds the SQL for patients created last month and this month, grouped by month. LAG over
     * the months in ascending order gives each month the previous month's count, and the growth is
     * (current - previous) / previous * 100 rounded to one place; the earliest month has no
     * previous value and gets NULL. Example: 40 last month and 50 this month give 25.0. Rows come
     * back newest first.
     */
    private String monthOnMonthGrowthRate() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT " +
                "      DATE_FORMAT(pi.create_time, '%Y-%m') AS month, " +
                "     COUNT(DISTINCT pi.id) AS new_members_this_month, " +
                "     LAG(COUNT(DISTINCT pi.id), 1) OVER (ORDER BY DATE_FORMAT(pi.create_time, '%Y-%m')) AS new_members_last_month, " +
                "     CASE " +
                "          WHEN LAG(COUNT(DISTINCT pi.id), 1) OVER (ORDER BY DATE_FORMAT(pi.create_time, '%Y-%m')) IS NULL THEN NULL " +
                "         ELSE ROUND( " +
                "             (COUNT(DISTINCT pi.id) - LAG(COUNT(DISTINCT pi.id), 1) OVER (ORDER BY DATE_FORMAT(pi.create_time, '%Y-%m'))) / " +
                "              LAG(COUNT(DISTINCT pi.id), 1) OVER (ORDER BY DATE_FORMAT(pi.create_time, '%Y-%m')) * 100, 1 " +  // 保留一位小数
                "         ) " +
                "     END AS month_on_month_growth_rate " +
                " FROM " +
                "      ps_patient_info pi " +
                " JOIN " +
                "      ps_patient_store_reg reg ON pi.id = reg.patient_id " +
                "       AND reg.status = 1 AND reg.patient_type = 2 " +
                "  AND reg.pharmaceutical_company_id = 1" +
                " JOIN " +
                "      ps_patient_disease_parameter AS ppdp ON  pi.id = ppdp.patient_id " +
                "       AND ppdp.status =1 " +
                "      AND ppdp.first_record_time IS NOT NULL " +
                "  WHERE " +
                "      pi.status = 1 " +
                "    AND pi.create_time >= DATE_SUB(DATE_FORMAT(CURRENT_DATE, '%Y-%m-01'), INTERVAL 1 MONTH) " +
                "     AND pi.create_time < DATE_ADD(DATE_FORMAT(CURRENT_DATE, '%Y-%m-01'), INTERVAL 1 MONTH) " +
                " GROUP BY " +
                "      DATE_FORMAT(pi.create_time, '%Y-%m') " +
                " ORDER BY " +
                "      month DESC;  " );  // 按月份降序排序，最新月份在前

        return sb.toString();
    }

    /**
     * Builds the SQL dividing the status-1 patients with a patient_type 2 registration at company
     * 1 created from startTime through endTime by the status-1 company-1 stores created up to
     * endTime, rounded to two places. Example: 30 new patients and 12 stores give 2.50. The end
     * date is made inclusive by adding one day, an empty bound drops its condition, and zero
     * stores give NULL through NULLIF.
     */
    private String avgNewMembersPerStoreThisMonth( String startTime, String endTime) {
        // the dates are embedded in string literals, so quotes and backslashes are escaped
        if (startTime != null) {
            startTime = startTime.replace("\\", "\\\\").replace("'", "''");
        }
        if (endTime != null) {
            endTime = endTime.replace("\\", "\\\\").replace("'", "''");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT " +
                "      ROUND( " +
                "         COUNT( DISTINCT pi.id ) / NULLIF(( " +
                "            SELECT " +
                "               COUNT( DISTINCT ps.id ) " +
                "             FROM " +
                "               ps_patient_store ps " +
                "             WHERE " +
                "               ps.STATUS = 1 " +
                "              AND ps.pharmaceutical_company_id = 1  ");
        // The store count's end condition is appended before the text that closes its subquery, so
        // this append must stay between those two pieces.
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND ps.create_time < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        sb.append("            ), 0 ), 2 ) AS avg_new_members_per_store " +
                "    FROM " +
                "      ps_patient_info pi " +
                "      join ps_patient_store_reg r on r.patient_id = pi.id and r.status = 1 and r.patient_type = 2 " +
                "   WHERE " +
                "    pi.STATUS = 1  and r.pharmaceutical_company_id ='1' " );
        // The patient conditions follow the outer WHERE and bound the patients' create_time.
        if (!StringUtils.isEmpty(startTime)) {
            sb.append(" AND pi.create_time >= STR_TO_DATE('" + startTime + "' , '%Y-%m-%d') ");
        }
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND pi.create_time < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        // The built SQL is logged at info level on every call.
        log.info("StarRocksDashboardUtils avgNewMembersPerStoreThisMonth sql: "+sb);
        return sb.toString();
    }

    /**
     * Builds the SQL dividing patients created up to endTime by stores created up to endTime, both
     * status 1 and for company 1, rounded to two places. Example: 600 patients and 12 stores give
     * 50.00. An empty endTime drops both conditions, so the ratio then covers all patients and
     * stores.
     */
    private String avgMembersPerStore(String endTime) {
        // the date is embedded in string literals, so quotes and backslashes are escaped
        if (endTime != null) {
            endTime = endTime.replace("\\", "\\\\").replace("'", "''");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT " +
                "   ROUND( " +
                "     ( SELECT COUNT( DISTINCT pi.id ) FROM ps_patient_info pi " +
                "      JOIN ps_patient_store_reg r on r.patient_id = pi.id and r.status = 1 and r.patient_type = 2 " +
                "   WHERE " +
                "      pi.STATUS = 1  and r.pharmaceutical_company_id ='1' ");
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND pi.create_time < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        // The patient subquery is closed and the divisor opened in the same append, so the patient
        // end condition must be appended just before it.
        sb.append(" ) / NULLIF(( SELECT COUNT( DISTINCT ps.id ) " +
                "      FROM ps_patient_store ps " +
                "      WHERE " +
                "      ps.STATUS = 1 " +
                "      AND ps.pharmaceutical_company_id = 1  ");
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND ps.create_time < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        sb.append("    ), 0 ), " +
                "   2 " +
                "    ) AS avg_members_per_store; ");

        return sb.toString();
    }

    /**
     * Builds one SQL whose inner query groups status-1 orders with a patient, at stores without
     * DTP in the name, inside the window by patient, giving each consumer's order count, paid
     * total and creation time. The outer query turns these into per-consumer averages, the
     * repeat-buyer fraction, consumers per store and the percentage of consumers created inside
     * the window. memberTransactionAnalysis uses it for both month and year windows.
     */
    private String avgTransactionsPerMemberThisMonth(String startTime, String endTime) {
        // the dates are embedded in string literals, so quotes and backslashes are escaped
        if (startTime != null) {
            startTime = startTime.replace("\\", "\\\\").replace("'", "''");
        }
        if (endTime != null) {
            endTime = endTime.replace("\\", "\\\\").replace("'", "''");
        }
        // avg_sales_per_member and average_order_value use the same expression, total paid divided
        // by distinct consumers: 10 consumers paying 5000 in all give 500.00 for both.
        // avg_consumers_per_store_this_year divides by every status-1 store, with no company
        // filter.
        StringBuffer sb = new StringBuffer();
        // IFNULL reports 0 for the per-consumer figures of a period without orders, such as a
        // month's first day, where NULLIF leaves NULL.
        sb.append("SELECT " +
                "      IFNULL(ROUND(SUM(os.total_pay_amount) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2), 0) AS avg_sales_per_member, " +
                "     ROUND(COUNT(DISTINCT os.patient_id) / NULLIF((SELECT COUNT(DISTINCT id) FROM ps_patient_store WHERE status = 1), 0), 1) AS avg_consumers_per_store_this_year, " +
                "     IFNULL(ROUND(SUM(os.order_count) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2), 0) AS avg_transactions_per_member, " +
                "     IFNULL(ROUND(COUNT(DISTINCT CASE WHEN os.order_count > 1 THEN os.patient_id END) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2), 0) AS repurchase_rate, " +
                "     IFNULL(ROUND(SUM(os.total_pay_amount) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2), 0) AS average_order_value,  ");
        // startTime must be non-empty here, because it supplies the WHEN of this CASE and the end
        // condition only extends it with AND. Example: 4 consumers created inside the window out
        // of 10 gives 40.00.
        sb.append("    IFNULL(ROUND(  (COUNT(DISTINCT CASE ");
        if (!StringUtils.isEmpty(startTime)) {
            sb.append("  WHEN DATE(os.patient_create_time) >=  STR_TO_DATE('" + startTime + "' , '%Y-%m-%d') ");
        }
        if (!StringUtils.isEmpty(endTime)) {
            sb.append("  AND DATE(os.patient_create_time) < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        sb.append("THEN os.patient_id END) /" +
                "    NULLIF(COUNT(DISTINCT os.patient_id), 0)) * 100, 2  " +
                "), 0) AS new_consumer_percentage  ");
        // COUNT(do.id) gives each consumer's order count, so 10 consumers with 25 orders give
        // avg_transactions_per_member 2.50.
        sb.append(" FROM ( " +
                "     SELECT " +
                "          do.patient_id, " +
                "         COUNT(do.id) AS order_count, " +
                "         SUM(do.pay_amount) AS total_pay_amount, " +
                "         MIN(pi.create_time) AS patient_create_time " +
                "    FROM ps_drug_order do " +
                "     JOIN ps_patient_info pi ON do.patient_id = pi.id " +
                "     JOIN ps_patient_store pps ON pps.id = do.store_id " +
                "     WHERE do.status = '1' " +
                "       AND do.patient_id IS NOT NULL " +
                "       AND pps.store_name NOT LIKE '%DTP%'  ");
        // These bounds filter orders, with the end made inclusive by adding a day; they are the
        // same values the CASE above compares creation dates with.
        if (!StringUtils.isEmpty(startTime)) {
            sb.append(" AND do.create_time >= STR_TO_DATE('" + startTime + "' , '%Y-%m-%d') ");
        }
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND do.create_time < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        sb.append("    GROUP BY do.patient_id " +
                " ) AS os; ");

        return sb.toString();
    }

    /**
     * Builds the SQL that takes each status-1 patient created on or before endTime, finds the
     * latest status-1 order at any time, and counts lost patients, whose last order is at least 12
     * months before endTime, and active ones, whose last order is within 3 months before it.
     * Patients without orders have a NULL last order and count as neither. Rates are counts over
     * all such patients, rounded to four places and scaled by 100: 25 lost of 200 gives 12.5.
     */
    private String lostMembersAndActiveMembers(String endTime) {
        // the date is embedded in string literals, so quotes and backslashes are escaped
        if (endTime != null) {
            endTime = endTime.replace("\\", "\\\\").replace("'", "''");
        }
        StringBuffer sb = new StringBuffer();

        sb.append("SELECT  " +
                "      COUNT(DISTINCT CASE    ");
        // endTime must be non-empty: every CASE here takes its WHEN from it, and the DATE_SUB
        // literal is built from the same text.
        if (!StringUtils.isEmpty(endTime)) {
            sb.append("  WHEN last_order_time <= DATE_SUB('" + endTime + "', INTERVAL 12 MONTH)  ");
        }
        sb.append("        THEN id " +
                "       END) AS lost_members,  " +
                "     ROUND( " +
                "          COUNT(DISTINCT CASE    ");
        if (!StringUtils.isEmpty(endTime)) {
            sb.append("  WHEN last_order_time <= DATE_SUB('" + endTime + "', INTERVAL 12 MONTH)  ");
        }
        sb.append("            THEN id " +
                "           END) / NULLIF(COUNT(DISTINCT id), 0), 4 " +
                "      )*100 AS lost_member_rate, " +
                "      COUNT(DISTINCT CASE    ");
        if (!StringUtils.isEmpty(endTime)) {
            sb.append("  WHEN last_order_time >= DATE_SUB('" + endTime + "', INTERVAL 3 MONTH)  ");
        }
        sb.append("        THEN id " +
                "       END) AS active_members,  " +
                "     ROUND( " +
                "          COUNT(DISTINCT CASE    ");
        if (!StringUtils.isEmpty(endTime)) {
            sb.append("  WHEN last_order_time >= DATE_SUB('" + endTime + "', INTERVAL 3 MONTH)  ");
        }
        sb.append("  THEN id " +
                "           END) / NULLIF(COUNT(DISTINCT id), 0), 4 " +
                "      )*100 AS active_member_rate, " +
                "     COUNT(DISTINCT id) countNum " +
                "  FROM ( " +
                "      SELECT " +
                "           pi.id, " +
                "          MAX(do.create_time) AS last_order_time " +
                "      FROM " +
                "           ps_patient_info pi " +
                "      LEFT JOIN " +
                "           ps_drug_order do ON pi.id = do.patient_id   AND do.status = '1' AND do.patient_id IS NOT NULL " +
                "      WHERE  " +
                "      pi.status='1'   ");
        // A patient counts only if created on or before endTime, parsed as a date.
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND pi.create_time <= STR_TO_DATE('" + endTime + "' , '%Y-%m-%d')  ");
        }
        sb.append("    GROUP BY " +
                "           pi.id " +
                "  ) AS MemberStats; ");

        return sb.toString();
    }

}
