package com.tormeria.dto.portrait;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * creatTime holds the patient's creation month as yyyy-MM text.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemberPatientDto {

    private String patientId;

    private String storeId;

    private String creatTime;
}
