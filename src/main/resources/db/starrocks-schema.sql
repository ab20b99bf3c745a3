-- StarRocks database schema: the ps_* tables and the *_mv views that the starrocks/ queries read,
-- in plain MySQL/MariaDB SQL (tested on MariaDB 10.11). Runs inside a database created with
-- utf8mb4 / utf8mb4_bin. Idempotent; no data.
SET NAMES utf8mb4 COLLATE utf8mb4_bin;

CREATE TABLE IF NOT EXISTS ps_account_info (
    id VARCHAR(64) PRIMARY KEY,
    empl_no VARCHAR(64),
    login_name VARCHAR(64),
    status INT,
    store_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ps_backlist_emp (
    id VARCHAR(64) PRIMARY KEY,
    create_person_id VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    remark VARCHAR(1024),
    service_type INT,
    status INT
);
CREATE TABLE IF NOT EXISTS ps_chronic_disease_template (
    id BIGINT PRIMARY KEY,
    is_select INT,
    `name` VARCHAR(255),
    parent_id BIGINT,
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_currency_diagnosis (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_drugs_healthy (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_evaluation (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_experience (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_followup (
    adverse_reactions_reason VARCHAR(1024),
    adverse_reactions_select VARCHAR(1024),
    create_person VARCHAR(64),
    create_time DATETIME,
    delay_used_drug_reason VARCHAR(1024),
    delay_used_drug_str VARCHAR(1024),
    follow_task_id VARCHAR(64),
    indication VARCHAR(255),
    no_buy_drug_reason VARCHAR(1024),
    no_buy_drug_select VARCHAR(255),
    patient_id VARCHAR(64),
    standard_medical_select VARCHAR(1024),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_images (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_stage (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_treatment (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_condition_tumour_diagnosis (
    create_person VARCHAR(64),
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_coupon_patient_reg (
    coupon_reg_status INT,
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_drug_item (
    id VARCHAR(64) PRIMARY KEY,
    drug_category VARCHAR(255),
    drug_spec VARCHAR(255),
    is_chronic_disease INT,
    manufacturer VARCHAR(255),
    product_code VARCHAR(64),
    product_name VARCHAR(255),
    special_new_type INT,
    status INT
);
CREATE TABLE IF NOT EXISTS ps_drug_order (
    id VARCHAR(64) PRIMARY KEY,
    coordinated_pay DECIMAL(20,4),
    create_time DATETIME,
    gross_profit DECIMAL(20,4),
    id_card_no VARCHAR(64),
    medical_type VARCHAR(255),
    member_name VARCHAR(255),
    member_no VARCHAR(64),
    member_type VARCHAR(64),
    order_amount DECIMAL(20,4),
    order_seq VARCHAR(64),
    patient_id VARCHAR(64),
    patient_split_id VARCHAR(64),
    pay_amount DECIMAL(20,4),
    pay_time DATETIME,
    pres_channel_name VARCHAR(255),
    pres_channel_order_id VARCHAR(64),
    status INT,
    store_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ps_drug_prescription (
    id VARCHAR(64) PRIMARY KEY,
    create_person VARCHAR(64),
    create_time DATETIME,
    department_id BIGINT,
    doctor_id BIGINT,
    hospital_id BIGINT,
    main_status INT,
    order_id VARCHAR(64),
    patient_id VARCHAR(64),
    patient_phone VARCHAR(64),
    patient_sex INT,
    pres_hospital_name VARCHAR(255),
    prescription_input_time DATETIME,
    status INT,
    store_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ps_drug_prescription_detail (
    amount DECIMAL(20,4),
    drug_id VARCHAR(64),
    drug_name VARCHAR(255),
    main_id VARCHAR(64),
    order_id VARCHAR(64),
    status INT,
    store_id VARCHAR(64),
    total_price DECIMAL(20,4)
);
CREATE TABLE IF NOT EXISTS ps_group_drug_link (
    drug_item_id VARCHAR(64),
    group_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_group_management (
    id VARCHAR(64) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS ps_icd_item (
    id VARCHAR(64) PRIMARY KEY,
    icd_code VARCHAR(64),
    icd_name VARCHAR(255),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_member_label_reg (
    label_id VARCHAR(64),
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_patient_az_statistics (
    buy_time DATETIME,
    drug_id VARCHAR(64),
    patient_id VARCHAR(64),
    store_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ps_patient_disease_parameter (
    disease_id BIGINT,
    disease_option_id BIGINT,
    first_record_person VARCHAR(64),
    first_record_time DATETIME,
    patient_id VARCHAR(64),
    status INT,
    submit_value VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS ps_patient_follow_task (
    id VARCHAR(64) PRIMARY KEY,
    build_type INT,
    create_time DATETIME,
    drug_id VARCHAR(64),
    follow_status INT,
    other VARCHAR(1024),
    patient_id VARCHAR(64),
    status INT,
    store_id VARCHAR(64),
    update_time DATETIME,
    visit_completetime DATETIME,
    visit_person VARCHAR(64),
    visit_starttime DATETIME
);
CREATE TABLE IF NOT EXISTS ps_patient_health_records (
    archives_create_person VARCHAR(64),
    archives_create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_patient_icd_reg (
    icd_id VARCHAR(64),
    patient_id VARCHAR(64),
    patient_type INT,
    status INT
);
CREATE TABLE IF NOT EXISTS ps_patient_info (
    id VARCHAR(64) PRIMARY KEY,
    archives_create_person VARCHAR(64),
    archives_create_time DATETIME,
    create_time DATETIME,
    detail_address VARCHAR(1024),
    medical_type VARCHAR(255),
    member_level VARCHAR(64),
    member_value VARCHAR(64),
    patient_birthday DATE,
    patient_card_type VARCHAR(64),
    patient_currency_create_person VARCHAR(255),
    patient_currency_update_time DATETIME,
    patient_head_portrait VARCHAR(1024),
    patient_id_card VARCHAR(64),
    patient_medicine INT,
    patient_medicine_currency INT,
    patient_medicine_tumour INT,
    patient_member_no VARCHAR(64),
    patient_name VARCHAR(255),
    patient_phone VARCHAR(64),
    patient_sex INT,
    patient_tumour_create_person VARCHAR(255),
    patient_tumour_update_time DATETIME,
    patient_type VARCHAR(64),
    source_channel_name VARCHAR(255),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_patient_medical_insurance (
    archives_create_person VARCHAR(64),
    archives_create_time DATETIME,
    create_time DATETIME,
    patient_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_patient_org (
    id VARCHAR(64) PRIMARY KEY,
    `level` INT,
    org_id VARCHAR(255),
    org_name VARCHAR(255),
    pharmaceutical_company_id VARCHAR(64),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_patient_org_store_reg (
    org_id VARCHAR(255),
    status INT,
    store_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ps_patient_split_info (
    id VARCHAR(64) PRIMARY KEY,
    archives_create_person VARCHAR(64),
    archives_create_time DATETIME,
    create_time DATETIME,
    detail_address VARCHAR(1024),
    is_common INT,
    is_dtp INT,
    medical_type VARCHAR(255),
    member_level VARCHAR(64),
    member_value VARCHAR(64),
    patient_birthday DATE,
    patient_card_type VARCHAR(64),
    patient_currency_create_person VARCHAR(255),
    patient_currency_update_time DATETIME,
    patient_head_portrait VARCHAR(1024),
    patient_id_card VARCHAR(64),
    patient_indication VARCHAR(255),
    patient_medicine INT,
    patient_medicine_currency INT,
    patient_medicine_tumour INT,
    patient_member_no VARCHAR(64),
    patient_name VARCHAR(255),
    patient_phone VARCHAR(64),
    patient_sex INT,
    patient_tumour_create_person VARCHAR(255),
    patient_tumour_update_time DATETIME,
    source_channel_name VARCHAR(255),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_patient_store (
    id VARCHAR(64) PRIMARY KEY,
    city VARCHAR(64),
    create_time DATETIME,
    district VARCHAR(64),
    pharmaceutical_company_id VARCHAR(64),
    province VARCHAR(64),
    status INT,
    store_code VARCHAR(64),
    store_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ps_patient_store_reg (
    create_time DATETIME,
    is_create_store INT,
    patient_id VARCHAR(64),
    patient_type INT,
    pharmaceutical_company_id VARCHAR(64),
    status INT,
    store_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ps_pharmaceutical_company (
    id VARCHAR(64) PRIMARY KEY,
    pharmaceutical_company_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ps_portrait_statics_info (
    id VARCHAR(64) PRIMARY KEY,
    create_time DATETIME,
    scene_type INT,
    status INT,
    store_id VARCHAR(64),
    tag_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ps_role_info (
    id VARCHAR(64) PRIMARY KEY,
    role_name VARCHAR(255),
    status INT
);
CREATE TABLE IF NOT EXISTS ps_sms_send_detail (
    phone_num VARCHAR(64),
    report_time DATETIME
);
CREATE TABLE IF NOT EXISTS ps_threshold_patient_data (
    id VARCHAR(64) PRIMARY KEY,
    create_name VARCHAR(255),
    create_person VARCHAR(64),
    exception_flag INT,
    patient_id VARCHAR(64),
    quota_day DATETIME,
    status INT,
    store_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS ps_user_role_reg (
    role_id VARCHAR(64),
    status INT,
    user_id VARCHAR(64)
);

-- Users' data scope, read by the service. auth_type: 0 all data, 1 a pharmaceutical company, 2 its stores.
CREATE TABLE IF NOT EXISTS ps_user_data_auth (
    id VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(64),
    auth_type INT,
    pharmaceutical_company_id VARCHAR(64),
    store_id VARCHAR(64),
    status INT
);

-- ---------------------------------------------------------------------------------------------
-- Views. Written in plain MariaDB: MIN() for any_value(); GROUP_CONCAT(DISTINCT x SEPARATOR ',')
-- for array_join(reverse(array_distinct(array_agg(x))), ','); SUBSTRING_INDEX for split()[n].
-- ---------------------------------------------------------------------------------------------

-- The export query of StarRocksPatientUtils.getSqlDataV2 (exportFlag = true), one row per active
-- ps_patient_info, plus patientIndication, isDtp and isCommon, which ps_patient_info lacks (NULL).
CREATE OR REPLACE VIEW patient_manage_list_mv_v2 AS
SELECT
    ppati.id AS patientInfoId,
    MIN(ppati.archives_create_time) AS ppati_createTime,
    MIN(ppati.patient_name) AS patientName,
    MIN(ppati.patient_head_portrait) AS patientHeadPortrait,
    MIN(ppati.patient_phone) AS patientPhone,
    MIN(ppati.patient_member_no) AS patientMemberNo,
    MIN(ppati.patient_sex) AS patientSex,
    MIN(ppati.patient_id_card) AS patientIdCard,
    MIN(ppati.patient_birthday) AS patientBirthday,
    MIN(ppati.detail_address) AS detailAddress,
    MIN(pai.login_name) AS archivesCreatePerson,
    MIN(pai.empl_no) AS empNo,
    MIN(ppati.archives_create_person) AS createPerson,
    MIN(ppss.id) AS storeId,
    MIN(ppss.store_name) AS storeName,
    MIN(ppss.store_code) AS storeCode,
    MIN(ppati.patient_card_type) AS patientCardType,
    MIN(ppati.patient_type) AS patientType,
    MIN(ppati.member_level) AS memberLevel,
    MIN(ppati.member_value) AS memberValue,
    MIN(ppati.medical_type) AS medicalType,
    MIN(ppati.patient_medicine) AS patientMedicine,
    MIN(ppati.patient_medicine_currency) AS patientMedicineCurrency,
    MIN(ppati.patient_medicine_tumour) AS patientMedicineTumour,
    MIN(pdp.hospital_id) AS hospitalId,
    MIN(ppati.source_channel_name) AS patientSourceChanelName,
    MIN(pdp.department_id) AS departmentId,
    MIN(pdp.doctor_id) AS doctorId,
    MIN(ppsr.store_id) AS storeIdFilter,
    MIN(ppsr.pharmaceutical_company_id) AS pharmaceuticalCompanyId,
    GROUP_CONCAT(DISTINCT ppsr.store_id SEPARATOR ',') AS storeIdList,
    MIN(t1.login_name) AS archivesCreatePerson1,
    MIN(pphrec.first_record_time) AS archivesCreateTime,
    GROUP_CONCAT(DISTINCT pii.icd_code SEPARATOR ',') AS icdCode,
    GROUP_CONCAT(DISTINCT pii.icd_name SEPARATOR ',') AS icdName,
    GROUP_CONCAT(DISTINCT pps.store_name SEPARATOR ',') AS storeList1,
    GROUP_CONCAT(DISTINCT pps.store_code SEPARATOR ',') AS storeListCodes,
    GROUP_CONCAT(DISTINCT pdp.pres_hospital_name SEPARATOR ',') AS prescriptionList1,
    MIN(t1.store_id) AS archivesCreateStore,
    MIN(t1.empl_no) AS archivesCreatePersonNo,
    MIN(ppsss.store_code) AS archivesCreateStoreCode,
    MIN(ppsss.store_name) AS archivesCreateStoreName,
    MIN(ppati.patient_currency_update_time) AS archivesCurrencyUpdateTime,
    MIN(ppati.patient_currency_create_person) AS archivesCurrencyUpdatePerson,
    MIN(ppati.patient_tumour_update_time) AS archivesTumorUpdateTime,
    MIN(ppati.patient_tumour_create_person) AS archivesTumorUpdatePerson,
    MIN(t3.login_name) AS medicalInsurancePerson,
    MIN(t3.empl_no) AS medicalInsurancePersonNo,
    MIN(t2.store_name) AS medicalInsuranceStoreName,
    MIN(t2.store_code) AS medicalInsuranceStoreCode,
    MIN(ppmi.archives_create_time) AS medicalInsuranceTime,
    GREATEST(COALESCE(MIN(ppati.patient_currency_update_time), MIN(ppati.patient_tumour_update_time)),
             COALESCE(MIN(ppati.patient_tumour_update_time), MIN(ppati.patient_currency_update_time))) AS archivesAllUpdateTime,
    MIN(ppo.org_id) AS orgId,
    MIN(ppo.org_name) AS orgName,
    -- the person whose update is later; on a tie or no times the tumour person, then the other one
    SUBSTRING_INDEX(CASE WHEN MIN(ppati.patient_currency_update_time) > MIN(ppati.patient_tumour_update_time)
                           OR (MIN(ppati.patient_tumour_update_time) IS NULL AND MIN(ppati.patient_currency_update_time) IS NOT NULL)
                         THEN COALESCE(MIN(ppati.patient_currency_create_person), MIN(ppati.patient_tumour_create_person))
                         ELSE COALESCE(MIN(ppati.patient_tumour_create_person), MIN(ppati.patient_currency_create_person)) END,
                    '-', 1) AS archivesAllUpdatePerson,
    CAST(NULL AS CHAR(255)) AS patientIndication,
    CAST(NULL AS SIGNED) AS isDtp,
    CAST(NULL AS SIGNED) AS isCommon
FROM ps_patient_info ppati
    INNER JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppati.id AND ppsr.status = 1
    LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id
    LEFT JOIN ps_account_info pai ON pai.id = ppati.archives_create_person
    LEFT JOIN ps_patient_store_reg ppsrr ON ppsrr.patient_id = ppati.id AND ppsrr.is_create_store = 1
    LEFT JOIN ps_patient_store ppss ON ppss.id = ppsrr.store_id AND ppss.status = 1
    LEFT JOIN ps_patient_icd_reg ppir ON ppir.patient_id = ppati.id AND ppir.status = 1
    LEFT JOIN ps_icd_item pii ON pii.icd_code = ppir.icd_id AND pii.status = 1
    LEFT JOIN ps_patient_disease_parameter pphrec ON pphrec.patient_id = ppati.id AND pphrec.first_record_time IS NOT NULL
    LEFT JOIN ps_account_info t1 ON t1.id = pphrec.first_record_person AND t1.status = 1
    LEFT JOIN ps_patient_store ppsss ON ppsss.id = t1.store_id AND ppsss.status = 1
    LEFT JOIN ps_drug_prescription pdp ON pdp.patient_id = ppati.id AND pdp.status = 1
    LEFT JOIN ps_condition_tumour_diagnosis pctd ON pctd.patient_id = ppati.id AND pctd.status = 1
    LEFT JOIN ps_patient_medical_insurance ppmi ON ppmi.patient_id = ppati.id AND ppmi.status = 1
    LEFT JOIN ps_account_info t3 ON t3.id = ppmi.archives_create_person AND t3.status = 1
    LEFT JOIN ps_patient_store t2 ON t2.id = t3.store_id AND t2.status = 1
    LEFT JOIN ps_patient_org_store_reg pposr ON pposr.store_id = ppsr.store_id AND pposr.status = 1
    -- reverse(split(org_id, ','))[3]: the third element from the end, NULL when there are fewer
    LEFT JOIN ps_patient_org ppo ON ppo.id = CASE WHEN LENGTH(pposr.org_id) - LENGTH(REPLACE(pposr.org_id, ',', '')) >= 2
                                                  THEN SUBSTRING_INDEX(SUBSTRING_INDEX(pposr.org_id, ',', -3), ',', 1) END
                                AND ppo.status = 1
WHERE ppati.status = 1
GROUP BY ppati.id;

-- The export query of StarRocksPatientUtils.getSqlDataV3 (exportFlag = true), over
-- ps_patient_split_info, plus isDtp and isCommon.
CREATE OR REPLACE VIEW patient_split_manage_list_mv_v3 AS
SELECT
    ppati.id AS patientInfoId,
    MIN(ppati.archives_create_time) AS ppati_createTime,
    MIN(ppati.patient_name) AS patientName,
    MIN(ppati.patient_head_portrait) AS patientHeadPortrait,
    MIN(ppati.patient_phone) AS patientPhone,
    MIN(ppati.patient_member_no) AS patientMemberNo,
    MIN(ppati.patient_sex) AS patientSex,
    MIN(ppati.patient_id_card) AS patientIdCard,
    MIN(ppati.patient_birthday) AS patientBirthday,
    MIN(ppati.detail_address) AS detailAddress,
    MIN(pai.login_name) AS archivesCreatePerson,
    MIN(pai.empl_no) AS empNo,
    MIN(ppati.archives_create_person) AS createPerson,
    MIN(ppss.id) AS storeId,
    MIN(ppss.store_name) AS storeName,
    MIN(ppss.store_code) AS storeCode,
    MIN(ppati.patient_card_type) AS patientCardType,
    CASE WHEN MIN(ppati.is_dtp) = 0 AND MIN(ppati.is_common) = 1 THEN '普药患者'
         WHEN MIN(ppati.is_dtp) = 1 AND MIN(ppati.is_common) = 0 THEN 'DTP患者'
         WHEN MIN(ppati.is_dtp) = 1 AND MIN(ppati.is_common) = 1 THEN 'DTP患者;普药患者'
         ELSE '' END AS patientType,
    MIN(ppati.member_level) AS memberLevel,
    MIN(ppati.member_value) AS memberValue,
    MIN(ppati.medical_type) AS medicalType,
    MIN(ppati.patient_indication) AS patientIndication,
    MIN(ppati.patient_medicine) AS patientMedicine,
    MIN(ppati.patient_medicine_currency) AS patientMedicineCurrency,
    MIN(ppati.patient_medicine_tumour) AS patientMedicineTumour,
    MIN(pdp.hospital_id) AS hospitalId,
    MIN(ppati.source_channel_name) AS patientSourceChanelName,
    MIN(pdp.department_id) AS departmentId,
    MIN(pdp.doctor_id) AS doctorId,
    MIN(ppsr.store_id) AS storeIdFilter,
    MIN(ppo.org_id) AS orgId,
    MIN(ppo.org_name) AS orgName,
    MIN(ppsr.pharmaceutical_company_id) AS pharmaceuticalCompanyId,
    GROUP_CONCAT(DISTINCT ppsr.store_id SEPARATOR ',') AS storeIdList,
    MIN(t1.login_name) AS archivesCreatePerson1,
    MIN(pphrec.first_record_time) AS archivesCreateTime,
    GROUP_CONCAT(DISTINCT pii.icd_code SEPARATOR ',') AS icdCode,
    GROUP_CONCAT(DISTINCT pii.icd_name SEPARATOR ',') AS icdName,
    GROUP_CONCAT(DISTINCT pps.store_name SEPARATOR ',') AS storeList1,
    GROUP_CONCAT(DISTINCT pps.store_code SEPARATOR ',') AS storeListCodes,
    GROUP_CONCAT(DISTINCT pdp.pres_hospital_name SEPARATOR ',') AS prescriptionList1,
    MIN(t1.store_id) AS archivesCreateStore,
    MIN(t1.empl_no) AS archivesCreatePersonNo,
    MIN(ppsss.store_code) AS archivesCreateStoreCode,
    MIN(ppsss.store_name) AS archivesCreateStoreName,
    MIN(ppati.patient_currency_update_time) AS archivesCurrencyUpdateTime,
    MIN(ppati.patient_currency_create_person) AS archivesCurrencyUpdatePerson,
    MIN(ppati.patient_tumour_update_time) AS archivesTumorUpdateTime,
    MIN(ppati.patient_tumour_create_person) AS archivesTumorUpdatePerson,
    MIN(t3.login_name) AS medicalInsurancePerson,
    MIN(t3.empl_no) AS medicalInsurancePersonNo,
    MIN(t2.store_name) AS medicalInsuranceStoreName,
    MIN(t2.store_code) AS medicalInsuranceStoreCode,
    MIN(ppmi.archives_create_time) AS medicalInsuranceTime,
    GREATEST(COALESCE(MIN(ppati.patient_currency_update_time), MIN(ppati.patient_tumour_update_time)),
             COALESCE(MIN(ppati.patient_tumour_update_time), MIN(ppati.patient_currency_update_time))) AS archivesAllUpdateTime,
    SUBSTRING_INDEX(CASE WHEN MIN(ppati.patient_currency_update_time) > MIN(ppati.patient_tumour_update_time)
                           OR (MIN(ppati.patient_tumour_update_time) IS NULL AND MIN(ppati.patient_currency_update_time) IS NOT NULL)
                         THEN COALESCE(MIN(ppati.patient_currency_create_person), MIN(ppati.patient_tumour_create_person))
                         ELSE COALESCE(MIN(ppati.patient_tumour_create_person), MIN(ppati.patient_currency_create_person)) END,
                    '-', 1) AS archivesAllUpdatePerson,
    MIN(ppati.is_dtp) AS isDtp,
    MIN(ppati.is_common) AS isCommon
FROM ps_patient_split_info ppati
    INNER JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppati.id AND ppsr.status = 1
    LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id
    LEFT JOIN ps_account_info pai ON pai.id = ppati.archives_create_person
    LEFT JOIN ps_patient_store_reg ppsrr ON ppsrr.patient_id = ppati.id AND ppsrr.is_create_store = 1
    LEFT JOIN ps_patient_store ppss ON ppss.id = ppsrr.store_id AND ppss.status = 1
    LEFT JOIN ps_patient_icd_reg ppir ON ppir.patient_id = ppati.id AND ppir.status = 1
    LEFT JOIN ps_icd_item pii ON pii.icd_code = ppir.icd_id AND pii.status = 1
    LEFT JOIN ps_patient_disease_parameter pphrec ON pphrec.patient_id = ppati.id AND pphrec.first_record_time IS NOT NULL
    LEFT JOIN ps_account_info t1 ON t1.id = pphrec.first_record_person AND t1.status = 1
    LEFT JOIN ps_patient_store ppsss ON ppsss.id = t1.store_id AND ppsss.status = 1
    LEFT JOIN ps_drug_prescription pdp ON pdp.patient_id = ppati.id AND pdp.status = 1
    LEFT JOIN ps_condition_tumour_diagnosis pctd ON pctd.patient_id = ppati.id AND pctd.status = 1
    LEFT JOIN ps_patient_medical_insurance ppmi ON ppmi.patient_id = ppati.id AND ppmi.status = 1
    LEFT JOIN ps_account_info t3 ON t3.id = ppmi.archives_create_person AND t3.status = 1
    LEFT JOIN ps_patient_store t2 ON t2.id = t3.store_id AND t2.status = 1
    LEFT JOIN ps_patient_org_store_reg pposr ON pposr.store_id = ppsr.store_id AND pposr.status = 1
    LEFT JOIN ps_patient_org ppo ON ppo.id = CASE WHEN LENGTH(pposr.org_id) - LENGTH(REPLACE(pposr.org_id, ',', '')) >= 2
                                                  THEN SUBSTRING_INDEX(SUBSTRING_INDEX(pposr.org_id, ',', -3), ',', 1) END
                                AND ppo.status = 1
WHERE ppati.status = 1
GROUP BY ppati.id;

-- v1 patient list (StarRocksPatientUtils.getSqlData): the same rows as v2.
CREATE OR REPLACE VIEW patient_manage_list_mv AS
SELECT * FROM patient_manage_list_mv_v2;

-- The inner query of StarRocksStatisticsUtils.isSaleAmountCountCondition without its optional
-- filters: one row per active patient with paid-up orders.
CREATE OR REPLACE VIEW saleAssay_amount_mv AS
SELECT
    MIN(ppi.id) AS patientInfoId,
    MIN(ppi.patient_name) AS patientInfo,
    MIN(ppi.patient_phone) AS mobile,
    MIN(ppi.patient_member_no) AS patientNo,
    MIN(t3.icdNames) AS icd,
    MIN(pps.store_name) AS openStoreName,
    MIN(pps.store_code) AS openStoreCode,
    MIN(pai.login_name) AS accountName,
    MIN(pai.empl_no) AS accountNo,
    CAST(SUM(t1.order_amount) AS DECIMAL(32, 2)) AS orderTotalAmount,
    COUNT(t1.order_seq) AS orderTotalNums,
    GROUP_CONCAT(t1.order_seq ORDER BY t1.create_time SEPARATOR '@') AS orderNo,
    GROUP_CONCAT(t1.store_name ORDER BY t1.create_time SEPARATOR '@') AS saleStoreName,
    GROUP_CONCAT(t1.store_code ORDER BY t1.create_time SEPARATOR '@') AS saleStoreNo,
    GROUP_CONCAT(t1.orderBuyTime ORDER BY t1.create_time SEPARATOR '@') AS orderBuyTime,
    GROUP_CONCAT(CAST(t1.order_amount AS CHAR) ORDER BY t1.create_time SEPARATOR '@') AS orderAmount,
    GROUP_CONCAT(t1.drugInfo ORDER BY t1.create_time SEPARATOR '@') AS drugInfo
FROM ps_patient_info ppi
    INNER JOIN (
        SELECT
            pdo.id,
            GROUP_CONCAT(t1.drugInfo) AS drugInfo,
            MIN(pdo.order_seq) AS order_seq,
            MIN(pdo.order_amount) AS order_amount,
            MIN(IFNULL(pdo.pay_time, pdo.create_time)) AS orderBuyTime,
            MIN(pdo.create_time) AS create_time,
            MIN(pps.store_name) AS store_name,
            MIN(pps.store_code) AS store_code,
            MIN(pdo.patient_id) AS patient_id,
            MIN(pdo.store_id) AS store_id,
            MIN(pdo.id) AS orderId
        FROM ps_drug_order pdo
            INNER JOIN (
                SELECT pdpd.order_id, CONCAT_WS('*', pdpd.drug_name, CAST(pdpd.amount AS DECIMAL(10, 2))) AS drugInfo
                FROM ps_drug_prescription_detail pdpd
                WHERE pdpd.status = 1
            ) t1 ON pdo.id = t1.order_id
            LEFT JOIN ps_patient_store pps ON pdo.store_id = pps.id
        WHERE pdo.status = 1 AND pps.status = 1
        GROUP BY pdo.id
    ) t1 ON ppi.id = t1.patient_id
    LEFT JOIN ps_patient_store_reg ppsr ON ppsr.patient_id = ppi.id AND ppsr.status = 1 AND ppsr.is_create_store = 1
    LEFT JOIN ps_patient_store pps ON pps.id = ppsr.store_id AND pps.status = 1
    LEFT JOIN ps_account_info pai ON pai.id = ppi.archives_create_person AND pai.status = 1
    LEFT JOIN (
        SELECT ppi.id, GROUP_CONCAT(pii.icd_name) AS icdNames
        FROM ps_patient_info ppi
            LEFT JOIN ps_patient_icd_reg ppir ON ppi.id = ppir.patient_id
            LEFT JOIN ps_icd_item pii ON pii.id = ppir.icd_id
        WHERE ppi.status = 1 AND ppir.status = 1 AND pii.status = 1
        GROUP BY ppi.id
    ) t3 ON t3.id = ppi.id
WHERE ppi.status = 1
GROUP BY ppi.id;

-- Applet patient list (StarRocksPatientUtils.getProgramPatientSqlData): one row per active
-- patient; storeId/storeName are the card-opening store (is_create_store = 1), createTime the
-- patient's registration time there, archivesCreatePerson1 the first record person (as in v2),
-- archivesCreatePerson2 the owning clerk (archives_create_person).
CREATE OR REPLACE VIEW patient_applet_list_mv AS
SELECT
    ppati.id AS patientInfoId,
    MIN(ppati.archives_create_time) AS ppati_createTime,
    MIN(ppati.patient_name) AS patientName,
    MIN(ppati.patient_phone) AS patientPhone,
    MIN(ppati.patient_sex) AS patientSex,
    MIN(ppati.patient_id_card) AS patientIdCard,
    MIN(ppati.patient_birthday) AS patientBirthday,
    MIN(ppati.patient_member_no) AS patientMemberNo,
    GROUP_CONCAT(DISTINCT pii.icd_code SEPARATOR ',') AS icdCode,
    GROUP_CONCAT(DISTINCT pii.icd_name SEPARATOR ',') AS icdName,
    MIN(t1.login_name) AS archivesCreatePerson1,
    MIN(pai.login_name) AS archivesCreatePerson2,
    MIN(ppss.id) AS storeId,
    MIN(ppss.store_name) AS storeName,
    MIN(ppsrr.create_time) AS createTime
FROM ps_patient_info ppati
    LEFT JOIN ps_account_info pai ON pai.id = ppati.archives_create_person
    LEFT JOIN ps_patient_store_reg ppsrr ON ppsrr.patient_id = ppati.id AND ppsrr.is_create_store = 1
    LEFT JOIN ps_patient_store ppss ON ppss.id = ppsrr.store_id AND ppss.status = 1
    LEFT JOIN ps_patient_icd_reg ppir ON ppir.patient_id = ppati.id AND ppir.status = 1
    LEFT JOIN ps_icd_item pii ON pii.icd_code = ppir.icd_id AND pii.status = 1
    LEFT JOIN ps_patient_disease_parameter pphrec ON pphrec.patient_id = ppati.id AND pphrec.first_record_time IS NOT NULL
    LEFT JOIN ps_account_info t1 ON t1.id = pphrec.first_record_person AND t1.status = 1
WHERE ppati.status = 1
GROUP BY ppati.id;

-- Applet prescription list (StarRocksPresUtils.getDrugMainListDataByApplet): one row per active
-- prescription. The code shows drugNames as read, so it is a ',' list here.
CREATE OR REPLACE VIEW prescription_applet_list_mv AS
SELECT
    pdp.id AS pdpre_id,
    pdp.prescription_input_time AS pdpre_prescriptionInputTime,
    CAST(NULL AS CHAR(255)) AS pdpre_prescriptionData,
    pdp.pres_hospital_name AS pdpre_presHospitalName,
    CAST(NULL AS CHAR(255)) AS pdpre_presDeptName,
    CAST(NULL AS CHAR(255)) AS pdpre_presDoctorName,
    d.drugNames,
    CAST(NULL AS CHAR(255)) AS diagnosis,
    pps.store_name AS storeName,
    pdp.patient_id AS patientId,
    ppi.patient_name AS patientName,
    pdp.create_time AS createTime
FROM ps_drug_prescription pdp
    LEFT JOIN ps_patient_info ppi ON ppi.id = pdp.patient_id AND ppi.status = 1
    LEFT JOIN ps_patient_store pps ON pps.id = pdp.store_id
    LEFT JOIN (
        SELECT main_id, GROUP_CONCAT(drug_name SEPARATOR ',') AS drugNames
        FROM ps_drug_prescription_detail
        WHERE status = 1
        GROUP BY main_id
    ) d ON d.main_id = pdp.id
WHERE pdp.status = 1;

-- PC prescription list (StarRocksPresUtils.getDrugMainListData): one row per active prescription.
-- presChannelId has no source; '' lets the isHistory filter (!= '3') keep every row.
-- The per-drug lists are parallel '@@@' lists in drug_id order (the code splits drugNames on '@@@').
-- hasMedicalInsurance: 1 the patient has an active ps_patient_medical_insurance row, 2 not.
-- The remark lists hold the entry step alone (type 10: the creator at the prescription input time);
-- the later steps have no source.
CREATE OR REPLACE VIEW prescription_manage_list_mv AS
SELECT
    pdp.id AS drugPrescriptionId,
    pdo.order_seq AS salesOrder,
    pdp.patient_id AS patientId,
    ppi.patient_name AS patientName,
    pdp.patient_phone AS patientPhone,
    CAST(NULL AS CHAR(64)) AS patientNo,
    pdp.patient_sex AS patientSexString,
    TIMESTAMPDIFF(YEAR, ppi.patient_birthday, CURDATE()) AS patientAge,
    CAST(NULL AS CHAR(64)) AS threeMainNo,
    ppi.patient_id_card AS patientIdCard,
    d.drugIds,
    d.drugNames,
    d.drugSpec,
    d.manufacturer,
    d.unitPrice,
    d.amount,
    CAST(NULL AS CHAR(255)) AS singleDose,
    CAST(NULL AS CHAR(64)) AS duration,
    pdp.pres_hospital_name AS presHospitalName,
    CAST(NULL AS CHAR(255)) AS presDeptName,
    CAST(NULL AS CHAR(255)) AS presDoctorName,
    DATE_FORMAT(pdp.prescription_input_time, '%Y-%m-%d %H:%i:%s') AS prescriptionInputTimeString,
    pdp.create_person AS createPerson,
    pai.login_name AS createAccountPerson,
    pdp.store_id AS storeId,
    pps.store_name AS storeName,
    pdp.create_time AS createTime,
    pdp.main_status AS mainStatus,
    CASE WHEN EXISTS (SELECT 1 FROM ps_patient_medical_insurance ppmi
                      WHERE ppmi.patient_id = pdp.patient_id AND ppmi.status = 1) THEN 1 ELSE 2 END AS hasMedicalInsurance,
    CAST(NULL AS CHAR(255)) AS diagnosis,
    icd.icdNames,
    CASE WHEN pdp.prescription_input_time IS NOT NULL THEN pai.login_name END AS remarkUser,
    '10' AS remarkType,
    DATE_FORMAT(pdp.prescription_input_time, '%Y-%m-%d %H:%i:%s') AS inputTime,
    '' AS presChannelId
FROM ps_drug_prescription pdp
    LEFT JOIN ps_patient_info ppi ON ppi.id = pdp.patient_id AND ppi.status = 1
    LEFT JOIN ps_drug_order pdo ON pdo.id = pdp.order_id
    LEFT JOIN ps_account_info pai ON pai.id = pdp.create_person
    LEFT JOIN ps_patient_store pps ON pps.id = pdp.store_id
    LEFT JOIN (
        SELECT pdpd.main_id,
               GROUP_CONCAT(pdpd.drug_id ORDER BY pdpd.drug_id SEPARATOR '@@@') AS drugIds,
               GROUP_CONCAT(pdpd.drug_name ORDER BY pdpd.drug_id SEPARATOR '@@@') AS drugNames,
               GROUP_CONCAT(IFNULL(i.drug_spec, '') ORDER BY pdpd.drug_id SEPARATOR '@@@') AS drugSpec,
               GROUP_CONCAT(IFNULL(i.manufacturer, '') ORDER BY pdpd.drug_id SEPARATOR '@@@') AS manufacturer,
               GROUP_CONCAT(IFNULL(CAST(pdpd.total_price / NULLIF(pdpd.amount, 0) AS DECIMAL(20, 2)), '') ORDER BY pdpd.drug_id SEPARATOR '@@@') AS unitPrice,
               GROUP_CONCAT(IFNULL(CAST(pdpd.amount AS DECIMAL(20, 2)), '') ORDER BY pdpd.drug_id SEPARATOR '@@@') AS amount
        FROM ps_drug_prescription_detail pdpd
            LEFT JOIN ps_drug_item i ON i.id = pdpd.drug_id
        WHERE pdpd.status = 1
        GROUP BY pdpd.main_id
    ) d ON d.main_id = pdp.id
    LEFT JOIN (
        SELECT ppir.patient_id, GROUP_CONCAT(DISTINCT pii.icd_name SEPARATOR ',') AS icdNames
        FROM ps_patient_icd_reg ppir
            INNER JOIN ps_icd_item pii ON pii.icd_code = ppir.icd_id AND pii.status = 1
        WHERE ppir.status = 1
        GROUP BY ppir.patient_id
    ) icd ON icd.patient_id = pdp.patient_id
WHERE pdp.status = 1;
