/*
 * Member query conditions held as Lombok data fields; the amount is text, and no type code is
 * validated here.
 */
package com.tormeria.dto.portrait;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MemberQueryConditionQo {

    private String consumerAmount;

    private Integer consumerAmountType;

    private Integer consumerFrequency;

    private Integer consumerRangTime;

    private Integer consumerRangTimeType;

    private String otherCondition;

}
