/*
 * Carries one order of a member's sales detail for Swagger-documented output. Lombok generates
 * accessors, equals, hashCode, toString and both constructors, and the all-args constructor takes
 * the fields in declaration order.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SalesAnalysisPersonChildDto {
	
	
	@ApiModelProperty(value = "订单编号")
	private String orderNo;
	
	@ApiModelProperty(value = "药品信息")
	private String drugInfo;
	
	@ApiModelProperty(value = "购买时间")
	private String orderBuyTime;
	
	/**
	 * Held as a String, so sorting here would compare text, not numbers.
	 */
	@ApiModelProperty(value = "消费金额")
	private String orderAmount;
	
	@ApiModelProperty(value = "销售门店")
	private String saleStoreName;
	
	@ApiModelProperty(value = "门店编码")
	private String saleStoreNo;

}
