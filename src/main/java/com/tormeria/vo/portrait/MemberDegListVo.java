/*
 * Holds one store's member counts by card tier (common, copper, silver, gold and diamond) with the
 * total, the statistic time and the store id, each field labelled for Swagger docs.
 */
package com.tormeria.vo.portrait;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them changes its
 * signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemberDegListVo {

    @ApiModelProperty("门店")
    private String storeName;

    @ApiModelProperty("总会员")
    private Integer totalMemberCount;

    @ApiModelProperty("普卡会员数量")
    private Integer commonMemberCount;

    @ApiModelProperty("铜卡会员数量")
    private Integer copperMemberCount;

    @ApiModelProperty("银卡会员数量")
    private Integer sliverMemberCount;

    @ApiModelProperty("金卡会员数量")
    private Integer goldMemberCount;

    @ApiModelProperty("钻石会员数量")
    private Integer diamondMemberCount;

    @ApiModelProperty("统计时间")
    private String createTime;

    @ApiModelProperty("门店id")
    private String storeId;
}
