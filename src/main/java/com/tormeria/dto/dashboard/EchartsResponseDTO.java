/*
 * Holds chart data as two lists, axis labels and integer values, which line up by position.
 */
package com.tormeria.dto.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class EchartsResponseDTO {

    @ApiModelProperty(value = "下标数组")
    private List<String> xAxis;

    @ApiModelProperty(value = "值数组")
    private List<Integer> series;
}
