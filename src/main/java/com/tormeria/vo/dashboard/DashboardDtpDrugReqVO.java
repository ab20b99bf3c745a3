/*
 * Request for one drug's sales or patient trend; Bean Validation requires the range type and drug
 * id.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * DTP药品近销量,患者数 查询请求
 */
@Data
public class DashboardDtpDrugReqVO {

    @ApiModelProperty(value = "查询类型,1/2/3/4/5分别对应今天,昨天,近7天,近30天,自定义" +
            ",如果是自定义,则需要输入startDate和endDate")
    @NotNull(message = "查询类型不能为空")
    private Integer queryType;

    /**
     * Boxed and unvalidated, so it may arrive null.
     */
    @ApiModelProperty(value = "1销量,2患者")
    private Integer  patientOrSale;

    @ApiModelProperty(value = "药品id")
    @NotNull(message = "药品id不能为空")
    private String  drugId;

    /**
     * Primitive default false keeps cached results unless set.
     */
    @ApiModelProperty(value = "是否强制查询数据库从而忽略缓存")
    private boolean ignoreCache = false;



}
