/*
 * Carries the input of a paged member query: the requesting user, query time, type and scene, the
 * store or organization to filter on, and flags. Lombok supplies accessors, equals, hashCode,
 * toString and two constructors.
 */
package com.tormeria.dto.portrait;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemberQueryListQo {

    @ApiModelProperty("登录人id")
    private String userId;

    @ApiModelProperty("查询时间")
    private String queryTime;

    @ApiModelProperty("查询类型：按门店统计/按片区统计")
    private Integer queryType;

    @ApiModelProperty("查询场景")
    private Integer sceneType;

    @ApiModelProperty("开始页")
    private Integer pageIndex;

    @ApiModelProperty("页大小")
    private Integer pageSize;

    @ApiModelProperty("查询门店id")
    private String queryStoreId;

    @ApiModelProperty("查询机构id")
    private String queryOrgId;

    @ApiModelProperty("查询total数据标志位")
    private Integer queryTotalFlag;

    private Integer queryLineFlag;

    /**
     * Holds several store ids in one comma-separated string, unlike the single id in queryStoreId.
     */
    @ApiModelProperty("选择门店id，用逗号隔开")
    private String storeId;

}
