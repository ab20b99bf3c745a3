package com.tormeria.vo.dashboard;

import lombok.Data;

/**
 * 客单销售分析模型
 */
@Data
public class DtoAnalysisResVo {
    /**
     * 月份
     */
    private String month;

    /**
     * 下单购药患者数
     */
    private String patientCount;

    /**
     * 销售总数
     */
    private String salesQuantity;

    /**
     * 客单价
     */
    private String dto;
}
