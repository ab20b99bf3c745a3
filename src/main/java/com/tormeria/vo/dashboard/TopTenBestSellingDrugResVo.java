/*
 * Holds one product's name and code with its sold quantity, which is kept as a string.
 */
package com.tormeria.vo.dashboard;

import lombok.Data;

@Data
public class TopTenBestSellingDrugResVo {

    private String productName;
    private String productCode;
    private String totalQuantitySold;
}
