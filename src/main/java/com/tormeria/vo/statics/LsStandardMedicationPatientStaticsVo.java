/*
 * Holds one result list of standard-medication patient statistics together with the total row
 * count, with only getters and setters generated.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Setter
@Getter
public class LsStandardMedicationPatientStaticsVo {
    @ApiModelProperty(value = "列表")
    private List<LsStandardMedicationPatientStaticsDto> list;

    @ApiModelProperty(value = "数据总量")
    private Integer total;
}
