/*
 * Shared base for sales-analysis rows that holds member identity, order, drug and selling-store
 * fields, plus a nested list of SalesAnalysisPersonChildDto entries. Lombok supplies the
 * accessors, equals, hashCode and toString.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAnalysisCommonDto {
    @ApiModelProperty(value = "会员信息")
    private String patientInfo;

    @ApiModelProperty(value = "会员生日")
    private String patientBirthday;

    @ApiModelProperty(value = "身份证号")
    private String idCard;

    @ApiModelProperty(value = "性别")
    private String patientSex;

    @ApiModelProperty(value = "会员姓名")
    private String patientName;

    @ApiModelProperty(value = "订单编号")
    private String orderNo;

    @ApiModelProperty(value = "药品信息")
    private String drugInfo;

    /**
     * Purchase time and amount are plain Strings, so callers must format the date and money before
     * setting them and parse them again before sorting or summing.
     */
    @ApiModelProperty(value = "购买时间")
    private String orderBuyTime;

    @ApiModelProperty(value = "消费金额")
    private String orderAmount;

    @ApiModelProperty(value = "销售门店")
    private String saleStoreName;

    @ApiModelProperty(value = "门店编码")
    private String saleStoreNo;

    @ApiModelProperty(value = "销售分析子集")
    private List<SalesAnalysisPersonChildDto> salesAnalysisPersonChildDtos;
}
