/*
 * Query parameters for the standard-medication statistics: paging, a required purchase time
 * window, and optional store and drug filters. Lombok generates accessors, both constructors,
 * toString, and equals/hashCode over every field.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

import javax.validation.constraints.NotEmpty;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class LsStandardMedicationStaticsQo {

    private String userId;
    @ApiModelProperty(value = "开始页")
    private Integer pageIndex;

    @ApiModelProperty(value = "页大小")
    private Integer pageSize;

    private Boolean isPage;

    @NotEmpty
    @ApiModelProperty(value = "购药开始时间")
    private String buyDrugStartTime;

    @NotEmpty
    @ApiModelProperty(value = "购药结束时间")
    private String buyDrugEndTime;

    @ApiModelProperty(value = "所属门店ids")
    private List<String> storeIds;

    @ApiModelProperty(value = "购买药品ids")
    private List<String> drugIds;

    @ApiModelProperty(value = "购买药品codes")
    private List<String> drugCodes;

    /**
     * This is a plain String with no validation.
     */
    private String staticFlag;

    private String daysRange;
}
