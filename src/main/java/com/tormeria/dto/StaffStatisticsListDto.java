/*
 * Carries one row of per-staff statistics: staff, store, role, region and patient totals, with
 * Lombok's @Data generating the accessors, equals, hashCode and toString.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class StaffStatisticsListDto {

    @ApiModelProperty("员工名称")
    private String  staffName;

    @ApiModelProperty("门店名称")
    private String  storeName;

    @ApiModelProperty("角色")
    private String role;

    @ApiModelProperty("列表患者总人数")
    private Integer patientCountList;

    @ApiModelProperty("列表新增患者总人数")
    private Integer addPatientCountList;

    /**
     * Held as text rather than a number, so its formatting is set by whatever code fills it.
     */
    @ApiModelProperty("新增患者率")
    private String addPatientCountPer;

    @ApiModelProperty("所属区域")
    private String orgName;

    @ApiModelProperty("所属区域编码")
    private String orgId;
}
