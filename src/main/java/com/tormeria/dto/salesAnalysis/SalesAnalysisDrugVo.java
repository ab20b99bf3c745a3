/*
 * Wraps a list of per-drug sales rows with a Long size and three totals; the all-arguments
 * constructor takes these in declaration order.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @Description: 药品销售统计分析出参
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAnalysisDrugVo {

    @ApiModelProperty(value = "数据列表")
    /** 数据列表 */
    private List<SalesAnalysisDrugDto> dataList;

    @ApiModelProperty(value = "数据大小")
    /** 数据大小 */
    private Long dataSize;

    /**
     * The totals are Strings, unlike each row's Integer counts, so they need parsing before any
     * arithmetic.
     */
    @ApiModelProperty(value = "销售总量")
    /** 销售总量 */
    private String salesTotalNums;

    @ApiModelProperty(value = "销售总人数")
    /** 销售总人数 */
    private String salesPersonTotalNums;

    @ApiModelProperty(value = "销售订单总数")
    /** 销售订单总数 */
    private String salesOrderTotalNums;
}
