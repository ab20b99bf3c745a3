/*
 * Analysis filter holding drug codes, store codes and an integer type.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

@Data
public class DtoAnalysisReqVo {

    /** 药品编码 */
    private String drugCodes;

    /** 门店编码 */
    private String storeCodes;

    private Integer type;


}
