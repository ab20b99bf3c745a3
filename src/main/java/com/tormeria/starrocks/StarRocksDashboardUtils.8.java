package com.tormeria.starrocks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Each public method runs on a Connection that the caller owns. The methods close only their own
 * statements and result sets and never close the connection.
 */
@Component
public class StarRocksDashboardUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);

    @Async
    public Future<Map> memberDetectionData(Connection connection) {
        // SQL errors are logged and not rethrown, so the future completes normally with whatever
        // was put here, possibly nothing. Values are stored as strings.
        Map result=new HashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer sb = new StringBuffer();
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
                String count1=rs.getString("annual_total_tests");
                String count2 = rs.getString("average_tests_per_person");
                result.put("annualTotalTests",count1);
                result.put("averageTestsPerPerson",count2);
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

    /**
     * Covers today and the six days before it, oldest first. Days with no tests produce no entry,
     * so the list can be shorter than seven.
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
                String count1=rs.getString("test_date");
                String count2 = rs.getString("daily_test_count");
                Map map=new HashMap();
                map.put("testDate",count1);
                map.put("dailyTestCount",count2);
                result.add(map);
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

    /**
     * Puts both the completed count and the total into one map so the caller can form a ratio. If
     * the second query fails, only the first key is present.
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
                String count1 = rs.getString("degreeCompletion");
                result.put("degreeCompletionMembers", count1);
            }
            String querySqlDiseaseMembers = cumulativeChronicDiseaseMembers();
            ps = connection.prepareStatement(querySqlDiseaseMembers);
            rs = ps.executeQuery(querySqlDiseaseMembers);
            while (rs.next()) {
                String count2 = rs.getString("cumulative_chronic_disease_members");
                result.put("totalMembers", count2);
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

    /**
     * Each row becomes its own single-entry map keyed by the type label, and the list is ordered
     * by that label. Types with no matching tasks are absent. INTERVAL 29 DAY spans 30 calendar
     * days including today.
     */
    @Async
    public Future<List<Map>> memberFollowUpData(Connection connection) {
        List<Map> result = new ArrayList<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer sb = new StringBuffer();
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
                String count1 = rs.getString("taskTypeName");
                String count2 = rs.getString("task_count");
                map.put(count1,count2);
                result.add(map);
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

    /**
     * Uses the same joins and filters as degreeCompletionSql minus the completeness test, so it is
     * that count's denominator. DISTINCT is needed because a patient with several registrations or
     * parameter rows appears once per joined row.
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
     * A patient counts as complete when, for some disease, the number of non-empty submitted
     * values equals the number of selected template items under that parent. For example, 5
     * submitted out of 5 gives cun3 = 100 and is counted, while 4 out of 5 gives 80 and is not.
     * The test is for exactly 100, so a patient with more submissions than template items is not
     * counted.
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
     * The date range holds only last month and this month. LAG is evaluated in ascending month
     * order, so the earlier month has no predecessor and gets NULL. For example, 40 last month and
     * 50 this month gives (50 - 40) / 40 * 100 = 25.0. ORDER BY DESC runs after the window, which
     * puts the month carrying the rate first.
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
     * New members created in [startTime, endTime + 1 day) divided by active stores of company 1
     * created before the end of endTime's day. For example, 30 members over 12 stores gives 2.50.
     * Zero stores yields NULL through NULLIF. Dates are parsed as %Y-%m-%d. A null or empty bound
     * drops that filter.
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
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND ps.create_time < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        sb.append("            ), 0 ), 2 ) AS avg_new_members_per_store " +
                "    FROM " +
                "      ps_patient_info pi " +
                "      join ps_patient_store_reg r on r.patient_id = pi.id and r.status = 1 and r.patient_type = 2 " +
                "   WHERE " +
                "    pi.STATUS = 1  and r.pharmaceutical_company_id ='1' " );
        if (!StringUtils.isEmpty(startTime)) {
            sb.append(" AND pi.create_time >= STR_TO_DATE('" + startTime + "' , '%Y-%m-%d') ");
        }
        if (!StringUtils.isEmpty(endTime)) {
            sb.append(" AND pi.create_time < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        log.info("221212323   "+sb);
        return sb.toString();
    }

    /**
     * Both the member count and the store count are cut off at the end of endTime's day. For
     * example, 120 members over 40 stores gives 3.00.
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
     * The inner query reduces paid orders to one row per patient: order count, amount sum and
     * creation time. Stores whose name contains DTP are excluded, and the date bounds apply to
     * order creation time.
     */
    private String avgTransactionsPerMemberThisMonth(String startTime, String endTime) {
        // the dates are embedded in string literals, so quotes and backslashes are escaped
        if (startTime != null) {
            startTime = startTime.replace("\\", "\\\\").replace("'", "''");
        }
        if (endTime != null) {
            endTime = endTime.replace("\\", "\\\\").replace("'", "''");
        }
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT " +
                "      ROUND(SUM(os.total_pay_amount) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2) AS avg_sales_per_member, " +
                "     ROUND(COUNT(DISTINCT os.patient_id) / NULLIF((SELECT COUNT(DISTINCT id) FROM ps_patient_store WHERE status = 1), 0), 1) AS avg_consumers_per_store_this_year, " +
                "     ROUND(SUM(os.order_count) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2) AS avg_transactions_per_member, " +
                "     ROUND(COUNT(DISTINCT CASE WHEN os.order_count > 1 THEN os.patient_id END) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2) AS repurchase_rate, " +
                "     ROUND(SUM(os.total_pay_amount) / NULLIF(COUNT(DISTINCT os.patient_id), 0), 2) AS average_order_value,  ");
        // The WHEN is opened only by startTime, and the endTime fragment continues it with AND.
        // startTime therefore has to be non-empty for this expression to parse.
        sb.append("    ROUND(  (COUNT(DISTINCT CASE ");
        if (!StringUtils.isEmpty(startTime)) {
            sb.append("  WHEN DATE(os.patient_create_time) >=  STR_TO_DATE('" + startTime + "' , '%Y-%m-%d') ");
        }
        if (!StringUtils.isEmpty(endTime)) {
            sb.append("  AND DATE(os.patient_create_time) < STR_TO_DATE('" + endTime + "' , '%Y-%m-%d') + INTERVAL 1 DAY ");
        }
        // Multiplied by 100, so this one is a percentage. For example, 30 new of 120 consumers
        // gives 25.00.
        sb.append("THEN os.patient_id END) /" +
                "    NULLIF(COUNT(DISTINCT os.patient_id), 0)) * 100, 2  " +
                ") AS new_consumer_percentage  ");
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
     * The LEFT JOIN keeps members with no paid orders, with a NULL last_order_time. A NULL never
     * satisfies either WHEN, so such members count in countNum but in neither lost nor active.
     * Each WHEN exists only when endTime is given, so endTime has to be non-empty for the CASE
     * expressions to parse.
     */
    private String lostMembersAndActiveMembers(String endTime) {
        // the date is embedded in string literals, so quotes and backslashes are escaped
        if (endTime != null) {
            endTime = endTime.replace("\\", "\\\\").replace("'", "''");
        }
        StringBuffer sb = new StringBuffer();

        sb.append("SELECT  " +
                "      COUNT(DISTINCT CASE    ");
        if (!StringUtils.isEmpty(endTime)) {
            // Lost means the last order is at or before endTime minus 12 months. The string is
            // compared as midnight of that day.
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
            // Active means the last order falls within three months before endTime. A member can
            // be neither active nor lost.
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
        if (!StringUtils.isEmpty(endTime)) {
            // Compares against midnight of endTime, so members created later that day are not
            // included.
            sb.append(" AND pi.create_time <= STR_TO_DATE('" + endTime + "' , '%Y-%m-%d')  ");
        }
        sb.append("    GROUP BY " +
                "           pi.id " +
                "  ) AS MemberStats; ");

        return sb.toString();
    }

}
