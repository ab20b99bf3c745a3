/*
 * Holds paging and filter inputs for a prescription list, with accessors generated by Lombok.
 * needCache checks whether a request is an unfiltered page whose rows fall within the cached list
 * length.
 */
package com.tormeria.vo;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.tormeria.common.constant.RedisConstant;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取处方列表入参
 */
@Data
public class GetMainListAppletRequestVO {


    @ApiModelProperty(value = "当前页")
    private Integer pageIndex;

    @ApiModelProperty(value = "页容量")
    private Integer pageSize;

    @ApiModelProperty(value = "患者ID")
    private String patientId;

    private String userId;


    @ApiModelProperty(value = "列表筛选：创建门店")
    private String storeName;

    @ApiModelProperty(value = "列表筛选： 搜索姓名")
    private String searchName;

    @ApiModelProperty(value = "列表筛选： 搜索销售单号")
    private String  searchSaleOrder;

    @ApiModelProperty(value = "列表筛选： 搜索药品名称")
    private String searchDrugName;

    @ApiModelProperty(value = "列表筛选： 开始时间搜索")
    private String inputMainStartTimeString;

    @ApiModelProperty(value = "列表筛选： 结束时间搜索")
    private String inputMainEndTimeString;

    /*
    处方状态
    全部 不传
    待审核 10
    带调配 20
    审核失败 30
    调配失败 50
    已完成 60*/
    @ApiModelProperty(value = "处方状态  全部 不传  ， 待审核 10  带调配 20  审核失败 30  调配失败 50  已完成 60")
    private Integer mainStatus;

    /**
     * Any non-null value, including zero, counts as a filter for needCache.
     */
    private Integer isHistory;

    @ApiModelProperty(value = "处方ids")
    private List<String> prescriptionIds;

    /**
     * For needCache, an empty list counts the same as null.
     */
    private List<String> storeIds;

    private List<String> drugIds;

    /** 录入人*/
    @ApiModelProperty(value = "录入人")
    private String inputPersonIds;

    /**
     * ObjectUtil.isEmpty treats any non-null Integer as set, so a zero here also makes needCache
     * return false.
     */
    @ApiModelProperty(value="是否医保")
    private Integer hasMedicalInsurance;

    @ApiModelProperty(value = "处方医院名称")
    private List<String> preHospNames;

    /**
     * Returns true only when none of the patient, text, time, history, list, input-person,
     * insurance or hospital filters is set and the page end fits the cache. mainStatus and userId
     * are not checked, so a status-filtered request can still qualify.
     */
    public Boolean needCache() {
        if (StringUtils.isEmpty(patientId) && StringUtils.isEmpty(storeName)
                 && StringUtils.isEmpty(searchName)
                && StringUtils.isEmpty(searchSaleOrder)
                && StringUtils.isEmpty(searchDrugName)
                && StringUtils.isEmpty(inputMainStartTimeString)
                && StringUtils.isEmpty(inputMainEndTimeString)
                && Objects.isNull(isHistory)
                && CollectionUtil.isEmpty(storeIds)
                && CollectionUtil.isEmpty(drugIds)
                && CollectionUtil.isEmpty(prescriptionIds)
                && StringUtils.isEmpty(inputPersonIds)
                && ObjectUtil.isEmpty(hasMedicalInsurance)
                && ObjectUtil.isEmpty(preHospNames)) {
            // Multiplying unboxes both values, so neither may be null here. For example, page 3
            // with size 20 reaches row 60 and is served from the cache only if the limit is at
            // least 60.
            if (pageIndex * pageSize > RedisConstant.DRUG_MAIN_CACHE_LIST_LENGTH) {
                return false;
            }
            return true;
        }
        return false;
    }
}
