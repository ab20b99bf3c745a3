/*
 * Monthly per-store gross margin row; Lombok @Data generates its accessors.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

@Data
public class AvgGrossMarginPerStoreResVo {
    /** 月份 */
    private String month;
    /** 单店平均毛利额 */
    private String avgGrossMarginPerStore;
}
