/*
 * The same page-plus-total shape, holding the v2 applet rows copied from the PC list.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class GetDrugMainListByAppletDTOv2 {

    @ApiModelProperty("列表")
    private List<PrescriptionAppletListResponseDtov2> list;

    @ApiModelProperty("总记录")
    private Integer total;
}
