/*
 * Bundles this month's follow-up task figures for dropout, repurchase and post-purchase visits,
 * each given as new count, done count, completion rate and month-over-month change; Lombok @Data
 * supplies the accessors.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 随访任务日指标
 */
@Data
public class FollowTaskDataResVo {

    @ApiModelProperty("本月新增脱落回访数")
    private Integer drop;

    @ApiModelProperty("本月完成脱落回访数")
    private Integer dropDone;

    /**
     * The rates and their month-over-month changes are Integer fields, so they hold whole numbers
     * with no fraction.
     */
    @ApiModelProperty("本月脱落回访完成率")
    private Integer dropRatio;

    @ApiModelProperty("本月脱落回访完成率环比")
    private Integer dropQoqRatio;

    @ApiModelProperty("本月新增复购回访数")
    private Integer rebuy;

    @ApiModelProperty("本月完成复购回访数")
    private Integer rebuyDone;

    @ApiModelProperty("本月复购回访完成率")
    private Integer rebuyRatio;

    @ApiModelProperty("本月复购回访完成率环比")
    private Integer rebuyQoqRatio;

    @ApiModelProperty("本月新增购药回访数")
    private Integer afterBuy;

    @ApiModelProperty("本月完成购药回访数")
    private Integer afterBuyDone;

    @ApiModelProperty("本月购药回访完成率")
    private Integer afterBuyRatio;

    @ApiModelProperty("本月购药回访完成率环比")
    private Integer afterBuyQoqRatio;
}
