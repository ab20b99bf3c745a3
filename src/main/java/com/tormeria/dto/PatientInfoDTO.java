/*
 * Carries one patient's profile as a flat, mutable bean: store and region assignment, identity and
 * contact details, membership values, who first created the archive and the outpatient pooling
 * archive, and disease codes. Lombok's @Data generates every accessor plus equals, hashCode and
 * toString, so the class holds no logic and each field stays null until something sets it.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * The generated equals and hashCode cover every field, lists included, so changing any field of an
 * instance already held in a hash-based collection changes its hash.
 */
@Data
public class PatientInfoDTO {

    @ApiModelProperty("所属门店")
    private String storeListStr;

    /**
     * This list and the comma-free string field above are stored separately; setting one never
     * updates the other, so callers must fill both.
     */
    @ApiModelProperty("所属门店list")
    private List<String> storeList;

    @ApiModelProperty("所属区域")
    private String orgName;

    @ApiModelProperty("所属区域编码")
    private String orgId;

    @ApiModelProperty("所属门店编码")
    private String storeListCodes;

    @ApiModelProperty("处方医院")
    private String prescriptionListStr;

    /**
     * Like the store pair, this list is independent of prescriptionListStr.
     */
    @ApiModelProperty("处方医院list")
    private List<String> prescriptionList;


    @ApiModelProperty("开卡门店storeId")
    private String storeId;

    /**
     * Wrapper types keep an unset value as null rather than 0, so unboxing these flags without a
     * null check throws.
     */
    private Integer isPatient;

    private Integer isMember;

    @ApiModelProperty("开卡门店编码")
    private String storeCode;

    @ApiModelProperty("开卡门店名称")
    private String storeName;

    @ApiModelProperty("患者基础表id")
    private String patientInfoId;

    @ApiModelProperty("年龄")
    private Integer age;

    @ApiModelProperty("患者姓名")
    private String patientName;

    @ApiModelProperty("患者头像")
    private String patientHeadPortrait;

    @ApiModelProperty("患者电话")
    private String patientPhone;

    @ApiModelProperty("患者性别1男2女")
    private Integer patientSex;

    @ApiModelProperty("患者身份证号")
    private String patientIdCard;

    @ApiModelProperty("患者生日")
    private String patientBirthday;

    @ApiModelProperty("详细地址")
    private String detailAddress;

    @ApiModelProperty("患者会员卡号")
    private String patientMemberNo;

    @ApiModelProperty("来源渠道")
    private String patientSourceChanelName;

    @ApiModelProperty("患者类型")
    private String patientType;

    @ApiModelProperty("活跃度等级")
    private String memberLevel;

    @ApiModelProperty("会员价值")
    private String memberValue;

    @ApiModelProperty("首次建档门店code")
    private String archivesCreateStoreCode;

    @ApiModelProperty("首次建档门店名称")
    private String archivesCreateStoreName;

    @ApiModelProperty("首次建档人")
    private String archivesCreatePerson1;

    /**
     * Times are kept as plain strings with no parsing here; their format is whatever the setter
     * supplied.
     */
    @ApiModelProperty("首次建档时间")
    private String archivesCreateTime;

    @ApiModelProperty("所属店员")
    private String archivesCreatePerson;

    @ApiModelProperty("所属店员工号")
    private String empNo;

    @ApiModelProperty("病种code")
    private String icdCodeStr;

    /**
     * Independent of icdCodeStr; the two are not kept in step.
     */
    @ApiModelProperty("病种code列表")
    private List<String> icdCode;

    @ApiModelProperty("病种名称")
    private String icdNameStr;

    @ApiModelProperty("病种名称list")
    private List<String> icdName;

    @ApiModelProperty("门诊统筹首次建档人")
    private String medicalInsurancePerson;

    @ApiModelProperty("门诊统筹首次建档人工号")
    private String medicalInsurancePersonNo;

    @ApiModelProperty("门诊统筹首次建档人门店名称")
    private String medicalInsuranceStoreName;

    @ApiModelProperty("门诊统筹首次建档门店编码")
    private String medicalInsuranceStoreCode;

    @ApiModelProperty("门诊统筹首次建档时间")
    private String medicalInsuranceTime;

    @ApiModelProperty("首次建档人工号")
    private String archivesCreatePersonNo;

    @ApiModelProperty("首次建档人工号")
    private String recordCreateEmpNo;

    @ApiModelProperty("")
    private String archivesCreatePerson2;

    @ApiModelProperty("")
    private String storeCreateTime;

    @ApiModelProperty("")
    private String recordCreateTime;

    @ApiModelProperty("")
    private String recordCreatePerson;

    @ApiModelProperty("")
    private String archivesCreateStore;

    @ApiModelProperty("健康档案创建人")
    private String healthCreatePerson;

    /**
     * Null when unset, so a comparator that unboxes this value must handle null first.
     */
    @ApiModelProperty("排序用")
    private Integer sort;

    private String patientIndication;
}
