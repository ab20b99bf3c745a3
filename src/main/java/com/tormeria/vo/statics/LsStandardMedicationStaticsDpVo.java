/*
 * Holds the headline figures for the standard-medication statistics view: seven metrics for the
 * current period, then the same seven as period-over-period values (fields prefixed hb) and as
 * year-over-year values (prefixed tb), according to their labels. Lombok adds only getters and
 * setters, and the class declares no constructor, so the implicit no-argument one builds an
 * instance with every field null.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 标准用药--dp视图
 * </p>
 *
 */

@Getter
@Setter
public class LsStandardMedicationStaticsDpVo {
    /**
     * Counts each patient once, according to its label, however many purchases they made.
     */
    @ApiModelProperty(value = "当期购药总人数(去重)")
    private String peopleNum;

    @ApiModelProperty(value = "人均购药数量")
    private String avgBuyNum;

    @ApiModelProperty(value = "当期规范用药人数")
    private String standardMedicationNum;

    @ApiModelProperty(value = "当期不规范用药人数")
    private String noStandardMedicationNum;

    /**
     * Kept as text, so its rounding and format are set by whatever code fills it.
     */
    @ApiModelProperty(value = "规范用药率")
    private String standardMedicationRate;

    /**
     * Both thresholds are strictly greater than, according to the labels, so a patient who bought
     * exactly 12 counts in neither.
     */
    @ApiModelProperty(value = "购药数量大于12的人数")
    private String greaterThanTwelve;

    @ApiModelProperty(value = "购药数量大于15的人数")
    private String greaterThanFifteen;


    @ApiModelProperty(value = "当期购药总人数(去重)-环比")
    private String hbPeopleNum;

    @ApiModelProperty(value = "人均购药数量-环比")
    private String hbAvgBuyNum;

    @ApiModelProperty(value = "当期规范用药人数-环比")
    private String hbStandardMedicationNum;

    @ApiModelProperty(value = "当期不规范用药人数-环比")
    private String hbNoStandardMedicationNum;

    @ApiModelProperty(value = "规范用药率-环比")
    private String hbStandardMedicationRate;

    @ApiModelProperty(value = "购药数量大于12的人数-环比")
    private String hbGreaterThanTwelve;

    @ApiModelProperty(value = "购药数量大于15的人数-环比")
    private String hbGreaterThanFifteen;


    @ApiModelProperty(value = "当期购药总人数(去重)-同比")
    private String tbPeopleNum;

    @ApiModelProperty(value = "人均购药数量-同比")
    private String tbAvgBuyNum;

    @ApiModelProperty(value = "当期规范用药人数-同比")
    private String tbStandardMedicationNum;

    @ApiModelProperty(value = "当期不规范用药人数-同比")
    private String tbNoStandardMedicationNum;

    @ApiModelProperty(value = "规范用药率-同比")
    private String tbStandardMedicationRate;

    @ApiModelProperty(value = "购药数量大于12的人数-同比")
    private String tbGreaterThanTwelve;

    @ApiModelProperty(value = "购药数量大于15的人数-同比")
    private String tbGreaterThanFifteen;
}
