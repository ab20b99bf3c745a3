/*
 * Carries a prescription status and a company id, with Lombok accessors.
 */
package com.tormeria.vo;

import lombok.Data;

@Data
public class DelMainListByStatusVO {
    /** 处方状态 */
    private String mainStatus;
    /** 药企id */
    private String pharmaceuticalCompanyId;
}
