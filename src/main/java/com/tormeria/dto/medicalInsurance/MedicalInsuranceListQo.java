/*
 * Carries the filters and paging values for a medical insurance list query; Lombok generates
 * accessors, equals, hashCode, toString, a no-argument constructor and an all-arguments
 * constructor that takes the fields in declaration order.
 */
package com.tormeria.dto.medicalInsurance;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MedicalInsuranceListQo {

    @ApiModelProperty("登陆人员id")
    private String userId;

    @ApiModelProperty("开始页")
    private Integer pageIndex;

    @ApiModelProperty("页大小")
    private Integer pageSize;

    @ApiModelProperty("所属品牌")
    private String brandId;

    @ApiModelProperty("门店信息")
    private List<String> storeIds;

    @ApiModelProperty("所属机构")
    private String orgId;

    @ApiModelProperty("所属店员")
    private List<String> accountIds;

    @ApiModelProperty("会员信息")
    private String patientInfo;

    @ApiModelProperty("医保信息")
    private String medicalInfo;

    /**
     * Start and end times are plain strings, so this class checks neither their format nor that
     * the start comes before the end.
     */
    @ApiModelProperty("购买开始时间")
    private String payStartTime;

    @ApiModelProperty("购买结束时间")
    private String payEndTime;

    /**
     * As a Boolean wrapper, this stays null when the caller omits it.
     */
    @ApiModelProperty("是否分页")
    private Boolean isPage;

    @ApiModelProperty("统筹药历 1-有 2-无")
    private String haveMedicalFlag;

    @ApiModelProperty("机构ids")
    private List<String> orgIds;
}
