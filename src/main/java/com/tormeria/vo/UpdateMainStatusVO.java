/*
 * Parameters for changing a prescription's review or dispensing status, with a remark and delivery
 * details; Lombok adds accessors only.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@ApiModel("修改处方状态参数")
@Getter
@Setter
public class UpdateMainStatusVO {
    @ApiModelProperty("处方id")
    private String mainId;
    /**
     * Documented codes are 20 review passed, 30 review failed, 40 dispensing succeeded and 50
     * dispensing failed.
     */
    @ApiModelProperty("审核状态 审核成功 20  审核失败 30  调配成功 40  调配失败 50")
    private Integer examineStatus;
    @ApiModelProperty("备注 原因")
    private String remark;
    private String optionUser;

    /**
     * 1 means self pickup and 2 means logistics; the dest fields below hold the recipient and
     * address.
     */
    @ApiModelProperty("物流类型  1 自提  2 物流")
    private Integer logisticsType;
    @ApiModelProperty("收货人")
    private String destName;
    @ApiModelProperty("收货电话")
    private String destPhone;
    @ApiModelProperty("省")
    private String destProvince;
    @ApiModelProperty("市")
    private String destCity;
    @ApiModelProperty("区")
    private String destDistrict;
    @ApiModelProperty("详细地址")
    private String destDetailAddress;

}
