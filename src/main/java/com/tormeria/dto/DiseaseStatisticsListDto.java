/*
 * One per-disease row of the statistics list, nested in DiseaseStatisticsDto.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class DiseaseStatisticsListDto {

    @ApiModelProperty("病种名称")
    private String diseaseName;

    @ApiModelProperty("所属病种患者数")
    private Integer patientCountList;

    @ApiModelProperty("患者总人数")
    private Integer allPatientCountList;

    /**
     * The rate is held as text, so its format is set wherever the field is filled.
     */
    @ApiModelProperty("新增患者率")
    private String addPatientCountPer;
}
