/*
 * Holds one member row of a medical-insurance listing: member identity, owning clerk and store,
 * organization, spending total, first outpatient pooled-fund filing time and insured-person
 * fields, every value typed as String, plus a nested list of per-insured-person sub records.
 * Lombok generates the accessors, equals, hashCode, toString and both constructors.
 */
package com.tormeria.vo.medicalInsurance;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The all-args constructor takes every field in declaration order, so reordering fields changes
 * its parameter order for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MedicalInsuranceListVo {

    @ApiModelProperty(value = "会员id")
    private String patientId;
    @ApiModelProperty(value = "会员姓名")
    private String patientName;
    @ApiModelProperty(value = "会员电话")
    private String patientTelephone;
    @ApiModelProperty(value = "会员卡号")
    private String patientCardNo;
    @ApiModelProperty(value = "是否有统筹药历")
    private String haveMedicalFlag;
    @ApiModelProperty(value = "所属店员")
    private String accountName;
    @ApiModelProperty(value = "店员工号")
    private String emplNo;
    @ApiModelProperty(value = "开卡门店")
    private String openStoreName;
    @ApiModelProperty(value = "门店编码")
    private String storeCode;
    @ApiModelProperty(value = "门诊统筹首次建档时间")
    private String archivesCreateTime;
    @ApiModelProperty(value = "所属机构")
    private String orgName;
    @ApiModelProperty(value = "所属机构id")
    private String orgId;
    @ApiModelProperty(value = "消费总额")
    private String consumerAmount;
    @ApiModelProperty(value = "参保人员编号")
    private String memberNo;
    @ApiModelProperty(value = "参保人员")
    private String memberName;
    @ApiModelProperty(value = "身份证号")
    private String idCardNo;
    @ApiModelProperty(value = "统筹基金支付金额")
    private String coordinatedPay;
    @ApiModelProperty(value = "医疗类别")
    private String medicalType;
    @ApiModelProperty(value = "人员类别")
    private String memberType;
    /**
     * Unlike its neighbours it has no Swagger description.
     */
    private String coordinatedPayStr;

    /**
     * It has no initializer, so it stays null until set.
     */
    @ApiModelProperty(value = "医保统筹子集")
    private List<MedicalInsuranceSubVo> medicalInsuranceSubVos;

}
