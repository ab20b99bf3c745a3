/*
 * Carries a single custom-label filter for a patient portrait query, with Lombok-generated
 * accessors.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class QueryPatientPortraitVo {

    @ApiModelProperty("自定义标签")
    private String labelIds;
}
