/*
 * Pairs each consumption-time filter with the numeric code a request carries, 1 or 2, and a
 * display label; no lookup by code exists, so callers compare getCode themselves.
 */
package com.tormeria.common.enums;

/**
 * 消费时间类型
 */
public enum ConsumerTimeType {

    /**
     * 近N个月未消费；金额、频次按近N个月统计
     */
    NO_CONSUMER_TIME_TYPE(1, "近N个月未消费"),
    /**
     * 近N个月有消费
     */
    CONSUMER_TIME_TYPE(2, "近N个月有消费"),;


    private Integer code;

    private String desc;

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    ConsumerTimeType(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
