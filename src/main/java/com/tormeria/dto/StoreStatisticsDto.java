/*
 * Paged store statistics: the page's store rows, patient and new-patient counts over the whole
 * result, and paging figures echoed from the request or derived from the total.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class StoreStatisticsDto {

    private List<StoreStatisticsListDto> storeStatisticsListDtos;

    @ApiModelProperty("页面患者总人数")
    private Integer patientCount;

    @ApiModelProperty("页面新增患者总人数")
    private Integer addPatientCount;

    @ApiModelProperty("总记录")
    private Integer total;

    @ApiModelProperty("当前页")
    private Integer pageIndex;

    @ApiModelProperty("页容量")
    private Integer pageSize;

    @ApiModelProperty("总页数")
    private Integer pages;
}
