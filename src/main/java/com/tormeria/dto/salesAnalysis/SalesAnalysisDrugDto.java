/*
 * Holds one drug's sales row: text fields that identify and describe the drug, plus four Integer
 * counts. Lombok generates accessors, equals/hashCode, toString and a constructor whose parameters
 * follow field order, so reordering fields changes that constructor's signature.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description: 药品销量分析信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAnalysisDrugDto {

    @ApiModelProperty(value = "药品id")
    /** 药品id */
    private String drugId;

    @ApiModelProperty(value = "药品编码")
    /** 药品编码 */
    private String drugCode;

    @ApiModelProperty(value = "药品名称")
    /** 药品名称 */
    private String drugName;

    @ApiModelProperty(value = "药品规格")
    /** 药品规格 */
    private String drugSpec;

    @ApiModelProperty(value = "生产厂家")
    /** 生产厂家 */
    private String manufacturer;

    /**
     * The counts are boxed Integer, so an unset count is null rather than zero.
     */
    @ApiModelProperty(value = "销售总数量")
    /** 销售总数量 */
    private Integer saleCount;

    @ApiModelProperty(value = "销售总人数（人）")
    /** 销售总人数 */
    private Integer salePersonCount;

    @ApiModelProperty(value = "新增销售人数（人）")
    /** 新增销售人数 */
    private Integer newSalePersonCount;

    @ApiModelProperty(value = "销售订单总数")
    /** 销售订单总数 */
    private Integer saleOrderCount;
}
