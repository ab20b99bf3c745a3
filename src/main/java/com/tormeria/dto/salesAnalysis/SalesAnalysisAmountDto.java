/*
 * Per-member sales summary row that adds card, condition, opening-store, clerk and totals fields
 * to the member and order fields it inherits from SalesAnalysisCommonDto. Lombok generates the
 * accessors.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-args constructor takes only the ten fields declared in this class, so
 * inherited fields must be set through setters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAnalysisAmountDto extends SalesAnalysisCommonDto {
    @ApiModelProperty(value = "会员id")
    private String patientInfoId;

    @ApiModelProperty(value = "电话")
    private String mobile;



    @ApiModelProperty(value = "会员卡号")
    private String patientNo;

    @ApiModelProperty(value = "所属病种")
    private String icd;

    @ApiModelProperty(value = "开卡门店")
    private String openStoreName;

    @ApiModelProperty(value = "门店编码")
    private String openStoreCode;

    @ApiModelProperty(value = "所属店员")
    private String accountName;

    @ApiModelProperty(value = "店员工号")
    private String accountNo;

    /**
     * Total spend is held as text, not a number, so any sum over it must parse it first.
     */
    @ApiModelProperty(value = "消费总额（元）")
    private String saleAmount;

    @ApiModelProperty(value = "购买订单总数")
    private Integer saleOrderCount;
}
