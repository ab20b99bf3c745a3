/*
 * Holds one row of patient drug-purchase statistics: the chain and store, the patient, the
 * product, purchase history, reasons for not repurchasing and a set of adverse-reaction fields.
 * Lombok generates the accessors, equals, hashCode, toString and both constructors, and every
 * field is a String, so nothing here parses or checks values.
 */
package com.tormeria.vo.statics;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its parameters in field declaration order; since every parameter
 * is a String, reordering or inserting fields still compiles but sends positional arguments into
 * the wrong fields.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PatientOrderStaticsDto {

    @ApiModelProperty("连锁")
    private String brandName;

    /**
     * This field and the next carry no Swagger description, unlike the others.
     */
    private String orderSeq;

    private String adverseReactions;

    @ApiModelProperty("销售门店")
    private String storeName;

    @ApiModelProperty("门店编码")
    private String storeCode;

    @ApiModelProperty("会员电话")
    private String patientPhone;

    @ApiModelProperty("会员姓名")
    private String patientName;

    @ApiModelProperty("通用名")
    private String productName;

    @ApiModelProperty("药品编码")
    private String productCode;

    @ApiModelProperty("适应症")
    private String indication;

    /**
     * Times are plain strings in whatever format the producer supplies, so compareTo orders them
     * by characters, not by time, unless they are parsed first.
     */
    @ApiModelProperty("会员第一次门店购药时间")
    private String firstBuyDrugTime;

    @ApiModelProperty("会员最近一次门店购药时间")
    private String lastBuyDrugTime;

    /**
     * Box counts are strings too and must be parsed before any arithmetic.
     */
    @ApiModelProperty("会员最近一次门店购药盒数")
    private String lastBuyDrugCount;

    @ApiModelProperty("会员倒数第二次门店购药时间")
    private String lastSecondBuyTime;

    @ApiModelProperty("会员倒数第二次门店购药盒数")
    private String lastSecondBuyDrugCount;

    @ApiModelProperty("本月未复购原因")
    private String noBuyDrugReason;

    @ApiModelProperty("延迟用药原因")
    private String delayUsedDrugReason;

    @ApiModelProperty("是否有不良反应症状")
    private String isAdverseReactions;

    /**
     * These flags are Strings, not booleans, so Lombok keeps the prefix: the getter is
     * getIsDiarrhea, and bean-based serializers name the property isDiarrhea.
     */
    @ApiModelProperty("腹泻")
    private String isDiarrhea;

    @ApiModelProperty("皮疹（痤疮皮疹）")
    private String isRash;

    @ApiModelProperty("皮肤干燥")
    private String isDrySkin;

    @ApiModelProperty("皮肤瘙痒")
    private String isPruritus;

    @ApiModelProperty("甲沟炎")
    private String isParonychia;

    @ApiModelProperty("口腔黏膜炎")
    private String isOralMucositis;

    @ApiModelProperty("肺部相关症状（咳嗽、呼吸困难）")
    private String isPulmonary;

    @ApiModelProperty("发热")
    private String isHeating;

    @ApiModelProperty("间质性肺炎")
    private String isInterstitialPneumonia;

    @ApiModelProperty("白细胞减少")
    private String isLeukopenia;

    @ApiModelProperty("血小板减少")
    private String isThrombocytopenia;

    @ApiModelProperty("中性粒细胞减少")
    private String isNeutropenia;

    @ApiModelProperty("淋巴细胞减少")
    private String isLymphopenia;

    @ApiModelProperty("恶心呕吐")
    private String isRetch;

    @ApiModelProperty("贫血")
    private String isAnemia;

    @ApiModelProperty("疲乏")
    private String isFatigue;

    @ApiModelProperty("脱发")
    private String isHairLoss;

    @ApiModelProperty("左心室功能障碍")
    private String isLevf;

    @ApiModelProperty("肺部不良反应")
    private String isApr;

    @ApiModelProperty("规范用药选择")
    private String standardMedicalSelect;

    @ApiModelProperty("水肿")
    private String isEdema;

    @ApiModelProperty("过敏")
    private String isAllergy;

    /**
     * As the last declared field, this is the final all-args constructor parameter.
     */
    @ApiModelProperty("便秘")
    private String isAstriction;
}
