/*
 * Wraps a list of statistic rows with a total. Nothing here ties total to the list's size.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Setter
@Getter
public class LsStandardMedicationStaticsVo {
    @ApiModelProperty(value = "列表")
    private List<LsStandardMedicationStaticsDto> list;
    @ApiModelProperty(value = "数据总量")
    private Integer total;
}
