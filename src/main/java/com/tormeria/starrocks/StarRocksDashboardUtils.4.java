package com.tormeria.starrocks;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.dashboard.AvgGrossMarginPerStoreResVo;
import com.tormeria.vo.dashboard.DtoAnalysisReqVo;
import com.tormeria.vo.dashboard.DtoAnalysisResVo;
import com.tormeria.vo.dashboard.FollowTaskDataResVo;
import com.tormeria.vo.dashboard.ShopTransactAnalysisRes;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Runs the asynchronous dashboard queries against StarRocks.
 */
@Component
public class StarRocksDashboardUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);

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
        FollowTaskDataResVo result = new FollowTaskDataResVo();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String querySql;
            // 返访完成率
            BigDecimal dropCompletionRate = null;
            querySql = queryFollowTaskSql(3, userDataAuths, timeNowParam, null);
            ps = connection.prepareStatement(querySql);
            bindFollowTaskParams(ps, userDataAuths, timeNowParam, null);
            rs = ps.executeQuery();
            // The query is an aggregate without GROUP BY, so it returns exactly one row. When no
            // task matches, both sums are SQL NULL and getInt reads them as 0.
            while (rs.next()) {
                Integer allTask = rs.getInt("allTask");
                Integer done = rs.getInt("done");
                result.setDrop(allTask);
                result.setDropDone(done);
                // When the current period has no tasks, the division is skipped, which would
                // otherwise throw ArithmeticException. The ratio stays unset and the rate stays
                // null, so the previous-period query below is not run either.
                if (!Objects.equals(allTask, 0)) {
                    BigDecimal a2 = new BigDecimal(allTask);
                    BigDecimal b2 = new BigDecimal(done);
                    // The rate is rounded to two decimal places before it is multiplied by 100, so
                    // it is always a whole percent. For example, 7 done of 9 gives 0.777…, which
                    // rounds to 0.78 and then becomes 78.
                    dropCompletionRate = b2.divide(a2, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setDropRatio(dropCompletionRate.intValue());
                }
            }
            // The previous period runs from timeLastParam (inclusive) up to timeNowParam
            // (exclusive). It is only queried when the current rate exists.
            if (Objects.nonNull(dropCompletionRate)) {
                querySql = queryFollowTaskSql(3, userDataAuths, timeLastParam, timeNowParam);
                ps = connection.prepareStatement(querySql);
                bindFollowTaskParams(ps, userDataAuths, timeLastParam, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer allTask = rs.getInt("allTask");
                    Integer done = rs.getInt("done");
                    // done only counts follow_status 4, and allTask counts every status except 1,
                    // so a non-zero done means allTask is also non-zero. A zero done would give a
                    // rate of 0, which cannot be used as a divisor.
                    if (!Objects.equals(done, 0)) {
                        BigDecimal a2 = new BigDecimal(allTask);
                        BigDecimal b2 = new BigDecimal(done);
                        BigDecimal dropCompletionRateLastMonth = b2.divide(a2, 2, BigDecimal.ROUND_HALF_UP)
                                .multiply(new BigDecimal(100));
                        // A small non-zero ratio can still round to 0.00. For example, 1 of 300
                        // gives 0.0033, which rounds to 0. This guard keeps that value from
                        // becoming the divisor.
                        if (dropCompletionRateLastMonth.compareTo(new BigDecimal(0)) != 0) {
                            // The change is relative to last period's rate and is expressed as a
                            // whole percent. For example, a rate of 78 now against 60 before gives
                            // 18/60 = 0.30, which becomes 30. A drop gives a negative value.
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
            querySql = queryFollowTaskSql(12, userDataAuths, timeNowParam, null);
            ps = connection.prepareStatement(querySql);
            bindFollowTaskParams(ps, userDataAuths, timeNowParam, null);
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer allTask = rs.getInt("allTask");
                Integer done = rs.getInt("done");
                result.setRebuy(allTask);
                result.setRebuyDone(done);
                if (!Objects.equals(allTask, 0)) {
                    BigDecimal a2 = new BigDecimal(allTask);
                    BigDecimal b2 = new BigDecimal(done);
                    rebuyCompletionRate = b2.divide(a2, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setRebuyRatio(rebuyCompletionRate.intValue());
                }
            }
            if (Objects.nonNull(rebuyCompletionRate)) {
                querySql = queryFollowTaskSql(12, userDataAuths, timeLastParam, timeNowParam);
                ps = connection.prepareStatement(querySql);
                bindFollowTaskParams(ps, userDataAuths, timeLastParam, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer allTask = rs.getInt("allTask");
                    Integer done = rs.getInt("done");
                    if (!Objects.equals(done, 0)) {
                        BigDecimal a2 = new BigDecimal(allTask);
                        BigDecimal b2 = new BigDecimal(done);
                        BigDecimal rebuyCompletionRateLastMonth = b2.divide(a2, 2, BigDecimal.ROUND_HALF_UP)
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
            querySql = queryFollowTaskSql(1, userDataAuths, timeNowParam, null);
            ps = connection.prepareStatement(querySql);
            bindFollowTaskParams(ps, userDataAuths, timeNowParam, null);
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer allTask = rs.getInt("allTask");
                Integer done = rs.getInt("done");
                result.setAfterBuy(allTask);
                result.setAfterBuyDone(done);
                if (!Objects.equals(allTask, 0)) {
                    BigDecimal a2 = new BigDecimal(allTask);
                    BigDecimal b2 = new BigDecimal(done);
                    afterBuyCompletionRate = b2.divide(a2, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                    result.setAfterBuyRatio(afterBuyCompletionRate.intValue());
                }
            }
            if (Objects.nonNull(afterBuyCompletionRate)) {
                querySql = queryFollowTaskSql(1, userDataAuths, timeLastParam, timeNowParam);
                ps = connection.prepareStatement(querySql);
                bindFollowTaskParams(ps, userDataAuths, timeLastParam, timeNowParam);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Integer allTask = rs.getInt("allTask");
                    Integer done = rs.getInt("done");
                    if (!Objects.equals(done, 0)) {
                        BigDecimal a2 = new BigDecimal(allTask);
                        BigDecimal b2 = new BigDecimal(done);
                        BigDecimal afterBuyCompletionRateLastMonth = b2.divide(a2, 2, BigDecimal.ROUND_HALF_UP)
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
            // Only SQLException is caught. The future then completes with whatever fields were
            // already set rather than failing.
            log.error("StarRocksPatientUtils dashboardFollowTaskData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardFollowTaskData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardFollowTaskData: ", e.getMessage());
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
        StringBuffer sb = new StringBuffer();
        // allTask counts every task whose follow_status is not 1. done counts only status 4. Each
        // task is counted once.
        sb.append("select sum(case t.follow_status when 1 then 0 else 1 end) allTask,");
        sb.append(" sum(case t.follow_status when 4 then 1 else 0 end) as done");
        sb.append(" from ps_patient_follow_task t");
        sb.append(" where t.status = 1");
        // A buildType other than 1, 3 or 12 adds no type filter, so every active task is counted.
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
        // Placeholders are added in a fixed order: start, then the optional end, then one per
        // store. bindFollowTaskParams must bind values in this same order.
        sb.append(" and t.visit_starttime >= ?");
        // This uses the same emptiness test as bindFollowTaskParams. That keeps the number of
        // placeholders equal to the number of bound values.
        if (!StringUtils.isEmpty(end)) {
            sb.append(" and t.visit_starttime < ?");
        }
        // A null or empty permission list adds no store filter, so the query covers every store.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and t.store_id in (");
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
     * Binds the values for queryFollowTaskSql in the order its placeholders were written: start,
     * then end if it is not empty, then each permission id as a string.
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
        // The caller owns the connection. None of these methods ever close it.
        List<DtoAnalysisResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT  DATE_FORMAT( create_time, '%Y-%m' ) AS MONTH, COUNT( DISTINCT patient_phone ) AS patientCount, SUM( quantity ) AS salesQuantity  FROM");
            sb.append(" ( SELECT  o.create_time, o.patient_phone AS patient_phone, d.amount AS quantity FROM  `ps_drug_prescription` o");
            sb.append(" INNER JOIN `ps_patient_store` pps ON pps.id =  o.store_id ");
            sb.append(" INNER JOIN `ps_drug_prescription_detail` d ON o.id = d.main_id  INNER JOIN `ps_drug_item` pdi ON pdi.id = d.drug_id WHERE pdi.product_code  IN ( ");
            // Each comma-separated code gets one placeholder. The codes are bound below in the
            // same order, followed by the store codes.
            String[] split = dtoAnalysisReqVo.getDrugCodes().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1){
                    sb.append(" ?" + " ,");
                }else{
                    sb.append(" ?" + " )");
                }
            }
            sb.append(" AND pps.store_code IN (");
            String[] splitStor = dtoAnalysisReqVo.getStoreCodes().split(",");
            for (int i = 0; i < splitStor.length; i++) {
                if (i != splitStor.length - 1){
                    sb.append(" ?" + " ,");
                }else{
                    sb.append(" ?" + " )");
                }
            }
            sb.append(" AND o.STATUS = 1");
            // 1：本年度，其他：最近月份
            if(dtoAnalysisReqVo.getType()==1){
                sb.append(" AND o.create_time >= CONCAT( YEAR ( CURDATE()), '-01-01' )");
            }else{
                sb.append(" AND o.create_time >= DATE_SUB(CURDATE(), INTERVAL 11 MONTH)");
            }
            sb.append(" ) AS RelevantOrders");
            sb.append(" GROUP BY MONTH");
            sb.append(" ORDER BY MONTH");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // 按占位符顺序绑定药品编码和门店编码
            int index = 1;
            for (String drugCode : split) {
                ps.setString(index++, drugCode);
            }
            for (String storeCode : splitStor) {
                ps.setString(index++, storeCode);
            }
            rs = ps.executeQuery();
            // One row comes back per month that has matching prescriptions. Months with none are
            // absent from the list, not returned as zero.
            while (rs.next()) {
                DtoAnalysisResVo dto = new DtoAnalysisResVo();
                dto.setMonth(rs.getString("MONTH"));
                dto.setPatientCount(rs.getString("patientCount"));
                dto.setSalesQuantity(rs.getString("salesQuantity"));
                result.add(dto);
            }
        } catch (SQLException e) {
            // On failure the list returned holds the months read so far, or is empty.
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
     * 门店交易分析
     *
     * @param connection        连接
     * @param starTime          开始日期
     * @param endTime           结束日期
     * @return 单店平均交易次数和销售额
     */
    @Async
    public Future<ShopTransactAnalysisRes> shopTransactAnalysis(Connection connection,String starTime,String endTime) {
        ShopTransactAnalysisRes result = new ShopTransactAnalysisRes();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // NULLIF turns a store count of zero into NULL so the division cannot fail. IFNULL
            // then reports 0 for both averages when no store matches.
            sb.append(" SELECT      IFNULL(SUM(CASE WHEN i.special_new_type = 2 THEN 1 ELSE 0 END) / NULLIF(COUNT(DISTINCT CASE WHEN i.special_new_type = 2 THEN o.store_id END), 0), 0) AS avg_transaction_count,     IFNULL(SUM(CASE WHEN i.special_new_type = 2 THEN o.pay_amount ELSE 0 END) / NULLIF(COUNT(DISTINCT CASE WHEN i.special_new_type = 2 THEN o.store_id END), 0), 0) AS avg_transaction_sales FROM      ps_drug_order o JOIN       ps_patient_store pps ON pps.id = o.store_id    JOIN      ps_drug_prescription_detail d ON o.id = d.order_id JOIN      ps_drug_item i ON d.drug_id = i.id WHERE      o.patient_id is not null ");
            sb.append(" AND o.create_time>= ? " +
                    "AND o.create_time<= ?");
            sb.append(" AND o.status = 1     AND i.special_new_type = 2      AND pps.store_name  NOT LIKE '%DTP%'    ");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // The dates are expected without a time part. Adding 00:00:00 and 23:59:59 makes the
            // range cover both the start day and the end day in full.
            ps.setString(1, starTime + " 00:00:00");
            ps.setString(2, endTime + " 23:59:59");
            rs = ps.executeQuery();
            // An aggregate without GROUP BY gives a single row, and IFNULL ensures both values are
            // present.
            while (rs.next()) {
                result.setSalesFrequency(rs.getString("avg_transaction_count"));
                result.setSalesAmount(rs.getString("avg_transaction_sales"));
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
     * 单店平均毛利
     *
     * @param connection        连接
     * @return 按月的单店平均毛利
     */
    @Async
    public Future<List<AvgGrossMarginPerStoreResVo>> avgGrossMarginPerStore(Connection connection) {
        List<AvgGrossMarginPerStoreResVo> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            // The window starts on the first of the month 11 months back and ends before the first
            // of next month, which gives up to 12 calendar months. The DISTINCT subquery counts
            // each order once, even if it has several qualifying drug lines. Results are rounded
            // to one decimal and listed newest month first.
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
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                AvgGrossMarginPerStoreResVo avgGrossMarginPerStoreResVo = new AvgGrossMarginPerStoreResVo();
                avgGrossMarginPerStoreResVo.setAvgGrossMarginPerStore(rs.getString("avg_gross_margin_per_store"));
                avgGrossMarginPerStoreResVo.setMonth(rs.getString("MONTH"));
                result.add(avgGrossMarginPerStoreResVo);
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
}
