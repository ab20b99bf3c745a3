/*
 * Holds the filters for a medication-record query as plain strings. Lombok's @Data supplies the
 * accessors, equals, hashCode and toString.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class QueryMedicineVo {

    @ApiModelProperty("是否有药历 单选 1是 2 否 传数字")
    private String hasMedicine;

    /**
     * Start and end bounds are separate strings, and nothing here checks their order or format.
     */
    @ApiModelProperty("药历完整度开始")
    private String medicineIntegrityStart;

    @ApiModelProperty("药历完整度结束")
    private String medicineIntegrityEnd;

    @ApiModelProperty("药历类型")
    private  String medicineType;

    @ApiModelProperty("更新开始时间")
    private  String updateCreateTime;

    @ApiModelProperty("更新结束时间")
    private  String updateEndTime;

    @ApiModelProperty("录入人")
    private  String enterPerson;
}
