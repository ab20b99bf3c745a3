/*
 * Holds the chronic-disease filter criteria for a patient or member query: diseases, record
 * completeness, membership value, activity level and filing details. Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class QueryChronicVo {
    /**
     * Multi-select values travel as one comma-separated string rather than a list.
     */
    @ApiModelProperty("慢性疾病 多选 2,3 传名称 多个,分割")
    private String chronicDisease;
    /**
     * Range bounds are plain strings with no type or order check here, and either bound may be
     * left null.
     */
    @ApiModelProperty("药历完整度开始 getPatientDisease 接口")
    private String chronicIntegrityStart;
    @ApiModelProperty("药历完整度结束")
    private String chronicIntegrityEnd;
    @ApiModelProperty("会员价值 多选 高价值会员,一般价值会员")
    private String membershipValue;
    @ApiModelProperty("活跃度等级 多选 核心会员,普通会员")
    private String activityLevel;
    @ApiModelProperty("是否建档")
    private String hasRecord;
    @ApiModelProperty("是否门诊统筹建档 1-是 2-否")
    private String hasMztc;
    @ApiModelProperty("首次建档开始时间")
    private String staffRecodeCreateTime;
    @ApiModelProperty("首次建档结束时间")
    private String staffRecodeEndTime;
    @ApiModelProperty("首次建档人")
    private String staffRecodeCreatePerson;
    @ApiModelProperty("建档门店id")
    private String staffRecodeStoreIds;
}
