/*
 * Shared dashboard query request: required range type, optional brand and page size, and a
 * cache-bypass flag.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class DashboardCommonReqVO {
    private String brandId;
    @ApiModelProperty(value = "查询类型,1/2/3/4/5分别对应今天,昨天,近7天,近30天,自定义" +
            ",如果是自定义,则需要输入startDate和endDate")
    @NotNull(message = "查询类型不能为空")
    private Integer queryType;
    /**
     * 每页显示行数
     * */
    @ApiModelProperty(value = "数据取多少条,即页大小")
    private Integer pageSize;
    /**
     * Primitive, so an absent value stays false and cached results are used.
     */
    @ApiModelProperty(value = "是否强制查询数据库从而忽略缓存")
    private boolean ignoreCache = false;
}
