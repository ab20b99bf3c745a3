package com.tormeria.starrocks;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.PatientInFoListVo;
import com.tormeria.vo.UserDataAuthsVO;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class StarRocksPatientUtils {

    /**
     * 转义字符串常量中的特殊字符
     */
    private static String escapeLiteral(String value) {
        // Backslashes must be doubled before quotes are escaped; in the other order the backslash
        // added in front of each quote would be doubled again. For example, a'b becomes a\'b and
        // a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 将参数解析为数值常量
     */
    private static String numberLiteral(String value) {
        // A blank or non-numeric value makes BigDecimal throw NumberFormatException, so the SQL is
        // never built. toPlainString keeps exponent notation out of the SQL, so 1E+3 becomes 1000.
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * 获取查询参数
     *
     * @param userDataAuths 数据权限
     * @param vo            参数
     * @param idOnly        是否只查询患者id
     * @return sql
     */
    private String getSqlData(List<UserDataAuthsVO> userDataAuths, PatientInFoListVo vo, Boolean idOnly) {
        // Every appended fragment starts with AND, so " where 1=1 " must come first. Any subset of
        // the filters can then be appended in any order. idOnly is unboxed, so null throws
        // NullPointerException.
        StringBuffer sb = new StringBuffer("SELECT " + (idOnly ? "patientInfoId" : "*") + " from patient_manage_list_mv pmlm ");
        sb.append(" where 1=1 ");
        dealUserDataAuth(userDataAuths, sb);
        exportByPatientIds(vo, sb);
        quickSearchContent(vo, sb);
        queryPatientInfoByCondition(vo, sb, "2");
        queryDtpMedicineByCondition(vo, sb);
        queryDtpPrescriptionByCondition(vo, sb);
        queryConsumerAndDrugByCondition(vo, sb, "2");
        queryChronicByCondition(vo, sb);
        queryHealthCheckByCondition(vo, sb);
        queryMedicalInsuranceCondition(vo, sb);
        queryDeleteMethodCondition(vo, sb);
        queryOtherInfoByCondition(vo, sb);
        // The id-only query is sorted by id, which gives a stable order. The full query lists the
        // newest-created patients first.
        if (idOnly) {
            sb.append(" order by pmlm.patientInfoId ");
        } else {
            sb.append(" order by pmlm.ppati_createtime desc ");
        }
        return sb.toString();
    }

    /**
     * 查询要去除的患者
     */
    private void queryDeleteMethodCondition(PatientInFoListVo vo, StringBuffer sb) {
        // The four exclusions are independent. Each one applies only when its day count is
        // present.
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo())) {

            // 删除近期接收过短信的患者
            getDeleteSmsPatient(vo, sb);

            // 删除近期消费金额的患者
            getDeleteConsumerPatient(vo, sb);

            // 删除近期复诊过 的患者
            getDeleteFollowPatient(vo, sb);

            // 删除近期领取过优惠券 的患者
            getQueryDeleteCouponPatient(vo, sb);
        }
    }

    /**
     * 获取优惠券 患者id
     */
    private void getQueryDeleteCouponPatient(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteCouponPatient())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils
                    .addDay(DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteCouponPatient())), 1));
            // The window is the last N calendar days including today: start = today - N + 1 at
            // 00:00:00, end = today at 23:59:59. With N=7 on the 10th it runs from the 4th to the
            // 10th. With N=0 the start is tomorrow, so no row matches and nobody is excluded. A
            // non-numeric N makes parseInt throw.
            sb.append(" AND pmlm.patientInfoId not in ( ");
            sb.append("SELECT pcpr.patient_id FROM ps_coupon_patient_reg pcpr WHERE `status`=1 ");
            sb.append("  and pcpr.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pcpr.create_time <= '" + now + " 23:59:59' ");
            sb.append(" ) ");
        }
    }

    /**
     * 获取复诊 患者id
     */
    private void getDeleteFollowPatient(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteFollowPatient())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils
                    .addDay(DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteFollowPatient())), 1));

            // 删除近期复诊过 的患者
            sb.append(" AND pmlm.patientInfoId not in ( ");
            sb.append("SELECT ppft.patient_id FROM ps_patient_follow_task ppft WHERE ppft.follow_status=4 ");
            sb.append("  and ppft.visit_completetime >= '" + startTime + " 00:00:00' ");
            sb.append(" AND ppft.visit_completetime <= '" + now + " 23:59:59' ");
            sb.append(" ) ");
        }

    }

    /**
     * 获取消费金额 患者id
     */
    private void getDeleteConsumerPatient(PatientInFoListVo vo, StringBuffer sb) {
        // 删除近期消费金额的患者
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteConsumerPatient())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils.addDay(
                    DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteConsumerPatient())),
                    1));
            sb.append(" AND pmlm.patientInfoId not in ( ");
            sb.append("select pdo.patient_id from ps_drug_order pdo where ");
            sb.append(" pdo.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pdo.create_time <= '" + now + " 23:59:59' ");
            sb.append("and pdo.patient_id is not null ");
            sb.append(" and pdo.status=1");
            sb.append(" ) ");
        }
    }

    /**
     * 获取短信消息记录
     */
    private void getDeleteSmsPatient(PatientInFoListVo vo, StringBuffer sb) {
        // 删除近期接收过短信的患者
        if (ObjectUtil.isNotEmpty(vo.getQueryDeleteMethodVo().getDeleteSmsPatient())) {
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils
                    .formatDate(DateUtils.addDay(DateUtils.addDay(new Date(), -Integer.parseInt(vo.getQueryDeleteMethodVo().getDeleteSmsPatient())), 1));
            // This exclusion matches on the phone number, not on the patient id. A patient is
            // dropped if any SMS with a report time inside the window went to the same number.
            sb.append(" AND pmlm.patientPhone not in ( ");
            sb.append("SELECT phone_num FROM ps_sms_send_detail pssd WHERE pssd.report_time is not NULL");
            sb.append(" and pssd.report_time >= '" + startTime + " 00:00:00' ");
            sb.append(" AND pssd.report_time <= '" + now + " 23:59:59' ");
            sb.append("and pssd.phone_num is not null");
            sb.append(" ) ");
        }
    }

    /**
     * 查询参保登记病历
     */
    private void queryMedicalInsuranceCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Each insurance filter adds its own subquery, so the conditions combine with AND.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicalInsuranceVo())) {
            // 获取是否登记的条件
            getHasMedicalInsuranceRecord(vo, sb);

            // 获取登记门店的条件
            getMedicalStoreIds(vo, sb);

            // 获取登记人的条件
            getMedicalRecordPerson(vo, sb);

            // 参保登记时间的条件
            getMedicalRecordTime(vo, sb);

        }
    }

    /**
     * 参保登记时间的条件
     */
    private void getMedicalRecordTime(PatientInFoListVo vo, StringBuffer sb) {
        // The filter is applied only when both dates are present. Each date is widened to the full
        // day, like the detection date range.
        if (StringUtils.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreateTime())
                && StringUtils.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeEndTime())) {
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append(
                    " SELECT ppmi.patient_id FROM ps_patient_medical_insurance ppmi " + " INNER JOIN ps_account_info pai on pai.id=ppmi.archives_create_person WHERE ppmi.`status`=1 and pai.`status`=1  ");
            sb.append(" and ppmi.archives_create_time >= '"
                    + escapeLiteral(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreateTime()) + " 00:00:00' ");
            sb.append(" AND ppmi.archives_create_time <= '"
                    + escapeLiteral(vo.getQueryMedicalInsuranceVo().getMedicalRecodeEndTime()) + " 23:59:59' ");
            sb.append(")");
        }
    }

    /**
     * 获取登记人的条件
     */
    private void getMedicalRecordPerson(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreatePerson())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(" SELECT ppmi.patient_id FROM ps_patient_medical_insurance ppmi " + " INNER JOIN ps_account_info pai on pai.id=ppmi.archives_create_person WHERE ppmi.`status`=1 and pai.`status`=1");
            // The login name is matched as a substring. In LIKE, any % or _ in the input still
            // acts as a wildcard.
            sb.append(" and  pai.login_name like '%" + escapeLiteral(vo.getQueryMedicalInsuranceVo().getMedicalRecodeCreatePerson())
                    + "%') ");
        }
    }

    /**
     * 获取登记门店的条件
     */
    private void getMedicalStoreIds(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicalInsuranceVo().getMedicalRecodeStoreIds())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(" SELECT ppmi.patient_id FROM ps_patient_medical_insurance ppmi " + " INNER JOIN ps_account_info pai on pai.id=ppmi.archives_create_person WHERE ppmi.`status`=1 and pai.`status`=1 and pai.store_id in(  ");
            // The value is a comma-separated list of store ids. Each id is quoted as a string
            // literal.
            String[] split = vo.getQueryMedicalInsuranceVo().getMedicalRecodeStoreIds().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    // The last item closes both the store list and the surrounding subquery, so
                    // the query needs one extra ")". String.split drops trailing empty items, so
                    // "1,2," gives two items.
                    sb.append(" '" + escapeLiteral(split[i]) + "' ))");
                }
            }
        }
    }

    /**
     * 获取是否登记的条件
     */
    private void getHasMedicalInsuranceRecord(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryMedicalInsuranceVo().getHasMedicalInsurance())) {
            // Only "1" keeps registered patients. Any other non-empty value keeps patients with no
            // active insurance record.
            if ("1".equals(
                    vo.getQueryMedicalInsuranceVo().getHasMedicalInsurance())) {// 是
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(
                        "SELECT patient_id FROM ps_patient_medical_insurance WHERE `status`=1  ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId  not in ( ");
                sb.append(
                        "SELECT patient_id FROM ps_patient_medical_insurance WHERE `status`=1  ) ");
            }
        }
    }

    /**
     * 获取其他的查询参数——目前是 门店id、门店名称、档案建档员、疾病分类、是否开具过处方
     */
    private void queryOtherInfoByCondition(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getStoreId())) {
            // --有条件--门店Id
            sb.append(" AND pmlm.storeId = '" + escapeLiteral(vo.getStoreId()) + "'");
        }
        if (StringUtils.isNotEmpty(vo.getStoreName())) {
            // --有条件--最近就诊门店=选择门店
            sb.append("AND pmlm.storeList1 REGEXP '(^|,)" + escapeLiteral(vo.getStoreName()) + "($|,)'");
        }

        if (StringUtils.isNotEmpty(vo.getArchivist())) {
            // --有条件--档案建档员
            sb.append("AND pmlm.archivesCreatePerson LIKE '%" + escapeLiteral(vo.getArchivist()) + "%' ");
        }

        if (StringUtils.isNotEmpty(vo.getDiseaseType())) {
            // --有条件--疾病分类
            sb.append("AND pmlm.icdName REGEXP '(^|,)" + escapeLiteral(vo.getDiseaseType()) + "($|,)'");
        }

        // "1" keeps patients with an active prescription and "2" excludes them. Other values add
        // no filter.
        if (StringUtils.isNotEmpty(vo.getHasPrescription())
                && "1".equals(vo.getHasPrescription())) {
            // 是否开具过处方
            sb.append("AND pmlm.patientInfoId in ("
                    + "            select patient_id from ps_drug_prescription pdp where pdp.status =1"
                    + "            group by pdp.patient_id)");
        }

        if (StringUtils.isNotEmpty(vo.getHasPrescription())
                && "2".equals(vo.getHasPrescription())) {
            // 是否开具过处方
            sb.append("AND pmlm.patientInfoId not in ("
                    + "            select patient_id from ps_drug_prescription pdp where pdp.status =1"
                    + "            group by pdp.patient_id)");
        }

        if (StringUtils.isNotEmpty(vo.getStartTime())) {
            // 加入时间的筛选
            sb.append(" AND pmlm.ppati_createTime >= '" + escapeLiteral(vo.getStartTime()) + "'");
        }

        if (StringUtils.isNotEmpty(vo.getEndTime())) {
            // 加入时间的筛选
            sb.append(" AND pmlm.ppati_createTime <= '" + escapeLiteral(vo.getEndTime()) + "'");
        }
    }

    /**
     * 通过体检情况筛选
     */
    private void queryHealthCheckByCondition(PatientInFoListVo vo, StringBuffer sb) {
        // Each detection filter adds its own subquery on ps_threshold_patient_data, so the
        // conditions combine with AND.
        if (Objects.nonNull(vo.getQueryHealthyVo())) {

            // 通过判断 是否有检测找出患者
            getHasCheck(vo, sb);

            // 通过检测结果找出患者
            getCheckResult(vo, sb);

            // 通过检测门店找出患者
            getCheckStore(vo, sb);

            // 通过检测人员找出患者
            getCheckPerson(vo, sb);

            // 通过检测日期找出患者
            getCheckTime(vo, sb);
        }

    }

    /**
     * 获取检测时间
     */
    private void getCheckTime(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionStartTime())
                && StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionEndTime())) {
            // Both bounds are required. The start date begins at 00:00:00 and the end date
            // includes its whole day up to 23:59:59.
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
            sb.append(" ptpd.quota_day >= '" + escapeLiteral(vo.getQueryHealthyVo().getDetectionStartTime())
                    + " 00:00:00' ");
            sb.append(
                    " AND ptpd.quota_day <= '" + escapeLiteral(vo.getQueryHealthyVo().getDetectionEndTime()) + " 23:59:59' ");
            sb.append(" group by ptpd.patient_id )");
        }
    }

    /**
     * 获取检测人员
     */
    private void getCheckPerson(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionPerson())) {
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
            sb.append(" ptpd.create_name like '%" + escapeLiteral(vo.getQueryHealthyVo().getDetectionPerson()) + "%' ");
            sb.append(" group by ptpd.patient_id )");
        }
    }

    /**
     * 获取检测门店
     */
    private void getCheckStore(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionStore())) {
            sb.append(" AND pmlm.patientInfoId in( ");
            sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
            sb.append(" ptpd.store_id in (");
            // Store ids are quoted. The last item closes only the IN list; group by and ")" close
            // the subquery afterwards.
            String[] split = vo.getQueryHealthyVo().getDetectionStore().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
            sb.append(" group by ptpd.patient_id )");
        }
    }

    /**
     * 通过检测结果找出患者
     */
    private void getCheckResult(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getDetectionResult())) {
            // "1" means "normal": the patient has detection rows and none with exception_flag 2.
            // Any other value is matched directly as the exception_flag number, and a non-numeric
            // value makes numberLiteral throw.
            if ("1".equals(
                    vo.getQueryHealthyVo().getDetectionResult())) {// 检测结果为正常
                sb.append(" AND pmlm.patientInfoId in( ");
                sb.append(" select a.patient_id from ps_threshold_patient_data a where a.patient_id in ( select patient_id from ps_threshold_patient_data ptpd where ptpd.exception_flag != 2  ) and a.patient_id not in (select patient_id from ps_threshold_patient_data ptpd where ptpd.exception_flag = 2 ) group  by patient_id ");
                sb.append(" ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId in( ");
                sb.append("select ptpd.patient_id from ps_threshold_patient_data ptpd where ");
                sb.append(" ptpd.exception_flag = " + numberLiteral(vo.getQueryHealthyVo().getDetectionResult())
                        + " ");
                sb.append(" group by ptpd.patient_id )");
            }
        }
    }

    /**
     * 通过判断 是否有检测找出患者
     */
    private void getHasCheck(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryHealthyVo().getHasCheck())) {
            // "1" keeps patients with an active detection record and "2" excludes them. Other
            // numbers add no filter. A non-numeric value makes parseInt throw.
            if (1 == Integer.parseInt(vo.getQueryHealthyVo().getHasCheck())) {// 是
                sb.append(" AND pmlm.patientInfoId in ("
                        + "            select patient_id from ps_threshold_patient_data ptpdd where ptpdd.status =1 "
                        + "            group by ptpdd.patient_id) ");
            } else if (2 == Integer.parseInt(vo.getQueryHealthyVo().getHasCheck()))// 否
            {
                sb.append(" AND pmlm.patientInfoId not in ("
                        + "            select patient_id from ps_threshold_patient_data ptpdd where ptpdd.status =1 "
                        + "            group by ptpdd.patient_id) ");
            }
        }
    }

    /**
     * 通过慢病条件查询出患者patientId
     */
    private void queryChronicByCondition(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo())) {

            // 通过慢病的疾病来获取患者的Id
            getChronicMedicineByDisease(vo, sb);

            // 通过是否建档 来获取患者的Id
            getHasChronicRecord(vo, sb);

            // 筛选 有慢病 没建档的患者
            getHasMztc(vo, sb);

            // 达标率查询
            getChronicMedicineRatio(vo, sb);

            // 会员价值查询
            getChronicPatientValue(vo, sb);

            // 会员活跃度查询
            getChronicPatientAct(vo, sb);

        }

        // 通过建档人员来获取患者的Id
        getChronicStaffRecord(vo, sb);

        // 通过建档时间来获取患者的Id
        getChronicStaffRecordTime(vo, sb);

        // 通过建档门店来获取患者的Id
        getChonicStaffRecordStore(vo, sb);
    }

    /**
     * 通过建档门店来获取患者的Id
     */
    private void getChonicStaffRecordStore(PatientInFoListVo vo, StringBuffer sb) {
        // The column is compared with quoted store ids, one literal per comma-separated item.
        if (Objects.nonNull(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeStoreIds())) {
            sb.append(" and pmlm.archivesCreateStore in (");
            String[] split = vo.getQueryChronicVo().getStaffRecodeStoreIds().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
    }

    /**
     * 通过建档时间来获取患者的Id
     */
    private void getChronicStaffRecordTime(PatientInFoListVo vo, StringBuffer sb) {
        // Either bound may be given alone. The values are compared as written, with no time of day
        // appended.
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeCreateTime())) {
            sb.append("AND pmlm.archivesCreateTime >= '"
                    + escapeLiteral(vo.getQueryChronicVo().getStaffRecodeCreateTime()) + "'");
        }
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeEndTime())) {
            sb.append("AND pmlm.archivesCreateTime <= '"
                    + escapeLiteral(vo.getQueryChronicVo().getStaffRecodeEndTime()) + "'");
        }
    }

    /**
     * 通过建档人员来获取患者的Id
     */
    private void getChronicStaffRecord(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryChronicVo()) && StringUtils
                .isNotEmpty(vo.getQueryChronicVo().getStaffRecodeCreatePerson())) {
            sb.append("AND pmlm.archivesCreatePerson1 LIKE '%"
                    + escapeLiteral(vo.getQueryChronicVo().getStaffRecodeCreatePerson()) + "%' ");
        }
    }

    /**
     * 会员活跃度查询
     */
    private void getChronicPatientAct(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getActivityLevel())) {
            // Activity levels are a comma-separated list, and each level is quoted.
            sb.append(" AND pmlm.memberLevel in (");
            String[] split = vo.getQueryChronicVo().getActivityLevel().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
    }

    /**
     * 会员价值查询
     */
    private void getChronicPatientValue(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getMembershipValue())) {
            // Membership values are a comma-separated list, and each value is quoted.
            sb.append(" AND pmlm.memberValue in (");
            String[] split = vo.getQueryChronicVo().getMembershipValue().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" '" + escapeLiteral(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeLiteral(split[i]) + "' )");
                }
            }
        }
    }

    /**
     * 达标率查询
     */
    private void getChronicMedicineRatio(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getChronicIntegrityStart())
                && StringUtils.isNotEmpty(vo.getQueryChronicVo().getChronicIntegrityEnd())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            // cun3 is the percentage of a disease's selected template items that the patient has
            // filled in. For example, 3 filled of 4 selected gives 75. Both bounds are inclusive
            // and must be numeric, and a patient qualifies if any one disease falls in range.
            sb.append(
                    "select patient_id from ( select *, ((cun2 / cun1) * 100) cun3 from (select count(1) cun1, parent_id from ps_chronic_disease_template where `status`=1  and is_select=1 group by parent_id ) temp1 inner join ( SELECT count(1) cun2, disease_id , patient_id FROM ps_patient_disease_parameter WHERE status  =1  and disease_id != -1 and submit_value!='' group by patient_id,disease_id) temp2 on temp1.parent_id = temp2.disease_id) temp3 where temp3.cun3 <= "
                            + numberLiteral(vo.getQueryChronicVo().getChronicIntegrityEnd())
                            + " and temp3.cun3 >= "
                            + numberLiteral(vo.getQueryChronicVo().getChronicIntegrityStart()) + " group by patient_id");
            sb.append(" )");
        }
    }

    /**
     * 筛选 有慢病 没建档的患者
     */
    private void getHasMztc(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getHasMztc())
                && "1".equals(vo.getQueryChronicVo().getHasMztc())) {// 有慢病 条件
            // This keeps patients with exactly one active disease_id = -1 row whose option is the
            // '通用药历' template. The next clause then drops anyone with an active health record.
            sb.append(" AND pmlm.patientInfoId in (");
            sb.append(
                    " SELECT p.patient_id from ps_patient_disease_parameter p INNER JOIN ps_chronic_disease_template tem ON p.disease_option_id = tem.id " + " where tem.`name` = '通用药历' and p.patient_id in (" + " " + " SELECT t.patient_id FROM (SELECT patient_id,count( patient_id ) cn FROM ps_patient_disease_parameter par WHERE  par.disease_id = - 1 AND par.`status` = 1 GROUP BY par.patient_id HAVING cn = 1 ) t )) ");
            sb.append(
                    " and pmlm.patientInfoId not in (select patient_id from ps_patient_health_records where status = 1 and patient_id is not null) ");
        }
    }

    /**
     * 通过条件查询患者信息——是否建档等
     */
    private void getHasChronicRecord(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getHasRecord())) {
            // "1" requires an archive time and at least one active disease parameter. Any other
            // value only requires that there is no archive time.
            if ("1".equals(
                    vo.getQueryChronicVo().getHasRecord())) {// 有建档记录条件
                sb.append(" AND pmlm.archivesCreateTime is not null ");
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(
                        "select ppdp.patient_id from ps_patient_disease_parameter ppdp where ppdp.status =1 ) ");
            } else {
                sb.append(" AND pmlm.archivesCreateTime is null  ");
            }
        }
    }

    /**
     * 通过慢病的疾病查询患者的Id
     */
    private void getChronicMedicineByDisease(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryChronicVo().getChronicDisease())) {
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(
                    "select ppdp.patient_id from ps_patient_disease_parameter ppdp where ");
            sb.append("  ppdp.disease_option_id in (");
            // Disease option ids are written unquoted as numbers. A non-numeric item makes
            // numberLiteral throw before any SQL is returned.
            String[] split = vo.getQueryChronicVo().getChronicDisease().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != (split.length - 1)) {
                    sb.append(" " + numberLiteral(split[i]) + " ,");
                } else {
                    sb.append(" " + numberLiteral(split[i]) + " )");
                }
            }
            sb.append(" and ppdp.status =1 )");
        }
    }

}
