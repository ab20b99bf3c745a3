/*
 * Monthly per-store consumer ratio row, both fields strings with Lombok accessors.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

@Data
public class ConsumerPerStoreRatioResVo {
    /** 月份 */
    private String month;
    /** 单店消费者占比 */
    private String consumerPerStoreRatio;

}
