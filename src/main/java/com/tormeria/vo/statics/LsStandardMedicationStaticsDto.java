/*
 * Holds one row of standard-medication statistics for a store and drug. The row carries
 * identifying names, codes and ids, count and rate values stored as strings, and the patient id
 * lists that sit beside those counts. Lombok generates the getters and setters. Nothing in this
 * class derives a count from its list or checks that the two agree, so whatever fills the row sets
 * both.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Setter
@Getter
public class LsStandardMedicationStaticsDto {
    @ApiModelProperty(value = "连锁")
    private String brandName;

    @ApiModelProperty(value = "销售门店")
    private String storeName;
    @ApiModelProperty(value = "门店编码")
    private String storeCode;
    @ApiModelProperty(value = "门店id")
    private String storeId;
    @ApiModelProperty(value = "通用名")
    private String productName;
    @ApiModelProperty(value = "药品编码")
    private String productCode;
    @ApiModelProperty(value = "药品id")
    private String drugId;
    /**
     * This is a String, not a number, so any arithmetic on it needs parsing first.
     */
    @ApiModelProperty(value = "当期购药总人数(去重)")
    private String peopleNum;
    @ApiModelProperty(value = "总人数患者id集合")
    private List<String> pidList;
    @ApiModelProperty(value = "购药量总数")
    private String buyAmount;
    @ApiModelProperty(value = "人均购药数量")
    private String avgBuyNum;
    @ApiModelProperty(value = "当期规范用药人数")
    private String standardMedicationNum;
    @ApiModelProperty(value = "当期规范用药患者集合")
    private List<String> standardMedicationPidList;

    @ApiModelProperty(value = "当期不规范用药人数")
    private String noStandardMedicationNum;
    @ApiModelProperty(value = "当期不规范用药患者集合")
    private List<String> noStandardMedicationPidList;

    /**
     * The rate is stored as text, so this class fixes no scale or format for it.
     */
    @ApiModelProperty(value = "规范用药率")
    private String standardMedicationRate;

    /**
     * The thresholds 12 and 15 appear only in the field names; no code here applies them.
     */
    @ApiModelProperty(value = "购药数量大于12的人数")
    private String greaterThanTwelve;
    @ApiModelProperty(value = "购药数量大于12的患者集合")
    private List<String> greaterThanTwelvePidList;
    @ApiModelProperty(value = "购药数量大于15的人数")
    private String greaterThanFifteen;
    @ApiModelProperty(value = "购药数量大于15的患者集合")
    private List<String> greaterThanFifteenPidList;

    /**
     * This list is separate from storeId, and this class does not link the two.
     */
    @ApiModelProperty(value = "帅选药店id集合")
    private List<String> storeIdList;
}
