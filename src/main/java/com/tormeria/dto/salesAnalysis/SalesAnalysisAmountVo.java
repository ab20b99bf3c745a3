/*
 * Response wrapper pairing a list of SalesAnalysisAmountDto rows with a Long size value and a
 * grand sales total. Like each row's saleAmount, the total is carried as a String.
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
public class SalesAnalysisAmountVo {
    @ApiModelProperty(value = "数据列表")
    private List<SalesAnalysisAmountDto> dataList;

    @ApiModelProperty(value = "数据大小")
    private Long dataSize;

    @ApiModelProperty(value = "销售总金额")
    private String salesTotalAmount;


}
