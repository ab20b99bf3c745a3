/*
 * Carries health-check query criteria, all typed as Strings: the check and result flags are sent
 * as the digits 1 or 2, stores as a comma-separated list of ids for multi-select, plus the checker
 * and a start and end time bounding the check.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString for the six fields.
 */
@Data
public class QueryHealthyVo {

    /**
     * 是否检测         传数字 1是 2 否
     */
    @ApiModelProperty(value = "是否检测 1是 2 否 传数字")
    private String hasCheck;

    /**
     * 检测结果        传数字 1正常 2：异常
     */
    @ApiModelProperty(value = "检测结果 指标异常标识1:正常2：异常 传数字")
    private String detectionResult;

    /**
     * 检测门店         多选 015151948258473410652212021065,015151948258557296852212021068
     */
    @ApiModelProperty(value = "检测门店 多选 015151948258473410652212021065,015151948258557296852212021068")
    private String detectionStore;

    /**
     * 检测人
     */
    @ApiModelProperty(value = "检测人")
    private String detectionPerson;

    /**
     * 检测开始时间
     */
    @ApiModelProperty(value = "检测开始时间")
    private String detectionStartTime;

    /**
     * 检测结束时间
     */
    @ApiModelProperty(value = "检测结束时间")
    private String detectionEndTime;
}
