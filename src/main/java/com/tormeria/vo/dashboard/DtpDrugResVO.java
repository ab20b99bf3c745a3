/*
 * Holds one drug row of the sales trend chart, with its name and total sales; Lombok @Data
 * generates the accessors.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

/**
 * 趋势销售分析图，数据分析展示数据
 */
@Data
public class DtpDrugResVO {
    /**
     * Kept as a String and sent back by the client for drill-down queries.
     */
    @ApiModelProperty("药品id,下钻查询需要传")
    private String drugId;
    /**
     * 药品名称
     */
    @ApiModelProperty("药品名称")
    private String drugName;
    /**
     * 销售总额
     */
    @ApiModelProperty("销售总额")
    private BigDecimal totalPrice;
}
