/*
 * Maps coupon-preference levels 1 to 3 to range labels. getDesc resolves a level to its label.
 */
package com.tormeria.common.enums;

/**
 * 券偏好
 */
public enum QueryCouponPreferenceEnum {

    /**
     * 多少以上 {“3”:"60-","2":"1-60","1":"-1"}
     */
    HEIGHT(3, "60-"),
    MODERATE(2, "1-60"),
    LOWER(1, "-1"),
    ;


    /**
     * Null and negative codes are rejected first. For example, 2 returns "1-60", and any code
     * outside 1 to 3 falls through to null.
     */
    public static String getDesc(Integer value) {
        if (value == null || value < 0) {
            return null;
        }

        for (QueryCouponPreferenceEnum enums : values()) {
            if (value.equals(enums.getCode())) {
                return enums.getDesc();
            }
        }
        return null;
    }

    private Integer code;

    private String desc;

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    QueryCouponPreferenceEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
