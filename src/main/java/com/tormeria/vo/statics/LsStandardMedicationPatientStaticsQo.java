/*
 * Holds the filters and paging settings for a standard-medication patient query. Lombok generates
 * accessors, equals, hashCode and toString, plus a no-argument and an all-arguments constructor;
 * the second takes fields in declaration order, so reordering fields changes its signature.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * <p>
 * 标准用药--查询实体
 * </p>
 *
 */

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LsStandardMedicationPatientStaticsQo {

    private String userId;

    @ApiModelProperty(value = "开始页")
    private Integer pageIndex;

    @ApiModelProperty(value = "页大小")
    private Integer pageSize;

    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean isPage;

    @ApiModelProperty(value = "购药开始时间")
    private String buyDrugStartTime;

    @ApiModelProperty(value = "购药结束时间")
    private String buyDrugEndTime;

    @ApiModelProperty(value = "所属门店")
    private List<String> storeIds;

    @ApiModelProperty(value = "购买药品id")
    private String drugId;

    @ApiModelProperty(value = "患者姓名")
    private String patientName;

    @ApiModelProperty(value = "患者手机号")
    private String patientPhone;

    @ApiModelProperty(value = "患者身份证号")
    private String patientIdCard;

    @ApiModelProperty(value = "患者id集合")
    private List<String> pidList;
}
