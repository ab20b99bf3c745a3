/*
 * Holds one store's member counts by value segment (important keep, value, develop and retain;
 * common important, common and common retain; no value), with store code, name, area, total,
 * statistic time and store id, each field labelled for Swagger docs.
 */
package com.tormeria.vo.portrait;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes every field in declaration order, from storeCode to storeId, so
 * inserting a field shifts callers' arguments.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemberRmfListVo {

    @ApiModelProperty("门店编码")
    private String storeCode;

    @ApiModelProperty("门店")
    private String storeName;

    @ApiModelProperty("片区")
    private String orgName;

    @ApiModelProperty("总会员")
    private Integer totalMemberCount;

    @ApiModelProperty("重要保持数量")
    private Integer importMainCount;

    @ApiModelProperty("重要价值数量")
    private Integer importValueCount;

    @ApiModelProperty("重要发展数量")
    private Integer importDevelopCount;

    @ApiModelProperty("重要挽留数量")
    private Integer importRetentionCount;

    @ApiModelProperty("一般重要数量")
    private Integer commonImportCount;

    @ApiModelProperty("一般客户数量")
    private Integer commonMemberCount;

    @ApiModelProperty("一般挽留数量")
    private Integer commonRetentionCount;

    @ApiModelProperty("无价值数量")
    private Integer notValueCount;

    @ApiModelProperty("统计时间")
    private String createTime;

    @ApiModelProperty("门店id")
    private String storeId;
}
