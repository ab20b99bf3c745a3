/*
 * Maps each of the three portrait scene types to an integer value, a description and a short code.
 * Every static lookup scans values() in declaration order and returns null when nothing matches,
 * so callers get null rather than an exception for unknown input.
 */
package com.tormeria.common.enums;

import org.jsoup.helper.StringUtil;

/**
 * 画像类型 枚举
 */
public enum PortraitSceneTypeEnum {

    PORTRAIT_ACT(1, "按活跃度", "act"),
    PORTRAIT_DEG(2, "按贡献度", "deg"),
    PORTRAIT_RMF(3, "按rmf", "rmf"),

    ;


    /**
     * Null or negative values return null before the scan, and an unmatched value such as 4 falls
     * through to the final null.
     */
    public static String getDesc(Integer value) {
        if (value == null || value < 0) {
            return null;
        }

        for (PortraitSceneTypeEnum enums : values()) {
            if (value.equals(enums.getValue())) {
                return enums.getDesc();
            }
        }
        return null;
    }


    /**
     * Same guard and scan as getDesc but yields the short code, so 3 gives "rmf".
     */
    public static String getCode(Integer value) {
        if (value == null || value < 0) {
            return null;
        }

        for (PortraitSceneTypeEnum enums : values()) {
            if (value.equals(enums.getValue())) {
                return enums.getCode();
            }
        }
        return null;
    }

    /**
     * Reverse lookup by description. Blank input is rejected through jsoup's StringUtil.isBlank.
     * The match uses String.equals, so it is exact and sensitive to case and whitespace.
     */
    public static Integer getValue(String desc) {
        if (StringUtil.isBlank(desc)) {
            return null;
        }

        for (PortraitSceneTypeEnum enums : values()) {
            if (desc.equals(enums.getDesc())) {
                return enums.getValue();
            }
        }
        return null;
    }


    /**
     * Returns the constant itself. A value of 0 passes the negative check but matches no constant,
     * so it still ends in null.
     */
    public static PortraitSceneTypeEnum getEnumByValue(Integer value) {
        if (value == null || value < 0) {
            return null;
        }

        for (PortraitSceneTypeEnum enums : values()) {
            if (value.equals(enums.getValue())) {
                return enums;
            }
        }
        return null;
    }



    private Integer value;

    private String desc;

    private String code;

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getCode() {
        return code;
    }

    PortraitSceneTypeEnum(Integer value, String desc, String code) {
        this.value = value;
        this.desc = desc;
        this.code = code;
    }
}
