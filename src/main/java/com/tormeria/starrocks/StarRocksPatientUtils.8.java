package com.tormeria.starrocks;

import cn.hutool.core.util.ObjectUtil;
import com.tormeria.dto.backList.BackListInfoDto;
import com.tormeria.dto.portrait.MemberQueryDetailQo;
import com.tormeria.utils.DateUtils;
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
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class StarRocksPatientUtils {

	private static final Logger log = LoggerFactory.getLogger(StarRocksPatientUtils.class);

	private String queryPortraitDetailData(List<UserDataAuthsVO> userDataAuths, MemberQueryDetailQo vo) {
		//查询条件   门店、时间点
		// 转义反斜杠和单引号，避免 SQL 注入
		String storeId = String.valueOf(vo.getStoreId()).replace("\\", "\\\\").replace("'", "\\'");
		String queryTime = String.valueOf(vo.getQueryTime()).replace("\\", "\\\\").replace("'", "\\'");
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT any_value(ta.store_name) as storeName, ifnull(any_value(ta.curTotalMemberCount),0) as curTotalMemberCount, " +
                " ifnull(any_value(tb.lastTotalMemberCount),0) as lastTotalMemberCount," +
                " any_value(ifnull(ta.coreMemberCount,0)) as curCoreMemberCount," +
                " any_value ( ifnull( ta.coreMemberCount, 0 )-ifnull( tb.coreMemberCount, 0 )) AS coreMemberRatio," +
                " any_value(ifnull(ta.commonMemberCount,0)) as curCommonMemberCount," +
                " any_value (ifnull( ta.commonMemberCount, 0 )-ifnull( tb.commonMemberCount, 0 )) AS commonMemberRatio," +
                " any_value(ifnull(ta.lightMemberCount,0)) as curLightMemberCount," +
                " any_value (ifnull( ta.lightMemberCount, 0 )-ifnull( tb.lightMemberCount, 0 )) AS lightMemberRatio, " +
                " any_value(ifnull(ta.moderateMemberCount,0)) as curModerateMemberCount," +
                " any_value (ifnull( ta.moderateMemberCount, 0 )-ifnull( tb.moderateMemberCount, 0 )) AS moderateMemberRatio," +
                " any_value(ifnull(ta.deepMemberCount,0)) as curDeepMemberCount," +
                " any_value (ifnull( ta.deepMemberCount, 0 )-ifnull( tb.deepMemberCount, 0 )) AS deepMemberRatio, " +
                " any_value(ifnull(ta.severeMemberCount,0)) as curSevereMemberCount," +
                " any_value (ifnull( ta.severeMemberCount, 0 )-ifnull( tb.severeMemberCount, 0 )) AS severeMemberRatio," +
                " any_value(ifnull(ta.newMemberCount,0)) as curNewMemberCount," +
                " any_value (ifnull( ta.newMemberCount, 0 )-ifnull( tb.newMemberCount, 0 )) AS newMemberRatio," +
                " any_value(ifnull(ta.unratedMemberCount,0)) as curUnratedMemberCount, " +
                " any_value (ifnull( ta.unratedMemberCount, 0 )-ifnull( tb.unratedMemberCount, 0 )) AS unratedMemberRatio, " +
                " any_value(ifnull(ta.invalidMemberCount,0)) as curInvalidMemberCount, " +
                " any_value (ifnull( ta.invalidMemberCount, 0 )-ifnull( tb.invalidMemberCount, 0 )) AS invalidMemberRatio," +
                " any_value(ifnull(tb.coreMemberCount,0)) as lastCoreMemberCount," +
                " any_value(ifnull(tb.commonMemberCount,0)) as lastCommonMemberCount," +
                " any_value(ifnull(tb.lightMemberCount,0)) as lastLightMemberCount, " +
                " any_value(ifnull(tb.moderateMemberCount,0)) as lastModerateMemberCount," +
                " any_value(ifnull(tb.deepMemberCount,0)) as lastDeepMemberCount," +
                " any_value(ifnull(tb.severeMemberCount,0)) as lastSevereMemberCount," +
                " any_value(ifnull(tb.newMemberCount,0)) as lastNewMemberCount," +
                " any_value(ifnull(tb.unratedMemberCount,0)) as lastUnratedMemberCount," +
                " any_value(ifnull(tb.invalidMemberCount,0)) as lastInvalidMemberCount" +
                " FROM (SELECT any_value(ppsi.create_time) as create_time, " +
                "  any_value(YEAR(ppsi.create_time)) yy, " +
                "  any_value(MONTH(ppsi.create_time)) mm, " +
                "  any_value(pps.store_name)  as store_name, " +
                "  any_value(ppsi.store_id) as store_id, " +
                "  COUNT(ppsi.id) as curTotalMemberCount," +
                " IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '核心会员', 1, 0 )),0) AS coreMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '普通会员', 1, 0 )),0) AS commonMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '轻度睡眠', 1, 0 )),0) AS lightMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '中度睡眠', 1, 0 )),0) AS moderateMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '重度睡眠', 1, 0 )),0) AS deepMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '深度睡眠', 1, 0 )),0) AS severeMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '新增会员', 1, 0 )),0) AS newMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '未分级', 1, 0 )),0) AS unratedMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '无效会员', 1, 0 )),0) AS invalidMemberCount " +
                " FROM " +
                "  ps_portrait_statics_info ppsi " +
                "  LEFT JOIN ps_patient_store pps on ppsi.store_id=pps.id " +
                " WHERE " +
                "  ppsi.`status` = 1 AND ppsi.scene_type = 1 " +
                "   " +
                "and ppsi.store_id='" + storeId + "' " +
				" and DATE_FORMAT(ppsi.create_time, '%Y-%m')='" + queryTime + "'" +
                " GROUP BY DATE_FORMAT(ppsi.create_time, '%Y-%m') " +
                "  ) ta " +
                "  LEFT JOIN " +
                "  ( " +
                "  SELECT " +
                "  any_value(YEAR(ppsi.create_time)) yy, " +
                "  any_value(MONTH(ppsi.create_time)) mm, " +
                "  any_value(ppsi.store_id) as store_id, " +
                "  COUNT(ppsi.id) as lastTotalMemberCount," +
                "IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '核心会员', 1, 0 )),0) AS coreMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '普通会员', 1, 0 )),0) AS commonMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '轻度睡眠', 1, 0 )),0) AS lightMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '中度睡眠', 1, 0 )),0) AS moderateMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '重度睡眠', 1, 0 )),0) AS deepMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '深度睡眠', 1, 0 )),0) AS severeMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '新增会员', 1, 0 )),0) AS newMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '未分级', 1, 0 )),0) AS unratedMemberCount, " +
                "  IFNULL(SUM( " +
                "  IF " +
                "  ( ppsi.tag_name = '无效会员', 1, 0 )),0) AS invalidMemberCount " +
                " FROM " +
                "  ps_portrait_statics_info ppsi " +
                " WHERE " +
                "  ppsi.`status` = 1 AND ppsi.scene_type = 1 " +
                "   " +
                "and ppsi.store_id='" + storeId + "' " +
				" and DATE_FORMAT(ppsi.create_time, '%Y-%m')='" + queryTime + "'" +
                " GROUP BY DATE_FORMAT(ppsi.create_time, '%Y-%m') " +
                "  ) tb on ta.store_id=tb.store_id and ( (ta.yy = tb.yy and tb.mm = ta.mm - 1) OR (tb.yy=ta.yy - 1 AND tb.mm = 12 AND ta.mm = 1) )  ");
        return sb.toString();
	}

	/**
	 * 患者总数
	 */
	public Future<Integer> getPatientTotalCount(Connection connection, List<UserDataAuthsVO> userDataAuths) {
		StringBuilder sb = new StringBuilder();
		sb.append("    select" +
				"        count(temp.id) as cou" +
				"    from" +
				"        (" +
				"        select" +
				"            ppi.id id" +
				"        from" +
				"            ps_patient_split_info ppi" +
				"        inner join ps_patient_store_reg PPSR on" +
				"            PPSR.patient_id = ppi.id" +
				"            and PPSR.`status` = 1" +
				"  where  " +
				" ppi.status = 1 ");

		if (!CollectionUtils.isEmpty(userDataAuths)) {
			sb.append(" and PPSR.store_id in (");
			for (int i = 0; i < userDataAuths.size(); i++) {
				if (i != userDataAuths.size() - 1) {
					sb.append("?,");
				} else {
					sb.append("?)");
				}
			}
		}

		sb.append("   group by            ppi.id" +
				") temp");

		Integer count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String querySql = sb.toString();
		try {
			ps = connection.prepareStatement(querySql);
			if (!CollectionUtils.isEmpty(userDataAuths)) {
				int index = 1;
				for (UserDataAuthsVO auth : userDataAuths) {
					ps.setString(index++, String.valueOf(auth.getId()));
				}
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt("cou");
			}
			return new AsyncResult<>(count);
		} catch (SQLException e) {
			log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ",e.getMessage());
			log.info("exception: ",e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ",e.getMessage());
				log.info("exception: ",e);
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ",e.getMessage());
				log.info("exception: ",e);
			}
		}
		return new AsyncResult<>(count);
	}

	public Future<Integer> getBackListListCount(Connection connection, List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo) {
		StringBuilder sb = new StringBuilder();
		sb.append("     SELECT COUNT(1) as cou FROM (" +
				"   SELECT" +
				"      be.id AS id," +
				"      pa.patient_name AS patientName," +
				"      pa.patient_member_no patientCardNo," +
				"      pa.patient_phone telphone," +
				"      be.service_type AS serviceType," +
				"      be.create_time AS createTime," +
				"      be.remark AS remark," +
				"      pai.login_name isAccountName," +
				"      ppss.store_name cardStoreName," +
				"      ( SELECT paii.login_name FROM ps_account_info paii WHERE paii.id = be.create_person_id AND paii.`status` = 1 ) createProsenName" +
				"    FROM" +
				"      ps_backlist_emp be" +
				"      INNER JOIN ps_patient_info pa ON pa.id = be.patient_id" +
				"       AND pa.`status` = 1" +
				"      LEFT  JOIN `ps_account_info` AS `pai` ON `pai`.`id` = `pa`.`archives_create_person`" +
				"      LEFT  JOIN `ps_patient_store_reg` AS `ppsr` ON ((" +
				"            `ppsr`.`patient_id` = `pa`.`id`" +
				"             )" +
				"       AND ( `ppsr`.`is_create_store` = 1 ))" +
				"       AND ( `ppsr`.`STATUS` = 1 )" +
				"      LEFT  JOIN `ps_patient_store` AS `ppss` ON ( `ppss`.`id` = `ppsr`.`store_id` )" +
				"       AND ( `ppss`.`STATUS` = 1 )" +
				"         WHERE" +
				"      be.STATUS =1 ");

		if (!CollectionUtils.isEmpty(userDataAuths)) {
			sb.append(" and ppsr.store_id in (");
			for (int i = 0; i < userDataAuths.size(); i++) {
				if (i != userDataAuths.size() - 1) {
					sb.append("?,");
				} else {
					sb.append("?)");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getCardStoreId())) {
			sb.append(" and ppss.id in (");
			String[] split = vo.getCardStoreId().split(",");
			for (int i=0; i<split.length; i++) {
 				if (i!=split.length-1) {
					sb.append(" ? ,");
				} else {
					sb.append(" ? )");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getParams())) {
			sb.append(" and ( ");
			sb.append("  pa.patient_name like ?");
			sb.append(" or pa.patient_phone like ?");
			sb.append(" or pa.patient_member_no like ?");
			sb.append(" )");
		}

		if(ObjectUtil.isNotEmpty(vo.getBeginTime())) {
			sb.append("and be.create_time between ?");
			sb.append(" and ?");
		}

		sb.append("  order by be.create_time desc ");
		sb.append(") temp");

		Integer count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String querySql = sb.toString();
		try {
			ps = connection.prepareStatement(querySql);
			bindBackListParams(ps, userDataAuths, vo);
			rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt("cou");
			}
			return new AsyncResult<>(count);
		} catch (SQLException e) {
			log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ",e.getMessage());
			log.info("exception: ",e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ",e.getMessage());
				log.info("exception: ",e);
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientStaffStatisticsCount: ",e.getMessage());
				log.info("exception: ",e);
			}
		}
		return new AsyncResult<>(count);
	}

	public Future<List<BackListInfoDto>> getBackListList(Connection connection, List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo, Boolean isPage) {
		List<BackListInfoDto> list = new ArrayList<>();
		StringBuffer sb = new StringBuffer();
		// 门店查询条件
		sb.append(getBackListListData(userDataAuths, vo));

		if (isPage) {
			int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
			sb.append(" limit " + firstIndex + "," + vo.getPageSize());
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		String querySql = sb.toString();
		try {
			ps = connection.prepareStatement(querySql);
			bindBackListParams(ps, userDataAuths, vo);
			rs = ps.executeQuery();
			while(rs.next()){
				BackListInfoDto dto = new BackListInfoDto();
				String id = rs.getString("id");
				dto.setId(id);
				String patientName = rs.getString("patientName");
				dto.setPatientName(patientName);
				String patientCardNo = rs.getString("patientCardNo");
				dto.setPatientCardNo(patientCardNo);
				String telphone = rs.getString("telphone");
				dto.setTelphone(telphone);
				String isAccountName = rs.getString("isAccountName");
				dto.setIsAccountName(isAccountName);
				String cardStoreName = rs.getString("cardStoreName");
				dto.setCardStoreName(cardStoreName);
				int serviceType = rs.getInt("serviceType");
				dto.setServiceType(serviceType);
				String remark = rs.getString("remark");
				dto.setRemark(remark);
				String createTime = rs.getString("createTime");
				dto.setCreateTime(DateUtils.parseYMDFullDateTime(createTime));
				String createProsenName = rs.getString("createProsenName");
				dto.setCreateProsenName(createProsenName);
				list.add(dto);
			}
		} catch (SQLException e) {
			log.error("StarRocksPatientUtils getPatientStaffStatistics: ",e.getMessage());
			log.info("exception: ",e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientStaffStatistics: ",e.getMessage());
				log.info("exception: ",e);
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error("StarRocksPatientUtils getPatientStaffStatistics: ",e.getMessage());
				log.info("exception: ",e);
			}
		}
		return new AsyncResult<>(list);
	}

	private String getBackListListData(List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo) {
		StringBuilder sb = new StringBuilder();

		sb.append(" SELECT" +
				"      be.id AS id," +
				"      pa.patient_name AS patientName," +
				"      pa.patient_member_no patientCardNo," +
				"      pa.patient_phone telphone," +
				"      be.service_type AS serviceType," +
				"      be.create_time AS createTime," +
				"      be.remark AS remark," +
				"      pai.login_name isAccountName," +
				"      ppss.store_name cardStoreName," +
				"      ( SELECT paii.login_name FROM ps_account_info paii WHERE paii.id = be.create_person_id AND paii.`status` = 1 ) createProsenName" +
				"    FROM" +
				"      ps_backlist_emp be" +
				"      INNER JOIN ps_patient_info pa ON pa.id = be.patient_id" +
				"       AND pa.`status` = 1" +
				"      LEFT  JOIN `ps_account_info` AS `pai` ON `pai`.`id` = `pa`.`archives_create_person`" +
				"      LEFT  JOIN `ps_patient_store_reg` AS `ppsr` ON ((" +
				"            `ppsr`.`patient_id` = `pa`.`id`" +
				"             )" +
				"       AND ( `ppsr`.`is_create_store` = 1 ))" +
				"       AND ( `ppsr`.`STATUS` = 1 )" +
				"      LEFT  JOIN `ps_patient_store` AS `ppss` ON ( `ppss`.`id` = `ppsr`.`store_id` )" +
				"       AND ( `ppss`.`STATUS` = 1 )" +
				"         WHERE" +
				"      be.STATUS =1 ");

		if (!CollectionUtils.isEmpty(userDataAuths)) {
			sb.append(" and ppsr.store_id in (");
			for (int i = 0; i < userDataAuths.size(); i++) {
				if (i != userDataAuths.size() - 1) {
					sb.append("?,");
				} else {
					sb.append("?)");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getCardStoreId())) {
			sb.append(" and ppss.id in (");
			String[] split = vo.getCardStoreId().split(",");
			for (int i=0; i<split.length; i++) {
				if (i!=split.length-1) {
					sb.append(" ? ,");
				} else {
					sb.append(" ? )");
				}
			}
		}

		if (ObjectUtil.isNotEmpty(vo.getParams())) {
			sb.append(" and ( ");
			sb.append("  pa.patient_name like ?");
			sb.append(" or pa.patient_phone like ?");
			sb.append(" or pa.patient_member_no like ?");
			sb.append(" )");
		}

		if(ObjectUtil.isNotEmpty(vo.getBeginTime())) {
			sb.append("and be.create_time between ?");
			sb.append(" and ?");
		}

		sb.append("  order by be.create_time desc ");

		return sb.toString();
	}

	private void bindBackListParams(PreparedStatement ps, List<UserDataAuthsVO> userDataAuths, BackListInfoDto vo) throws SQLException {
		int index = 1;
		if (!CollectionUtils.isEmpty(userDataAuths)) {
			for (UserDataAuthsVO auth : userDataAuths) {
				ps.setString(index++, String.valueOf(auth.getId()));
			}
		}
		if (ObjectUtil.isNotEmpty(vo.getCardStoreId())) {
			for (String cardStoreId : vo.getCardStoreId().split(",")) {
				ps.setString(index++, cardStoreId);
			}
		}
		if (ObjectUtil.isNotEmpty(vo.getParams())) {
			String params = "%" + vo.getParams() + "%";
			ps.setString(index++, params);
			ps.setString(index++, params);
			ps.setString(index++, params);
		}
		if (ObjectUtil.isNotEmpty(vo.getBeginTime())) {
			String beginTime = String.valueOf(vo.getBeginTime());
			ps.setString(index++, beginTime + " 00:00:00");
			ps.setString(index++, beginTime + " 23:59:59");
		}
	}


}
