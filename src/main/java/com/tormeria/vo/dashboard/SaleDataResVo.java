/*
 * Holds this year's, this month's and yesterday's sales totals with their comparison ratios;
 * Lombok @Data generates the accessors.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class SaleDataResVo {

    @ApiModelProperty(value = "本年销售总金额")
    private BigDecimal yearTotal;

    /**
     * The totals are BigDecimal but the ratios are Integer, so a ratio keeps no decimals.
     */
    @ApiModelProperty(value = "本年销售总金额同比")
    private Integer yearTotalRatio;

    @ApiModelProperty(value = "本月销售总金额")
    private BigDecimal monthsTotal;

    @ApiModelProperty(value = "本月销售总金额环比")
    private Integer monthsTotalRatio;

    @ApiModelProperty(value = "昨日销售总金额")
    private BigDecimal yesterdayTotal;

}
