/*
 * Carries the figures for one program index view: counts of new patients, prescriptions,
 * chronic-disease and outpatient-pooling enrolments, health checks and follow-up visits, all held
 * as strings, plus the patient ids behind two enrolment counts. Lombok @Data supplies accessors,
 * equals, hashCode and toString, so the class holds no logic.
 */
package com.tormeria.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ProgramIndexStatisticsDTO {


    @ApiModelProperty(value = "新增患者人数")
    private String newPatientCount;

    @ApiModelProperty(value = "录入处方数")
    private String newPresCount;

    @ApiModelProperty(value = "完善DTP药历人数")
    private String patientMedicineCount;

    @ApiModelProperty(value = "慢病建档患者人数")
    private String patientMedicalArchivesCount;
    /**
     * Nothing here ties this list's size to the count string above, so callers must fill both.
     */
    @ApiModelProperty(value = "慢病建档患者id")
    private List<String> patientMedicalArchivesIds;

    @ApiModelProperty(value = "门诊统筹建档人数")
    private String patientMztcCount;
    @ApiModelProperty(value = "门诊统筹建档患者id")
    private List<String> patientMztcIds;

    @ApiModelProperty(value = "健康检测次数")
    private String checkCount;

    @ApiModelProperty(value = "检测异常次数")
    private String checkAnomalyCount;

    @ApiModelProperty(value = "慢病回访次数")
    private String chronicVisitCount;

    @ApiModelProperty(value = "慢病回访完成数")
    private String chronicVisitDoneCount;

    @ApiModelProperty(value = "DTP用药回访次数")
    private String dtpMedicineVisitCount;

    @ApiModelProperty(value = "DTP用药回访完成数")
    private String dtpMedicineVisitDoneCount;
}
