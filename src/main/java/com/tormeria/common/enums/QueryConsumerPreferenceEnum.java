/*
 * Maps consumer-preference levels 1 to 5 to spending-range labels. getDesc resolves a level to its
 * label.
 */
package com.tormeria.common.enums;

/**
 * 消费偏好
 */
public enum QueryConsumerPreferenceEnum {

    /**
     * 多少以下 {“5”:"20000-","4":"10000-20000","3":"5000-10000","2":"1000-5000","1":"-1000"}
     */
    OVER_HEIGHT(5, "20000-"),
    HEIGHT(4, "10000-20000"),
    MODERATE(3, "5000-10000"),
    LOWER(2, "1000-5000"),
    DOWN_LOWER(1, "-1000"),;


    /**
     * Compares against code with equals, so 4 yields "10000-20000". Null, negative and unknown
     * codes such as 0 or 6 return null.
     */
    public static String getDesc(Integer value) {
        if (value == null || value < 0) {
            return null;
        }

        for (QueryConsumerPreferenceEnum enums : values()) {
            if (value.equals(enums.getCode())) {
                return enums.getDesc();
            }
        }
        return null;
    }

    /**
     * The level number. Higher codes carry higher ranges.
     */
    private Integer code;

    private String desc;

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    QueryConsumerPreferenceEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
