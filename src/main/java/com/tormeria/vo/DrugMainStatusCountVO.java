/*
 * Carries the user id for which pending prescriptions are counted.
 */
package com.tormeria.vo;

import lombok.Data;

/**
 * 待操作处方数量查询条件
 */
@Data
public class DrugMainStatusCountVO {

    private String userId;
}
