package com.tormeria.starrocks;

import cn.hutool.core.util.ObjectUtil;
import com.tormeria.common.enums.PortraitSceneTypeEnum;
import com.tormeria.dto.portrait.MemberQueryDetailQo;
import com.tormeria.dto.portrait.MemberQueryListQo;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.portrait.MemberActListVo;
import com.tormeria.vo.portrait.MemberDegListVo;
import com.tormeria.vo.portrait.MemberQueryDetailVo;
import com.tormeria.vo.portrait.MemberRmfListVo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Builds and runs the StarRocks queries for the patient portrait list and detail views.
 */
@Component
public class StarRocksPatientUtils {

    private static final Logger log = LoggerFactory.getLogger(StarRocksPatientUtils.class);

    /**
     * Runs the list query for one portrait scene and maps each row to the matching list VO. The
     * caller owns the connection: only the statement and result set are closed here. If an
     * SQLException occurs, it is logged and the rows mapped so far are returned, so the caller may
     * get a partial or empty list.
     */
    public Future<List<Object>> queryPortraitListByType(Connection connection,
                                                        List<UserDataAuthsVO> userDataAuths,
                                                        MemberQueryListQo vo) {
        List<Object> list = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // The builder fills params in the same order it writes the ? placeholders, so the binding
        // loop below relies on that order.
        sb.append(queryPortraitListByTypeData(userDataAuths, vo, params));

        if (ObjectUtil.isNotEmpty(vo.getPageIndex())) {
            // pageIndex is 1-based. For example, pageIndex 3 with pageSize 20 gives "limit 40,20",
            // which skips the first two pages. Without a pageIndex, every row is returned.
            int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
            sb.append(" limit " + firstIndex + "," + vo.getPageSize());
        }

        // 执行sql
        PreparedStatement statement = null;
        ResultSet rs = null;
        String sql_str = sb.toString();
        try {
            statement=connection.prepareStatement(sql_str);
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameter indexes start at 1, so params.get(0) binds the first ?.
                statement.setObject(i + 1, params.get(i));
            }
            // 执行sql查询语句获取返回结果
            rs=statement.executeQuery();
            // A row is mapped only when sceneType equals one of the three scene values. Any other
            // value consumes the rows and leaves the list empty.
            while (rs.next()) {
                if (PortraitSceneTypeEnum.PORTRAIT_DEG.getValue().equals(vo.getSceneType())) {
                    MemberDegListVo dto = new MemberDegListVo();

                    // getInt returns 0 for SQL NULL, so a store with no statistics rows reports 0
                    // rather than null.
                    Integer totalMemberCount = rs.getInt("totalMemberCount");
                    rs.getString("orgName");
                    rs.getString("storeCode");
                    String storeName = rs.getString("storeName");
                    String storeId = rs.getString("storeId");

                    dto.setStoreId(storeId);
                    // createTime is only in the SELECT when queryLineFlag is set. Reading it
                    // without the flag would fail with an unknown column.
                    if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
                        String createTime = rs.getString("createTime");
                        dto.setCreateTime(createTime);
                    }
                    dto.setStoreName(storeName);
                    dto.setTotalMemberCount(totalMemberCount);

                    Integer commonMemberCount = rs.getInt("commonMemberCount");
                    Integer copperMemberCount = rs.getInt("copperMemberCount");
                    Integer sliverMemberCount = rs.getInt("sliverMemberCount");
                    Integer goldMemberCount = rs.getInt("goldMemberCount");
                    Integer diamondMemberCount = rs.getInt("diamondMemberCount");

                    dto.setCommonMemberCount(commonMemberCount);
                    dto.setCopperMemberCount(copperMemberCount);
                    dto.setSliverMemberCount(sliverMemberCount);
                    dto.setGoldMemberCount(goldMemberCount);
                    dto.setDiamondMemberCount(diamondMemberCount);

                    list.add(dto);
                }
                if (PortraitSceneTypeEnum.PORTRAIT_ACT.getValue().equals(vo.getSceneType())) {
                    MemberActListVo dto = new MemberActListVo();

                    Integer totalMemberCount = rs.getInt("totalMemberCount");
                    rs.getString("orgName");
                    String storeCode = rs.getString("storeCode");
                    String storeName = rs.getString("storeName");
                    String storeId = rs.getString("storeId");

                    dto.setStoreId(storeId);
                    if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
                        String createTime = rs.getString("createTime");
                        dto.setCreateTime(createTime);
                    }
                    dto.setStoreName(storeName);
                    dto.setTotalMemberCount(totalMemberCount);
                    dto.setStoreCode(storeCode);

                    //活跃度
                    Integer newMemberCount = rs.getInt("newMemberCount");
                    Integer coreMemberCount = rs.getInt("coreMemberCount");
                    Integer commonMemberCount = rs.getInt("commonMemberCount");
                    Integer invalidMemberCount = rs.getInt("invalidMemberCount");
                    Integer severeMemberCount = rs.getInt("severeMemberCount");
                    Integer deepMemberCount = rs.getInt("deepMemberCount");
                    Integer moderateMemberCount = rs.getInt("moderateMemberCount");
                    Integer lightMemberCount = rs.getInt("lightMemberCount");
                    Integer noLevelMemberCount = rs.getInt("noLevelMemberCount");

                    dto.setNewMemberCount(newMemberCount);
                    dto.setCoreMemberCount(coreMemberCount);
                    dto.setCommonMemberCount(commonMemberCount);
                    dto.setInvalidMemberCount(invalidMemberCount);
                    dto.setSevereMemberCount(severeMemberCount);
                    dto.setDeepMemberCount(deepMemberCount);
                    dto.setModerateMemberCount(moderateMemberCount);
                    dto.setLightMemberCount(lightMemberCount);
                    dto.setNoLevelMemberCount(noLevelMemberCount);

                    list.add(dto);
                }
                if (PortraitSceneTypeEnum.PORTRAIT_RMF.getValue().equals(vo.getSceneType())) {
                    MemberRmfListVo dto = new MemberRmfListVo();
                    // Same rule as the other scenes: the createTime column exists only on the
                    // line-chart query.
                    if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
                        String createTime = rs.getString("createTime");
                        dto.setCreateTime(createTime);
                    }

                    String storeId = rs.getString("storeId");
                    dto.setStoreId(storeId);

                    Integer totalMemberCount = rs.getInt("totalMemberCount");
                    String orgName = rs.getString("orgName");
                    String storeCode = rs.getString("storeCode");
                    String storeName = rs.getString("storeName");
                    dto.setStoreName(storeName);
                    dto.setTotalMemberCount(totalMemberCount);
                    dto.setStoreCode(storeCode);
                    dto.setOrgName(orgName);

                    //rmf
                    Integer importMainCount = rs.getInt("importMainCount");
                    Integer importValueCount = rs.getInt("importValueCount");
                    Integer importDevelopCount = rs.getInt("importDevelopCount");
                    Integer importRetentionCount = rs.getInt("importRetentionCount");
                    Integer commonImportCount = rs.getInt("commonImportCount");
                    Integer commonMemberCount = rs.getInt("commonMemberCount");
                    Integer commonRetentionCount = rs.getInt("commonRetentionCount");
                    Integer notValueCount = rs.getInt("notValueCount");

                    dto.setImportMainCount(importMainCount);
                    dto.setImportValueCount(importValueCount);
                    dto.setImportDevelopCount(importDevelopCount);
                    dto.setImportRetentionCount(importRetentionCount);
                    dto.setCommonImportCount(commonImportCount);
                    dto.setCommonMemberCount(commonMemberCount);
                    dto.setCommonRetentionCount(commonRetentionCount);
                    dto.setNotValueCount(notValueCount);

                    list.add(dto);
                }
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ",e);
        }  finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        // The list is already complete here, so the Future is finished when it is returned.
        return new AsyncResult<>(list);
    }

    private String queryPortraitListByTypeData(List<UserDataAuthsVO> userDataAuths, MemberQueryListQo vo) {
        return queryPortraitListByTypeData(userDataAuths, vo, new ArrayList<>());
    }

    /**
     * Builds the list SQL and appends bind values to params in placeholder order: scene type, then
     * optional month, then authorised store ids, queried store ids and filter store ids. Any new
     * placeholder must be added to params at the same point in the text.
     */
    private String queryPortraitListByTypeData(List<UserDataAuthsVO> userDataAuths, MemberQueryListQo vo, List<Object> params) {
        //统计门店下各标签的会员数量
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT");
        //每个门店的线图-时间
        if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
            sb.append(" DATE_FORMAT(ppsi.create_time, '%Y-%m') as createTime,");
        }
        // Rows are grouped by pps.id, so any_value picks the per-store attributes.
        // COUNT(ppsi.tag_name) skips the NULLs left by the LEFT JOIN, so a store without
        // statistics counts 0.
        sb.append(" any_value(pps.id) AS storeId, any_value(pps.store_name) AS storeName, any_value(pps.store_code) AS storeCode, any_value(ppo.org_name) AS orgName, COUNT( ppsi.tag_name ) AS totalMemberCount,");

        // The shared column list above ends with a comma. Exactly one scene branch must append its
        // columns, or the SELECT is left with a dangling comma.
        if (PortraitSceneTypeEnum.PORTRAIT_DEG.getValue().equals(vo.getSceneType())) {
            sb.append(" SUM( IF ( ppsi.tag_name = '普卡会员', 1, 0 )) AS commonMemberCount, SUM( IF ( ppsi.tag_name = '铜牌会员', 1, 0 )) AS copperMemberCount, SUM( IF ( ppsi.tag_name = '银牌会员', 1, 0 )) AS sliverMemberCount, SUM(IF( ppsi.tag_name = '金牌会员', 1, 0 )) AS goldMemberCount, SUM( if( ppsi.tag_name = '钻石会员', 1, 0 )) AS diamondMemberCount");
        }
        if (PortraitSceneTypeEnum.PORTRAIT_ACT.getValue().equals(vo.getSceneType())) {
            sb.append(" SUM(IF( ppsi.tag_name = '新增会员', 1, 0 )) AS newMemberCount, SUM(IF( ppsi.tag_name = '核心会员', 1, 0 )) AS coreMemberCount, SUM(IF( ppsi.tag_name = '普通会员', 1, 0 )) AS commonMemberCount, SUM(IF( ppsi.tag_name = '无效会员', 1, 0 )) AS invalidMemberCount, SUM(IF( ppsi.tag_name = '重度睡眠', 1, 0 )) AS severeMemberCount, SUM(IF( ppsi.tag_name = '深度睡眠', 1, 0 )) AS deepMemberCount, SUM(IF( ppsi.tag_name = '中度睡眠', 1, 0 )) AS moderateMemberCount, SUM(IF( ppsi.tag_name = '轻度睡眠', 1, 0 )) AS lightMemberCount, SUM(IF( ppsi.tag_name = '未分级', 1, 0 )) AS noLevelMemberCount");
        }
        if (PortraitSceneTypeEnum.PORTRAIT_RMF.getValue().equals(vo.getSceneType())) {
            sb.append(" SUM(IF( ppsi.tag_name = '重要保持', 1, 0 )) AS importMainCount, SUM(IF( ppsi.tag_name = '重要价值', 1, 0 )) AS importValueCount, SUM(IF( ppsi.tag_name = '重要发展', 1, 0 )) AS importDevelopCount, SUM(IF( ppsi.tag_name = '重要挽留', 1, 0 )) AS importRetentionCount, SUM(IF( ppsi.tag_name = '一般重要', 1, 0 )) AS commonImportCount, SUM(IF( ppsi.tag_name = '一般客户', 1, 0 )) AS commonMemberCount, SUM(IF( ppsi.tag_name = '一般挽留', 1, 0 )) AS commonRetentionCount, SUM(IF( ppsi.tag_name = '无价值', 1, 0 )) AS notValueCount");
        }

        // The scene filter sits in the ON clause, not in WHERE, so stores with no statistics for
        // this scene still appear with zero counts.
        sb.append(" FROM ps_patient_store pps LEFT JOIN ps_portrait_statics_info ppsi ON pps.id = ppsi.store_id AND ppsi.scene_type = ?");
        params.add(vo.getSceneType());
        // The single-month filter applies only outside line-chart mode, because the line chart
        // groups by month instead. queryTime is compared as text against the '%Y-%m' format. It is
        // also in the ON clause, so stores with no data that month are kept.
        if (ObjectUtil.isNotEmpty(vo.getQueryTime()) && ObjectUtil.isEmpty(vo.getQueryLineFlag())) {
            //按月份筛选
            sb.append(" and DATE_FORMAT(ppsi.create_time, '%Y-%m')= ?");
            params.add(String.valueOf(vo.getQueryTime()));
        }
        // org_id may hold a comma-separated chain. The join takes its last element: "1,5,9" joins
        // org 9. ifnull falls back to the whole org_id when split_part yields NULL.
        sb.append(" LEFT JOIN ps_patient_org_store_reg pposr ON pposr.store_id = ppsi.store_id LEFT JOIN ps_patient_org ppo ON ppo.id = ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id)"+
                " WHERE pps.`status` = 1");
        //权限参数条件判断---门店id
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            sb.append(" and pps.id in (");
            // Writes one placeholder per authorised store. For 3 stores this gives "?,?,?)". Each
            // id is bound as a string.
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?)");
                }
                params.add(String.valueOf(userDataAuths.get(i).getId()));
            }
        }

        //查询参数---门店id
        if (ObjectUtil.isNotEmpty(vo.getQueryStoreId())) {
            sb.append(" and pps.id in (");
            String[] split = vo.getQueryStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(split[i]);
            }
        }

        //筛选参数---门店id
        if (ObjectUtil.isNotEmpty(vo.getStoreId())) {
            sb.append(" and pps.id in (");
            String[] split = vo.getStoreId().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" ? ,");
                } else {
                    sb.append(" ? )");
                }
                params.add(split[i]);
            }
        }

        // Without queryTotalFlag, each store gets its own row. With it, the query aggregates every
        // matching store into one row.
        if (ObjectUtil.isEmpty(vo.getQueryTotalFlag())) {
            //按门店分组
            sb.append(" GROUP BY pps.id");
        }
        //每个门店的线图-分组
        if (ObjectUtil.isNotEmpty(vo.getQueryLineFlag())) {
            sb.append(" GROUP BY DATE_FORMAT(ppsi.create_time, '%Y-%m')");
        }

        return sb.toString();
    }

    /**
     * Runs the detail query and fills one VO with current and last-month counts and ratios per
     * member tag. As in the list query, the caller owns the connection, and on SQLException the VO
     * is returned with whatever was set.
     */
    public Future<Object> queryPortraitDetail(Connection connection, List<UserDataAuthsVO> userDataAuths, MemberQueryDetailQo vo) {
        // The VO is created before the query, so an empty result or a failure still returns a
        // non-null object with default values.
        MemberQueryDetailVo dto = new MemberQueryDetailVo();
        StringBuffer sb = new StringBuffer();
        sb.append(queryPortraitDetailData(userDataAuths, vo));

        // 执行sql
        PreparedStatement statement = null;
        ResultSet rs = null;
        String sql_str = sb.toString();
        try {
            statement=connection.prepareStatement(sql_str);
            // 执行sql查询语句获取返回结果
            rs=statement.executeQuery(sql_str);
            // Every row overwrites the same VO, so if several rows come back, the last one wins.
            while (rs.next()) {
                //机构或门店名称
                String storeName = rs.getString("storeName");
                dto.setStoreName(storeName);

                //核心会员
                int curCoreMemberCount = rs.getInt("curCoreMemberCount");
                dto.setCurCoreMemberCount(curCoreMemberCount);
                int coreMemberRatio = rs.getInt("coreMemberRatio");
                dto.setCoreMemberRatio(ObjectUtil.isEmpty(coreMemberRatio) ? "--" : String.valueOf(coreMemberRatio));

                //普通会员
                int curCommonMemberCount = rs.getInt("curCommonMemberCount");
                dto.setCurCommonMemberCount(curCommonMemberCount);
                int commonMemberRatio = rs.getInt("commonMemberRatio");
                dto.setCommonMemberRatio(ObjectUtil.isEmpty(commonMemberRatio) ? "--" : String.valueOf(commonMemberRatio));

                //轻度风险
                int curLightMemberCount = rs.getInt("curLightMemberCount");
                dto.setCurLightMemberCount(curLightMemberCount);
                int lightMemberRatio = rs.getInt("lightMemberRatio");
                dto.setLightMemberRatio(ObjectUtil.isEmpty(lightMemberRatio) ? "--" : String.valueOf(lightMemberRatio));

                //中度风险
                int curModerateMemberCount = rs.getInt("curModerateMemberCount");
                dto.setCurModerateMemberCount(curModerateMemberCount);
                int moderateMemberRatio = rs.getInt("moderateMemberRatio");
                dto.setModerateMemberRatio(ObjectUtil.isEmpty(moderateMemberRatio) ? "--" : String.valueOf(moderateMemberRatio));

                //深度风险
                int curDeepMemberCount = rs.getInt("curDeepMemberCount");
                dto.setCurDeepMemberCount(curDeepMemberCount);
                int deepMemberRatio = rs.getInt("deepMemberRatio");
                dto.setDeepMemberRatio(ObjectUtil.isEmpty(deepMemberRatio) ? "--" : String.valueOf(deepMemberRatio));

                //重度风险
                int curSevereMemberCount = rs.getInt("curSevereMemberCount");
                dto.setCurSevereMemberCount(curSevereMemberCount);
                int severeMemberRatio = rs.getInt("severeMemberRatio");
                dto.setSevereMemberRatio(ObjectUtil.isEmpty(severeMemberRatio) ? "--" : String.valueOf(severeMemberRatio));

                //新增会员
                int curNewMemberCount = rs.getInt("curNewMemberCount");
                dto.setCurNewMemberCount(curNewMemberCount);
                int newMemberRatio = rs.getInt("newMemberRatio");
                dto.setNewMemberRatio(ObjectUtil.isEmpty(newMemberRatio) ? "--" : String.valueOf(newMemberRatio));

                //未分级会员
                int curUnratedMemberCount = rs.getInt("curUnratedMemberCount");
                dto.setCurUnratedMemberCount(curUnratedMemberCount);
                int unratedMemberRatio = rs.getInt("unratedMemberRatio");
                dto.setUnratedMemberRatio(ObjectUtil.isEmpty(unratedMemberRatio) ? "--" : String.valueOf(unratedMemberRatio));

                //无效会员
                int curInvalidMemberCount = rs.getInt("curInvalidMemberCount");
                dto.setCurInvalidMemberCount(curInvalidMemberCount);
                int invalidMemberRatio = rs.getInt("invalidMemberRatio");
                dto.setInvalidMemberRatio(ObjectUtil.isEmpty(invalidMemberRatio) ? "--" : String.valueOf(invalidMemberRatio));

                //上个月核心会员数量
                int lastCoreMemberCount = rs.getInt("lastCoreMemberCount");
                dto.setLastCoreMemberCount(lastCoreMemberCount);

                //上个月普通会员数量
                int lastCommonMemberCount = rs.getInt("lastCommonMemberCount");
                dto.setLastCommonMemberCount(lastCommonMemberCount);

                //上个月轻度风险会员数量
                int lastLightMemberCount = rs.getInt("lastLightMemberCount");
                dto.setLastLightMemberCount(lastLightMemberCount);

                //上个月中度风险会员数量
                int lastModerateMemberCount = rs.getInt("lastModerateMemberCount");
                dto.setLastModerateMemberCount(lastModerateMemberCount);

                //上个月深度风险会员数量
                int lastDeepMemberCount = rs.getInt("lastDeepMemberCount");
                dto.setLastDeepMemberCount(lastDeepMemberCount);

                //上个月重度风险会员数量
                int lastSevereMemberCount = rs.getInt("lastSevereMemberCount");
                dto.setLastSevereMemberCount(lastSevereMemberCount);

                //上个月新会员数量
                int lastNewMemberCount = rs.getInt("lastNewMemberCount");
                dto.setLastNewMemberCount(lastNewMemberCount);

                //上个月未分级会员数量
                int lastUnratedMemberCount = rs.getInt("lastUnratedMemberCount");
                dto.setLastUnratedMemberCount(lastUnratedMemberCount);

                //上个月无效会员数量
                int lastInvalidMemberCount = rs.getInt("lastInvalidMemberCount");
                dto.setLastInvalidMemberCount(lastInvalidMemberCount);

                //本月总的会员数量
                int curTotalMemberCount = rs.getInt("curTotalMemberCount");
                dto.setCurTotalMemberCount(curTotalMemberCount);

                //上个月总的会员数量
                int lastTotalMemberCount = rs.getInt("lastTotalMemberCount");
                dto.setLastTotalMemberCount(lastTotalMemberCount);
            }
        } catch (SQLException e) {
            log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
            log.info("exception: ",e);
        }  finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ",e);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("StarRocksPatientUtils getPatientStaffStatistics: ", e.getMessage());
                log.info("exception: ",e);
            }
        }
        return new AsyncResult<>(dto);
    }
}
