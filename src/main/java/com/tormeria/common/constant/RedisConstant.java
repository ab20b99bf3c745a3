package com.tormeria.common.constant;

/**
 * redis常量
 */
public class RedisConstant {

    /**
     * 医院准入审核患者信息，校验该患者是否存在，有则保存对应的案件id
     */
    public static final String MAIN_STATUS_REDIS_KEY_ID = "INTEGRATE_MAIN_STATUS_PRESID:";

    /**
     * 医院准入审核患者信息前，校验该患者通过哪种方式新增的（H新增、S新增），对应k-v “INTEGRATE_MAIN_STATUS_STATUS:" + 案件id : 1
     */
    public static final String MAIN_STATUS_REDIS_KEY_STATUS = "INTEGRATE_MAIN_STATUS_STATUS:";

    /**
     * 案件方查询结果后，清空医院准入审核患者cache，k-v ”INTEGRATE_MAIN_STATUS_STATUS_AFTER:案件id : 1“
     */
    public static final String MAIN_STATUS_REDIS_KEY_STATUS_AFTER = "INTEGRATE_MAIN_STATUS_STATUS_AFTER:";

    /**
     * 新增重点患者， list ”INTEGRATE_MAIN_STATUS_NEW_LIST:key“
     */
    public static final String MAIN_STATUS_REDIS_KEY_NEW_LIST = "INTEGRATE_MAIN_STATUS_NEW_LIST";

    /**
     * 删除重点患者， list ”INTEGRATE_MAIN_STATUS_DEL_LIST:key“
     */
    public static final String MAIN_STATUS_REDIS_KEY_DEL_LIST = "INTEGRATE_MAIN_STATUS_DEL_LIST";

    /**
     * 完成的药品参保方案数 缓存，值为接口入参合并 key
     */
    public static final String DRUG_MAIN_STATUS_COUNT_PREFIX = "patient_getDrugMainStatusCount_cache:";

    /**
     * 药品参保方案统计表 查询缓存
     */
    public static final String DRUG_MAIN_LIST_PREFIX = "patient_getDrugMainList_cache:";

    /**
     * 用户关联保障方，新增审核，将用户信息放入cache
     */
    public static final String PATIENT_REDIS_KEY_NEW_LIST = "INTEGRATE_PATIENT_NEW_LIST";

    /**
     * 用户关联保障方，新增/修改 申请，将用户信息放入cache
     */
    public static final String PATIENT_SPLIT_REDIS_KEY_NEW_LIST = "INTEGRATE_PATIENT_SPILT_NEW_LIST";

    /**
     * 缓存时间15分钟
     */
    public static final long REDIS_CACHE_TIME = 15 * 60;

    /**
     * 药品参保方案查询缓存数，大于这个量才进行redis缓存控制
     */
    public static final int DRUG_MAIN_CACHE_LIST_LENGTH = 100;

    /**
     * 项目概况 查询缓存
     */
    public static final String PROGRAM_INDEX_STATISTICS_PREFIX = "patient_programIndexStatistics_cache:";

    /**
     * 缓存时间1天
     */
    public static final long PROGRAM_INDEX_STATISTICS_CACHE_TIME = 24*60*60;
}
