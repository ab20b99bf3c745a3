/*
 * Holds one row of a patient-oriented applet prescription list, adding patient name, sex and age
 * plus input person and time.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "小程序处方列表")
public class PrescriptionAppletListResponseDtov2 {
    @ApiModelProperty(value = "处方详情id")
    private String drugPrescriptionId;
    @ApiModelProperty(value = "药品名称")
    private String drugNames;
    @ApiModelProperty(value = "药品名称")
    private String patientName;
    /**
     * Sex is carried as text, using the codes 1 for male and 2 for female.
     */
    @ApiModelProperty(value = "患者性别 1男 2女")
    private String patientSexString;
    @ApiModelProperty(value = "患者年龄")
    private Integer patientAge;
    @ApiModelProperty(value = "诊断名称")
    private String diagnosis;

    @ApiModelProperty(value = "录入人")
    private String inputPerson;
    @ApiModelProperty(value = "录入时间")
    private String inputTime;
    /**
     * This numeric status has no API description, so its codes do not appear in the generated
     * docs.
     */
    private Integer mainStatus;
}
