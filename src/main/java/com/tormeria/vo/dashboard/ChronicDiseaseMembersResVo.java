/*
 * Chronic-disease member figures; total, new-this-month count and growth rate are all
 * Lombok-accessed strings.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

@Data
public class ChronicDiseaseMembersResVo {
    /** 慢病会员累计会员数 */
    private String cumulativeChronicDiseaseMembers;
    /** 本月新增会员 */
    private String newMembersThisMonth;
    /** 慢病患者环比增长率 */
    private String monthOnMonthGrowthRate;
}
