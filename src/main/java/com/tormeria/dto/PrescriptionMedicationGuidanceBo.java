/*
 * Carries one drug's guidance sheet for a prescription as a flat bean: patient details, the
 * issuing store, dose and schedule, then free-text advice on timing, missed doses, side effects,
 * interactions, storage, diet and returns. It has no logic of its own; values are set and read
 * through accessors, and the Swagger annotations label each field in generated API docs.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, so every field
 * takes part in equality. All fields are wrapper or String types and may be null; sex is a String
 * code rather than a number, the prescription time is a yyyy-MM-dd string, and amount is text
 * while singleDose is a Double.
 */
@Data
public class PrescriptionMedicationGuidanceBo {

    /**
     * 患者名称
     */
    @ApiModelProperty("患者名称")
    private String patientName;

    /**
     * 患者性别 1男 2女
     */
    @ApiModelProperty("患者性别 1男 2女")
    private String patientSex;

    /**
     * 患者年龄
     */
    @ApiModelProperty("患者年龄")
    private Integer patientAge;

    /**
     * 处方开具时间 yyyy-MM-dd
     */
    @ApiModelProperty("处方开具时间 yyyy-MM-dd")
    private String prescriptionInputTime;

    /**
     * 所属门店
     */
    @ApiModelProperty("所属门店")
    private String storeName;

    /**
     * 联系方式
     */
    @ApiModelProperty("联系方式")
    private String storeContact;

    /**
     * 药品名称
     */
    @ApiModelProperty("药品名称")
    private String drugName;

    /**
     * 药品规格
     */
    @ApiModelProperty("药品规格")
    private String drugSpec;

    /**
     * 频次描述
     */
    @ApiModelProperty("频次描述")
    private String frequencyDesc;

    /**
     * 用法描述
     */
    @ApiModelProperty("用法描述")
    private String usageDesc;

    /**
     * 单次剂量数量
     */
    @ApiModelProperty("单次剂量数量")
    private Double singleDose;

    /**
     * 剂量单位
     */
    @ApiModelProperty("剂量单位")
    private String measureUnit;

    /**
     * 疗程
     */
    @ApiModelProperty("疗程")
    private Integer duration;

    /**
     * 药品数量
     */
    @ApiModelProperty("药品数量")
    private String amount;

    /**
     * 药品数量单位
     */
    @ApiModelProperty("药品数量单位")
    private String amountUnit;

    /**
     * 用药使用时间
     */
    @ApiModelProperty("用药使用时间")
    private String drugUseTime;

    /**
     * 具体的用药方法
     */
    @ApiModelProperty("具体的用药方法")
    private String drugUseMethod;

    /**
     * 漏服处理
     */
    @ApiModelProperty("漏服处理")
    private String forgetUseHandle;

    /**
     * 不良反应及处理方法
     */
    @ApiModelProperty("不良反应及处理方法")
    private String adverseReactions;

    /**
     * 不得同服的药物和食物
     */
    @ApiModelProperty("不得同服的药物和食物")
    private String noCollocation;

    /**
     * 存储方法
     */
    @ApiModelProperty("存储方法")
    private String storageMethod;

    /**
     * 饮食运动
     */
    @ApiModelProperty("饮食运动")
    private String dietMotion;

    /**
     * 退还提示
     */
    @ApiModelProperty("退还提示")
    private String returnTips;
}
