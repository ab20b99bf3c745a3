/*
 * Lombok data holder that pairs a list of medical insurance rows with a total count and two summed
 * amounts kept as strings.
 */
package com.tormeria.vo.medicalInsurance;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MedicalInsuranceVo {




    private List<MedicalInsuranceListVo> list;


    private  Integer     total;

    @ApiModelProperty("总消费金额")
    private  String     totalConsumerAmount;

    @ApiModelProperty("总统筹支付金额")
    private  String      totalCoordinatedPay;
}
