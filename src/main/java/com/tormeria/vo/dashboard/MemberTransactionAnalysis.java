/*
 * Holds one set of dashboard figures on members and their purchases: new members per store, new
 * consumer share, visits and spend per member, repurchase rate, order value, members per store,
 * and lost and active member counts. Counts, averages and amounts are BigDecimal, while every
 * comparison field and most shares are plain Strings.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

/**
 * With no other constructor, Lombok's empty constructor and Data setters are the only way to fill
 * it, so any field left unset stays null.
 */
@NoArgsConstructor
@Data
public class MemberTransactionAnalysis {

    //本月平均每店新增会员
    private BigDecimal avgNewMembersPerStoreThisMonth;
    //本月平均每店新增会员环比
    private String avgNewMembersPerStoreThisMonthHb;
    //本月新增消费者占比
    private String  newConsumerPercentageThisMonth;
    //本月新增消费者占比环比
    private String  newConsumerPercentageThisMonthHb;
    //本月平均每会员消费次数
    private BigDecimal avgTransactionsPerMemberThisMonth;
    //本月平均每会员消费次数环比
    private String avgTransactionsPerMemberThisMonthHb;
    //本月平均每会员消费金额
    private BigDecimal avgSalesPerMemberThisMonth;
    //本月平均每会员消费金额环比
    private String avgSalesPerMemberThisMonthHb;
    //复购率
    private BigDecimal repurchaseRate;
    //复购率同比
    private String repurchaseRateTb;
    //客单价
    private BigDecimal averageOrderValue;
    //客单价同比
    private String averageOrderValueTb;
    //每店平均会员数
    private BigDecimal avgMembersPerStore;
    //每店平均会员数同比
    private String avgMembersPerStoreTb;
    //今年平均每店消费人数
    private BigDecimal avgConsumersPerStoreThisYear;
    //今年平均每店消费人数同比
    private String avgConsumersPerStoreThisYearTb;
    //流失会员数
    private BigDecimal lostMembers;
    //流失会员数占比
    private String lostMemberRate;
    //活跃会员数
    private BigDecimal activeMembers;
    //活跃会员数占比
    private String activeMemberRate;
    //流失会员数占比同比
    private String lostMemberRateTb;
    //活跃会员数占比同比
    private String activeMemberRateTb;
}
