/*
 * Carries drug-related query criteria as plain Strings (purchased medicine, manufacturer,
 * chronic-disease product category and group ids), each described for Swagger.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok adds accessors, equals, hashCode and toString.
 */
@Data
public class QueryDrugInfoVo {

    /**
     * 购买药品
     */
    @ApiModelProperty(value = "购买药品")
    private String purchaseMedicine;

    /**
     * 生产厂家
     */
    @ApiModelProperty(value = "生产厂家")
    private String manufacturer;

    /**
     * 慢病商品分类
     */
    @ApiModelProperty(value = "慢病商品分类")
    private String chronicType;

    /**
     * 所属群组
     */
    @ApiModelProperty(value = "所属群组")
    private String groupIds;
}
