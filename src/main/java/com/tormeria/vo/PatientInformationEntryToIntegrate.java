/*
 * Bundles store and company ids, a patient type and a PatientInfoDTO value.
 */
package com.tormeria.vo;

import com.tormeria.dto.PatientInfoDTO;

import lombok.Data;

@Data
public class PatientInformationEntryToIntegrate {
    private String storeId;
    private String pharmaceuticalCompanyId;
    private PatientInfoDTO newValue;
    private Integer patientType;
}
