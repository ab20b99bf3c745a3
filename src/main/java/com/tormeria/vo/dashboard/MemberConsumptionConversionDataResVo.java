package com.tormeria.vo.dashboard;

import lombok.Data;

/**
 * 会员消费转化率日指标
 */
@Data
public class MemberConsumptionConversionDataResVo {
    /**
     * 本月创建会员数
     */
    private String membersCreated;

    /**
     * 本月活跃会员数
     */
    private String activeMembers;

    /**
     * 本月消费2次及以上会员数
     */
    private String membersWithTwoOrMoreOrders;

    /**
     * 本月创建会员总数
     */
    private String totalMembersCreated;
}
