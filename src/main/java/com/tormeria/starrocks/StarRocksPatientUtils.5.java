package com.tormeria.starrocks;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;
import com.tormeria.common.enums.QueryConsumerPreferenceEnum;
import com.tormeria.common.enums.QueryCouponPreferenceEnum;
import com.tormeria.utils.DateUtils;
import com.tormeria.vo.PatientInFoListVo;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Builds StarRocks patient-query SQL fragments.
 * Holds helpers that append filter clauses for creation time,
 * archivist, store, age, sex, birthday, quick search, explicit patient ids,
 * and the consumption-based preference and amount filters.
 */
@Component
public class StarRocksPatientUtils {

    private void getPatientCreateTime(PatientInFoListVo patientInFoListVo,
                                      StringBuffer sb) {
        if (StringUtils.isNotEmpty(patientInFoListVo.getQueryPatientVo().getStartTime())) {
            sb.append(" AND pmlm.ppati_createTime >= '"
                    + patientInFoListVo.getQueryPatientVo().getStartTime() + " 00:00:00'");
        }
        if (StringUtils.isNotEmpty(patientInFoListVo.getQueryPatientVo().getEndTime())) {
            sb.append(" AND pmlm.ppati_createTime <= '"
                    + patientInFoListVo.getQueryPatientVo().getEndTime() + " 23:59:59'");
        }
    }

    private void getAccountName(PatientInFoListVo patientInFoListVo,
                                StringBuffer sb) {
        if (StringUtils.isNotEmpty(patientInFoListVo.getQueryPatientVo().getArchivist())) {
            sb.append(" AND pmlm.archivesCreatePerson LIKE '%"
                    + patientInFoListVo.getQueryPatientVo().getArchivist()
                    + "%' ");
        }
        if (ObjectUtil.isNotEmpty(patientInFoListVo.getAccountId())) {
            sb.append("  AND pmlm.patientInfoId in "
                    + "(SELECT id FROM ps_patient_split_info "
                    + "WHERE archives_create_person= '"
                    + patientInFoListVo.getAccountId() + "' and status=1) ");
        }
    }

    private void 	getAccountStore(PatientInFoListVo query, StringBuffer sb) {
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getBelongStore())) {
            sb.append(" AND pmlm.storeIdList REGEXP '");
            String[] split = query.getQueryPatientVo().getBelongStore().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append("(^|,)" + split[i] + "($|,)|");
                } else {
                    sb.append("(^|,)" + split[i] + "($|,)' ");
                }
            }
        }
    }

    private void getOpenStore(PatientInFoListVo query, StringBuffer sb) {
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getRecordStore())) {
            sb.append(" AND pmlm.storeId in ( ");
            String[] split = query.getQueryPatientVo().getRecordStore().split(",");
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    sb.append(" '" + split[i] + "' ,");
                } else {
                    sb.append(" '" + split[i] + "' )");
                }
            }
        }
    }

    private void getPatientAge(PatientInFoListVo query, StringBuffer sb) {
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getAge())) {
            int year = DateUtil.year(new Date());
            int start = year - Integer.parseInt(query.getQueryPatientVo().getAge());
            int end = year - Integer.parseInt(query.getQueryPatientVo().getAge()) - 1;
            String formatDate = DateUtil.format(new Date(), "MM-dd");
            sb.append(" AND pmlm.patientBirthday <= '" + String.valueOf(start)
                    + "-" + formatDate + " 00:00:00' ");
            sb.append(" AND pmlm.patientBirthday >= '" + String.valueOf(end) + "-"
                    + formatDate + " 23:59:59' ");
        }
    }

    private void getPatientSex(PatientInFoListVo query, StringBuffer sb) {
        if (Objects.nonNull(query.getGender())) {
            sb.append("AND pmlm.patientSex = " + query.getGender() + " ");
        }
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getGender())) {
            sb.append(" AND pmlm.patientSex = "
                    + Integer.parseInt(query.getQueryPatientVo().getGender()) + " ");
        }
    }

    private void getQueryBirthday(PatientInFoListVo query, StringBuffer sb) {
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getBirthdayStartTime())) {
            sb.append(" AND pmlm.patientBirthday >= '"
                    + query.getQueryPatientVo().getBirthdayStartTime() + "' ");
        }
        if (StringUtils.isNotEmpty(query.getQueryPatientVo().getBirthdayEndTime())) {
            sb.append(" AND pmlm.patientBirthday <= '"
                    + query.getQueryPatientVo().getBirthdayEndTime() + "' ");
        }
    }

    private void quickSearchContent(PatientInFoListVo query, StringBuffer sb) {
        if (StringUtils.isNotEmpty(query.getSearchContent())) {
            sb.append("AND (pmlm.patientName like '"
                    + query.getSearchContent() + "%' or pmlm.patientPhone like '"
                    + query.getSearchContent()
                    + "%' or pmlm.patientIdCard = '"
                    + query.getSearchContent()
                    + "'"
                    + " or pmlm.patientMemberNo = '"
                    + query.getSearchContent() + "')");
        }
    }

    private void exportByPatientIds(PatientInFoListVo query, StringBuffer sb) {
        if (CollectionUtil.isNotEmpty(query.getPatientIds())) {
            sb.append(" and pmlm.patientInfoId in (");
            for (int i = 0; i < query.getPatientIds().size(); i++) {
                if (i != query.getPatientIds().size() - 1) {
                    sb.append("'" + query.getPatientIds().get(i) + "',");
                } else {
                    sb.append("'" + query.getPatientIds().get(i) + "')");
                }
            }
        }
    }

    private void getCouponPreference(PatientInFoListVo query, StringBuffer sb) {
        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getCouponPreference())) {
            String[] split = QueryCouponPreferenceEnum.
                    getDesc(Integer.valueOf(query.getQueryConsumptionVo().getCouponPreference())).
                    split("-");
            String now = DateUtils.formatDate(new Date());
            String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -3));

            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append(" select  temp1.patient_id from  (SELECT pcpr.patient_id, COUNT( 1 ) couponTotalNums, " +
                    "SUM( CASE WHEN pcpr.coupon_reg_status = 3 THEN 1 ELSE 0 END ) couponCheckNums  " +
                    "FROM ps_coupon_patient_reg pcpr  WHERE  pcpr.`status` = 1 ");
            sb.append(" and pcpr.create_time >= '" + startTime + " 00:00:00' ");
            sb.append(" and pcpr.create_time <= '" + now + " 23:59:59' ");
            sb.append("" +
                    " GROUP BY pcpr.patient_id) temp1");
            if (split.length > 1 && ObjectUtil.isNotEmpty(split[0])) {
                sb.append(" where (temp1.couponCheckNums/temp1.couponTotalNums)*100 >= " + split[0]);
                sb.append(" and (temp1.couponCheckNums/temp1.couponTotalNums)*100<=  " + split[1]);
            }
            if (split.length > 1 && ObjectUtil.isEmpty(split[0])) {
                sb.append(" where (temp1.couponCheckNums/temp1.couponTotalNums)*100<=  " + split[1]);
            }
            if (split.length == 1) {
                sb.append(" where (temp1.couponCheckNums/temp1.couponTotalNums)*100 >= " + split[0]);
            }
            sb.append(")");
        }
    }

    private void getConsumerPreference(PatientInFoListVo query, StringBuffer sb, String type) {
        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerPreference())) {
            if ("1".equals(type)) {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -6));
                String[] split = QueryConsumerPreferenceEnum.
                        getDesc(Integer.valueOf(query.getQueryConsumptionVo().getConsumerPreference())).
                        split("-");
                sb.append(" AND pmlm.patientInfoId is not null ");
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(" SELECT temp1.patient_split_id FROM " +
                        "(SELECT pdo.patient_split_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) as patientCount FROM ps_drug_order pdo  " +
                        "WHERE pdo.`status`=1");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) >= '" + startTime + " 00:00:00' ");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) <= '" + now + " 23:59:59' ");
                sb.append(" GROUP BY pdo.patient_split_id ) temp1  WHERE temp1.patient_split_id IS NOT NULL ");
                if (split.length > 1 && ObjectUtil.isNotEmpty(split[0])) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length > 1 && ObjectUtil.isEmpty(split[0])) {
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length == 1) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                }
                sb.append(")");
            } else {
                String now = DateUtils.formatDate(new Date());
                String startTime = DateUtils.formatDate(DateUtils.addMonths(new Date(), -6));
                String[] split = QueryConsumerPreferenceEnum.
                        getDesc(Integer.valueOf(query.getQueryConsumptionVo().getConsumerPreference())).
                        split("-");
                sb.append(" AND pmlm.patientInfoId is not null ");
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append(" SELECT temp1.patient_id FROM " +
                        "(SELECT pdo.patient_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) as patientCount FROM ps_drug_order pdo  " +
                        "WHERE pdo.`status`=1");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) >= '" + startTime + " 00:00:00' ");
                sb.append(" and IFNULL(pdo.pay_time,pdo.create_time) <= '" + now + " 23:59:59' ");
                sb.append(" GROUP BY pdo.patient_id ) temp1  WHERE temp1.patient_id IS NOT NULL ");
                if (split.length > 1 && ObjectUtil.isNotEmpty(split[0])) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length > 1 && ObjectUtil.isEmpty(split[0])) {
                    sb.append(" and temp1.orderAmount<=  " + split[1]);
                }
                if (split.length == 1) {
                    sb.append(" AND  temp1.orderAmount >= " + split[0]);
                }
                sb.append(")");
            }
        }
    }

    private void getConsumerUnitPrice(PatientInFoListVo query, StringBuffer sb, String type) {

        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerUnitPrice())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerUnitPrice();
                String[] split = consumerAmount.split("-");
                sb.append("SELECT temp1.patient_split_id FROM " +
                        "(SELECT pdo.patient_split_id,SUM(pdo.order_amount) as orderAmount,COUNT(1) as patientCount " +
                        "FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_split_id)temp1 " +
                        "WHERE temp1.patient_split_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount/temp1.patientCount<=  " + split[1]);
                    } else {
                        sb.append("  temp1.orderAmount/temp1.patientCount >= " + split[0]);
                        sb.append(" and temp1.orderAmount/temp1.patientCount<=  " + split[1]);
                    }
                } else {
                    sb.append("  temp1.orderAmount/temp1.patientCount >= " + split[0]);
                }
                sb.append(")");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerUnitPrice();
                String[] split = consumerAmount.split("-");
                sb.append("SELECT temp1.patient_id FROM " +
                        "(SELECT pdo.patient_id,SUM(pdo.order_amount) as orderAmount,COUNT(1) as patientCount " +
                        "FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_id)temp1 " +
                        "WHERE temp1.patient_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount/temp1.patientCount<=  " + split[1]);
                    } else {
                        sb.append("  temp1.orderAmount/temp1.patientCount >= " + split[0]);
                        sb.append(" and temp1.orderAmount/temp1.patientCount<=  " + split[1]);
                    }
                } else {
                    sb.append("  temp1.orderAmount/temp1.patientCount >= " + split[0]);
                }
                sb.append(")");
            }
        }
    }

    private void getConsumerAmount(PatientInFoListVo query, StringBuffer sb, String type) {

        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerAmount())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerAmount();
                String[] split = consumerAmount.split("-");
                sb.append(" SELECT temp1.patient_split_id FROM (SELECT pdo.patient_split_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_split_id)temp1 " +
                        "WHERE temp1.patient_split_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount<=  " + split[1]);
                    } else {
                        sb.append("  temp1.orderAmount >= " + split[0]);
                        sb.append(" and temp1.orderAmount<=  " + split[1]);
                    }
                } else {
                    sb.append("  temp1.orderAmount >= " + split[0]);
                }
                sb.append(")");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                String consumerAmount = query.getQueryConsumptionVo().getConsumerAmount();
                String[] split = consumerAmount.split("-");
                sb.append(" SELECT temp1.patient_id FROM (SELECT pdo.patient_id,SUM(pdo.order_amount)  as orderAmount," +
                        "COUNT(1) FROM ps_drug_order pdo " +
                        "WHERE pdo.`status`=1 GROUP BY pdo.patient_id)temp1 " +
                        "WHERE temp1.patient_id is not NULL and ");
                if (split.length > 1) {
                    if (ObjectUtil.isEmpty(split[0])) {
                        sb.append("  temp1.orderAmount<=  " + split[1]);
                    } else {
                        sb.append("  temp1.orderAmount >= " + split[0]);
                        sb.append(" and temp1.orderAmount<=  " + split[1]);
                    }
                } else {
                    sb.append("  temp1.orderAmount >= " + split[0]);
                }
                sb.append(")");
            }

        }
    }

    private void getLastConsumerStore(PatientInFoListVo query, StringBuffer sb, String type) {

        if (StringUtils.isNotEmpty(query.getQueryConsumptionVo().getLastConsumerStores())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("SELECT " +
                        " pdo.patient_split_id FROM " +
                        " ps_drug_order pdo " +
                        " INNER JOIN   " +
                        "( SELECT pdo1.patient_split_id, " +
                        "MAX( IFNULL(pdo1.pay_time,pdo1.create_time)  ) AS lastConsumerTime FROM ps_drug_order pdo1 " +
                        "WHERE pdo1.`status` = 1 GROUP BY pdo1.patient_split_id " +
                        ")  " +
                        "  temp ON pdo.patient_split_id = temp.patient_split_id " +
                        "  AND IFNULL(pdo.pay_time,pdo.create_time)  = temp.lastConsumerTime  WHERE pdo.`status`=1 ");

                sb.append("and  pdo.store_id in (");
                String[] split = query.getQueryConsumptionVo().getLastConsumerStores().split(",");
                for (int i = 0; i < split.length; i++) {
                    if (i != split.length - 1) {
                        sb.append(" '" + split[i] + "' ,");
                    } else {
                        sb.append(" '" + split[i] + "' )");
                    }

                }
                sb.append(" ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("SELECT " +
                        " pdo.patient_id FROM " +
                        " ps_drug_order pdo " +
                        " INNER JOIN   " +
                        "( SELECT pdo1.patient_id, " +
                        "MAX( IFNULL(pdo1.pay_time,pdo1.create_time)  ) AS lastConsumerTime FROM ps_drug_order pdo1 " +
                        "WHERE pdo1.`status` = 1 GROUP BY pdo1.patient_id " +
                        ")  " +
                        "  temp ON pdo.patient_id = temp.patient_id " +
                        "  AND IFNULL(pdo.pay_time,pdo.create_time)  = temp.lastConsumerTime  WHERE pdo.`status`=1 ");

                sb.append("and  pdo.store_id in (");
                String[] split = query.getQueryConsumptionVo().getLastConsumerStores().split(",");
                for (int i = 0; i < split.length; i++) {
                    if (i != split.length - 1) {
                        sb.append(" '" + split[i] + "' ,");
                    } else {
                        sb.append(" '" + split[i] + "' )");
                    }

                }
                sb.append(" ) ");
            }
        }

    }

    private void getLastConsumptionTime(PatientInFoListVo query, StringBuffer sb, String type) {

        if (StringUtils.isNotEmpty(query.getQueryConsumptionVo().getLastConsumptionStartTime())
                && StringUtils.isNotEmpty(query.getQueryConsumptionVo().getLastConsumptionEndTime())) {
            if ("1".equals(type)) {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("select pdo.patient_split_id from ps_drug_order pdo where ");
                sb.append(" pdo.patient_split_id is not null ");
                sb.append(" and pdo.status=1");
                sb.append(" GROUP BY pdo.patient_split_id ");
                sb.append(" HAVING max(pdo.create_time) >= '" + query.getQueryConsumptionVo().getLastConsumptionStartTime() + " 00:00:00' ");
                sb.append(" AND max(pdo.create_time) <= '" + query.getQueryConsumptionVo().getLastConsumptionEndTime() + " 23:59:59' ");
                sb.append(" ) ");
            } else {
                sb.append(" AND pmlm.patientInfoId in ( ");
                sb.append("select pdo.patient_id from ps_drug_order pdo where ");
                sb.append(" pdo.patient_id is not null ");
                sb.append(" and pdo.status=1");
                sb.append(" GROUP BY pdo.patient_id ");
                sb.append(" HAVING max(pdo.create_time) >= '" + query.getQueryConsumptionVo().getLastConsumptionStartTime() + " 00:00:00' ");
                sb.append(" AND max(pdo.create_time) <= '" + query.getQueryConsumptionVo().getLastConsumptionEndTime() + " 23:59:59' ");
                sb.append(" ) ");
            }

        }
    }

    private void getConsumerFrequency(PatientInFoListVo query, StringBuffer sb, String type) {

        if (ObjectUtil.isNotEmpty(query.getQueryConsumptionVo().getConsumerFrequency())) {
            String col;
            if ("1".equals(type)) {
                col = "patient_split_id";
            } else {
                col = "patient_id";
            }
            sb.append(" AND pmlm.patientInfoId in ( ");
            sb.append("SELECT " + col + " FROM (select " + col + "," +
                    "COUNT(" + col + ") as consumerCount from ps_drug_order pdoo " +
                    "WHERE pdoo.`status`=1 group by pdoo." + col + ") t " +
                    "WHERE t.consumerCount");
            if (5 != query.getQueryConsumptionVo().getConsumerFrequency()) {
                sb.append("=" + query.getQueryConsumptionVo().getConsumerFrequency());
            } else {
                sb.append(">" + query.getQueryConsumptionVo().getConsumerFrequency());
            }
            sb.append(")");
        }
    }

}
