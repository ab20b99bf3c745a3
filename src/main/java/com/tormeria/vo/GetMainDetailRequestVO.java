/*
 * Carries the one prescription id a caller sends to request that prescription's detail, through a
 * plain getter and setter.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "获取处方详情传入参数")
public class GetMainDetailRequestVO {
    @ApiModelProperty(value = "处方id")
    private String mainId;

    public String getMainId() {
        return mainId;
    }

    public void setMainId(String mainId) {
        this.mainId = mainId;
    }
}
