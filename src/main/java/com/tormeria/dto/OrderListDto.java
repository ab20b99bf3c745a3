/*
 * Carries one row of an order list to API clients as a Lombok data object, with generated
 * accessors, equals, hashCode and toString over every field and no other logic.
 */
package com.tormeria.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class OrderListDto {

    private String id;
    @ApiModelProperty("订单编号")
    private String orderId;
    @ApiModelProperty("药店名称")
    private String storeName;
    @ApiModelProperty("订单来源")
    private String presChannelName;
    @ApiModelProperty("会员信息")
    private String patientInfo;

    /**
     * Two person groups sit side by side: the patient fields describe the member and the
     * patientSplit fields describe the patient, per their API labels, so each group can hold a
     * different person.
     */
    @ApiModelProperty("患者信息")
    private String patientSplitInfo;
    @ApiModelProperty("会员id")
    private String patientId;
    private String patientName;
    private Integer patientSex;
    private String patientIdCard;
    private String patientBirthday;
    @ApiModelProperty("联系电话")
    private String patientPhone;
    @ApiModelProperty("患者id")
    private String patientSplitId;
    @ApiModelProperty("患者名字")
    private String patientSplitName;
    @ApiModelProperty("患者联系电话")
    private String patientSplitPhone;
    private Integer patientSplitSex;
    private String patientSplitIdCard;
    private String patientSplitBirthday;
    /**
     * Amounts here and in coordinatedPay are held as text, so any arithmetic needs parsing first.
     */
    @ApiModelProperty("订单金额")
    private String orderAmount;

    @ApiModelProperty("创建时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss",timezone="Asia/Shanghai")
    private String createTime;

    @ApiModelProperty("药品名称")
    private String drugName;

    private Integer status;

    /**
     * Medical insurance details of the insured person, kept apart from the member and patient
     * fields above.
     */
    @ApiModelProperty("医保身份证号")
    private String idCardNo;

    @ApiModelProperty("医保人员编号")
    private String memberNo;

    @ApiModelProperty("医疗类别")
    private String medicalType;

    @ApiModelProperty("医保人员姓名")
    private String memberName;

    @ApiModelProperty("医保人员类别")
    private String memberType;

    @ApiModelProperty("统筹基金支付额")
    private String coordinatedPay;

    /**
     * Holds display text, labelled as either entered or not entered, rather than a boolean flag.
     */
    @ApiModelProperty("是否录入处方信息：已录入；未录入")
    private String enterTypeName;
}
