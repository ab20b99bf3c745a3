/*
 * Holds one sub record with the same six insured-person fields that the list row also carries, all
 * as String, and is nested in that row's sub-record list.
 */
package com.tormeria.vo.medicalInsurance;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MedicalInsuranceSubVo {

    @ApiModelProperty(value = "参保人员编号")
    private String memberNo;
    @ApiModelProperty(value = "参保人员信息")
    private String memberName;
    @ApiModelProperty(value = "身份证号")
    private String idCardNo;
    @ApiModelProperty(value = "统筹基金支付总额")
    private String coordinatedPay;
    @ApiModelProperty(value = "医疗类别")
    private String medicalType;
    @ApiModelProperty(value = "人员类别")
    private String memberType;

}
