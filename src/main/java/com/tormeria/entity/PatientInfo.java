/*
 * A mutable bean for one patient record; @Data generates accessors, equals, hashCode and toString
 * over every field, so two records with equal fields compare equal.
 */
package com.tormeria.entity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * A row of ps_patient_info, read by PatientInfoMapper (db3).
 */
@Data
public class PatientInfo {

    @ApiModelProperty("患者基础表id")
    private String id;

    @ApiModelProperty("集团编号")
    private String groupNumber;

    @ApiModelProperty("患者姓名")
    private String patientName;

    @ApiModelProperty("患者手机号")
    private String patientPhone;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("更新时间")
    private Date updateTime;
}
