/*
 * Bundles a list of PortraitRmfDto rows with recency, frequency and monetary averages, which are
 * held as strings rather than numbers.
 */
package com.tormeria.vo.portrait;

import com.tormeria.dto.portrait.PortraitRmfDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PortraitRmfVo {
    private List<PortraitRmfDto> portraitRmfDtos;

    private String recencyAvg;

    private String frequencyAvg;

    private String monetaryAvg;
}
