/*
 * One row of a sales ranking, serialized as rank, name and total; the total is a BigDecimal so
 * amounts stay exact.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

/**
 * 销售排名
 */
@Data
public class SaleRankDataCommonResVO {

    @ApiModelProperty("排名")
    private Integer rank;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("销售额")
    private BigDecimal total;
}
