/*
 * One page of applet prescription rows plus the total row count over all pages.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class GetDrugMainListByAppletDTO {

    @ApiModelProperty("列表")
    private List<PrescriptionAppletListResponseDto> list;

    @ApiModelProperty("总记录")
    private Integer total;
}
