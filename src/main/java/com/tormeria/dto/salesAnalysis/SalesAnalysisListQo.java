/*
 * Holds the filters, paging, drill-down and sort options of a sales analysis list query as a
 * Lombok bean with generated accessors, equals, hashCode and toString, plus an empty and an
 * all-fields constructor.
 */
package com.tormeria.dto.salesAnalysis;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The all-fields constructor takes arguments in field declaration order, so reordering or
 * inserting fields changes its signature for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesAnalysisListQo {

    @ApiModelProperty("登陆人员id")
    private String userId;

    @ApiModelProperty("开始页")
    private Integer pageIndex;

    @ApiModelProperty("页大小")
    private Integer pageSize;

    @ApiModelProperty("所属品牌")
    private String brandId;

    /**
     * The start and end times are plain strings, so no date format or range check happens here.
     */
    @ApiModelProperty("购买开始时间")
    private String buyStartTime;

    @ApiModelProperty("购买结束时间")
    private String buyEndTime;

    @ApiModelProperty("药品信息")
    private String drugInfo;

    @ApiModelProperty("销售门店")
    private String saleStoreId;

    @ApiModelProperty("开卡门店")
    private String storeId;

    @ApiModelProperty("所属店员")
    private String accountId;

    @ApiModelProperty("所属机构")
    private String orgId;

    /**
     * Kept beside the single orgId as a separate multi-select list; nothing here keeps the two
     * consistent.
     */
    @ApiModelProperty("所属机构多选")
    private List<String> orgIds;

    @ApiModelProperty("所属病种")
    private String icdId;

    @ApiModelProperty("是否分页")
    private Boolean isPage;

    @ApiModelProperty("下钻查询药品id")
    private String drugConditionId;

    /**
     * The drill-down type is a string code, "1" for drug and "2" for store, not an enum, so other
     * values are not rejected here.
     */
    @ApiModelProperty("销售分析下钻类型：1：药品，2：门店")
    private String querySalesType;

    @ApiModelProperty("下钻查询门店id")
    private String storeConditionId;

    /**
     * Each sort flag is a string code, "1" for high to low and "2" for low to high; the class
     * holds them without validation or defaults.
     */
    @ApiModelProperty("药品销售总数量 1 默认高到低 2 低到高")
    private String sortSaleCount;

    @ApiModelProperty("订单总数量 1 默认高到低 2 低到高")
    private String sortSaleOrderCount;

    @ApiModelProperty("消费总额 1 默认高到低 2 低到高")
    private String sortSaleAmount;

    @ApiModelProperty("消费总人数 1 默认高到低 2 低到高")
    private String sortSalePersonCount;

    @ApiModelProperty("销售总毛利额 1 默认高到低 2 低到高")
    private String sortSaleGrossProfit;


}
