/*
 * Carries the paging, keyword, store, archivist, date-range and nested criteria for a filtered
 * list of chronic-disease persons, with Lombok generating the accessors. needCache reads the
 * fields as they stand when it is called, so paging and filters must be set first. It allows
 * caching only when every filter it checks is unset and the requested page ends within the first
 * 100 rows. Otherwise it returns false.
 */
package com.tormeria.vo;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName PatientInFoListVo
 * @Description 查询慢病人员列表多条件查询参数实体类
 **/
@Data
public class PatientInFoListVo {

    @ApiModelProperty(value = "当前页")
    private Integer pageIndex;

    /**
     * Combined with pageIndex in needCache as pageIndex * pageSize to find how far into the list
     * the requested page reaches.
     */
    @ApiModelProperty(value = "页容量")
    private Integer pageSize;

    @ApiModelProperty(value = "患者标识")
    private Integer isPatient;

    @ApiModelProperty(value = "会员标识")
    private Integer isMember;

    /**
     * A blank or empty search string counts as no search in needCache, so an empty search box does
     * not by itself stop caching.
     */
    @ApiModelProperty(value = "搜索内容")
    private String searchContent;

    @ApiModelProperty(value = "患者id")
    private String patientInfoId;

    @ApiModelProperty(value = "病种集合")
    private List<String> icdCodes;

    @ApiModelProperty(value = "药房id")
    private String storeId;

    @ApiModelProperty(value = "药房名称")
    private String storeName;

    private String userId;

    @ApiModelProperty(value = "建档人")
    private String archivist;

    @ApiModelProperty(value = "所属病种")
    private String diseaseType;

    @ApiModelProperty(value = "性别 1 男 2 女")
    private Integer gender;

    /**
     * Held as the text codes "1" or "2" rather than a number, so needCache tests it with the
     * string emptiness check.
     */
    @ApiModelProperty(value = "是否有处方 1 有处方 2 无处方")
    private String hasPrescription;

    @ApiModelProperty(value = "建档开始时间")
    private String startTime;

    @ApiModelProperty(value = "建档结束时间")
    private String endTime;

    @ApiModelProperty(value = "患者信息")
    private QueryPatientVo queryPatientVo;

    @ApiModelProperty(value = "会员画像")
    private QueryPatientPortraitVo queryPatientPortraitVo;

    @ApiModelProperty(value = "药历信息")
    private QueryMedicineVo queryMedicineVo;

    @ApiModelProperty(value = "处方信息")
    private QueryPrescriptionVo queryPrescriptionVo;

    @ApiModelProperty(value = "消费信息")
    private QueryConsumptionVo queryConsumptionVo;

    @ApiModelProperty(value = "药品信息")
    private QueryDrugInfoVo queryDrugInfoVo;

    @ApiModelProperty(value = "剔除方式")
    private QueryDeleteMethodVo queryDeleteMethodVo;

    @ApiModelProperty(value = "慢病信息")
    private QueryChronicVo queryChronicVo;

    @ApiModelProperty(value = "健康检测")
    private QueryHealthyVo queryHealthyVo;

    @ApiModelProperty(value = "门诊统筹信息")
    private QueryMedicalInsuranceVo queryMedicalInsuranceVo;

    /**
     * An empty list is treated the same as null by needCache, so passing [] still lets the request
     * be cached.
     */
    @ApiModelProperty(value = "患者ids")
    private List<String> patientIds;

    /**
     * Checked with ObjectUtil.isEmpty, under which both null and "" count as unset for this
     * string.
     */
    @ApiModelProperty(value = "小程序-我负责的")
    private String accountId;

    @ApiModelProperty(value = "建档人id")
    private String archivistId;

    /**
     * 门诊统筹建档人
     */
    @ApiModelProperty(value = "门诊统筹建档人")
    private String mztcCreateId;

    /**
     * 全部会员标识
     */
    @ApiModelProperty(value = "全部会员标识")
    private Boolean allFlag;


    @ApiModelProperty("查询消费类型标识")
    private Integer xfFlag;

    private List<String> chronicTypeNames;

    /**
     * 人员类型：1：患者；2：会员
     */
    @ApiModelProperty(value = "人员类型：1：患者；2：会员")
    private Integer splitType;

    /**
     * 判断是否需要缓存：仅在没有任何筛选条件且未超出前100条时使用缓存
     */
    public Boolean needCache(){
        // Empty strings and empty lists count as unset, the same as null. Any non-null nested
        // query object, gender or splitType disables the cache even if it holds no criteria.
        // userId (the data scope), isPatient, isMember, xfFlag, chronicTypeNames and mztcCreateId
        // are not checked: none of them filters the list unless a checked filter is also set.
        if (StringUtils.isEmpty(this.patientInfoId) && CollectionUtil.isEmpty(this.icdCodes) && StringUtils.isEmpty(this.storeId) && StringUtils.isEmpty(this.storeName) && StringUtils.isEmpty(this.archivist)
                && StringUtils.isEmpty(this.diseaseType) && Objects.isNull(gender) && StringUtils.isEmpty(this.hasPrescription) && StringUtils.isEmpty(this.startTime)
                && StringUtils.isEmpty(this.endTime) && Objects.isNull(queryPatientVo) && Objects.isNull(queryPatientPortraitVo) && Objects.isNull(queryMedicineVo)
                && Objects.isNull(queryPrescriptionVo) && Objects.isNull(queryConsumptionVo) &&  Objects.isNull(queryChronicVo)
                && StringUtils.isEmpty(this.searchContent) && Objects.isNull(queryDrugInfoVo) && Objects.isNull(queryDeleteMethodVo) && Objects.isNull(queryMedicalInsuranceVo)
                && Objects.isNull(queryHealthyVo) && CollectionUtil.isEmpty(this.patientIds) && ObjectUtil.isEmpty(accountId)
                && ObjectUtil.isEmpty(archivistId) && ObjectUtil.isEmpty(splitType) && ObjectUtil.isEmpty(allFlag)){
            // With no pageIndex the cache is allowed whatever the page size. Example: pageIndex 10
            // and pageSize 10 give 100, which is not above 100, so the result is cached. pageIndex
            // 11 and pageSize 10 give 110, so it is not cached.
            if (ObjectUtil.isNotEmpty(this.pageIndex) && this.pageIndex * this.pageSize > 100){
                return false;
            }
            // Reached only when no checked filter is set and the page ends at or before row 100.
            return true;
        }
        // Reached when any checked field has a value. For Boolean and Integer, ObjectUtil.isEmpty
        // counts only null as empty, so allFlag=false or splitType=0 still lands here.
        return false;
    }

}
