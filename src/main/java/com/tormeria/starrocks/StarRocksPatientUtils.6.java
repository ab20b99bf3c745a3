package com.tormeria.starrocks;
import cn.hutool.core.util.ObjectUtil;

import com.tormeria.common.enums.ConsumerTimeType;
import com.tormeria.dto.portrait.MemberPatientDto;
import com.tormeria.dto.portrait.MemberQueryConditionQo;
import com.tormeria.dto.portrait.MemberQueryListQo;
import com.tormeria.dto.portrait.PortraitRmfDto;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.UserDataAuthsVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class StarRocksPatientUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksPatientUtils.class);



    /**
     * RMF
     *
     * @param patientIds
     * @param resVo
     * @return
     */
    public Future<List<PortraitRmfDto>> getRmfAvg(Connection conn, List<UserDataAuthsVO> patientIds, Object resVo) {
        List<PortraitRmfDto> portraitRmfList = new ArrayList<>();
        StringBuffer sbData = new StringBuffer();
        sbData.append(this.getRmfData(patientIds, null));
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sbData.toString();
        try {
            ps = conn.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                PortraitRmfDto rmfDto = new PortraitRmfDto();

                String patientId = rs.getString("patientId");
                rmfDto.setPatientId(patientId);
                String frequencyCount = rs.getString("frequencyCount");
                rmfDto.setFrequencyCount(frequencyCount);
                String orderAmount = rs.getString("orderAmount");
                rmfDto.setOrderAmount(orderAmount);
                String orderAmountPer = rs.getString("orderAmountPer");
                rmfDto.setOrderAmountPer(orderAmountPer);
                String lastTime = rs.getString("lastTime");
                rmfDto.setLastTime(lastTime);
                String storeId = rs.getString("storeId");
                rmfDto.setStoreId(storeId);
                String lastTimePer = rs.getString("lastTimePer");
                rmfDto.setLastTimePer(lastTimePer);
                portraitRmfList.add(rmfDto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(portraitRmfList);
    }

    private String getRmfData(List<UserDataAuthsVO> patientIds, Object resVo) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT pdo.patient_id as patientId," +
                " count( pdo.patient_id ) as frequencyCount, " +
                "SUM( pdo.order_amount ) as orderAmount, " +
                "SUM( pdo.order_amount ) as orderAmountPer, " +
                "any_value(ppsr.store_id) as storeId," +
                " DATEDIFF(DATE(NOW()),max(IFNULL(pdo.pay_time,pdo.create_time))) as lastTime,"+
                " DATEDIFF( DATE( NOW()), max( IFNULL( pdo.pay_time, pdo.create_time ))) as lastTimePer" +
                " FROM ps_drug_order pdo " +
                " inner join ps_patient_info ppi on pdo.patient_id=ppi.id " +
                " INNER JOIN ps_patient_store_reg ppsr on ppsr.patient_id=ppi.id and ppsr.is_create_store=1 " +
                "WHERE pdo.`status` = 1 ");
        String now = DateUtils.formatDate(new Date());
        // 默认最近24个月
        String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(),-24));
        sb.append(" and ((pdo.create_time>= '"+startTime+" 00:00:00'and pdo.create_time<= '"+now+" 23:59:59')");
        sb.append("  or (pdo.pay_time>= '"+startTime+" 00:00:00'and pdo.pay_time<= '"+now+" 23:59:59'))");
        sb.append(" AND pdo.patient_id IS NOT NULL ");
        if (!CollectionUtils.isEmpty(patientIds)) {
            sb.append(" and pdo.store_id in (");
            for (int i = 0; i < patientIds.size(); i++) {
                if (i != patientIds.size() - 1) {
                    sb.append("\'" + patientIds.get(i).getId() + "\',");
                } else {
                    sb.append("\'" + patientIds.get(i).getId() + "\')");
                }
            }
        }
        sb.append(" GROUP BY pdo.patient_id");
        return sb.toString();
    }

    /**
     * 查询患者基本信息
     *
     * @param conn
     * @return
     */
    public Future<List<MemberPatientDto>> queryPatientIdById(Connection conn) {

        List<MemberPatientDto> patientDtos = new ArrayList<>();
        StringBuffer sbData = new StringBuffer();
        sbData.append(this.getPortraitPatientIdData());
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sbData.toString();
        try {
            ps = conn.prepareStatement(querySql);
            rs = ps.executeQuery(querySql);
            while (rs.next()) {
                MemberPatientDto memberPatientDto = new MemberPatientDto();
                String storeId = rs.getString("storeId");
                String patientId = rs.getString("patientId");
                String createTime = rs.getString("createTime");
                memberPatientDto.setPatientId(patientId);
                memberPatientDto.setStoreId(storeId);
                memberPatientDto.setCreatTime(createTime);
                patientDtos.add(memberPatientDto);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(patientDtos);
    }

    private String getPortraitPatientIdData() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ppi.id AS patientId," +
                " pps.id AS storeId," +
                " DATE_FORMAT(ppi.create_time,'%Y-%m') as createTime" +
                " FROM ps_patient_info ppi" +
                " INNER JOIN ps_patient_store_reg ppsr ON ppi.id = ppsr.patient_id " +
                " AND ppsr.is_create_store = 1 " +
                "INNER JOIN ps_patient_store pps ON pps.id = ppsr.store_id " +
                " WHERE ppi.`status` = 1 " +
                " AND ppsr.`status` = 1 " +
                " AND pps.`status` =1");
        return sb.toString();
    }


    public Future<List<String>> getConsumerPatientIdByCondition(Connection conn, MemberQueryConditionQo resVo) {
        List<String> consumerPatientIds = new ArrayList<>();
        StringBuffer sbData = new StringBuffer();
        List<Object> params = new ArrayList<>();
        sbData.append(this.getConsumerPatientIdByConditionData(resVo, params));
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sbData.toString();

        try {
            ps = conn.prepareStatement(querySql);
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                String  id= rs.getString("patientInfoId");
                consumerPatientIds.add(id);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientIdsByConditions: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientIdsByConditions: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientIdsByConditions: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(consumerPatientIds);
    }

    /**
     * 查询未消费患者查询条件
     *
     * @param resVo
     * @return
     */
    private String getConsumerPatientIdByConditionData(MemberQueryConditionQo resVo) {
        return getConsumerPatientIdByConditionData(resVo, new ArrayList<>());
    }

    private String getConsumerPatientIdByConditionData(MemberQueryConditionQo resVo, List<Object> params) {
        //--查询条件：所有活跃中的会员
        StringBuffer sb = new StringBuffer("SELECT patientInfoId from patient_manage_list_mv_v2 pmlm ");
        sb.append(" where 1=1 ");
        sb.append(" AND pmlm.patientInfoId  in ( ");
        sb.append("SELECT id FROM ps_patient_info WHERE `status`=1 ");
        sb.append(" ) ");

        //--情况一：未在指定时间节点后新增订单

            if (ObjectUtil.isNotEmpty(resVo.getConsumerRangTime()) && ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerRangTimeType())) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));

                sb.append(" AND pmlm.patientInfoId not in ( ");
                sb.append("select pdo.patient_id from ps_drug_order pdo where  ");
                sb.append(" pdo.create_time >= '" + startTime + " 00:00:00' ");
                sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
                sb.append("and pdo.patient_id is not null");
                sb.append(" and pdo.status=1");
                sb.append(" ) ");

            }

        //--情况二：姓名为空、手机号为空或手机号含*
        if (ObjectUtil.isNotEmpty(resVo.getOtherCondition()) && "1".equals(resVo.getOtherCondition())) {
            sb.append(" AND pmlm.patientInfoId  in ( ");
            sb.append("SELECT id FROM ps_patient_info WHERE `status`=1 and patient_name ='' or patient_phone='' or patient_phone like '%*%'");
            sb.append(" ) ");
        }

        //--情况四：消费次数大于N+消费金额在X-Y之间
        if (ObjectUtil.isNotEmpty(resVo.getConsumerRangTime()) && ConsumerTimeType.CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerRangTimeType())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));
            if (ObjectUtil.isNotEmpty(resVo.getOtherCondition()) && "2".equals(resVo.getOtherCondition())) {
                sb.append(" and (( ");
            } else {
                sb.append(" and ");
            }
            sb.append("  pmlm.patientInfoId  in ( ");
            sb.append("select pdo.patient_id from ps_drug_order pdo where  ");
            sb.append(" pdo.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            sb.append("and pdo.patient_id is not null");
            sb.append(" and pdo.status=1");
            sb.append(" ) ");
        }

        if (ObjectUtil.isNotEmpty(resVo.getConsumerAmount())) {
            sb.append(" AND pmlm.patientInfoId  in ( ");
            sb.append("SELECT temp.patient_id  FROM " +
                    " ( SELECT  SUM( pdo.order_amount ) AS orderAmount, pdo.patient_id  FROM  ps_drug_order pdo  WHERE  pdo.`status` = 1  AND pdo.patient_id IS NOT NULL ");
            if (ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerAmountType())) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));
                sb.append(" and pdo.create_time >= '" + startTime + " 00:00:00' ");
                sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            }
            sb.append(" GROUP BY pdo.patient_id  " +
                    ") temp  " +
                    "WHERE temp.orderAmount");
            if (ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerAmountType())) {
                sb.append("> ?");
                params.add(resVo.getConsumerAmount());
            } else {
                String startAmount = resVo.getConsumerAmount().split("-")[0];
                String endAmount = resVo.getConsumerAmount().split("-")[1];
                if (endAmount.compareTo(startAmount) < 0) {
                    sb.append(">= ?");
                    params.add(startAmount);
                } else {
                    sb.append(">= ?");
                    params.add(startAmount);
                    sb.append(" and temp.orderAmount<= ?");
                    params.add(endAmount);
                }
            }
            sb.append(" ) ");
        }

        if (ObjectUtil.isNotEmpty(resVo.getConsumerFrequency())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append("SELECT patient_id FROM (select patient_id,COUNT(patient_id) as consumerCount from ps_drug_order pdo WHERE pdo.`status`=1 ");
            if (ConsumerTimeType.NO_CONSUMER_TIME_TYPE.getCode().equals(resVo.getConsumerAmountType())) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -resVo.getConsumerRangTime().intValue()));
                sb.append(" and pdo.create_time >= '" + startTime + " 00:00:00' ");
                sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            }
            sb.append("group by pdo.patient_id) t WHERE t.consumerCount");
            sb.append("> ?");
            params.add(resVo.getConsumerFrequency());
            sb.append(")");
        }

        // 注册后30-90天且无订单的患者
        if (ObjectUtil.isNotEmpty(resVo.getOtherCondition()) && "2".equals(resVo.getOtherCondition())) {
           sb.append(" ) or pmlm.patientInfoId  in ( ");
            sb.append(" SELECT id FROM ps_patient_info WHERE STATUS = 1 AND ( DATEDIFF( DATE( NOW()), create_time )> 30  and DATEDIFF( DATE( NOW()), create_time )< 90 ) AND id IS NOT NULL AND id NOT IN ( SELECT patient_id FROM ps_drug_order WHERE STATUS = 1 and patient_id is not NULL )"); sb.append(" )) ");
        }

        return sb.toString();
    }


    /**
     * 查询门店画像列表数量
     * @param conn
     * @param patientIds
     * @param resVo
     * @return
     */

    public Future<Integer> queryPortraitListByTypeCount(Connection conn,List<UserDataAuthsVO> patientIds, MemberQueryListQo resVo) {
        StringBuffer sb = new StringBuffer();
        List<String> params = new ArrayList<>();
        sb.append(" SELECT COUNT(1) as cou from ( ");
        sb.append(" select any_value(pps.id) FROM ps_patient_store pps LEFT JOIN ps_portrait_statics_info ppsi ON pps.id = ppsi.store_id AND ppsi.scene_type = " + resVo.getSceneType());
        if (ObjectUtil.isNotEmpty(resVo.getQueryTime())) {
            sb.append(" and DATE_FORMAT(ppsi.create_time, '%Y-%m')= ?");
            params.add(String.valueOf(resVo.getQueryTime()));
        }
        sb.append(" LEFT JOIN ps_patient_org_store_reg pposr ON pposr.store_id = ppsi.store_id LEFT JOIN ps_patient_org ppo ON ppo.id = ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id)  WHERE pps.`status` = 1");

        if (!CollectionUtils.isEmpty(patientIds)) {
            sb.append(" and pps.id in (");
            for (int i = 0; i < patientIds.size(); i++) {
                if (i != patientIds.size() - 1) {
                    sb.append("\'" + patientIds.get(i).getId() + "\',");
                } else {
                    sb.append("\'" + patientIds.get(i).getId() + "\')");
                }
            }
        }
        if (ObjectUtil.isNotEmpty(resVo.getQueryStoreId())) {
            sb.append(" and pps.id in (");
            String[] storeId = resVo.getQueryStoreId().split(",");
            for (int i = 0; i < storeId.length; i++) {
                if (i != storeId.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(storeId[i]);
            }
        }
        if (ObjectUtil.isNotEmpty(resVo.getStoreId())) {
            sb.append(" and pps.id in (");
            String[] storeId = resVo.getStoreId().split(",");
            for (int i = 0; i < storeId.length; i++) {
                if (i != storeId.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(storeId[i]);
            }
        }
        sb.append(" GROUP BY pps.id");
        sb.append(") temp");
        Integer count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String querySql = sb.toString();
        try {
            ps = conn.prepareStatement(querySql);
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("cou");
            }
            return new AsyncResult<>(count);
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
            log.info("exception: ", e);
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
            try {
                assert rs != null;
                rs.close();
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ", e.getMessage());
                log.info("exception: ", e);
            }
        }
        return new AsyncResult<>(count);
    }

}
