package com.tormeria.starrocks;

import com.tormeria.dto.ProgramIndexStatisticsDTO;
import com.tormeria.vo.ProgramIndexStatisticsVo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

@Component
public class StarRocksStatisticsUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /**
     * Runs on Spring's async executor only when called through the Spring proxy. The caller keeps
     * ownership of the connection, which is never closed here. On a SQLException, the later steps
     * are skipped and the DTO is returned with only the fields set before the failure.
     */
    @Async
    public Future<ProgramIndexStatisticsDTO> programIndexStatistics(Connection connection, ProgramIndexStatisticsVo vo) {

        ProgramIndexStatisticsDTO dto = new ProgramIndexStatisticsDTO();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // 1、新增患者数
            long start = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsNewPatientCount(vo));
            String querySql = sb.toString();
            log.info("查询user:{}的新增患者数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                // Over zero matching rows, sum() yields SQL NULL, and getInt turns NULL into 0.
                // The aggregate returns one row, and if more rows came back, the last one would
                // win.
                Integer newPatientCount = rs.getInt("newPatientCount");
                dto.setNewPatientCount(getTenThousandOfANumber(newPatientCount));
            }
            log.info("执行新增患者数查询用时:{}", System.currentTimeMillis() - start);

            // 2、录入处方数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsNewPresCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的录入处方数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                Integer newPresCount = rs.getInt("newPresCount");
                dto.setNewPresCount(getTenThousandOfANumber(newPresCount));
            }
            log.info("执行录入处方数查询用时:{}", System.currentTimeMillis() - start);

            //3、完善DTP药历人数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsPatientMedicineCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的完善DTP药历人数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                Integer patientMedicineCount = rs.getInt("patientMedicineCount");
                dto.setPatientMedicineCount(getTenThousandOfANumber(patientMedicineCount));
            }
            log.info("执行完善DTP药历人数查询用时:{}", System.currentTimeMillis() - start);

            //4、慢病建档患者人数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsPatientMedicalArchivesCount(vo));
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            List<String> mbPatients = new ArrayList<>();
            while (rs.next()) {
                // Here the count is the number of rows returned, not of distinct ids. A patient
                // with several active health records appears once per record.
                mbPatients.add(rs.getString("patientId"));
            }
            dto.setPatientMedicalArchivesIds(mbPatients);
            dto.setPatientMedicalArchivesCount(getTenThousandOfANumber(mbPatients.size()));
            log.info("执行慢病建档患者人数查询用时:{}", System.currentTimeMillis() - start);

            //5、门诊统筹建档人数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getPatientMztcCount(vo));
            querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            List<String> mztcPatients = new ArrayList<>();
            while (rs.next()) {
                // The query applies DISTINCT, so this list holds each patient once and its size is
                // a patient count.
                mztcPatients.add(rs.getString("patientId"));
            }
            dto.setPatientMztcIds(mztcPatients);
            dto.setPatientMztcCount(getTenThousandOfANumber(mztcPatients.size()));
            log.info("执行门诊统筹建档人数查询用时:{}", System.currentTimeMillis() - start);

            // 6、健康检测次数和异常次数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsCheckCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的健康检测次数和异常", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // Both figures come from one aggregate row.
            while (rs.next()) {
                Integer checkCount = rs.getInt("checkCount");
                dto.setCheckCount(getTenThousandOfANumber(checkCount));

                Integer checkAnomalyCount = rs.getInt("checkAnomalyCount");
                dto.setCheckAnomalyCount(getTenThousandOfANumber(checkAnomalyCount));
            }
            log.info("执行健康检测次数和异常次数查询用时:{}", System.currentTimeMillis() - start);

            // 7、慢病回访次数和完成数和DTP用药回访次数和完成数
            start = System.currentTimeMillis();
            sb = new StringBuffer();
            sb.append(getProgramIndexStatisticsVisitCount(vo));
            querySql = sb.toString();
            log.info("查询user:{}的慢病回访次数和完成数和DTP用药回访次数和完成数", vo.getUserId());
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            // All four counters come from the same single aggregate row. Any sum over no rows
            // reads as 0.
            while (rs.next()) {
                Integer chronicVisitCount = rs.getInt("chronicVisitCount");
                dto.setChronicVisitCount(getTenThousandOfANumber(chronicVisitCount));

                Integer chronicVisitDoneCount = rs.getInt("chronicVisitDoneCount");
                dto.setChronicVisitDoneCount(getTenThousandOfANumber(chronicVisitDoneCount));

                Integer dtpMedicineVisitCount = rs.getInt("dtpMedicineVisitCount");
                dto.setDtpMedicineVisitCount(getTenThousandOfANumber(dtpMedicineVisitCount));

                Integer dtpMedicineVisitDoneCount = rs.getInt("dtpMedicineVisitDoneCount");
                dto.setDtpMedicineVisitDoneCount(getTenThousandOfANumber(dtpMedicineVisitDoneCount));
            }
            log.info("执行慢病回访次数和完成数和DTP用药回访次数和完成数查询用时:{}", System.currentTimeMillis() - start);

        } catch (SQLException e) {
            log.error("StarRocksPatientUtils programIndexStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils programIndexStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils programIndexStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(dto);
    }

    private String getProgramIndexStatisticsNewPatientCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // Counting through sum(case ...) keeps the date filter out of WHERE. With no joined rows,
        // the result is NULL and is read as 0.
        sb.append("select " +
                "        sum(case when ppi.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' then 1 else 0 end) newPatientCount " +
                "    from " +
                "        ps_patient_store_reg ppsr " +
                "    inner join ps_patient_split_info ppi on " +
                "        (ppi.id = ppsr.patient_id " +
                " and ppsr.patient_type=1 ) " +
                "    inner join ps_account_info pai on " +
                "        (ppi.archives_create_person = pai.id) " +
                "        and pai.status = 1 " +
                "    where " +
                "        ppsr.status = 1 " +
                " and ppsr.is_create_store = 1 " +
                "and pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    private String getProgramIndexStatisticsNewPresCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // BETWEEN is inclusive at both ends, and the same holds for every date range built below.
        sb.append("select " +
                "        count(1) newPresCount " +
                "    from " +
                "        ps_drug_prescription dp " +
                "    where " +
                "        dp.status = 1 and dp.prescription_input_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "       and dp.create_person = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    private String getProgramIndexStatisticsPatientMedicineCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // Each UNION branch yields (patient_id, create_time) pairs from one kind of record created
        // by the user in the range. UNION removes duplicate pairs, and GROUP BY leaves one row per
        // patient. The final join counts a patient once per active store registration.
        sb.append("SELECT COUNT(1) patientMedicineCount " +
                "        FROM (SELECT patient_id, COUNT(1) " +
                "              FROM (SELECT tmp1.patient_id, tmp1.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_currency_diagnosis ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp1 ON pi.id = tmp1.patient_id " +
                "                    UNION " +
                "                    SELECT tmp2.patient_id, tmp2.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_drugs_healthy ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp2 ON pi.id = tmp2.patient_id " +
                "                    UNION " +
                "                    SELECT tmp3.patient_id, tmp3.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_evaluation ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp3 ON pi.id = tmp3.patient_id " +
                "                    UNION " +
                "                    SELECT tmp4.patient_id, tmp4.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_experience ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp4 ON pi.id = tmp4.patient_id " +
                "                    UNION " +
                "                    SELECT tmp5.patient_id, tmp5.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_followup ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp5 ON pi.id = tmp5.patient_id " +
                "                    UNION " +
                "                    SELECT tmp6.patient_id, tmp6.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_images ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp6 ON pi.id = tmp6.patient_id " +
                "                    UNION " +
                "                    SELECT tmp7.patient_id, tmp7.create_time " +
                "                    FROM ps_patient_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_stage ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp7 ON pi.id = tmp7.patient_id " +
                "                    UNION " +
                "                    SELECT tmp8.patient_id, tmp8.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_treatment ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1) tmp8 ON pi.id = tmp8.patient_id " +
                "                    UNION " +
                "                    SELECT tmp9.patient_id, tmp9.create_time " +
                "                    FROM ps_patient_split_info pi " +
                "                             INNER JOIN (SELECT ps.patient_id, ps.create_time " +
                "                                         FROM ps_condition_tumour_diagnosis ps " +
                "                                         INNER JOIN ps_account_info pai ON pai.login_name = ps.create_person " +
                "                                         WHERE ps.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "                                         AND pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                "                                         AND ps.status = 1   ) tmp9 ON pi.id = tmp9.patient_id) tmp " +
                "              GROUP BY tmp.patient_id) tm " +
                "                 INNER JOIN ps_patient_store_reg psr on psr.patient_id = tm.patient_id and psr.status = 1");
        return sb.toString();
    }

    private String getProgramIndexStatisticsPatientMedicalArchivesCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT " +
                "  patient_id patientId " +
                "FROM " +
                "  ps_patient_health_records pphr " +
                "  INNER JOIN ps_account_info pai ON pai.login_name = pphr.archives_create_person " +
                "  LEFT JOIN ps_patient_store pps ON pps.id = pai.store_id " +
                "WHERE " +
                "  pphr.`status` = 1 " +
                "  and pphr.archives_create_person is not null " +
                "  and pps.`status` = 1 " +
                "  and pphr.patient_id in (SELECT DISTINCT(par.patient_id) patient_id from ps_patient_disease_parameter par where par.STATUS = 1 ) " +
                " and pphr.archives_create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "   and pai.id = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    private String getPatientMztcCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // DISTINCT gives one row per patient, however many insurance records that patient has.
        sb.append("select " +
                "       DISTINCT(ppmi.patient_id) patientId " +
                "    from " +
                "        ps_patient_medical_insurance ppmi " +
                "    where " +
                "        ppmi.status = 1 " +
                "and ppmi.create_time between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                "       and ppmi.archives_create_person = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    private String getProgramIndexStatisticsCheckCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // Each row adds exception_flag minus 1. The sum therefore counts anomalies only while the
        // flag takes the values 1 and 2; for example, flags 1, 2, 2 give 0 + 1 + 1 = 2. With no
        // rows, sum() is NULL and is read as 0.
        sb.append("SELECT " +
                "  count( ptpd.id ) AS checkCount, " +
                "  sum( ptpd.exception_flag -1 ) checkAnomalyCount " +
                "FROM " +
                " ps_threshold_patient_data ptpd " +
                " LEFT JOIN ps_patient_store pps ON ptpd.store_id = pps.id " +
                "WHERE " +
                " ptpd.STATUS = 1 " +
                " AND pps.status=1 " +
                " AND DATE_FORMAT(ptpd.quota_day, '%Y-%m-%d %H:%i:%s') between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' " +
                " AND ptpd.create_person = '" + escapeSqlLiteral(vo.getUserId()) + "'");
        return sb.toString();
    }

    private String getProgramIndexStatisticsVisitCount(ProgramIndexStatisticsVo vo) {
        StringBuffer sb = new StringBuffer();
        // Chronic visits are build types 6, 7 and 10, and DTP medicine visits are 1 to 4. Only
        // tasks in follow_status 2, 3 or 4 are considered, and a visit counts as done only at
        // status 4.
        sb.append("SELECT " +
                " SUM(case when ppft.build_type in (6, 7, 10) THEN 1 ELSE 0 END) chronicVisitCount, " +
                " SUM(case when ppft.follow_status = 4 and ppft.build_type in (6, 7, 10) THEN 1 ELSE 0 END) chronicVisitDoneCount, " +
                " SUM(case when ppft.build_type in (1, 2, 3, 4) THEN 1 ELSE 0 END) dtpMedicineVisitCount, " +
                " SUM(case when ppft.follow_status = 4 and ppft.build_type in (1, 2, 3, 4) THEN 1 ELSE 0 END) dtpMedicineVisitDoneCount" +
                " FROM ps_patient_follow_task ppft" +
                " WHERE ppft.status = 1 " +
                " and ppft.follow_status in (2, 3, 4) " +
                " AND ppft.visit_person = '" + escapeSqlLiteral(vo.getUserId()) + "' " +
                " AND ppft.visit_starttime between '" + escapeSqlLiteral(vo.getStartDate()) + "' and '" + escapeSqlLiteral(vo.getEndDate()) + "' ");
        return sb.toString();
    }

    /**
     * Renders a count for display. Values below 10000 pass through unchanged, including negatives.
     * Larger values become units of 万 with at most two decimals and trailing zeros dropped.
     */
    private String getTenThousandOfANumber(Integer num) {

        if (Objects.isNull(num)) {
            return "0";
        }
        if (num < 10000) {
            return String.valueOf(num);
        }

        // "#.00" always prints two fraction digits, so ss[1] has length 2, and the integer part is
        // never empty because num is at least 10000. DecimalFormat rounds HALF_EVEN, so 12345
        // gives 1.2345, which prints as "1.23".
        String numStr = new DecimalFormat("#.00").format(num / 10000.0);
        // The split on "." expects the default locale to print a period as the decimal separator.
        String[] ss = numStr.split("\\.");

        // For example, 10000 prints "1.00" and returns "1万", while 12000 prints "1.20" and returns
        // "1.2万".
        if ("00".equals(ss[1])) {
            return ss[0] + "万";
        } else if ('0' == ss[1].charAt(1)) {
            return ss[0] + "." + ss[1].charAt(0) + "万";
        }
        // For example, 12345 returns "1.23万".
        return numStr + "万";
    }

    // Escapes a value for use inside a single-quoted SQL literal; null becomes "null" as with plain concatenation.
    private static String escapeSqlLiteral(Object value) {
        // Backslashes are doubled because MySQL-style string literals treat a backslash as an
        // escape character. Without this, a trailing backslash would swallow the closing quote. A
        // single quote is doubled rather than escaped with a backslash, so the two replacements do
        // not interact.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
