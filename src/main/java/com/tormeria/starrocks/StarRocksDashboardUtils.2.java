package com.tormeria.starrocks;

import com.tormeria.common.execption.BusinessException;
import com.tormeria.dto.dashboard.EChartDataResDTO;
import com.tormeria.dto.dashboard.EchartsResponseDTO;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.dashboard.DashboardCommonReqVO;
import com.tormeria.vo.dashboard.DashboardDtpDrugReqVO;
import com.tormeria.vo.dashboard.DtpDrugResVO;
import com.tormeria.vo.dashboard.HospitalPresResVO;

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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

/**
 * Asynchronous StarRocks queries for dashboard figures (patient indications, hospital
 * prescriptions and drug sales), along with date-range and chart-data helpers.
 */
@Component
public class StarRocksDashboardUtils {
    private static final Logger log = LoggerFactory.getLogger(StarRocksDashboardUtils.class);


    /**
     * 获取患者疾病分布 (限定药企品牌id)
     * @param brandId
     * @return
     */
    @Async
    public Future<Map> dashboardPatientIndication(Connection connection, String brandId) {
        Map result = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select ");
            sb.append(" (select count(DISTINCT i.patient_id) from ps_patient_icd_reg i");
            sb.append(" inner join ps_patient_store_reg r on r.patient_id = i.patient_id and r.status = 1 and r.patient_type = 1");
            sb.append(" where i.patient_type = 1 and i.status = 1 and r.pharmaceutical_company_id = ? and icd_id in");
            // LIKE with wildcards on both sides matches any ICD name containing the term. A
            // patient registered under several matching ICDs is counted once per column, but can
            // appear in more than one column.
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
            sb.append(" from dual");
            String querySql = sb.toString();
            // The placeholder count must stay equal to the loop bound below. Adding a disease
            // means a new subquery, another binding, and a new result.put. The connection is not
            // closed here, so it stays owned by the caller.
            ps = connection.prepareStatement(querySql);
            //每个子查询各绑定一次品牌id
            for (int index = 1; index <= 10; index++) {
                ps.setString(index, brandId);
            }
            rs = ps.executeQuery();
            // Selecting from dual yields exactly one row. If the query throws, the map is returned
            // empty rather than zero-filled.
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
                // The keys are the display names the caller receives, one per subquery column
                // above.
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
            log.error("StarRocksPatientUtils dashboardPatientIndication: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            // The statement is closed before its result set. Under JDBC, closing a statement also
            // closes its current ResultSet.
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
        // AsyncResult wraps an already computed value. The work runs on another thread only when
        // the call goes through the Spring proxy.
        return new AsyncResult<>(result);
    }

    /**
     * 设置开始 结束时间
     * @param queryType
     * @return
     */
    private Map<String, String> setStartAndEnd(Integer queryType) {
        String start;
        String end;
        // Returns a window whose end is exclusive, as the SQL uses `< end`. For 3 it spans 7 days
        // counting today: on 06-10, start is 06-04 and end is 06-11. For 4 it spans 30 days. Any
        // other value throws BusinessException, and a null queryType fails on unboxing before the
        // switch.
        switch (queryType) {
            case 3:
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
        List<HospitalPresResVO> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Called before the try, so a BusinessException for an unsupported queryType propagates.
        // SQL failures, by contrast, are caught and return an empty list.
        Map<String, String> timeParams = setStartAndEnd(dashboardCommonReqVO.getQueryType());
        String start = timeParams.get("start");
        String end = timeParams.get("end");
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select ");
            sb.append(" p.pres_hospital_name hospitalName, count(1) presCount");
            sb.append(" from ps_drug_prescription p");
            sb.append(" inner join ps_patient_store s on s.id = p.store_id and s.status = 1");
            sb.append(" where p.status = 1 and s.pharmaceutical_company_id = ?");
            sb.append(" and p.prescription_input_time  >= ?");
            sb.append(" and p.prescription_input_time < ?");
            sb.append(" group by p.pres_hospital_name order by presCount desc limit ").append(dashboardCommonReqVO.getPageSize());
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            // setObject binds the brand id with a SQL type chosen from its Java type.
            ps.setObject(1, dashboardCommonReqVO.getBrandId());
            ps.setString(2, start);
            ps.setString(3, end);
            rs = ps.executeQuery();
            //数据已按处方量排序，直接按顺序排名
            int rankNum = 1;
            // Rows with equal counts get consecutive distinct ranks, in whatever order the
            // database returns them.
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
            log.error("StarRocksPatientUtils dashboardHospitalPresData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardHospitalPresData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardHospitalPresData: ", e.getMessage());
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
            // Grouping by drug_name as well as drug_id splits one id into separate rows if its
            // name differs between details.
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
                // Rounds the summed price half-up to 2 places, so 12.345 becomes 12.35 and 12.344
                // becomes 12.34.
                dto.setTotalPrice(price.setScale(2, RoundingMode.HALF_UP));
                result.add(dto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardDtpDrugData: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardDtpDrugData: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardDtpDrugData: ", e.getMessage());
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
        // Both bounds are required. A null bound throws before any label is built.
        if (Objects.isNull(start) || Objects.isNull(end)) throw new Exception("参数错误");
        List<String> xAxis = new ArrayList<>();
        // Compares instants, so the start's time of day carries through every step. Parsed
        // "yyyy-MM-dd" dates start at midnight.
        while (start.getTime() < end.getTime()) {
            xAxis.add(DateUtils.formatDate(start, "MM-dd"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            // Adding 1 to DAY_OF_WEEK moves the date forward one day, the same as DAY_OF_MONTH
            // would. The loop yields one label per day in [start, end), so the 7-day window gives
            // 7 labels and start >= end gives an empty axis.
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
        EchartsResponseDTO responseDTO = new EchartsResponseDTO();
        responseDTO.setXAxis(xAxis);
        // toMap throws on a repeated time key, so the query must return at most one row per day;
        // the `group by time` provides this. Values are never null here because getInt returns 0
        // for SQL NULL.
        Map<String, Integer> dataMap = data.stream().collect(Collectors.toMap(EChartDataResDTO::getTime, EChartDataResDTO::getValue));
        List<Integer> values = new ArrayList<>();
        // The x axis drives the output: days missing from the data become 0, and data for days not
        // on the axis is dropped. Example: axis [06-04, 06-05] with data {06-05: 3} gives series
        // [0, 3].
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
            // '%m-%d' must produce the same text as the "MM-dd" labels from combineXAxisByTime, or
            // no value will match its axis day. Within a 30-day window an MM-dd label is unique,
            // so dropping the year causes no collisions.
            sb.append(" date_format(p.prescription_input_time, '%m-%d') as time,");
            // Only a value equal to 1 sums d.amount. Any other value, including null, counts
            // distinct patients per day.
            if (Objects.equals(dashboardDtpDrugReqVO.getPatientOrSale(), 1)) {
                sb.append(" sum(d.amount) value");
            } else {
                sb.append(" count(distinct p.patient_id) value");
            }
            sb.append(" from ps_drug_prescription_detail d");
            sb.append(" inner join ps_drug_prescription p on d.main_id = p.id");
            sb.append(" where d.status = 1 and p.status = 1");
            sb.append(" and p.prescription_input_time  >= ?");
            sb.append(" and p.prescription_input_time < ?");
            // This query is scoped by drug id and date only, with no store or brand join.
            sb.append(" and d.drug_id = ?");
            // Grouping by the formatted day gives one row per day, which organizeEChartData relies
            // on.
            sb.append(" group by time");
            String querySql = sb.toString();
            ps = connection.prepareStatement(querySql);
            ps.setString(1, start);
            ps.setString(2, end);
            ps.setObject(3, dashboardDtpDrugReqVO.getDrugId());
            rs = ps.executeQuery();
            List<EChartDataResDTO> list = new ArrayList<>();
            while (rs.next()) {
                EChartDataResDTO dto = new EChartDataResDTO();
                String time = rs.getString("time");
                Integer value = rs.getInt("value");
                dto.setTime(time);
                dto.setValue(value);
                list.add(dto);
            }
            //组合x轴的值，无数据的天数定义为0
            result = organizeEChartData(result.getXAxis(), list);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils dashboardDtpDrugSaleOrPatientCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardDtpDrugSaleOrPatientCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils dashboardDtpDrugSaleOrPatientCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(result);
    }

}
