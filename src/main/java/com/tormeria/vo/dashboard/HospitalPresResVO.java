/*
 * Describes one hospital's prescription count in the prescription-source ranking; Lombok @Data
 * generates the accessors.
 */
package com.tormeria.vo.dashboard;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 处方来源
 */
@Data
public class HospitalPresResVO {
    /**
     * The rank is carried as its own field rather than taken from list order.
     */
    @ApiModelProperty("排名")
    private Integer rank;
    /**
     * 医院名称
     */
    @ApiModelProperty("医院名称")
    private String hospitalName;
    /**
     * 处方量
     */
    @ApiModelProperty("处方量")
    private Integer presCount;
}
