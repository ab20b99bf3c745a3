/*
 * Carries one patient's row of standard-medication statistics: contact and demographic details,
 * the store and staff member tied to the patient's record, and purchase figures for the current
 * period. All fifteen fields are Strings, so ages, times and counts arrive already formatted, and
 * nothing here parses or checks them. The accessors are plain reads and writes with no defaults,
 * so any field that is never set stays null.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;

/**
 * 标准用药患者统计Dto
 *
 */
public class LsStandardMedicationPatientStaticsDto {

    /**
     * The Swagger labels describe each field in the API documentation and do not change the stored
     * value.
     */
    @ApiModelProperty(value = "患者电话")
    private String patientPhone;

    @ApiModelProperty(value = "患者姓名")
    private String patientName;

    @ApiModelProperty(value = "性别")
    private String sex;

    @ApiModelProperty(value = "年龄")
    private String age;

    @ApiModelProperty(value = "生日")
    private String birthday;

    /**
     * The store where the record was created and the store the patient belongs to are kept apart,
     * so the two can name different stores.
     */
    @ApiModelProperty(value = "建档门店")
    private String recordStore;

    @ApiModelProperty(value = "所属门店")
    private String belongStore;

    @ApiModelProperty(value = "建档人")
    private String archivist;

    @ApiModelProperty(value = "建档时间")
    private String archivistTime;

    /**
     * Total quantity bought within the queried period; it is kept as text, so a caller that sums
     * it must parse it first.
     */
    @ApiModelProperty(value = "当期购药总量")
    private String buyDrugNum;

    /**
     * Unlike the purchase fields around it, its label does not limit this time to the current
     * period.
     */
    @ApiModelProperty(value = "第一次门店购药时间")
    private String firstBuyDrugTime;

    /**
     * This time and the count below describe the same purchase, the most recent one in the period;
     * the next pair does the same for the purchase before it.
     */
    @ApiModelProperty(value = "当期最近一次门店购药时间")
    private String lastBuyDrugTime;

    @ApiModelProperty(value = "当期最近一次门店购药数")
    private String lastBuyDrugCount;

    @ApiModelProperty(value = "当期倒数第二次门店购药时间")
    private String lastSecondBuyTime;

    @ApiModelProperty(value = "当期倒数第二次门店购药数")
    private String lastSecondBuyDrugCount;

    /**
     * Getters return the stored reference as it is, including null.
     */
    public String getPatientPhone() {
        return patientPhone;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getRecordStore() {
        return recordStore;
    }

    public String getBelongStore() {
        return belongStore;
    }

    public String getArchivist() {
        return archivist;
    }

    public String getArchivistTime() {
        return archivistTime;
    }

    public String getBuyDrugNum() {
        return buyDrugNum;
    }

    public String getFirstBuyDrugTime() {
        return firstBuyDrugTime;
    }

    public String getLastBuyDrugTime() {
        return lastBuyDrugTime;
    }

    public String getLastBuyDrugCount() {
        return lastBuyDrugCount;
    }

    public String getLastSecondBuyTime() {
        return lastSecondBuyTime;
    }

    public String getLastSecondBuyDrugCount() {
        return lastSecondBuyDrugCount;
    }

    /**
     * Setters assign without validation or trimming, so an empty string and null stay distinct.
     */
    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setRecordStore(String recordStore) {
        this.recordStore = recordStore;
    }

    public void setBelongStore(String belongStore) {
        this.belongStore = belongStore;
    }

    public void setArchivist(String archivist) {
        this.archivist = archivist;
    }

    public void setArchivistTime(String archivistTime) {
        this.archivistTime = archivistTime;
    }

    public void setBuyDrugNum(String buyDrugNum) {
        this.buyDrugNum = buyDrugNum;
    }

    public void setFirstBuyDrugTime(String firstBuyDrugTime) {
        this.firstBuyDrugTime = firstBuyDrugTime;
    }

    public void setLastBuyDrugTime(String lastBuyDrugTime) {
        this.lastBuyDrugTime = lastBuyDrugTime;
    }

    public void setLastBuyDrugCount(String lastBuyDrugCount) {
        this.lastBuyDrugCount = lastBuyDrugCount;
    }

    public void setLastSecondBuyTime(String lastSecondBuyTime) {
        this.lastSecondBuyTime = lastSecondBuyTime;
    }

    public void setLastSecondBuyDrugCount(String lastSecondBuyDrugCount) {
        this.lastSecondBuyDrugCount = lastSecondBuyDrugCount;
    }
}
