/*
 * Carries one row of per-store statistics: store identity, location and patient totals, with
 * Lombok's @Data generating the accessors and object methods.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class StoreStatisticsListDto {

    @ApiModelProperty("门店名称")
    private String  storeName;

    @ApiModelProperty("门店编码")
    private String  storeCode;

    @ApiModelProperty("区域")
    private String district;

    @ApiModelProperty("列表患者总人数")
    private Integer patientCountList;

    @ApiModelProperty("列表新增患者总人数")
    private Integer addPatientCountList;

    @ApiModelProperty("新增患者率")
    private String addPatientCountPer;

    /**
     * Province and city carry no Swagger description, unlike the other fields.
     */
    private String province;

    private String city;

}
