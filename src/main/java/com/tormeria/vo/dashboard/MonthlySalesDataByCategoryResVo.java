/*
 * Holds one row of monthly sales per category; Lombok @Data generates its accessors, equals,
 * hashCode and toString.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class MonthlySalesDataByCategoryResVo {

    private String category;

    /**
     * 月份
     */
    private String month;

    /**
     * 平均门店销售额
     */
    private String avgStoreSales;

    /**
     * 门类品销售额占比
     */
    private BigDecimal categorySalesPercentage;


}
