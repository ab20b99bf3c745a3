/*
 * Carries paging, search text, store ids, a time range and two sort flags for a store patient
 * statistics list; Lombok @Getter and @Setter add accessors only.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@ApiModel("PC患者建档门店统计列表")
@Getter
@Setter
public class StoreStatisticsVO {
    @ApiModelProperty("当前页")
    private Integer pageIndex;

    @ApiModelProperty("页容量")
    private Integer pageSize;

    private String userId;

    @ApiModelProperty("门店信息")
    private String searchContent;

    @ApiModelProperty("门店id")
    private List<String> storeIds;

    @ApiModelProperty("员工名称")
    private String searchStaff;

    @ApiModelProperty("开始时间")
    private String startTime;

    @ApiModelProperty("结束时间")
    private String endTime;

    /**
     * Sort flags are strings: 1, the default, sorts high to low and 2 sorts low to high.
     */
    @ApiModelProperty("患者总数排序 1 默认高到低 2 低到高")
    private String sortAllPatient;

    @ApiModelProperty("新增患者总数排序 1 默认高到低 2 低到高")
    private String addSortAllPatient;
}
