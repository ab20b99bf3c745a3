/*
 * Describes a prescription status change for a store and pharmacy, pairing the old and new status
 * codes with the new row data.
 */
package com.tormeria.vo;

import com.tormeria.dto.GetMainListByManageResponseDto;
import lombok.Data;

@Data
public class UpdateIntegrateMainStatusVO {

    /** 处方id **/
    private String drugPrescriptionId;
    /** 门店id **/
    private String storeId;
    /** 药房id **/
    private String pharmaceuticalCompanyId;
    /** 处方旧的状态 **/
    private Integer remarkTypeOld;
    /** 处方新的状态 **/
    private Integer remarkTypeNew;

    /** 处方新的状态内容数据 **/
    private GetMainListByManageResponseDto newValue;
}
