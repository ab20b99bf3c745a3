/*
 * Builds parameterized SQL for order and medical-insurance listings, runs it on a caller-supplied
 * JDBC connection and maps each row into DTOs. Each query has two matching private helpers: one
 * assembles the SQL text with `?` placeholders for whichever filters are set, and the other
 * collects the bind values in the same order. `bindParams` then binds them by position. The list
 * and count methods for one report share a SQL builder, so their rows and totals apply the same
 * filters. SQL errors are logged rather than thrown, so callers receive an empty or partial list,
 * or a count of 0.
 */
package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.tormeria.dto.OrderListDto;
import com.tormeria.dto.OrderListNewResDTO;
import com.tormeria.dto.medicalInsurance.MedicalInsuranceListQo;
import com.tormeria.vo.OrderListQO;
import com.tormeria.vo.UserDataAuthsVO;
import com.tormeria.vo.medicalInsurance.MedicalInsuranceListVo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class StarRocksOrderUtils {

  private static final Logger log = LoggerFactory.getLogger(StarRocksOrderUtils.class);

  /**
   * Runs the order-list SQL, adds optional paging, binds the filter values and maps one
   * `OrderListDto` per grouped order row. Rows arrive newest first by paid time, or by creation
   * time when no payment time is set.
   */
  @Async
  public Future<List<OrderListDto>> queryOrderList(Connection connection,
      List<UserDataAuthsVO> userDataAuths, OrderListQO vo) {
    List<OrderListDto> list = new ArrayList<>();
    StringBuffer sb = new StringBuffer();
    sb.append(getOrderListSqlData(userDataAuths, vo));
    // Paging applies only when a page index is given, and then a page size must also be set. For
    // example, page 3 with size 20 gives `limit 20 offset 40`. Without a page index, every
    // matching order is returned.
    if (ObjectUtil.isNotEmpty(vo.getPageIndex())) {
      int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
      sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    String querySql = sb.toString();
    try {
      ps = connection.prepareStatement(querySql);
      // Bind values come from the same request as the SQL text. Both helpers test the same fields
      // in the same order, so the values line up with the placeholders.
      bindParams(ps, getOrderListSqlParams(userDataAuths, vo));
      rs = ps.executeQuery();
      while (rs.next()) {
        OrderListDto dto = new OrderListDto();
        String orderId = rs.getString("presChannelOrderId");
        String id = rs.getString("orderId");
        String presChannelName = rs.getString("presChannelName");
        String patientName = rs.getString("patientName");
        String patientId = rs.getString("patientId");
        // `getInt` returns 0 when the column is SQL NULL, so a missing sex or status reads as 0
        // rather than failing.
        int patientSex = rs.getInt("patientSex");
        String patientIdCard = rs.getString("patientIdCard");
        String patientBirthday = rs.getString("patientBirthday");
        String patientPhone = rs.getString("patientPhone");
        String patientSplitId = rs.getString("patientSplitId");
        int patientSplitSex = rs.getInt("patientSplitSex");
        String patientSplitName = rs.getString("patientSplitName");
        String patientSplitIdCard = rs.getString("patientSplitIdCard");
        String patientSplitBirthday = rs.getString("patientSplitBirthday");
        String patientSplitPhone = rs.getString("patientSplitPhone");
        String storeName = rs.getString("storeName");
        String orderAmount = rs.getString("orderAmount");
        String createTime = rs.getString("createTime");
        String drugName = rs.getString("drugName");
        int status = rs.getInt("status");
        String idCardNo = rs.getString("idCardNo");
        String memberNo = rs.getString("memberNo");
        String medicalType = rs.getString("medicalType");
        String memberName = rs.getString("memberName");
        String memberType = rs.getString("memberType");
        String coordinatedPay = rs.getString("coordinatedPay");
        String pdpId = rs.getString("pdpId");
        dto.setId(id);
        dto.setOrderId(orderId);
        dto.setPresChannelName(presChannelName);
        dto.setPatientId(patientId);
        dto.setPatientSex(patientSex);
        dto.setPatientName(patientName);
        dto.setPatientIdCard(patientIdCard);
        dto.setPatientBirthday(patientBirthday);
        dto.setPatientPhone(patientPhone);
        dto.setPatientSplitId(patientSplitId);
        dto.setPatientSplitSex(patientSplitSex);
        dto.setPatientSplitName(patientSplitName);
        dto.setPatientSplitIdCard(patientSplitIdCard);
        dto.setPatientSplitBirthday(patientSplitBirthday);
        dto.setPatientSplitPhone(patientSplitPhone);
        dto.setStoreName(storeName);
        dto.setOrderAmount(orderAmount);
        dto.setCreateTime(createTime);
        dto.setDrugName(drugName);
        dto.setStatus(status);
        dto.setIdCardNo(idCardNo);
        dto.setMemberNo(memberNo);
        dto.setMedicalType(medicalType);
        dto.setMemberName(memberName);
        dto.setMemberType(memberType);
        dto.setCoordinatedPay(coordinatedPay);
        // The label depends on whether the left-joined prescription produced an id. A null or
        // empty `pdpId` means no prescription row matched this order.
        dto.setEnterTypeName("已录入");
        if (StringUtils.isEmpty(pdpId)) {
          dto.setEnterTypeName("未录入");
        }
        list.add(dto);
      }
    } catch (SQLException e) {
      log.error("StarRocksOrderUtils queryOrderList: ", e.getMessage());
      log.info("exception: ", e);
    } finally {
      try {
        if (null != ps) ps.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryOrderList: ", e.getMessage());
        log.info("exception: ", e);
      }
      try {
        if (null != rs) rs.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryOrderList: ", e.getMessage());
        log.info("exception: ", e);
      }
    }
    return new AsyncResult<>(list);
  }

  /**
   * Wraps the exact order-list SQL as a subquery and counts its rows. The total therefore counts
   * grouped orders under the same filters as `queryOrderList`, ignoring paging. The same bind list
   * is used because the placeholders are identical.
   */
  @Async
  public Future<Integer> queryOrderListCount(Connection connection,
      List<UserDataAuthsVO> userDataAuths, OrderListQO vo) {
    StringBuffer sb = new StringBuffer();
    sb.append("select count(1) cou from (");
    sb.append(getOrderListSqlData(userDataAuths, vo));
    sb.append(" ) temp ");
    // Stays 0 if the query fails or returns no row, and that 0 is what the caller receives.
    Integer count = 0;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String querySql = sb.toString();
    try {

      ps = connection.prepareStatement(querySql);
      bindParams(ps, getOrderListSqlParams(userDataAuths, vo));
      rs = ps.executeQuery();
      while (rs.next()) {
        count = rs.getInt("cou");
      }
      return new AsyncResult<>(count);
    } catch (SQLException e) {
      log.error("StarRocksOrderUtils queryOrderListCount: ", e.getMessage());
      log.info("exception: ", e);
    } finally {
      try {
        if (null != ps) ps.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryOrderListCount: ", e.getMessage());
        log.info("exception: ", e);
      }
      try {
        if (null != rs) rs.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryOrderListCount: ", e.getMessage());
        log.info("exception: ", e);
      }
    }
    return new AsyncResult<>(count);
  }

  /**
   * Builds one row per order by joining patient, split-patient, store, prescription and
   * prescription-detail tables and grouping by `pdo.id`. Each non-grouped column goes through
   * `any_value` so that grouping by order id alone is valid. The placeholders appended here must
   * stay in the same order as the values added by `getOrderListSqlParams`.
   */
  private String getOrderListSqlData(List<UserDataAuthsVO> userDataAuths, OrderListQO vo) {
    StringBuffer sb = new StringBuffer(
        "SELECT                                                          ");
    sb.append(
        "pdo.id AS orderId,                                                                       ");
    sb.append(
        "any_value ( pdo.pres_channel_name ) AS presChannelName,                                  ");
    sb.append(
        "any_value ( pdo.pres_channel_order_id ) AS presChannelOrderId,                           ");
    sb.append(
        "any_value ( ppi.patient_name ) AS patientName,                                           ");
    sb.append(
        "any_value ( ppi.id ) AS patientId,                                                       ");
    sb.append(
        "any_value ( ppi.patient_sex ) AS patientSex,                                             ");
    sb.append(
        "any_value ( ppi.patient_id_card ) AS patientIdCard,                                      ");
    sb.append(
        "any_value ( ppi.patient_birthday ) AS patientBirthday,                                   ");
    sb.append(
        "any_value ( ppi.patient_phone ) AS patientPhone,                                         ");
    sb.append(
        "any_value ( ppsi.id ) AS patientSplitId,                                                 ");
    sb.append(
        "any_value ( ppsi.patient_name ) AS patientSplitName,                                     ");
    sb.append(
        "any_value ( ppsi.patient_sex ) AS patientSplitSex,                                       ");
    sb.append(
        "any_value ( ppsi.patient_id_card ) AS patientSplitIdCard,                                ");
    sb.append(
        "any_value ( ppsi.patient_birthday ) AS patientSplitBirthday,                             ");
    sb.append(
        "any_value ( ppsi.patient_phone ) AS patientSplitPhone,                                   ");
    sb.append(
        "any_value ( pps.store_name ) AS storeName,                                               ");
    // Because orders are grouped, the amount is the sum of `total_price` across that order's
    // detail rows.
    sb.append(
        "sum ( pdpd.total_price ) AS orderAmount,                                                 ");
    sb.append("any_value ( pdo.status ) AS status,                                                      ");
    sb.append(
        "any_value ( pdo.id_card_no ) AS idCardNo,                                                ");
    sb.append("any_value ( pdo.member_no ) AS memberNo,                                                 ");
    sb.append("any_value ( pdo.medical_type ) AS medicalType,                                           ");
    sb.append("any_value ( pdo.member_name ) AS memberName,                                             ");
    sb.append("any_value ( pdo.member_type ) AS memberType,                                             ");
    sb.append("any_value ( pdo.coordinated_pay ) AS coordinatedPay,                                     ");
    sb.append(
        "any_value ( pdp.id ) AS pdpId,                                                         ");
    // The reported time is the payment time, falling back to the creation time. The time filters
    // and the final ordering use the same expression, so sorting and range filtering agree with
    // the displayed value.
    sb.append(
        "any_value (ifnull( pdo.pay_time, pdo.create_time )) AS createTime,                       ");
    sb.append(
        "any_value ( pdo.store_id ) AS storeId,                                                   ");
    // Collects the drug names from the order's detail rows, removes duplicates, reverses the array
    // and joins it with commas. For example, two rows of A and one row of B produce a single
    // string listing A and B once each.
    sb.append(
        "array_join ( reverse( array_distinct ( array_agg ( pdpd.drug_name ))), ',' ) AS drugName ");
    sb.append(
        "FROM ps_drug_order AS pdo                                                                ");
    sb.append(
        "	LEFT OUTER JOIN ps_patient_info AS ppi ON pdo.patient_id = ppi.id                       ");
    sb.append(
        "	LEFT OUTER JOIN ps_patient_split_info AS ppsi ON pdo.patient_split_id = ppsi.id         ");
    sb.append(
        "	LEFT OUTER JOIN ps_patient_store AS pps ON pdo.store_id = pps.id                        ");
    // Enter type "1" turns the prescription join into an inner join, keeping only orders that have
    // a prescription row. Type "2" keeps the left join and later adds `pdp.order_id IS NULL`,
    // keeping only orders without one. Any other value, or an empty value, applies no prescription
    // filter.
    String joinType = StringUtils.isNotEmpty(vo.getEnterType()) && "1".equals(vo.getEnterType())
        ? "INNER JOIN" : "LEFT JOIN";
    sb.append(
        String.format(" %s ps_drug_prescription AS pdp ON pdo.id = pdp.order_id", joinType));
    // This is an inner join, so orders with no detail rows never appear in the list or the count.
    sb.append(
        "	INNER JOIN ps_drug_prescription_detail AS pdpd ON pdo.id = pdpd.order_id                ");
    // `1=1` lets every optional filter below start with `AND`, whichever ones are present.
    sb.append(" where 1=1 ");

    // Emits one placeholder per authorized store, for example three auths give `in (?,?,?)`. An
    // empty or null auth list adds no store restriction.
    if (!CollectionUtils.isEmpty(userDataAuths)) {
      sb.append(" and pdo.store_id in (");
      for (int i = 0; i < userDataAuths.size(); i++) {
        if (i != userDataAuths.size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    // One search term is matched against both name and phone, which needs two placeholders. The
    // params helper adds the wrapped term twice to match.
    if (StringUtils.isNotEmpty(vo.getPatientSearch())) {
      sb.append(" AND (ppi.patient_name LIKE ? or ppi.patient_phone LIKE ? )");
    }
    if (StringUtils.isNotEmpty(vo.getStoreName())) {
      sb.append(" AND pps.store_name LIKE ?");
    }
    if (StringUtils.isNotEmpty(vo.getOrderCode())) {
      sb.append(" AND pdo.pres_channel_order_id LIKE ? ");
    }
    if (StringUtils.isNotEmpty(vo.getOrderSource())) {
      sb.append(" AND pdo.pres_channel_name LIKE ? ");
    }
    if (StringUtils.isNotEmpty(vo.getDrugName())) {
      sb.append(" AND pdpd.drug_name LIKE ? ");
    }
    if (!CollectionUtils.isEmpty(vo.getDrugIds())) {
      sb.append(" AND pdpd.drug_id in (");
      for (int i = 0; i < vo.getDrugIds().size(); i++) {
        if (i != vo.getDrugIds().size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    if (!CollectionUtils.isEmpty(vo.getStoreIds())) {
      sb.append(" AND pdo.store_id in (");
      for (int i = 0; i < vo.getStoreIds().size(); i++) {
        if (i != vo.getStoreIds().size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    // The start and end bounds are inclusive and are bound as the raw strings from the request.
    if (StringUtils.isNotEmpty(vo.getStartTime())) {
      sb.append(" AND ifnull(pdo.pay_time, pdo.create_time) >= ?");
    }
    if (StringUtils.isNotEmpty(vo.getEndTime())) {
      sb.append(" AND ifnull(pdo.pay_time, pdo.create_time) <= ?");
    }
    if (StringUtils.isNotEmpty(vo.getOrderStatus())) {
      sb.append(" AND pdo.status = ? ");
    }
    // Patient type "1" keeps orders that have a split patient. Any other non-empty value keeps
    // orders that have a regular patient. This clause and the enter-type clause below use literals
    // only, so they add no bind values.
    if (StringUtils.isNotEmpty(vo.getPatientType())) {
      if ("1".equals(vo.getPatientType())) {
        sb.append(" and pdo.patient_split_id is not null");
      } else {
        sb.append(" and pdo.patient_id is not null");
      }
    }
    if (StringUtils.isNotEmpty(vo.getEnterType()) && "2".equals(vo.getEnterType())) {
      sb.append(" and pdp.order_id IS NULL               ");
    }
    // Grouping happens after all `WHERE` filters. The ordering refers to the `createTime` alias
    // defined in the select list.
    sb.append(" GROUP BY pdo.id ");
    sb.append(" order by createTime desc");
    return sb.toString();
  }

  public Future<Integer> queryMedicalInsuranceListCount(Connection connection,
      List<UserDataAuthsVO> userDataAuths, MedicalInsuranceListQo vo) {
    StringBuffer sb = new StringBuffer();
    // Counts distinct patients (GROUP BY pdo.patient_id) over the same joins, fixed filters and
    // HAVING as the list query: paid orders, active patients, a member name present, and the fixed
    // medical_type and member_type literals. Its WHERE placeholders must stay in step with
    // getMedicalInsuranceListParams.
    sb.append(
        " SELECT COUNT(1) as cou FROM (SELECT any_value(pdo.patient_id), "
            + "(CASE WHEN any_value(ppmi.archives_create_time) IS NOT NULL THEN '是' else '否' end ) as haveMedicalFlag FROM ps_drug_order pdo "
            + "INNER JOIN ps_patient_info ppi ON pdo.patient_id = ppi.id LEFT JOIN ps_patient_medical_insurance ppmi on pdo.patient_id=ppmi.patient_id "
            + "LEFT JOIN ps_account_info pai ON pai.id = ppmi.archives_create_person "
            + "AND pai.`status` = 1 LEFT JOIN ps_patient_store pps ON pps.id = pai.store_id "
            + "left join ps_patient_org_store_reg pposr on pposr.store_id=pai.store_id "
            + "LEFT JOIN ps_patient_org ppo on ppo.id = ifnull(split_part(pposr.org_id, ',', array_length(split(pposr.org_id,','))),pposr.org_id) "
            + " WHERE pdo.STATUS = 1 AND ppi.`status` = 1 AND pdo.member_name IS NOT NULL AND pdo.medical_type ='职工统筹' AND (pdo.member_type ='在职' or pdo.member_type ='退休人员' )");
    // Everything from here down to the `HAVING` clause repeats the filter logic of
    // `getMedicalInsuranceListData`. Placeholder order is therefore the same in both queries,
    // which lets both reuse `getMedicalInsuranceListParams`.
    if (!CollectionUtils.isEmpty(userDataAuths)) {
      sb.append(" and pdo.store_id in (");
      for (int i = 0; i < userDataAuths.size(); i++) {
        if (i != userDataAuths.size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    // A brand narrows orders to the stores whose `pharmaceutical_company_id` matches, through a
    // subquery with a single placeholder.
    if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
      sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE "
          + "pharmaceutical_company_id= ?)");
    }
    if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
      sb.append(" and pdo.store_id in (");
      for (int i = 0; i < vo.getStoreIds().size(); i++) {
        if (i != vo.getStoreIds().size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    if (ObjectUtil.isNotEmpty(vo.getOrgId())) {
      sb.append(" and pposr.org_id like ?");
    }
    if (CollectionUtil.isNotEmpty(vo.getOrgIds())) {
      sb.append(" and (");
      for (int i = 0; i < vo.getOrgIds().size(); i++) {
        if (i != vo.getOrgIds().size() - 1) {
          sb.append("  pposr.org_id like ?");
          sb.append(" or ");
        } else {
          sb.append("  pposr.org_id like ?");
          sb.append(")");
        }
      }
    }
    if (CollectionUtil.isNotEmpty(vo.getAccountIds())) {
      sb.append(" and pai.id in (");
      for (int i = 0; i < vo.getAccountIds().size(); i++) {
        if (i != vo.getAccountIds().size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    if (ObjectUtil.isNotEmpty(vo.getPatientInfo())) {
      sb.append(" AND (ppi.patient_name LIKE ?"
          + "        or ppi.patient_phone LIKE ?"
          + "        or ppi.patient_member_no LIKE ?"
          + "        )");
    }

    if (ObjectUtil.isNotEmpty(vo.getMedicalInfo())) {
      sb.append(" AND (pdo.member_name LIKE ?"
          + "        or pdo.member_no LIKE ?"
          + "        or pdo.id_card_no LIKE ?"
          + "        )");
    }
    if (ObjectUtil.isNotEmpty(vo.getPayStartTime())) {
      sb.append(" and ((pdo.create_time>= ? and pdo.create_time<= ?)");
      sb.append("  or (pdo.pay_time>= ? and pdo.pay_time<= ?))");
    }
    sb.append(" GROUP BY pdo.patient_id ");
    // The `HAVING` clause tests the computed flag, so it filters whole patients rather than
    // individual orders. Flag "1" keeps patients with an archive creation time, "2" keeps those
    // without one, and any other value adds no filter.
    if (ObjectUtil.isNotEmpty(vo.getHaveMedicalFlag())) {
      if ("1".equals(vo.getHaveMedicalFlag())) {
        sb.append("having haveMedicalFlag = '是' ");
      } else if ("2".equals(vo.getHaveMedicalFlag())) {
        sb.append("having haveMedicalFlag = '否' ");
      }
    }
    sb.append(" order by pdo.patient_id ");
    sb.append(") temp");
    // Returns 0 if the statement fails or yields no row.
    Integer count = 0;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String querySql = sb.toString();
    try {
      ps = connection.prepareStatement(querySql);
      bindParams(ps, getMedicalInsuranceListParams(userDataAuths, vo));
      rs = ps.executeQuery();
      while (rs.next()) {
        count = rs.getInt("cou");
      }
      return new AsyncResult<>(count);
    } catch (SQLException e) {
      log.error("StarRocksOrderUtils queryMedicalInsuranceListCount: ", e.getMessage());
      log.info("exception: ", e);
    } finally {
      try {
        if (null != ps) ps.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryMedicalInsuranceListCount: ", e.getMessage());
        log.info("exception: ", e);
      }
      try {
        if (null != rs) rs.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryMedicalInsuranceListCount: ", e.getMessage());
        log.info("exception: ", e);
      }
    }
    return new AsyncResult<>(count);
  }

  /**
   * Runs the per-patient medical-insurance query and maps each grouped row into a
   * `MedicalInsuranceListVo`. Multi-order fields arrive as '@'-joined strings, as built in
   * `getMedicalInsuranceListData`.
   */
  public Future<List<MedicalInsuranceListVo>> queryMedicalInsuranceList(Connection connection,
      List<UserDataAuthsVO> userDataAuths, MedicalInsuranceListQo vo, boolean isPage) {
    List<MedicalInsuranceListVo> list = new ArrayList<>();
    StringBuffer sb = new StringBuffer();
    sb.append(getMedicalInsuranceListData(userDataAuths, vo));
    // Uses the `offset,count` form of `limit`, for example page 2 with size 10 gives `limit
    // 10,10`. When `isPage` is false, no limit is added and every patient is returned, which also
    // means the page fields are not read at all.
    if (isPage) {
      int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
      sb.append(" limit " + firstIndex + "," + vo.getPageSize());
    }

    PreparedStatement ps = null;
    ResultSet rs = null;
    String querySql = sb.toString();
    try {

      ps = connection.prepareStatement(querySql);
      bindParams(ps, getMedicalInsuranceListParams(userDataAuths, vo));
      rs = ps.executeQuery();
      while (rs.next()) {
        MedicalInsuranceListVo dto = new MedicalInsuranceListVo();
        String patientName = rs.getString("patientName");
        String patientId = rs.getString("patientId");
        dto.setPatientName(patientName);
        dto.setPatientId(patientId);
        String patientTelephone = rs.getString("patientTelephone");
        dto.setPatientTelephone(patientTelephone);
        String patientCardNo = rs.getString("patientCardNo");
        dto.setPatientCardNo(patientCardNo);
        String haveMedicalFlag = rs.getString("haveMedicalFlag");
        dto.setHaveMedicalFlag(haveMedicalFlag);
        String accountName = rs.getString("accountName");
        dto.setAccountName(accountName);
        String emplNo = rs.getString("emplNo");
        dto.setEmplNo(emplNo);
        String openStoreName = rs.getString("openStoreName");
        dto.setOpenStoreName(openStoreName);
        String storeCode = rs.getString("storeCode");
        String archivesCreateTime = rs.getString("archivesCreateTime");
        dto.setArchivesCreateTime(archivesCreateTime);
        String coordinatedPayStr = rs.getString("coordinatedPayStr");
        dto.setCoordinatedPayStr(coordinatedPayStr);
        dto.setStoreCode(storeCode);
        String orgName = rs.getString("orgName");
        dto.setOrgName(orgName);
        String orgId = rs.getString("orgId");
        dto.setOrgId(orgId);
        String consumerAmount = rs.getString("consumerAmount");
        dto.setConsumerAmount(consumerAmount);
        String memberNo = rs.getString("memberNo");
        dto.setMemberNo(memberNo);
        String memberName = rs.getString("memberName");
        dto.setMemberName(memberName);
        String idCardNo = rs.getString("idCardNo");
        dto.setIdCardNo(idCardNo);

        String coordinatedPay = rs.getString("coordinatedPay");
        dto.setCoordinatedPay(coordinatedPay);
        String medicalType = rs.getString("medicalType");
        dto.setMedicalType(medicalType);
        String memberType = rs.getString("memberType");
        dto.setMemberType(memberType);
        list.add(dto);
      }
    } catch (SQLException e) {
      log.error("StarRocksOrderUtils queryMedicalInsuranceList: ", e.getMessage());
      log.info("exception: ", e);
    } finally {
      try {
        if (null != ps) ps.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryMedicalInsuranceList: ", e.getMessage());
        log.info("exception: ", e);
      }
      try {
        if (null != rs) rs.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryMedicalInsuranceList: ", e.getMessage());
        log.info("exception: ", e);
      }
    }
    return new AsyncResult<>(list);
  }

  /**
   * Builds one row per patient from that patient's qualifying orders. Scalar patient, account,
   * store and org fields come from `any_value`. Amounts are summed, with the order amount cast to
   * two decimals and the coordinated pay to three. Each per-order field is aggregated into an
   * array, sorted by order creation time and joined with '@', so position N in each string refers
   * to the same order. The org join takes the last element of the comma-separated `org_id`, for
   * example "10,20,30" yields "30", and falls back to the whole value.
   */
  private String getMedicalInsuranceListData(List<UserDataAuthsVO> userDataAuths,
      MedicalInsuranceListQo vo) {
    StringBuffer sb = new StringBuffer();
    sb.append("SELECT any_value ( ppi.patient_name ) AS patientName, "
        + " any_value ( ppi.id ) AS patientId,  any_value ( ppi.patient_phone ) AS patientTelephone, "
        + "  any_value ( ppi.patient_member_no ) AS patientCardNo,  "
        + "   any_value ( pai.login_name ) AS accountName,  "
        + "   any_value ( pai.empl_no ) AS emplNo,  "
        + "   any_value ( pps.store_name ) AS openStoreName,  "
        + "   any_value ( pps.store_code ) AS storeCode,  "
        + "   any_value ( ppmi.archives_create_time ) AS archivesCreateTime,  "
        + "   array_join ( array_sortby ( array_agg ( pdo.member_no ), array_agg ( pdo.create_time )), '@' ) AS memberNo,  "
        + "   cast(  "
        + "   sum( pdo.order_amount ) AS DECIMAL ( 32, 2 ))"
        + " AS consumerAmount,  "
        + "   cast(  "
        + "   sum( pdo.coordinated_pay ) AS DECIMAL ( 32, 3 )) AS coordinatedPayStr,  "
        + "   array_join ( array_sortby ( array_agg ( pdo.coordinated_pay ), "
        + "array_agg ( pdo.create_time )), '@' ) AS coordinatedPay,  "
        + "   array_join ( array_sortby ( array_agg ( pdo.id_card_no ), "
        + "array_agg ( pdo.create_time )), '@' ) AS idCardNo,  "
        + "   array_join ( array_sortby ( array_agg ( pdo.member_name ), "
        + "array_agg ( pdo.create_time )), '@' ) AS memberName,  "
        + "   array_join ( array_sortby ( array_agg ( pdo.medical_type ), "
        + "array_agg ( pdo.create_time )), '@' ) AS medicalType,  "
        + "   array_join ( array_sortby ( array_agg ( pdo.member_type ), "
        + "array_agg ( pdo.create_time )), '@' ) AS memberType,  "
        + "   any_value ( ppo.id ) AS orgId,  "
        + "   any_value ( ppo.org_name ) AS orgName,    "
        + "(CASE WHEN any_value(ppmi.archives_create_time) IS NOT NULL THEN '是' else '否' end ) as "
        + "haveMedicalFlag "
        + " FROM      "
        + " ps_drug_order pdo      "
        + " INNER JOIN ps_patient_info ppi ON pdo.patient_id = ppi.id      "
        + " LEFT JOIN ps_patient_medical_insurance ppmi on pdo.patient_id=ppmi.patient_id      "
        + " LEFT JOIN ps_account_info pai ON pai.id = ppmi.archives_create_person        "
        + "AND pai.`status` = 1      "
        + " LEFT JOIN ps_patient_store pps ON pps.id = pai.store_id        "
        + "LEFT JOIN ps_patient_org_store_reg pposr ON pposr.store_id = pai.store_id    "
        + " LEFT JOIN ps_patient_org ppo on ppo.id = ifnull(split_part(pposr.org_id, ',', "
        + "array_length(split(pposr.org_id,','))),pposr.org_id)  "
        + "WHERE  pdo.STATUS = 1 AND ppi.`status` = 1 AND pdo.member_name IS NOT NULL "
        + "AND pdo.medical_type ='职工统筹' "
        + "AND (pdo.member_type ='在职' or pdo.member_type ='退休人员' )");
    // From here on, placeholders are appended in this order: auth stores, brand, store ids, org
    // id, org ids, account ids, patient info ×3, medical info ×4-field time window.
    // `getMedicalInsuranceListParams` must add values in exactly this order.
    if (!CollectionUtils.isEmpty(userDataAuths)) {
      sb.append(" and pdo.store_id in (");
      for (int i = 0; i < userDataAuths.size(); i++) {
        if (i != userDataAuths.size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
      sb.append(" and pdo.store_id in (SELECT id FROM ps_patient_store WHERE "
          + "pharmaceutical_company_id= ?)");
    }
    if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
      sb.append(" and pdo.store_id in (");
      for (int i = 0; i < vo.getStoreIds().size(); i++) {
        if (i != vo.getStoreIds().size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    // Org filters use `LIKE` on the comma-separated `org_id` column. The params helper wraps each
    // value in `%`, so a value matches anywhere in the list.
    if (ObjectUtil.isNotEmpty(vo.getOrgId())) {
      sb.append(" and pposr.org_id like ?");
    }

    // Several org ids are OR'ed inside one parenthesized group, for example two ids give `(
    // pposr.org_id like ? or pposr.org_id like ?)`.
    if (CollectionUtil.isNotEmpty(vo.getOrgIds())) {
      sb.append(" and (");
      for (int i = 0; i < vo.getOrgIds().size(); i++) {
        if (i != vo.getOrgIds().size() - 1) {
          sb.append("  pposr.org_id like ?");
          sb.append(" or ");
        } else {
          sb.append("  pposr.org_id like ?");
          sb.append(")");
        }
      }
    }
    if (CollectionUtil.isNotEmpty(vo.getAccountIds())) {
      sb.append(" and pai.id in (");
      for (int i = 0; i < vo.getAccountIds().size(); i++) {
        if (i != vo.getAccountIds().size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    // Patient info is matched against three columns and medical info against three others, each
    // needing three bound copies of the same wrapped term.
    if (ObjectUtil.isNotEmpty(vo.getPatientInfo())) {
      sb.append(" AND (ppi.patient_name LIKE ?"
          + "        or ppi.patient_phone LIKE ?"
          + "        or ppi.patient_member_no LIKE ?"
          + "        )");
    }

    if (ObjectUtil.isNotEmpty(vo.getMedicalInfo())) {
      sb.append(" AND (pdo.member_name LIKE ?"
          + "        or pdo.member_no LIKE ?"
          + "        or pdo.id_card_no LIKE ?"
          + "        )");
    }
    // This clause is enabled by the start time alone. It accepts an order whose creation time or
    // payment time falls inside the window, which binds start and end twice in that order.
    if (ObjectUtil.isNotEmpty(vo.getPayStartTime())) {
      sb.append(" and ((pdo.create_time>= ? and pdo.create_time<= ?)");
      sb.append("  or (pdo.pay_time>= ? and pdo.pay_time<= ?))");
    }
    // Grouping by patient turns the query into one row per patient. The flag test that follows
    // uses `HAVING` because it depends on an aggregated value.
    sb.append(" GROUP BY pdo.patient_id ");
    if (ObjectUtil.isNotEmpty(vo.getHaveMedicalFlag())) {
      if ("1".equals(vo.getHaveMedicalFlag())) {
        sb.append("having haveMedicalFlag = '是' ");
      } else if ("2".equals(vo.getHaveMedicalFlag())) {
        sb.append("having haveMedicalFlag = '否' ");
      }
    }
    sb.append(" order by pdo.patient_id ");
    return sb.toString();
  }

  /**
   * Returns one patient id and creation time per order that matches the store, time, status and
   * patient-type filters, with optional limit/offset paging as in `queryOrderList`. The executed
   * SQL text, placeholders included, is logged before it runs.
   */
  @Async
  public Future<List<OrderListNewResDTO>> queryPatientsByOrderList(Connection connection,
      List<UserDataAuthsVO> userDataAuths, OrderListQO vo) {
    List<OrderListNewResDTO> list = new ArrayList<>();
    StringBuffer sb = new StringBuffer();
    sb.append(getOrderMemberDayList(userDataAuths, vo));
    if (ObjectUtil.isNotEmpty(vo.getPageIndex())) {
      int firstIndex = (vo.getPageIndex() - 1) * vo.getPageSize();
      sb.append(" limit " + vo.getPageSize() + " offset " + firstIndex);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    String querySql = sb.toString();
    log.info("SQL===" + querySql);
    try {
      ps = connection.prepareStatement(querySql);
      bindParams(ps, getOrderMemberDayParams(userDataAuths, vo));
      rs = ps.executeQuery();
      while (rs.next()) {
        OrderListNewResDTO dto = new OrderListNewResDTO();
        String patientId = rs.getString("patientId");
        String createTime = rs.getString("createTime");
        dto.setPatientId(patientId);
        dto.setCreateTime(createTime);
        list.add(dto);
      }
    } catch (SQLException e) {
      log.error("StarRocksOrderUtils queryPatientsByOrderList: ", e.getMessage());
      log.info("exception: ", e);
    } finally {
      try {
        if (null != ps) ps.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryPatientsByOrderList: ", e.getMessage());
        log.info("exception: ", e);
      }
      try {
        if (null != rs) rs.close();
      } catch (SQLException e) {
        log.error("StarRocksOrderUtils queryPatientsByOrderList: ", e.getMessage());
        log.info("exception: ", e);
      }
    }
    return new AsyncResult<>(list);
  }

  /**
   * Lists orders with their patient id and creation time, inner-joined to patients and restricted
   * to active patients. Its time filters use `create_time` only, whereas the order list uses pay
   * time with a fallback. Placeholders must stay in the order used by `getOrderMemberDayParams`.
   */
  private String getOrderMemberDayList(List<UserDataAuthsVO> userDataAuths, OrderListQO vo) {
    StringBuffer sb = new StringBuffer(
        "SELECT                                                          ");
    sb.append(
        "any_value ( ppi.id ) AS patientId,                                                       ");
    sb.append(
        "any_value (pdo.create_time ) AS createTime                        ");
    sb.append(
        "FROM ps_drug_order AS pdo                                                                ");
    sb.append(
        "	INNER JOIN ps_patient_info AS ppi ON pdo.patient_id = ppi.id                              ");
    sb.append(" where 1=1 ");

    if (!CollectionUtils.isEmpty(userDataAuths)) {
      sb.append(" and pdo.store_id in (");
      for (int i = 0; i < userDataAuths.size(); i++) {
        if (i != userDataAuths.size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    }
    // Several store ids produce an `IN` list, while exactly one produces `= ?`. Both forms consume
    // one bind value per id, so the params helper adds all store ids in either case.
    if (!CollectionUtils.isEmpty(vo.getStoreIds()) && vo.getStoreIds().size() > 1) {
      sb.append(" AND pdo.store_id in (");
      for (int i = 0; i < vo.getStoreIds().size(); i++) {
        if (i != vo.getStoreIds().size() - 1) {
          sb.append("?,");
        } else {
          sb.append("?)");
        }
      }
    } else if (!CollectionUtils.isEmpty(vo.getStoreIds()) && vo.getStoreIds().size() <= 1) {
      sb.append(" AND pdo.store_id = ");
      sb.append("?");
    }
    // The bounds are inclusive and compare the order's creation time directly against the bound
    // strings.
    if (StringUtils.isNotEmpty(vo.getStartTime())) {
      sb.append(" AND  pdo.create_time >= ?");
    }
    if (StringUtils.isNotEmpty(vo.getEndTime())) {
      sb.append(" AND  pdo.create_time <= ?");
    }
    if (StringUtils.isNotEmpty(vo.getOrderStatus())) {
      sb.append(" AND pdo.status = ? ");
    }
    // Patient type "1" requires a split patient, and any other non-empty value requires a regular
    // patient id. These literals add no bind values.
    if (StringUtils.isNotEmpty(vo.getPatientType())) {
      if ("1".equals(vo.getPatientType())) {
        sb.append(" and pdo.patient_split_id is not null");
      } else {
        sb.append(" and pdo.patient_id is not null");
      }
    }
    // Only patients with status 1 are kept. Grouping by order id yields one row per order.
    sb.append(" and ppi.`status` = 1 ");
    sb.append(" GROUP BY pdo.id ");
    return sb.toString();
  }

  /**
   * Binds each value by position using JDBC's 1-based index, for example the value at list index 0
   * goes to placeholder 1. The list must match the SQL's placeholders in count and order.
   */
  private void bindParams(PreparedStatement ps, List<Object> params) throws SQLException {
    for (int i = 0; i < params.size(); i++) {
      ps.setObject(i + 1, params.get(i));
    }
  }

  /**
   * Collects bind values for `getOrderListSqlData` by testing the same fields in the same order as
   * the SQL builder. Store ids from authorizations, drug ids and store ids are bound as strings
   * via `String.valueOf`. Text searches are wrapped as `%term%` for substring `LIKE` matching.
   */
  private List<Object> getOrderListSqlParams(List<UserDataAuthsVO> userDataAuths,
      OrderListQO vo) {
    List<Object> params = new ArrayList<>();
    if (!CollectionUtils.isEmpty(userDataAuths)) {
      for (UserDataAuthsVO auth : userDataAuths) {
        params.add(String.valueOf(auth.getId()));
      }
    }
    // The search term is added twice, once for patient name and once for phone, matching the two
    // placeholders in the SQL.
    if (StringUtils.isNotEmpty(vo.getPatientSearch())) {
      params.add("%" + vo.getPatientSearch() + "%");
      params.add("%" + vo.getPatientSearch() + "%");
    }
    if (StringUtils.isNotEmpty(vo.getStoreName())) {
      params.add("%" + vo.getStoreName() + "%");
    }
    if (StringUtils.isNotEmpty(vo.getOrderCode())) {
      params.add("%" + vo.getOrderCode() + "%");
    }
    if (StringUtils.isNotEmpty(vo.getOrderSource())) {
      params.add("%" + vo.getOrderSource() + "%");
    }
    if (StringUtils.isNotEmpty(vo.getDrugName())) {
      params.add("%" + vo.getDrugName() + "%");
    }
    if (!CollectionUtils.isEmpty(vo.getDrugIds())) {
      for (Object drugId : vo.getDrugIds()) {
        params.add(String.valueOf(drugId));
      }
    }
    if (!CollectionUtils.isEmpty(vo.getStoreIds())) {
      for (Object storeId : vo.getStoreIds()) {
        params.add(String.valueOf(storeId));
      }
    }
    if (StringUtils.isNotEmpty(vo.getStartTime())) {
      params.add(vo.getStartTime());
    }
    if (StringUtils.isNotEmpty(vo.getEndTime())) {
      params.add(vo.getEndTime());
    }
    if (StringUtils.isNotEmpty(vo.getOrderStatus())) {
      params.add(vo.getOrderStatus());
    }
    return params;
  }

  /**
   * Produces bind values for both the medical-insurance list and its count, following the clause
   * order of their shared `WHERE` logic. `LIKE` terms are wrapped in `%`, while ids and the brand
   * are bound as strings.
   */
  private List<Object> getMedicalInsuranceListParams(List<UserDataAuthsVO> userDataAuths,
      MedicalInsuranceListQo vo) {
    List<Object> params = new ArrayList<>();
    if (!CollectionUtils.isEmpty(userDataAuths)) {
      for (UserDataAuthsVO auth : userDataAuths) {
        params.add(String.valueOf(auth.getId()));
      }
    }
    if (ObjectUtil.isNotEmpty(vo.getBrandId())) {
      params.add(String.valueOf(vo.getBrandId()));
    }
    if (CollectionUtil.isNotEmpty(vo.getStoreIds())) {
      for (Object storeId : vo.getStoreIds()) {
        params.add(String.valueOf(storeId));
      }
    }
    if (ObjectUtil.isNotEmpty(vo.getOrgId())) {
      params.add("%" + vo.getOrgId() + "%");
    }
    if (CollectionUtil.isNotEmpty(vo.getOrgIds())) {
      for (Object orgId : vo.getOrgIds()) {
        params.add("%" + orgId + "%");
      }
    }
    if (CollectionUtil.isNotEmpty(vo.getAccountIds())) {
      for (Object accountId : vo.getAccountIds()) {
        params.add(String.valueOf(accountId));
      }
    }
    // Three copies per search term match the three OR'ed columns in each text-search clause.
    if (ObjectUtil.isNotEmpty(vo.getPatientInfo())) {
      for (int i = 0; i < 3; i++) {
        params.add("%" + vo.getPatientInfo() + "%");
      }
    }
    if (ObjectUtil.isNotEmpty(vo.getMedicalInfo())) {
      for (int i = 0; i < 3; i++) {
        params.add("%" + vo.getMedicalInfo() + "%");
      }
    }
    // Adds start, end, start, end, matching the creation-time window followed by the payment-time
    // window. The end time is bound whenever the start time is set.
    if (ObjectUtil.isNotEmpty(vo.getPayStartTime())) {
      for (int i = 0; i < 2; i++) {
        params.add(String.valueOf(vo.getPayStartTime()));
        params.add(String.valueOf(vo.getPayEndTime()));
      }
    }
    return params;
  }

  /**
   * Bind values for `getOrderMemberDayList`: authorized stores, store ids, then the start time,
   * end time and order status when present. Store ids are added for both the single-id and the
   * `IN` form of the store clause.
   */
  private List<Object> getOrderMemberDayParams(List<UserDataAuthsVO> userDataAuths,
      OrderListQO vo) {
    List<Object> params = new ArrayList<>();
    if (!CollectionUtils.isEmpty(userDataAuths)) {
      for (UserDataAuthsVO auth : userDataAuths) {
        params.add(String.valueOf(auth.getId()));
      }
    }
    if (!CollectionUtils.isEmpty(vo.getStoreIds())) {
      for (Object storeId : vo.getStoreIds()) {
        params.add(String.valueOf(storeId));
      }
    }
    if (StringUtils.isNotEmpty(vo.getStartTime())) {
      params.add(vo.getStartTime());
    }
    if (StringUtils.isNotEmpty(vo.getEndTime())) {
      params.add(vo.getEndTime());
    }
    if (StringUtils.isNotEmpty(vo.getOrderStatus())) {
      params.add(vo.getOrderStatus());
    }
    return params;
  }
}
