/*
 * Serves both as the blacklist query, through the paging fields, userId, cardStoreId, params and
 * beginTime, and as each returned row, through the remaining fields.
 */
package com.tormeria.dto.backList;

import com.fasterxml.jackson.annotation.JsonFormat;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 黑名单列表查询条件及列表行
 */
@Data
public class BackListInfoDto {

    @ApiModelProperty("当前页")
    private Integer pageIndex;

    @ApiModelProperty("页容量")
    private Integer pageSize;

    /**
     * The user whose data auths narrow the list; PatientInfoServiceImpl.getBackListList reads it.
     */
    private String userId;

    @ApiModelProperty("开卡门店id,多个逗号分隔")
    private String cardStoreId;

    @ApiModelProperty("姓名/手机号/会员卡号")
    private String params;

    @ApiModelProperty("创建日期 yyyy-MM-dd")
    private String beginTime;

    private String id;

    @ApiModelProperty("患者姓名")
    private String patientName;

    @ApiModelProperty("会员卡号")
    private String patientCardNo;

    @ApiModelProperty("手机号")
    private String telphone;

    @ApiModelProperty("账号")
    private String isAccountName;

    @ApiModelProperty("开卡门店")
    private String cardStoreName;

    @ApiModelProperty("服务类型")
    private Integer serviceType;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("创建时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss",timezone="Asia/Shanghai")
    private Date createTime;

    @ApiModelProperty("创建人")
    private String createProsenName;
}
