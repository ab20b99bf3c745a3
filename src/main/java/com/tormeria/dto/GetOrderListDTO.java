/*
 * One page of order rows plus the total number of orders matching the query.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class GetOrderListDTO {

    @ApiModelProperty("列表")
    private List<OrderListDto> list;

    @ApiModelProperty("总记录")
    private Integer total;
}
