/*
 * Describes one store row of the sales analysis, pairing store and organization identifiers with
 * sales totals; Lombok supplies the accessors and both constructors.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SalesAnalysisStoreDto {
	
	@ApiModelProperty(value = "门店id")
	private String storeId;
	
	@ApiModelProperty(value = "门店名称")
	private String storeName;
	
	@ApiModelProperty(value = "门店编码")
	private String storeCode;
	
	@ApiModelProperty(value = "所属机构")
	private String orgInfoName;
	
	@ApiModelProperty(value = "机构ID")
	private String orgInfoId;
	
	@ApiModelProperty(value = "销售总金额（元）")
	private String saleAmount;
	
	/**
	 * The counts are nullable Integer while the amounts are String, so an unset count reads null
	 * rather than zero.
	 */
	@ApiModelProperty(value = "消费总人数（人）")
	private Integer salePersonCount;
	
	@ApiModelProperty(value = "销售订单总数")
	private Integer saleOrderCount;
	
	@ApiModelProperty(value = "销售毛利额（元）")
	private String saleGrossProfit;
}
