/*
 * Carries a user id and a text date range for the mini-program home page statistics, with
 * accessors generated by Lombok.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 小程序首页统计查询条件
 */
@Data
public class ProgramIndexStatisticsVo {

    private String userId;

    @ApiModelProperty("开始时间 yyyy-MM-dd HH:mm:ss")
    private String startDate;

    @ApiModelProperty("结束时间 yyyy-MM-dd HH:mm:ss")
    private String endDate;
}
