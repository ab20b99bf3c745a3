package com.tormeria.entity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * A row of uc_patient_user, the chain's patient table read by NanChangMapper (db1) and
 * LuoYangMapper (db2).
 */
@Data
public class UcPatientUserEntity {

    @ApiModelProperty("主键id")
    private String id;

    @ApiModelProperty("集团编号")
    private String groupNumber;

    @ApiModelProperty("患者姓名")
    private String name;

    @ApiModelProperty("患者手机号")
    private String phone;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("更新时间")
    private Date updateTime;
}
