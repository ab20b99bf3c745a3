/*
 * Holds one store's member portrait: a store name, nine tier counts with a cur prefix, the same
 * nine tiers with a last prefix, nine matching ratio strings, and one total for each prefix group.
 * Lombok generates the accessors, equals, hashCode, toString and both constructors, so the class
 * has no logic of its own and nothing here derives the ratios or totals from the counts.
 */
package com.tormeria.vo.portrait;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * @Description:会员画像
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class MemberQueryDetailVo {
    /**
     * 门店名称
     * 店名
     * 核心会员
     * 普通会员
     * 轻度睡
     * 中度睡
     * 深度睡
     * 重度睡
     * 新增
     * 未分级
     * 无效
     * 本月会员合计
     */
    @ApiModelProperty(value = "门店")
    private String storeName;
    /**
     * Counts are boxed Integers, so after the no-args constructor each stays null until set; any
     * code that sums or compares them must handle null.
     */
    @ApiModelProperty(value = "核心会员")
    private Integer curCoreMemberCount;
    @ApiModelProperty(value = "普通会员")
    private Integer curCommonMemberCount;
    @ApiModelProperty(value = "轻度睡眠")
    private Integer curLightMemberCount;
    @ApiModelProperty(value = "中度睡眠")
    private Integer curModerateMemberCount;
    @ApiModelProperty(value = "深度睡眠")
    private Integer curDeepMemberCount;
    @ApiModelProperty(value = "重度睡眠")
    private Integer curSevereMemberCount;
    @ApiModelProperty(value = "新增会员")
    private Integer curNewMemberCount;
    @ApiModelProperty(value = "未分级")
    private Integer curUnratedMemberCount;
    @ApiModelProperty(value = "无效会员")
    private Integer curInvalidMemberCount;

    /**
     * These Swagger labels repeat the cur group's labels, so in the generated docs only the field
     * name tells the two groups apart.
     */
    @ApiModelProperty(value = "核心会员")
    private Integer lastCoreMemberCount;
    @ApiModelProperty(value = "普通会员")
    private Integer lastCommonMemberCount;
    @ApiModelProperty(value = "轻度睡眠")
    private Integer lastLightMemberCount;
    @ApiModelProperty(value = "中度睡眠")
    private Integer lastModerateMemberCount;
    @ApiModelProperty(value = "深度睡眠")
    private Integer lastDeepMemberCount;
    @ApiModelProperty(value = "重度睡眠")
    private Integer lastSevereMemberCount;
    @ApiModelProperty(value = "新增会员")
    private Integer lastNewMemberCount;
    @ApiModelProperty(value = "未分级")
    private Integer lastUnratedMemberCount;
    @ApiModelProperty(value = "无效会员")
    private Integer lastInvalidMemberCount;

    /**
     * Ratios are Strings, so their format is set by whatever code fills them, not by this class.
     */
    @ApiModelProperty(value = "核心会员")
    private String coreMemberRatio;
    @ApiModelProperty(value = "普通会员")
    private String commonMemberRatio;
    @ApiModelProperty(value = "轻度睡眠")
    private String lightMemberRatio;
    @ApiModelProperty(value = "中度睡眠")
    private String moderateMemberRatio;
    @ApiModelProperty(value = "深度睡眠")
    private String deepMemberRatio;
    @ApiModelProperty(value = "重度睡眠")
    private String severeMemberRatio;
    @ApiModelProperty(value = "新增会员")
    private String newMemberRatio;
    @ApiModelProperty(value = "未分级")
    private String unratedMemberRatio;
    @ApiModelProperty(value = "无效会员")
    private String invalidMemberRatio;

    /**
     * Lombok's all-args constructor takes fields in declaration order, so adding or moving any
     * field shifts every positional argument. These two totals carry no Swagger label.
     */
    private Integer curTotalMemberCount;
    private Integer lastTotalMemberCount;


}
