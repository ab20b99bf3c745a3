/*
 * One row per patient drawn from the order list, its time kept as text.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class OrderListNewResDTO {

    @ApiModelProperty("会员id")
    private String patientId;

    @ApiModelProperty("创建时间")
    private String createTime;
}
