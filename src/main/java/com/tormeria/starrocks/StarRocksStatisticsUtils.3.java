package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.tormeria.dto.DiseaseStatisticsListDto;
import com.tormeria.dto.StoreStatisticsListDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisDrugDto;
import com.tormeria.dto.salesAnalysis.SalesAnalysisListQo;
import com.tormeria.vo.DiseaseStatisticsVO;
import com.tormeria.vo.StoreStatisticsVO;
import com.tormeria.vo.UserDataAuthsVO;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * StarRocks query helpers that build SQL for patient store, disease and sales drug statistics
 * and run them on a connection.
 */
@Component
public class StarRocksStatisticsUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksStatisticsUtils.class);

    /**
     * 根据连接池连接对象查询门店患者统计列表
     */
    @Async
    public Future<List<StoreStatisticsListDto>> getPatientStoreStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo, Boolean isPage){
        List<StoreStatisticsListDto> list = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        sb.append(getPatientStoreStatisticsData(userDataAuths,vo));
        // Offset for a 1-based page index, e.g. page 3 with size 20 gives offset 40. It is
        // computed even when isPage is false.
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        if(isPage){
            // The limit must come after the order by that closes the built query, in the "limit
            // offset,count" form.
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                StoreStatisticsListDto dto = new StoreStatisticsListDto();

                String storeName = rs.getString("storeName");
                String storeCode = rs.getString("storeCode");
                String province = rs.getString("province");
                String city = rs.getString("city");
                String district = rs.getString("district");

                int patientCountList = rs.getInt("patientCountList");
                int addPatientCountList = rs.getInt("addPatientCountList");

                dto.setStoreName(storeName);
                dto.setStoreCode(storeCode);
                dto.setProvince(province);
                dto.setCity(city);
                dto.setDistrict(district);

                dto.setPatientCountList(patientCountList);

                dto.setAddPatientCountList(addPatientCountList);

                list.add(dto);
            }


        }catch(SQLException e){
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                assert ps != null;
                ps.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                assert rs != null;
                rs.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        // On an SQLException the error is only logged, and the caller gets the rows read so far,
        // possibly none. The connection stays open because the caller owns it.
        return new AsyncResult<>(list);
    }

    /**
     * 根据连接池连接对象查询门店患者统计数量
     */
    @Async
    public Future<Integer> getPatientStoreStatisticsCount(Connection connection, List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo){
        StringBuffer sb = new StringBuffer();
        // The inner query groups by patient id, so the outer count is the number of distinct
        // patients, not stores.
        sb.append("  select         count(temp.id) cou     from         (         select             ppi.id id         from             ps_patient_split_info ppi         inner join ps_patient_store_reg ppsr on             ppsr.patient_id = ppi.id and ppsr.patient_type=1        and ppsr.is_create_store=1 and ppsr.`status` = 1");

        sb.append("  where ppi.status = 1 ");
        // A null or empty authority list adds no store restriction at all.
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and ppsr.store_id in (");
            // Builds a quoted, comma-separated list where the last element closes the parenthesis,
            // e.g. ids a and b give ('a','b').
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'").append(escapeLiteral(userDataAuths.get(i).getId())).append("',");
                } else {
                    sb.append("'").append(escapeLiteral(userDataAuths.get(i).getId())).append("')");
                }
            }
        }

        // This filter is ANDed with the authority filter, so only stores in both lists remain.
        if(CollectionUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and ppsr.store_id in (");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "')");
                }
            }
        }

        if(ObjectUtil.isNotEmpty(vo.getSearchContent())){
            // escape quotes and backslashes of the free search text before embedding it
            String searchContent = String.valueOf(vo.getSearchContent()).replace("\\", "\\\\").replace("'", "''");
            // Quotes are escaped but % and _ are not, so they still act as LIKE wildcards.
            sb.append(" AND (pps.store_name LIKE '%" + searchContent + "%'" +
                    "        or pps.store_code LIKE '%"+searchContent+"%'" +
                    "        )");
        }


        sb.append(" group by             ppi.id) temp");

        // Stays 0 when the query fails or returns no row.
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            // The count query yields a single row, so the last value read is the result.
            while (rs.next()) {
                count = rs.getInt("cou");
            }


        }catch(SQLException e){
            log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                assert ps != null;
                ps.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                assert rs != null;
                rs.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

    /**
     * 构建门店患者统计的查询语句
     */
    private String getPatientStoreStatisticsData(List<UserDataAuthsVO> userDataAuths, StoreStatisticsVO vo){
        StringBuffer sb = new StringBuffer();

        // BETWEEN includes both ends, so registrations created exactly at the start or end time
        // count as new patients. Columns not in the group by are wrapped in any_value because the
        // query groups only by pps.id.
        sb.append("select         any_value(pps.store_name) storeName,        any_value(pps.store_code) storeCode,        any_value(pps.province) province,        any_value(pps.city) city,        any_value(pps.district) district,        count( DISTINCT ppsr.patient_id) patientCountList,        sum(case when ppsr.create_time between '"+escapeLiteral(vo.getStartTime())+"' and '"+escapeLiteral(vo.getEndTime())+"' then 1 else 0 end) addPatientCountList " +
                "FROM  ps_patient_split_info ppi   LEFT JOIN ps_patient_store_reg ppsr ON ( ppi.id = ppsr.patient_id )   AND ppsr.STATUS = 1  " +
                "LEFT  JOIN ps_patient_store pps ON pps.id = ppsr.store_id and  pps.STATUS = 1 ");

        // This condition tests a ppsr column, so patients with no store registration are dropped
        // even though the join is a LEFT JOIN.
        sb.append("    where      ppsr.is_create_store = 1 ");

        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and ppsr.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        if(CollectionUtil.isNotEmpty(vo.getStoreIds())){
            sb.append(" and pps.id in (");
            for (int i = 0; i < vo.getStoreIds().size(); i++) {
                if (i != vo.getStoreIds().size() - 1) {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "',");
                } else {
                    sb.append("'" + escapeLiteral(vo.getStoreIds().get(i)) + "')");
                }
            }
        }

        if(ObjectUtil.isNotEmpty(vo.getSearchContent())){
            // escape quotes and backslashes of the free search text before embedding it
            String searchContent = String.valueOf(vo.getSearchContent()).replace("\\", "\\\\").replace("'", "''");
            sb.append(" AND (pps.store_name LIKE '%" + searchContent + "%'" +
                    "        or pps.store_code LIKE '%"+searchContent+"%'" +
                    "        )");
        }

        // One result row per store.
        sb.append(" group by         pps.id");

        sb.append(" order by ");

        //全口径患者总数
        if("1".equals(vo.getSortAllPatient())){
            sb.append(" patientCountList desc ");
        }
        if("2".equals(vo.getSortAllPatient())){
            sb.append(" patientCountList asc ");
        }

        //新增患者总数
        if("1".equals(vo.getAddSortAllPatient())){
            sb.append(" addPatientCountList desc ");
        }
        if("2".equals(vo.getAddSortAllPatient())){
            sb.append(" addPatientCountList asc ");
        }

        return sb.toString();
    }


    /**
     * 根据连接池连接对象查询疾病患者统计列表
     */
    public Future<List<DiseaseStatisticsListDto>> getPatientDiseaseStatistics(Connection connection, List<UserDataAuthsVO> userDataAuths, DiseaseStatisticsVO vo){
        List<DiseaseStatisticsListDto> list = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        sb.append(getPatientDiseaseStatisticsData(userDataAuths,vo));
        int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
        // The disease list is always paged, unlike the store and drug lists.
        sb.append(" limit " + firstIndex + "," + vo.getPageSize());

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                DiseaseStatisticsListDto dto = new DiseaseStatisticsListDto();

                String diseaseName = rs.getString("diseaseName");
                int patientCountList = rs.getInt("patientCountList");

                dto.setDiseaseName(diseaseName);
                dto.setPatientCountList(patientCountList);

                list.add(dto);
            }


        }catch(SQLException e){
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                assert ps != null;
                ps.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                assert rs != null;
                rs.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(list);
    }

    /**
     * 根据连接池连接对象查询疾病患者统计数量
     */
    public Future<Integer> getPatientDiseaseCount(Connection connection, List<UserDataAuthsVO> userDataAuths, DiseaseStatisticsVO vo){
        StringBuffer sb = new StringBuffer();
        // Wraps the whole list query without a limit, so this counts the grouped rows (one per
        // pii.id) rather than patients.
        sb.append(" SELECT COUNT(1) as cou FROM (");
        sb.append(getPatientDiseaseStatisticsData(userDataAuths,vo));
        sb.append(") temp");


        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                count = rs.getInt("cou");
            }


        }catch(SQLException e){
            log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                assert ps != null;
                ps.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                assert rs != null;
                rs.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

    /**
     * 构建疾病患者统计的查询语句
     */
    private String getPatientDiseaseStatisticsData(List<UserDataAuthsVO> userDataAuths, DiseaseStatisticsVO vo){
        StringBuffer sb = new StringBuffer();

        // ICD registrations are matched to items by icd_code, not by item id. "where 1=1" lets
        // every optional filter start with "and".
        sb.append("select         any_value(pii.icd_name) diseaseName,        count(ppi.id) patientCountList    from        ps_patient_split_info ppi    " +
                "inner join ps_patient_icd_reg ppir on        (ppi.id = ppir.patient_id)        and ppir.status = 1 and ppir.patient_type=1    inner join ps_icd_item pii on        (ppir.icd_id = pii.icd_code)        and pii.status = 1    INNER JOIN ps_patient_store_reg PPSR ON PPSR.patient_id = ppi.id AND PPSR.`status` = 1  and PPSR.patient_type=1   where 1=1 ");

        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and PPSR.store_id in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeLiteral(userDataAuths.get(i).getId()) + "')");
                }
            }
        }

        if(ObjectUtil.isNotEmpty(vo.getSearchContent())){
            // escape quotes and backslashes of the free search text before embedding it
            String searchContent = String.valueOf(vo.getSearchContent()).replace("\\", "\\\\").replace("'", "''");
            sb.append(" AND pii.icd_name LIKE '%" + searchContent + "%' ");
        }

        // One result row per ICD item. patientCountList counts joined rows in that group.
        sb.append("    group by         pii.id order by  ");
        //全口径患者总数
        if("1".equals(vo.getSortAllPatient())){
            sb.append("  patientCountList desc ");
        }
        if("2".equals(vo.getSortAllPatient())){
            sb.append("  patientCountList asc ");
        }

        return sb.toString();
    }

    /**
     * 根据连接池连接对象查询匹配到销售品录列表
     */
    public Future<List<SalesAnalysisDrugDto>> querySalesAnalysisDrugList(Connection connection, List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo, Boolean isPage){
        List<SalesAnalysisDrugDto> list = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        sb.append(getSalesAnalysisDrugListData(userDataAuths,vo));
        if(isPage){
            // The offset is only needed when paging, e.g. page 1 with size 10 gives "limit 0,10".
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = connection.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);

            while (rs.next()) {
                SalesAnalysisDrugDto dto = new SalesAnalysisDrugDto();

                String drugId = rs.getString("drugId");
                String drugCode = rs.getString("drugCode");
                String drugName = rs.getString("drugName");
                String drugSpec = rs.getString("drugSpec");
                String manufacturer = rs.getString("manufacturer");

                int saleCount = rs.getInt("saleCount");
                int salePersonCount = rs.getInt("salePersonCount");
                int saleOrderCount = rs.getInt("saleOrderCount");

                dto.setDrugId(drugId);
                dto.setDrugCode(drugCode);
                dto.setDrugName(drugName);
                dto.setDrugSpec(drugSpec);
                dto.setManufacturer(manufacturer);

                dto.setSaleCount(saleCount);
                dto.setSalePersonCount(salePersonCount);
                dto.setSaleOrderCount(saleOrderCount);

                list.add(dto);
            }


        }catch(SQLException e){
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        }finally {
            try{
                assert ps != null;
                ps.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try{
                assert rs != null;
                rs.close();
            }catch (SQLException e){
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }

        return new AsyncResult<>(list);
    }

    /**
     * 构建销售品录列表的查询语句
     */
    private String getSalesAnalysisDrugListData(List<UserDataAuthsVO> userDataAuths, SalesAnalysisListQo vo){
        StringBuilder sb = new StringBuilder();

        // The builder is filled in place by this call, and its contents are returned unchanged.
        isSaleDrugConditionSql(userDataAuths,vo,sb);

        return sb.toString();
    }

    /**
     * 转义字符串字面量中的反斜杠和单引号
     */
    private static String escapeLiteral(Object value){
        // Doubles backslashes and then single quotes so the value stays inside a quoted SQL
        // literal, e.g. a'b\c becomes a''b\\c. A null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
