/*
 * Dashboard request body carrying a brand id and a user id, with Lombok-generated accessors.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class CommonReqVO {

    @ApiModelProperty(value = "品牌id")
    private String brandId;

    @ApiModelProperty(value = "用户id")
    private String userId;
}
