/*
 * One page of patient rows plus the total count across all pages.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class PcPatientListDTO {

    @ApiModelProperty("列表")
    private List<PatientInfoDTO> list;

    @ApiModelProperty("总记录")
    private Integer total;
}
