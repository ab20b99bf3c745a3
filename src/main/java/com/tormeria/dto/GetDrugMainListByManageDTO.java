package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * Cached in Redis as fastjson text, so it keeps a no-arg constructor and plain accessors.
 */
@Data
public class GetDrugMainListByManageDTO {

    @ApiModelProperty("列表")
    private List<GetMainListByManageResponseDto> list;

    @ApiModelProperty("总记录")
    private Integer total;
}
