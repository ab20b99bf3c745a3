package com.tormeria.common.constant;

/**
 * 用户中心-患者管理 常量管理
 */
public class PatientConstant {

    /**
     * 个清单状态：新增
     */
    public static final String ONE = "1";

    /**
     * 个清单状态：删除
     */
    public static final String TWO = "2";

}
