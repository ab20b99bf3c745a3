/*
 * Holds prescription query filters as plain strings; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.tormeria.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class QueryPrescriptionVo {


    @ApiModelProperty("是否有处方 1是 2 否 传数字")
    private String hasPrescription;

    /**
     * Multi-select filters arrive as one comma-separated string, such as 9110,9111; nothing here
     * splits them.
     */
    @ApiModelProperty("就诊医生 多选 9110,9111 多个,分割")
    private String visitingDoctor;

    @ApiModelProperty("就诊医院 多选 12,513")
    private String visitingHospital;


    @ApiModelProperty("就诊科室 多选 1,2")
    private String visitingDepartment;

    @ApiModelProperty("药品信息 多选 100014,1000280")
    private String drugInformation;



}
