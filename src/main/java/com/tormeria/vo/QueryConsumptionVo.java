/*
 * Holds consumption-based filter criteria for a member query: whether and when members bought,
 * which medicines and stores, recency, frequency and spending. Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class QueryConsumptionVo {
    /**
     * The flag is a string holding a digit, not a boolean, so other text is not rejected here.
     */
    @ApiModelProperty("是否消费 1是 2 否 传数字")
    private String hasConsumption;
    @ApiModelProperty("消费开始时间")
    private String consumptionStartTime;
    @ApiModelProperty("消费结束时间")
    private String consumptionEndTime;
    @ApiModelProperty("购买药品 多选 1000280,1000281")
    private String purchaseMedicine;
    @ApiModelProperty("销售门店 多选 015151948258473410652212021065,015151948258557296852212021068")
    private String salesStores;
    /**
     * Only this field and the frequency are Integer, and they stay null when unset because boxed
     * types default to null rather than zero.
     */
    @ApiModelProperty("未消费时间")
    private Integer noConsumerDay;
    @ApiModelProperty("消费频次")
    private Integer consumerFrequency;
    @ApiModelProperty("最后消费开始时间")
    private String lastConsumptionStartTime;
    @ApiModelProperty("最后消费结束时间")
    private String lastConsumptionEndTime;
    @ApiModelProperty("最后消费门店 多选 015151948258473410652212021065,015151948258557296852212021068")
    private String lastConsumerStores;
    /**
     * Amounts and prices are strings, so this class does no numeric parsing or range check.
     */
    @ApiModelProperty("消费金额")
    private String consumerAmount;
    @ApiModelProperty("平均客单价")
    private String consumerUnitPrice;
    @ApiModelProperty("优惠券偏好")
    private String couponPreference;
    @ApiModelProperty("消费水平")
    private String consumerPreference;
}
