package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 建档条件
 */
@Data
public class QueryMedicalInsuranceVo {


    /**
     * 是否门诊统筹         传数字 1是 2 否
     */
    @ApiModelProperty(value = "是否门诊统筹 1是 2 否 传数字")
    private String hasMedicalInsurance;

    /**
     * 首次建档开始时间
     */
    @ApiModelProperty(value = "首次建档开始时间")
    private String medicalRecodeCreateTime;

    /**
     * 首次建档结束时间
     */
    @ApiModelProperty(value = "首次建档结束时间")
    private String medicalRecodeEndTime;

    /**
     * 首次建档人
     */
    @ApiModelProperty(value = "首次建档人")
    private String medicalRecodeCreatePerson;

    /**
     * 建档门店id
     */
    @ApiModelProperty(value = "建档门店id")
    private String medicalRecodeStoreIds;
}
