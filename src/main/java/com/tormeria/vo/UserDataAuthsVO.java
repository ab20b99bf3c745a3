/*
 * Describes one data permission: a store id, a company id and an auth type that chooses which of
 * those scopes applies.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 用户数据权限
 */
@Data
public class UserDataAuthsVO {

    @ApiModelProperty("门店id")
    private String id;

    @ApiModelProperty("药企id")
    private String pharmaceuticalCompanyId;

    @ApiModelProperty("权限类型 0 全部数据 1 药企 2 门店")
    private Integer authType;
}
