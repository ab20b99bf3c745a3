/*
 * Holds one page of disease statistics: per-disease rows plus patient totals and paging fields.
 * Lombok's @Data supplies accessors, equals, hashCode and toString.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;

import java.util.List;

@ToString
@Data
public class DiseaseStatisticsDto {

    //列表
    private List<DiseaseStatisticsListDto> diseaseStatisticsListDtos;

    @ApiModelProperty("所属病种患者总人数")
    private Integer patientCount;
    /**
     * Documented as the overall patient total, unlike patientCount.
     */
    @ApiModelProperty("患者总人数")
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
