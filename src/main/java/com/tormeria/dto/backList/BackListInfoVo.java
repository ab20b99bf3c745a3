/*
 * A page of blacklist rows plus the total number of matching entries.
 */
package com.tormeria.dto.backList;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class BackListInfoVo {

    @ApiModelProperty("列表")
    private List<BackListInfoDto> list;

    @ApiModelProperty("总记录")
    private Integer total;
}
