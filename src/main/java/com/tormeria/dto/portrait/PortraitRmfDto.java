/*
 * Holds per-patient, per-store order figures (count, amount, last time and their Per values), all
 * as strings, with Lombok-generated accessors and constructors.
 */
package com.tormeria.dto.portrait;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PortraitRmfDto {

    private String frequencyCount;

    private String orderAmount;

    private String orderAmountPer;

    private String lastTime;

    private String patientId;

    private String storeId;

    private String lastTimePer;
}
