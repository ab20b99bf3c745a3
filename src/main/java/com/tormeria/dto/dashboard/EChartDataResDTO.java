/*
 * One point of a chart series: a day label and the integer plotted for it.
 */
package com.tormeria.dto.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class EChartDataResDTO {

    @ApiModelProperty(value = "时间 MM-dd")
    private String time;

    @ApiModelProperty(value = "值")
    private Integer value;
}
