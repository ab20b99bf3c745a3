package com.tormeria.entity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * A row of ps_drug_house, written by PatientInfoMapper.addDrugHouse (db3). Every field is
 * inserted as set, the id included.
 */
@Data
public class PsDrugHouse {

    @ApiModelProperty("主键id")
    private String id;

    @ApiModelProperty("门店id")
    private String storeId;

    @ApiModelProperty("库房名称")
    private String houseName;

    @ApiModelProperty("创建时间")
    private Date createTime;
}
