/*
 * Wraps every reply in a code, a message and a payload; the factory methods build only success
 * replies, and any other code must be set through the setters.
 */
package com.tormeria.framework.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 接口统一返回
 */
@Data
public class BaseResponse<T> {

    @ApiModelProperty("状态码")
    private Integer code;

    @ApiModelProperty("提示信息")
    private String msg;

    @ApiModelProperty("数据")
    private T data;

    /**
     * 成功，无数据
     */
    public static <T> BaseResponse<T> success() {
        // Delegates so both factories share one code and message; the data field stays null.
        return success(null);
    }

    /**
     * 成功，带数据
     */
    public static <T> BaseResponse<T> success(T data) {
        // A new object on each call, so replies never share state.
        BaseResponse<T> response = new BaseResponse<>();
        response.setCode(200);
        response.setMsg("success");
        response.setData(data);
        return response;
    }
}
