/*
 * Holds four optional String criteria, each described for the Swagger API model, that a query
 * request carries to exclude members already texted, served, followed up or given coupons.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class QueryDeleteMethodVo {


    /**
     * 剔除已发短信的会员
     */
    @ApiModelProperty(value = "剔除已发短信的会员")
    private String deleteSmsPatient;

    /**
     * 剔除已消费的会员
     */
    @ApiModelProperty(value = "剔除已消费的会员")
    private String deleteConsumerPatient;

    /**
     * 剔除已回访的会员
     */
    @ApiModelProperty(value = "剔除已回访的会员")
    private String deleteFollowPatient;

    /**
     * 剔除已发优惠券的会员
     */
    @ApiModelProperty(value = "剔除已发优惠券的会员")
    private String deleteCouponPatient;
}
