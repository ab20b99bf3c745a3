/*
 * Carries one row of the management-side prescription list: patient details, the prescribing
 * hospital, department and doctor, the people and times for entry, review, recheck and dispensing,
 * and drug details as strings. Lombok generates only getters and setters, so there is no equals,
 * hashCode or toString.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import javax.validation.constraints.NotBlank;

@ApiModel("获取管理端处方列表")
@Getter
@Setter
public class GetMainListByManageResponseDto {
    @ApiModelProperty("详情id")
    private String drugPrescriptionId;

    @ApiModelProperty("销售单号")
    private String salesOrder;

    @NotBlank(message = "患者ID")
    @ApiModelProperty("患者ID")
    private String patientId;

    @ApiModelProperty("患者名称")
    private String patientName;

    @ApiModelProperty("患者电话")
    private String patientPhone;

    @ApiModelProperty("患者就诊卡号")
    private String patientNo;

    /**
     * Sex is carried as text, documented as 1 for male and 2 for female.
     */
    @ApiModelProperty("患者性别 1男 2女")
    private String patientSexString;

    @ApiModelProperty("患者年龄")
    private Integer patientAge;

    @ApiModelProperty("处方号")
    private String threeMainNo;

    @ApiModelProperty("开放医院名称")
    private String presHospitalName;

    @ApiModelProperty("开单科室姓名")
    private String presDeptName;

    @ApiModelProperty("开单医生姓名")
    private String presDoctorName;

    @ApiModelProperty("处方开具时间 yyyy-MM-dd")
    private String prescriptionInputTimeString;

    @ApiModelProperty("录入人员")
    private String createAccountPerson;

    @ApiModelProperty("创建门店")
    private String storeName;

    @ApiModelProperty("创建时间")
    private String createTime;

    @ApiModelProperty("药品列表拼接")
    private String drugNames;

    /**
     * Documented status codes are 10 pending review, 20 pending dispensing, 30 review failed, 50
     * dispensing failed and 60 completed; no 40 is listed.
     */
    @ApiModelProperty("处方状态  待审核 10  带调配 20  审核失败 30  调配失败 50  已完成 60")
    private Integer mainStatus;

    @ApiModelProperty("录入人")
    private String inputPerson;

    @ApiModelProperty("录入时间")
    private String inputTime;
    @ApiModelProperty("审核人")
    private String examinePerson;


    //复合人
    private String reCheckPerson;
    //复合时间
    private String reCheckTime;
    //复合原因
    private String reCheckReason;

    @ApiModelProperty("复合失败人")
    private String reFailCheckPerson;

    @ApiModelProperty("复核失败时间")
    private String reFailCheckTime;


    @ApiModelProperty("录入时间")
    private String examineTime;

    @ApiModelProperty("调配")
    private String allocate;

    @ApiModelProperty("调配时间")
    private String allocateTime;

    @ApiModelProperty("病种名称")
    private String icdNames;

    @ApiModelProperty("诊断名称")
    private String diagnosis;

    /**
     * Has no ApiModelProperty, so it appears in the Swagger model without a description.
     */
    private String hasMedicalInsuranceStr;

    @ApiModelProperty("患者身份证号")
    private String patientIdCard;

    @ApiModelProperty("药品Id")
    private String drugIds;

    @ApiModelProperty("药品规格")
    private String drugSpec;

    @ApiModelProperty("生产厂家")
    private String manufacturer;

    /**
     * Price and quantity are Strings, so this class enforces no number format and does no
     * arithmetic on them.
     */
    @ApiModelProperty("药品单价")
    private String unitPrice;

    @ApiModelProperty("购买药品数量")
    private String amount;

    @ApiModelProperty("用法用量")
    private String singleDose;

    @ApiModelProperty("用药天数")
    private String duration;

}
