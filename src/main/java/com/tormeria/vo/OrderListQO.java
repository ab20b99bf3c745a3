/*
 * Holds the filters and paging for an order list query, with Lombok @Data generating accessors,
 * equals and toString. Every field is a reference type, so any filter the caller leaves out stays
 * null.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 订单列表查询条件
 */
@Data
public class OrderListQO {

    /**
     * Boxed so a request without paging can be told apart from page 0.
     */
    @ApiModelProperty("当前页")
    private Integer pageIndex;

    @ApiModelProperty("页容量")
    private Integer pageSize;

    private String userId;

    @ApiModelProperty("患者姓名/手机号")
    private String patientSearch;

    @ApiModelProperty("门店名称")
    private String storeName;

    @ApiModelProperty("订单编号")
    private String orderCode;

    @ApiModelProperty("订单来源")
    private String orderSource;

    @ApiModelProperty("药品名称")
    private String drugName;

    /**
     * Drugs and stores can be filtered by several ids at once, besides the single name filters
     * above.
     */
    @ApiModelProperty("药品id")
    private List<String> drugIds;

    @ApiModelProperty("门店id")
    private List<String> storeIds;

    /**
     * Times travel as text in this pattern, not as date types, so they are not parsed here.
     */
    @ApiModelProperty("开始时间 yyyy-MM-dd HH:mm:ss")
    private String startTime;

    @ApiModelProperty("结束时间 yyyy-MM-dd HH:mm:ss")
    private String endTime;

    @ApiModelProperty("订单状态")
    private String orderStatus;

    /**
     * Only value 1 has its own meaning; every other value selects the main patient.
     */
    @ApiModelProperty("患者类型 1 拆分患者 其他 主患者")
    private String patientType;

    @ApiModelProperty("录入类型 1 有处方 2 无处方")
    private String enterType;
}
