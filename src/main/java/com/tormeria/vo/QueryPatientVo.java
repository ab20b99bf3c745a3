/*
 * Bundles patient search filters as request fields. Dates, codes and multi-select choices stay
 * unparsed strings, and the Swagger notes give the expected formats.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class QueryPatientVo {
    @ApiModelProperty("生日开始时间")
    private String birthdayStartTime;

    @ApiModelProperty("生日结束时间")
    private  String birthdayEndTime;

    @ApiModelProperty("性别 1男 2女")
    private  String gender;

    @ApiModelProperty("年龄")
    private  String age;

    /**
     * Multi-select store filters put several ids in one comma-joined string, not a list.
     */
    @ApiModelProperty("建档门店 多选 015151948258473410652212021065,015151948258557296852212021068")
    private String recordStore;

    @ApiModelProperty("所属门店 多选 015151948258473410652212021065,015151948258557296852212021068")
    private  String belongStore;

    @ApiModelProperty("建档人")
    private String archivist;

    @ApiModelProperty("建档开始时间")
    private  String startTime;

    @ApiModelProperty("建档结束时间")
    private String endTime;

    @ApiModelProperty("患者类型 单选 DTP患者,普通会员 传字符串")
    private String patientType;

    @ApiModelProperty("所属病种 多选 6253,6254")
    private String diseaseType;

    /**
     * Codes such as 1 and 10 arrive as the string "1,10", and this class does no splitting or
     * parsing.
     */
    @ApiModelProperty("医保类型 多选 1,10 1.普通医保、2.职工医保、3.居民医保、4新农合、5.商业医保、6慢病（重症）医保、7.特病医保、8.其他医保、9.无医保、10.市政医保，11.管局医保 、12.铁路医保 传数字")
    private String insuranceType;

    @ApiModelProperty("已分配：1，未分配：0")
    private String isAssign;

    /**
     * Unlike the comma-joined filters, indications come as a list.
     */
    @ApiModelProperty("患者适应症")
    private List<String> indications;

    @ApiModelProperty("是否存在身份证号：1：有身份证号；2无身份证号")
    private String hasIdCard;
}
