/*
 * Holds patient and order counts for a dashboard response; Lombok @Data generates the accessors,
 * and the Swagger annotations label each field in the API docs.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class PatientDataResVo {

    @ApiModelProperty(value = "累计服务患者数")
    private Integer servicePatients;

    @ApiModelProperty(value = "本月订单总数")
    private Integer monthsOrders;

    @ApiModelProperty(value = "本月服务患者数")
    private Integer monthsServicePatients;

    /**
     * Kept as an Integer, so this ratio has no fractional part.
     */
    @ApiModelProperty(value = "服务患者数环比")
    private Integer servicePatientsRatio;

    @ApiModelProperty(value = "本月新增患者数")
    private Integer monthsNewPatients;

    @ApiModelProperty(value = "新增患者数环比")
    private Integer newPatientsRatio;

    @ApiModelProperty(value = "本月新增患者数占本月服务量")
    private Integer newPatientsServiceRatio;
}
