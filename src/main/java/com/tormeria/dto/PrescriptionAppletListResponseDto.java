/*
 * Holds one row of the applet's prescription list. Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString, and the Swagger annotations describe most fields in the generated
 * API docs.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
@ApiModel(value = "小程序处方列表")
public class PrescriptionAppletListResponseDto {

    @ApiModelProperty(value = "处方详情id")
    private String drugPrescriptionId;
    @ApiModelProperty(value = "临床诊断")
    private String diagnosis;
    @ApiModelProperty(value = "药品名称")
    private String drugNames;
    @ApiModelProperty(name = "开方医院名称")
    private String presHospitalName;
    @ApiModelProperty(value = "处方号")
    private String threeMainNo;
    @ApiModelProperty(name = "开单科室名称")
    private String presDeptName;
    @ApiModelProperty(name = "开单医生姓名")
    private String presDoctorName;
    @ApiModelProperty(name = "创建门店名称")
    private String storeName;
    /**
     * One prescription can carry several slip images, so the URLs come as a list rather than a
     * single string.
     */
    @ApiModelProperty(value = "处方笺图片集合")
    private List<String> prescriptionUrls;
    private String prescriptionData;
    @ApiModelProperty(value = "处方录入时间 yyyy-MM-dd")
    private String prescriptionInputTimeString;
    /**
     * Keeps the input time as a Date with no API description, beside its yyyy-MM-dd text form
     * above.
     */
    private Date prescriptionInputTime;
}
