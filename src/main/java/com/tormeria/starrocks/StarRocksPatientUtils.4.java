package com.tormeria.starrocks;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.utils.DateUtils;
import com.tormeria.utils.ObjectUtils;
import com.tormeria.vo.PatientInFoListVo;
import com.tormeria.vo.UserDataAuthsVO;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Builds StarRocks SQL filter fragments for patient queries.
 */
@Component
public class StarRocksPatientUtils {

    /**
     * 消费，处方,药品单个查询
     *
     * @param vo
     * @param sb
     */
    private void queryConsumerAndDrugByCondition(PatientInFoListVo vo, StringBuffer sb, String type) {
        // Runs only when the consumption object or the drug object has at least one non-null
        // field. The order filters below read getQueryConsumptionVo in either case.
        if (
                (ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo())
                        && !ObjectUtils.allFieldIsNULL(vo.getQueryConsumptionVo())
                ) ||

                        ((ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo())
                                && !ObjectUtils.allFieldIsNULL(vo.getQueryDrugInfoVo())
                        )
                        )
        ) {
            //判断是拆分还是非拆分分表字段
            String col;
            // Type "1" picks the split-table column patient_split_id; any other value, null
            // included, picks patient_id. The select, the not-null check and the group by all use
            // this same column, so the subquery returns a single id column.
            if (Objects.equals("1", type)) {
                col = "patient_split_id";
            } else {
                col = "patient_id";
            }
            //消费仅药品
            //1.先查询，消费订单表
            sb.append(" AND pmlm.patientInfoId ");
            // A hasConsumption of "2" turns the subquery into NOT IN, which removes patients with
            // matching orders; any other value keeps IN.
            if (Objects.equals("2", vo.getQueryConsumptionVo().getHasConsumption())) {
                sb.append(" not ");
            }
            sb.append(" in (");
            sb.append("select ");
            sb.append(col).append(" from ps_drug_order pdo");
            //2.在查询药品
            if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo()) && !ObjectUtils.allFieldIsNULL(vo.getQueryDrugInfoVo())) {
                // These joins bring in the pdpd and pdi aliases that the drug-name, manufacturer
                // and chronic-type filters below refer to. Only active detail rows and drug rows
                // (status = 1) take part.
                sb.append(" inner join ps_drug_prescription_detail pdpd on pdo.id = pdpd.order_id and pdpd.status = 1");
                sb.append(" inner join ps_drug_item pdi on pdi.id=pdpd.drug_id and pdi.status = 1");
                //疾病分组
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getGroupIds())) {
                    // getGroupIds is used as a single id compared by equality; it is not split on
                    // commas.
                    sb.append(" inner join ps_group_drug_link pgdl on pdi.id=pgdl.drug_item_id and pgdl.status = 1  inner join ps_group_management pgm on pgm.id=pgdl.group_id ");
                    sb.append(" and pgm. id = '" + escapeSql(vo.getQueryDrugInfoVo().getGroupIds()) + "'");
                }

            }
            //订单
            sb.append(" where pdo.status=1 ");
            // Any non-empty hasConsumption adds the not-null check, which keeps NULL ids out of
            // the subquery. Under NOT IN, a single NULL in the list would make the test unknown
            // for every patient.
            if (StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getHasConsumption())) {
                sb.append(" and pdo.").append(col).append(" is not null ");
            }
            if (StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getConsumptionStartTime())
                    && StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getConsumptionEndTime()) && vo.getXfFlag() == 0) {
                // The time used is pay_time, or create_time when pay_time is null. The day
                // suffixes make both ends inclusive: a start of D and an end of E cover D 00:00:00
                // through E 23:59:59. This fixed range is used only when xfFlag is 0; xfFlag 1
                // uses the rolling window below.
                sb.append(" and ifnull(pdo.pay_time,pdo.create_time) >= '" + escapeSql(vo.getQueryConsumptionVo().getConsumptionStartTime()) + " 00:00:00' ");
                sb.append(" and ifnull(pdo.pay_time,pdo.create_time) <= '" + escapeSql(vo.getQueryConsumptionVo().getConsumptionEndTime()) + " 23:59:59' ");
            }
            if (StringUtils.isNotEmpty(vo.getQueryConsumptionVo().getSalesStores())) {
                sb.append(" and pdo.store_id in (");
                String[] split = vo.getQueryConsumptionVo().getSalesStores().split(",");
                // Each entry except the last is followed by a comma, and the last one closes the
                // list. Entries are not trimmed, so "a, b" looks for ' b' with its leading space.
                for (int i = 0; i < split.length; i++) {
                    if (i != split.length - 1) {
                        sb.append(" '" + escapeSql(split[i]) + "' ,");
                    } else {
                        sb.append(" '" + escapeSql(split[i]) + "' )");
                    }
                }
            }
            //最近消费
            if (ObjectUtil.isNotEmpty(vo.getQueryConsumptionVo().getNoConsumerDay()) && vo.getXfFlag() == 1) {
                String now = DateUtils.formatDate(new Date());
                // A rolling window of N days starts N days before today and ends at the end of
                // today. With N = 30 it covers 31 calendar days, today included. Both bounds are
                // formatted from the current date, not taken from request text.
                String startTime = DateUtils.formatDate(DateUtils.addDay(new Date(), -(vo.getQueryConsumptionVo().getNoConsumerDay())));
                sb.append(" and ( ifnull(pdo.pay_time,pdo.create_time) >= '" + startTime + " 00:00:00' ");
                sb.append(" and ifnull(pdo.pay_time,pdo.create_time) <= '" + now + " 23:59:59' ) ");
            }

            //2.在查询药品
            if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo())) {
                //药品名称
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getPurchaseMedicine())) {
                    sb.append(" and pdpd.drug_id in (");
                    String[] split = vo.getQueryDrugInfoVo().getPurchaseMedicine().split(",");
                    for (int i = 0; i < split.length; i++) {
                        if (i != split.length - 1) {
                            sb.append(" '" + escapeSql(split[i]) + "' ,");
                        } else {
                            sb.append(" '" + escapeSql(split[i]) + "' )");
                        }
                    }
                }
                //商品介质
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getManufacturer())) {
                    sb.append(" and pdi.manufacturer LIKE '%" + escapeSql(vo.getQueryDrugInfoVo().getManufacturer()) + "%'");
                }
                //慢病病种
                if (ObjectUtil.isNotEmpty(vo.getQueryDrugInfoVo().getChronicType())) {
                    // Takes the last comma-separated element of drug_category; for example "a,b,c"
                    // gives "c". It is compared against getChronicTypeNames, not the chronicType
                    // codes, so the names must be filled before this runs.
                    sb.append(" and split_part(pdi.drug_category, ',', array_length(split(pdi.drug_category,','))) in ( ");
                    List<String> split = vo.getChronicTypeNames();//需要先转换成名称再进行使用
                    for (int i = 0; i < split.size(); i++) {
                        if (i != split.size() - 1) {
                            sb.append(" '" + escapeSql(split.get(i)) + "' ,");
                        } else {
                            sb.append(" '" + escapeSql(split.get(i)) + "' )");
                        }
                    }
                }
            }
            //消费
            sb.append("group by pdo.").append(col).append(") ");
            getConsumerFrequency(vo, sb, type);
            getLastConsumptionTime(vo, sb, type);
            getLastConsumerStore(vo, sb, type);
            getConsumerAmount(vo, sb, type);
            //平均单价
            getConsumerUnitPrice(vo, sb, type);
            //最近偏好
            getConsumerPreference(vo, sb, type);
            //优惠偏好
            getCouponPreference(vo, sb);
        }
    }

    /**
     * DTP处方筛选
     *
     * @param vo
     * @param sb
     */
    private void queryDtpPrescriptionByCondition(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPrescriptionVo())) {
            //有无处方
            getHasDtpPrescription(vo, sb);
            //就诊医生
            getDtpPrescriptionByDoctor(vo, sb);
            //就诊医院
            getDtpPrescriptionByHos(vo, sb);
            //就诊科室
            getDtpPrescriptionByDep(vo, sb);
            //购药信息
            getDtpPrescriptionByDrug(vo, sb);

        }
    }

    /**
     * 购药信息
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByDrug(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getDrugInformation())) {
            // Always selects patient_split_id, whatever the type, and wraps the drug-id list in an
            // extra pair of parentheses.
            sb.append(" AND pmlm.patientInfoId in (( ");
            sb.append("SELECT pdo.patient_split_id from ps_drug_order pdo inner join ps_drug_prescription_detail pdpd on pdo.id = pdpd.order_id where pdpd.drug_id in (");
            String[] split = vo.getQueryPrescriptionVo().getDrugInformation().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSql(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split[i]) + "' )");
                }
            }
            sb.append(" ) ) ");
        }
    }

    /**
     * 就诊科室
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByDep(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getVisitingDepartment())) {
            sb.append(" AND pmlm.patientInfoId in ( " +
                    "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null ");
            sb.append(" and pdp.department_id in (");
            String[] split = vo.getQueryPrescriptionVo().getVisitingDepartment().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    // Ids are trimmed, parsed as long and written unquoted. A non-numeric entry
                    // throws NumberFormatException after the opening of the clause has already
                    // been appended to sb.
                    sb.append(" " + Long.parseLong(split[i].trim()) + " ,");
                } else {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " )");
                }
            }

            sb.append("group by pdp.patient_id) ");
        }
    }

    /**
     * 就诊医院
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByHos(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getVisitingHospital())) {
            sb.append(" AND pmlm.patientInfoId in ( " +
                    "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null ");
            sb.append(" and pdp.hospital_id in (");
            String[] split = vo.getQueryPrescriptionVo().getVisitingHospital().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " ,");
                } else {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " )");
                }
            }

            sb.append("group by pdp.patient_id) ");
        }
    }

    /**
     * 就诊医生
     *
     * @param vo
     * @param sb
     */
    private void getDtpPrescriptionByDoctor(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getVisitingDoctor())) {
            sb.append(" AND pmlm.patientInfoId in ( " +
                    "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null ");
            sb.append(" and pdp.doctor_id in (");
            String[] split = vo.getQueryPrescriptionVo().getVisitingDoctor().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " ,");
                } else {
                    sb.append(" " + Long.parseLong(split[i].trim()) + " )");
                }
            }

            sb.append("group by pdp.patient_id) ");
        }
    }

    /**
     * 有无处方
     *
     * @param vo
     * @param sb
     */
    private void getHasDtpPrescription(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPrescriptionVo().getHasPrescription())) {
            // Only 1 (has a prescription) and 2 (has none) add a condition; any other number adds
            // nothing. A non-numeric value throws NumberFormatException.
            if (1 == Integer.parseInt(vo.getQueryPrescriptionVo().getHasPrescription())
            ) {
                sb.append(" AND pmlm.patientInfoId in (" +
                        "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null " +
                        "            group by pdp.patient_id) ");
            } else if (2 == Integer.parseInt(vo.getQueryPrescriptionVo().getHasPrescription())) {
                sb.append(" AND pmlm.patientInfoId not in (" +
                        "            select patient_id from ps_drug_prescription pdp where pdp.status =1 and pdp.patient_id is not null " +
                        "            group by pdp.patient_id) ");
            }
        }
    }

    /**
     * 肿瘤档案和慢病档案查询
     *
     * @param vo
     * @param sb
     */
    private void queryDtpMedicineByCondition(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo())) {
            //有无档案
            getHasMedicine(vo, sb);
            //综合完整度
            getQueryMedicineRatio(vo, sb);
            //档案类型
            getQueryMedicineType(vo, sb);
            //档案录入时间段
            getDtpUpdateTime(vo, sb);
            //档案录入人
            getDtpEnterPerson(vo, sb);
        }
    }

    /**
     * 档案录入人
     *
     * @param vo
     * @param sb
     */
    private void getDtpEnterPerson(PatientInFoListVo vo, StringBuffer sb) {
        // Type "1" searches the tumour archive's updater and "2" the chronic archive's updater.
        // Any other non-empty type, such as "1,2", adds no updater filter. An empty type searches
        // the combined column.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getEnterPerson())) {
            if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                if ("1".equals(vo.getQueryMedicineVo().getMedicineType())) {
                    sb.append(" AND pmlm.archivesTumorUpdatePerson LIKE '%" + escapeSql(vo.getQueryMedicineVo().getEnterPerson()) + "%' ");
                }
                if ("2".equals(vo.getQueryMedicineVo().getMedicineType())) {
                    sb.append(" AND pmlm.archivesCurrencyUpdatePerson LIKE '%" + escapeSql(vo.getQueryMedicineVo().getEnterPerson()) + "%' ");
                }
            }
            if (ObjectUtil.isEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.archivesAllUpdatePerson LIKE '%" + escapeSql(vo.getQueryMedicineVo().getEnterPerson()) + "%' ");
            }
        }
    }

    /**
     * 档案录入时间段
     *
     * @param vo
     * @param sb
     */
    private void getDtpUpdateTime(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getUpdateCreateTime()) &&
                ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getUpdateEndTime())) {
            if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                String medicineType = vo.getQueryMedicineVo().getMedicineType();
                int length = medicineType.split(",").length;
                //档案类型是单选
                if (Integer.valueOf("1").equals(length)) {
                    if ("1".equals(vo.getQueryMedicineVo().getMedicineType())) {
                        sb.append(" AND pmlm.archivesTumorUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                        sb.append(" AND pmlm.archivesTumorUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'");
                    }
                    if ("2".equals(vo.getQueryMedicineVo().getMedicineType())) {
                        sb.append(" AND pmlm.archivesCurrencyUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                        sb.append(" AND pmlm.archivesCurrencyUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'");
                    }
                }
                //档案类型是多选
                else {
                    sb.append(" AND ((pmlm.archivesCurrencyUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                    sb.append(" AND pmlm.archivesCurrencyUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59')");
                    sb.append(" or( pmlm.archivesTumorUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                    sb.append(" AND pmlm.archivesTumorUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'))");
                }
            }
            if (ObjectUtil.isEmpty(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.archivesAllUpdateTime >= '" + escapeSql(vo.getQueryMedicineVo().getUpdateCreateTime()) + " 00:00:00'");
                sb.append(" AND pmlm.archivesAllUpdateTime <= '" + escapeSql(vo.getQueryMedicineVo().getUpdateEndTime()) + " 23:59:59'");
            }
        }
    }

    /**
     * 档案类型
     *
     * @param vo
     * @param sb
     */
    private void getQueryMedicineType(PatientInFoListVo vo, StringBuffer sb) {
        // Only the exact values "1" and "2" select one archive type; any other non-empty value,
        // such as "1,2", requires at least one of the two archives.
        if (ObjectUtil.isNotEmpty(vo.getQueryMedicineVo().getMedicineType())) {
            //肿瘤档案
            if ("1".equals(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.patientMedicineTumour is not null and pmlm.patientMedicineTumour>0 ");
            }
            //慢病档案
            else if ("2".equals(vo.getQueryMedicineVo().getMedicineType())) {
                sb.append(" AND pmlm.patientMedicineCurrency is not null and pmlm.patientMedicineCurrency>0 ");
            }
            //肿瘤档案和慢病档案
            else {
                sb.append(" AND (pmlm.patientMedicineTumour is not null and pmlm.patientMedicineTumour>0 ");
                sb.append(" OR pmlm.patientMedicineCurrency is not null and pmlm.patientMedicineCurrency>0 ) ");
            }
        }
    }

    /**
     * 医疗完整度
     *
     * @param vo
     * @param sb
     */
    private void getQueryMedicineRatio(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryMedicineVo().getMedicineIntegrityStart()) &&
                StringUtils.isNotEmpty(vo.getQueryMedicineVo().getMedicineIntegrityEnd())) {
            // Both bounds are parsed as int and are inclusive, and a patient passes if either
            // archive's completeness is in range. A non-numeric bound throws before anything is
            // appended.
            sb.append(" AND ( (pmlm.patientMedicineCurrency >= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityStart()) +
                    " and pmlm.patientMedicineCurrency <= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityEnd()) + ") " +
                    "or (pmlm.patientMedicineTumour >= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityStart()) +
                    " and pmlm.patientMedicineTumour <= " + Integer.parseInt(vo.getQueryMedicineVo().getMedicineIntegrityEnd()) + " ) )");
        }
    }

    /**
     * 有无档案
     *
     * @param vo
     * @param sb
     */
    private void getHasMedicine(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryMedicineVo().getHasMedicine())) {
            if ("1".equals(vo.getQueryMedicineVo().getHasMedicine())) {
                // Any value other than "1" means no archive, which requires both scores to be
                // exactly 0; a NULL score matches neither branch.
                sb.append(" AND (pmlm.patientMedicineCurrency >0 or patientMedicineTumour>0 ) ");
            } else {
                sb.append(" AND (pmlm.patientMedicineCurrency =0 and patientMedicineTumour=0 ) ");
            }
        }
    }


    /**
     * 数据权限处理
     *
     * @param userDataAuths
     * @param sb
     */
    private void dealUserDataAuth(List<UserDataAuthsVO> userDataAuths, StringBuffer sb) {
        if (!CollectionUtils.isEmpty(userDataAuths)) {
            // A row is visible when its store is in the user's store list or its company equals
            // the company of the first entry; only that first entry's company is used. A null or
            // empty list adds no restriction.
            sb.append(" and (pmlm.storeIdFilter in (");
            for (int i = 0; i < userDataAuths.size(); i++) {
                if (i != userDataAuths.size() - 1) {
                    sb.append("'" + escapeSql(userDataAuths.get(i).getId()) + "',");
                } else {
                    sb.append("'" + escapeSql(userDataAuths.get(i).getId()) + "')");
                }
            }
            sb.append(" or pmlm.pharmaceuticalCompanyId = '").append(escapeSql(userDataAuths.get(0).getPharmaceuticalCompanyId())).append("')");
        }
    }

    /**
     * 医保类型
     *
     * @param vo
     * @param sb
     */
    private void getPatientInsuranceType(PatientInFoListVo vo, StringBuffer sb, String type) {
        if (StringUtils.isNotEmpty(vo.getQueryPatientVo().getInsuranceType())) {
            sb.append(" AND pmlm.patientInfoId in ( select id from ");
            if (StringUtils.equals("1", type)) {
                sb.append("ps_patient_split_info");
            } else {
                sb.append("ps_patient_info");
            }
            // Builds one regex alternation so that each code matches a whole element of the
            // comma-separated medical_type. For "1,2" it gives (^|,)1($|,)|(^|,)2($|,), so a
            // stored "11" does not match code 1. The closing quote is appended together with the
            // last element.
            sb.append(" where medical_type REGEXP '");
            String[] split = vo.getQueryPatientVo().getInsuranceType().split(",");
            // (^|,)1($|,)|(^|,)2($|,)|(^|,)3($|,)
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append("(^|,)" + escapeSql(split[i]) + "($|,)|");
                } else {
                    sb.append("(^|,)" + escapeSql(split[i]) + "($|,)'");
                }
            }
            sb.append(" ) ");
        }
    }

    /**
     * 患者基本信息查询
     *
     * @param vo
     * @param sb
     */
    private void queryPatientInfoByCondition(PatientInFoListVo vo, StringBuffer sb, String type) {
        // The helpers below read getQueryPatientVo without their own null check and rely on this
        // guard.
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientVo())) {
            //出生日期
            getQueryBirthday(vo, sb);
            //患者性别
            getPatientSex(vo, sb);
            //患者年龄
            getPatientAge(vo, sb);
            //拓店员工
            getOpenStore(vo, sb);
            //客户经理
            getAccountStore(vo, sb);
            //有无建档
            getIsAssign(vo, sb);
            //关注情况
            getAccountName(vo, sb);
            //录入时间
            getPatientCreateTime(vo, sb);
            //病种
            getPatientIcd(vo, sb);
            //适应症
            getPatientIndications(vo, sb);
            //身份证
            getPatientHasIdCard(vo, sb);
            //医保类型
            getPatientInsuranceType(vo, sb, type);
        }
    }

    /**
     * 身份证
     *
     * @param vo
     * @param sb
     */
    private void getPatientHasIdCard(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPatientVo().getHasIdCard())) {
            if ("1".equals(vo.getQueryPatientVo().getHasIdCard())) {
                // Having an id card means the value is neither null nor an empty string; the else
                // branch matches either case.
                sb.append(" AND (pmlm.patientIdCard is not null and  pmlm.patientIdCard !='' ) ");
            } else {
                sb.append(" AND (pmlm.patientIdCard  is null or  pmlm.patientIdCard ='' ) ");
            }
        }
    }

    /**
     * 适应症
     *
     * @param vo
     * @param sb
     */
    private void getPatientIndications(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientVo().getIndications())) {
            sb.append(" AND pmlm.patientIndication in ( ");
            List<String> split = vo.getQueryPatientVo().getIndications();
            for (int i = 0; i < split.size(); i++) {
                if (i != split.size() - 1) {
                    sb.append(" '" + escapeSql(split.get(i)) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split.get(i)) + "' )");
                }
            }
        }
    }

    /**
     * 患者画像
     *
     * @param vo
     * @param sb
     */
    private void queryPatientPortraitInfoByCondition(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientPortraitVo())) {
            //标签
            getQueryLableIds(vo, sb);

        }
    }

    /**
     * 标签
     *
     * @param vo
     * @param sb
     */
    private void getQueryLableIds(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientPortraitVo().getLabelIds())) {
            // Only active label links (status = 1) count.
            sb.append(" AND pmlm.patientInfoId in ( select patient_id from ps_member_label_reg");
            sb.append(" where label_id in (");
            String[] split = vo.getQueryPatientPortraitVo().getLabelIds().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSql(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split[i]) + "' )");
                }
            }
            sb.append(" and status = 1) ");
        }
    }

    /**
     * 有无建档
     *
     * @param vo
     * @param sb
     */
    private void getIsAssign(PatientInFoListVo vo, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(vo.getQueryPatientVo().getIsAssign())) {
            if ("1".equals(vo.getQueryPatientVo().getIsAssign())) {
                // "1" requires an archive creator; any other non-empty value requires none.
                sb.append(" AND pmlm.archivesCreatePerson is not null ");
            } else {
                sb.append(" AND pmlm.archivesCreatePerson is null ");
            }
        }
    }

    /**
     * 病种
     *
     * @param vo
     * @param sb
     */
    private void getPatientIcd(PatientInFoListVo vo, StringBuffer sb) {
        if (StringUtils.isNotEmpty(vo.getQueryPatientVo().getDiseaseType())) {
            sb.append(" AND pmlm.patientInfoId in ( select ppir.patient_id from ps_patient_icd_reg ppir where ppir.icd_id in (");
            String[] split = vo.getQueryPatientVo().getDiseaseType().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + escapeSql(split[i]) + "' ,");
                } else {
                    sb.append(" '" + escapeSql(split[i]) + "' )");
                }
            }
            // Only active disease links (status = 1) count.
            sb.append(" and ppir.status = 1) ");
        }
    }

    /**
     * 患者类型
     *
     * @param vo
     * @param sb
     */
    private void getPatientType(PatientInFoListVo vo, StringBuffer sb) {
        // Checks getQueryPatientVo for null itself, because it is not called from inside the
        // guarded patient-info block.
        if (Objects.nonNull(vo.getQueryPatientVo()) && StringUtils.isNotEmpty(vo.getQueryPatientVo().getPatientType())) {
            //DTP患者
            if ("1".equals(vo.getQueryPatientVo().getPatientType())) {
                // Type "1" filters isDtp = 1; any other non-empty value filters isCommon = 1.
                sb.append(" AND pmlm.isDtp = " + Integer.valueOf(vo.getQueryPatientVo().getPatientType()) + " ");
            }
            //普通患者
            else {
                sb.append(" AND pmlm.isCommon = " + Integer.valueOf("1") + " ");

            }
        }
    }

    /**
     * 转义字符串字面量中的特殊字符
     *
     * @param value
     * @return
     */
    private static String escapeSql(Object value) {
        // Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL
        // literal; for example O'Neil becomes O''Neil and a\b becomes a\\b. String.valueOf turns
        // null into the text "null", so a null value is compared as the string 'null', not SQL
        // NULL. Regex characters and LIKE wildcards (% and _) pass through unchanged.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
