-- Patient lists and portraits (PatientListTest, PortraitTest). Company plC1 has stores plS1 and plS2,
-- company plC2 has plS3. Users: plU0 sees all data, plU1 company plC1, plU2 store plS1 (of plC1).
INSERT INTO ps_patient_store (id, pharmaceutical_company_id, status, store_code, store_name, create_time) VALUES
('plS1', 'plC1', 1, 'PLS1', '一号店', '2023-01-01 00:00:00'),
('plS2', 'plC1', 1, 'PLS2', '二号店', '2023-01-01 00:00:00'),
('plS3', 'plC2', 1, 'PLS3', '三号店', '2023-01-01 00:00:00');
INSERT INTO ps_user_data_auth (id, user_id, auth_type, pharmaceutical_company_id, store_id, status) VALUES
('plD0', 'plU0', 0, NULL, NULL, 1),
('plD1', 'plU1', 1, 'plC1', NULL, 1),
('plD2', 'plU2', 2, 'plC1', 'plS1', 1);
INSERT INTO ps_account_info (id, empl_no, login_name, status, store_id) VALUES
('plA1', 'PLE1', 'pl_wang', 1, 'plS1'),
('plA2', 'PLE2', 'pl_li', 1, 'plS2'),
('plA3', 'PLE3', 'pl_o''neil', 1, 'plS3');
-- pl01 is 30 years old today; pl02..pl04 are 60+, 40 and 50+. pl04 registered 60 days ago.
INSERT INTO ps_patient_info (id, archives_create_person, archives_create_time, create_time, patient_name, patient_phone,
    patient_sex, patient_birthday, patient_id_card, patient_member_no, status) VALUES
('pl01', 'plA1', '2024-01-10 09:00:00', '2024-01-10 09:00:00', '张三', '13900000001', 2,
    CURDATE() - INTERVAL 30 YEAR - INTERVAL 10 DAY, '110101199001011234', 'PLM01', 1),
('pl02', 'plA1', '2024-03-15 10:00:00', '2024-03-15 10:00:00', '李四', '13900000002', 1, '1960-06-01', '', 'PLM02', 1),
('pl03', 'plA2', '2024-06-20 11:00:00', '2024-06-20 11:00:00', '王五', '13900000003', 1, '1985-02-02', '', 'PLM03', 1),
('pl04', 'plA3', '2024-02-01 08:00:00', CURDATE() - INTERVAL 60 DAY, 'O''Neil', '13900000004', 2, '1970-01-01', '', 'PLM04', 1);
-- The split list (v3) reads ps_patient_split_info: pl01 split as a DTP patient, pl05 only there.
INSERT INTO ps_patient_split_info (id, archives_create_person, archives_create_time, create_time, patient_name,
    patient_phone, patient_sex, is_dtp, is_common, patient_indication, status) VALUES
('pl01', 'plA1', '2024-01-10 09:00:00', '2024-01-10 09:00:00', '张三', '13900000001', 2, 1, 0, '哮喘', 1),
('pl05', 'plA1', '2024-05-05 09:00:00', '2024-05-05 09:00:00', '张三', '13900000001', 2, 0, 1, NULL, 1);
INSERT INTO ps_patient_store_reg (patient_id, store_id, is_create_store, pharmaceutical_company_id, status, create_time) VALUES
('pl01', 'plS1', 1, 'plC1', 1, '2024-01-10 09:00:00'),
('pl01', 'plS2', 0, 'plC1', 1, '2024-02-10 09:00:00'),
('pl02', 'plS1', 1, 'plC1', 1, '2024-03-15 10:00:00'),
('pl03', 'plS2', 1, 'plC1', 1, '2024-06-20 11:00:00'),
('pl04', 'plS3', 1, 'plC2', 1, '2024-02-01 08:00:00'),
('pl05', 'plS1', 1, 'plC1', 1, '2024-05-05 09:00:00');
INSERT INTO ps_icd_item (id, icd_code, icd_name, status) VALUES
('plI1', 'plJ45', '哮喘', 1),
('plI2', 'plE11', '糖尿病', 1);
INSERT INTO ps_patient_icd_reg (icd_id, patient_id, patient_type, status) VALUES
('plJ45', 'pl01', 1, 1),
('plE11', 'pl03', 1, 1);
INSERT INTO ps_drug_prescription (id, patient_id, store_id, pres_hospital_name, status) VALUES
('plP1', 'pl01', 'plS1', '人民医院', 1);
INSERT INTO ps_patient_disease_parameter (patient_id, first_record_person, first_record_time, status) VALUES
('pl01', 'plA1', '2024-02-02 10:00:00', 1);
INSERT INTO ps_patient_medical_insurance (patient_id, archives_create_person, archives_create_time, status) VALUES
('pl01', 'plA2', '2024-04-01 10:00:00', 1);
INSERT INTO ps_patient_org_store_reg (store_id, org_id, status) VALUES
('plS1', 'plO1,plO2,plO3', 1);
INSERT INTO ps_patient_org (id, `level`, org_id, org_name, status) VALUES
('plO1', 3, 'plO1', '华东区', 1);
-- pl01 bought 10 and 40 days ago, pl02 200 days ago; pl03 and pl04 never.
INSERT INTO ps_drug_order (id, patient_id, patient_split_id, store_id, order_amount, create_time, pay_time, status) VALUES
('plR1', 'pl01', 'pl01', 'plS1', 120.00, CURDATE() - INTERVAL 10 DAY + INTERVAL 9 HOUR, CURDATE() - INTERVAL 10 DAY + INTERVAL 9 HOUR, 1),
('plR2', 'pl01', 'pl01', 'plS1', 80.50, CURDATE() - INTERVAL 40 DAY + INTERVAL 9 HOUR, NULL, 1),
('plR3', 'pl02', 'pl05', 'plS1', 50.00, CURDATE() - INTERVAL 200 DAY + INTERVAL 9 HOUR, NULL, 1);
-- pl01's order plR1 holds drug plG1.
INSERT INTO ps_drug_item (id, manufacturer, status) VALUES ('plG1', '华北制药', 1);
INSERT INTO ps_drug_prescription_detail (order_id, drug_id, store_id, status) VALUES ('plR1', 'plG1', 'plS1', 1);
-- Activity portrait (scene 1) of plS1 for May 2024 (plQ4 and plQ6 are April, plQ5 another scene).
INSERT INTO ps_portrait_statics_info (id, create_time, scene_type, status, store_id, tag_name) VALUES
('plQ1', '2024-05-03 00:00:00', 1, 1, 'plS1', '核心会员'),
('plQ2', '2024-05-04 00:00:00', 1, 1, 'plS1', '核心会员'),
('plQ3', '2024-05-05 00:00:00', 1, 1, 'plS1', '新增会员'),
('plQ4', '2024-04-05 00:00:00', 1, 1, 'plS1', '核心会员'),
('plQ6', '2024-04-06 00:00:00', 1, 1, 'plS1', '深度睡眠'),
('plQ5', '2024-05-06 00:00:00', 2, 1, 'plS1', '金牌会员');
