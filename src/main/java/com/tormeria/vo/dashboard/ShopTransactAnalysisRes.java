/*
 * Holds sales frequency and average order value with their period comparisons, all kept as
 * strings.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

@Data
public class ShopTransactAnalysisRes {

    /**
     * 销售频次
     */
    private String salesFrequency;

    /**
     * 客单价
     */
    private String salesAmount;

    /**
     * 销售频次环比
     */
    private String salesFrequencyHb;

    /**
     * 客单价环比
     */
    private String salesAmountHb;


}
