/*
 * Per-category store sales result; Lombok @Data generates accessors, and every value is a string.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

@Data
public class AverageSalesRevenueOfStoreResVo {
    /** 分类品类 */
    private String category;
    /** 单店平均销售额 */
    private String avgStoreSales;
    /** 品类销售额占比(展示用) */
    private String categorySalesPercentageDisplay;
}
