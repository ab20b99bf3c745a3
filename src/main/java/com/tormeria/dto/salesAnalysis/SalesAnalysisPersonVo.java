/*
 * Per-person sales rows with dataSize, the matching row count across all pages as a Long; Lombok
 * generates both constructors.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAnalysisPersonVo {

    @ApiModelProperty(value = "数据列表")
    private List<SalesAnalysisPersonDto> dataList;

    @ApiModelProperty(value = "数据大小")
    private Long dataSize;
}
