/*
 * Holds one store sales-analysis result: a row list, a Long size and a total amount, with
 * accessors, equals and hashCode generated by Lombok.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The all-args constructor takes the fields in declaration order (dataList, dataSize,
 * salesTotalAmount), so reordering them changes its signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAnalysisStoreVo {

    @ApiModelProperty("数据列表")
    private List<SalesAnalysisStoreDto> dataList;

    @ApiModelProperty("数据大小")
    private Long dataSize;

    @ApiModelProperty("销售总金额")
    private String salesTotalAmount;
}
