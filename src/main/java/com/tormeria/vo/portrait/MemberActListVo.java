/*
 * Lombok data holder for one store's member counts, split by membership tier and by sleep level,
 * along with area name, store code, store id and a statistics time kept as a string.
 */
package com.tormeria.vo.portrait;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates both an all-arguments and a no-arguments constructor, and the all-arguments one
 * takes the fields in declaration order, so reordering the fields changes its parameter order.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class MemberActListVo {

    @ApiModelProperty("门店编码")
    private String  storeCode;

    @ApiModelProperty("门店")
    private String  storeName;

    @ApiModelProperty("片区")
    private String  orgName;


    @ApiModelProperty("总会员")
    private Integer totalMemberCount;

    @ApiModelProperty("核心会员")
    private  Integer   coreMemberCount;

    @ApiModelProperty("普通会员")
    private  Integer   commonMemberCount;

    @ApiModelProperty("轻度睡眠")
    private  Integer   lightMemberCount;

    @ApiModelProperty("中度睡眠")
    private  Integer     moderateMemberCount;

    @ApiModelProperty("深度睡眠")
    private  Integer      deepMemberCount;

    @ApiModelProperty("重度睡眠")
    private  Integer      severeMemberCount;

    @ApiModelProperty("新增会员")
    private  Integer     newMemberCount;

    @ApiModelProperty("未分级")
    private  Integer     noLevelMemberCount;

    @ApiModelProperty("无效会员")
    private  Integer    invalidMemberCount;

    @ApiModelProperty("统计时间")
    private  String   createTime;

    @ApiModelProperty("门店id")
    private  String    storeId;

}
