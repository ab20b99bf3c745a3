-- Statistics and sales-analysis rows (prefix st). User st-u1 sees company st-co1's stores st-s1..st-s3;
-- st-s9 belongs to st-co2 and is outside that scope. Staff st-a1..st-a3 create patients st-p1..st-p8.
-- User st-u2 sees only st-s8, which has no store row; st-p9 registered there and bought st-d2 in
-- February 2024 and March 2023, the month and the year before the March 2024 statistics.
INSERT INTO ps_user_data_auth (id, user_id, auth_type, pharmaceutical_company_id, store_id, status) VALUES
('st-ua1', 'st-u1', 1, 'st-co1', NULL, 1), ('st-ua2', 'st-u2', 2, NULL, 'st-s8', 1);
INSERT INTO ps_pharmaceutical_company (id, pharmaceutical_company_name) VALUES ('st-co1', 'st连锁'), ('st-co2', 'st他连锁');
INSERT INTO ps_patient_store (id, province, city, district, pharmaceutical_company_id, status, store_code, store_name) VALUES
('st-s1', '江苏省', '南京市', '玄武区', 'st-co1', 1, 'STS01', 'st南京店'),
('st-s2', '江苏省', '苏州市', '姑苏区', 'st-co1', 1, 'STS02', 'st苏州店'),
('st-s3', '江苏省', '无锡市', '梁溪区', 'st-co1', 1, 'STS03', 'st无锡店'),
('st-s9', '浙江省', '杭州市', '西湖区', 'st-co2', 1, 'STS09', 'st杭州店');
INSERT INTO ps_patient_org_store_reg (org_id, status, store_id) VALUES
('st-g0,st-g1,st-g2,st-g3', 1, 'st-s1'), ('st-g0,st-g1,st-g2,st-g3', 1, 'st-s2');
INSERT INTO ps_patient_org (id, `level`, org_id, org_name, pharmaceutical_company_id, status) VALUES
('st-g1', 2, 'st-g0,st-g1', 'st华东区', 'st-co1', 1), ('st-g3', 4, 'st-g0,st-g1,st-g2,st-g3', 'st南京片区', 'st-co1', 1);
INSERT INTO ps_account_info (id, empl_no, login_name, status, store_id) VALUES
('st-a1', 'STE01', 'st_zhang', 1, 'st-s1'), ('st-a2', 'STE02', 'st_li', 1, 'st-s2'), ('st-a3', 'STE03', 'st_wang', 1, 'st-s3');
INSERT INTO ps_role_info (id, role_name, status) VALUES ('st-r1', 'st店员', 1);
INSERT INTO ps_user_role_reg (role_id, status, user_id) VALUES ('st-r1', 1, 'st-a1'), ('st-r1', 1, 'st-a2'), ('st-r1', 1, 'st-a3');
INSERT INTO ps_patient_split_info (id, archives_create_person, create_time, patient_name, patient_phone, patient_sex, patient_birthday, status) VALUES
('st-p1', 'st-a1', '2024-03-02 10:00:00', 'st张三', '13900000001', 1, '1990-01-01', 1),
('st-p2', 'st-a1', '2024-03-03 10:00:00', 'st李四', '13900000002', 2, '1985-05-05', 1),
('st-p3', 'st-a1', '2023-12-01 10:00:00', 'st王五', '13900000003', 1, '1970-07-07', 1),
('st-p4', 'st-a2', '2024-03-04 10:00:00', 'st赵六', '13900000004', 2, '1960-06-06', 1),
('st-p5', 'st-a2', '2023-11-01 10:00:00', 'st钱七', '13900000005', 1, '1975-01-01', 1),
('st-p6', 'st-a3', '2024-03-05 10:00:00', 'st孙八', '13900000006', 2, '1980-02-02', 1),
('st-p7', 'st-a3', '2024-03-06 10:00:00', 'st周九', '13900000007', 1, '1995-03-03', 1),
('st-p8', 'st-a1', '2024-03-07 10:00:00', 'st吴十', '13900000008', 1, '1999-09-09', 1),
('st-p9', NULL, '2024-03-08 10:00:00', 'st郑十一', '13900000009', 2, '1999-09-09', 1);
INSERT INTO ps_patient_store_reg (create_time, is_create_store, patient_id, patient_type, status, store_id) VALUES
('2024-03-02 10:00:00', 1, 'st-p1', 1, 1, 'st-s1'), ('2024-03-03 10:00:00', 1, 'st-p2', 1, 1, 'st-s1'),
('2023-12-01 10:00:00', 1, 'st-p3', 1, 1, 'st-s1'), ('2024-03-04 10:00:00', 1, 'st-p4', 1, 1, 'st-s2'),
('2023-11-01 10:00:00', 1, 'st-p5', 1, 1, 'st-s2'), ('2024-03-05 10:00:00', 1, 'st-p6', 1, 1, 'st-s3'),
('2024-03-06 10:00:00', 1, 'st-p7', 1, 1, 'st-s3'), ('2024-03-07 10:00:00', 1, 'st-p8', 1, 1, 'st-s9'),
('2024-03-08 10:00:00', 1, 'st-p9', 1, 1, 'st-s8');
INSERT INTO ps_patient_info (id, archives_create_person, patient_name, patient_phone, patient_sex, status) VALUES
('st-p1', 'st-a1', 'st张三', '13900000001', 1, 1), ('st-p4', 'st-a2', 'st赵六', '13900000004', 2, 1),
('st-p8', 'st-a1', 'st吴十', '13900000008', 1, 1);
-- icd id equals its code: disease statistics join on icd_code, sales analysis on id
INSERT INTO ps_icd_item (id, icd_code, icd_name, status) VALUES ('st-i1', 'st-i1', 'st高血压', 1), ('st-i2', 'st-i2', 'st糖尿病', 1);
INSERT INTO ps_patient_icd_reg (icd_id, patient_id, patient_type, status) VALUES
('st-i1', 'st-p1', 1, 1), ('st-i1', 'st-p2', 1, 1), ('st-i1', 'st-p4', 1, 1), ('st-i1', 'st-p8', 1, 1),
('st-i2', 'st-p1', 1, 1), ('st-i2', 'st-p6', 1, 1);
INSERT INTO ps_drug_item (id, drug_spec, manufacturer, product_code, product_name, status) VALUES
('st-d1', '10mg*30', 'st药厂', 'STD01', 'st药A', 1), ('st-d2', '5mg*10', 'st药厂', 'STD02', 'st药B', 1);
INSERT INTO ps_drug_order (id, create_time, gross_profit, order_amount, order_seq, patient_id, patient_split_id, pay_time, status, store_id) VALUES
('st-o1', '2024-03-01 10:00:00', 30, 100, 'STO1', 'st-p1', 'st-p1', '2024-03-01 10:05:00', 1, 'st-s1'),
('st-o2', '2024-03-10 09:00:00', 45, 150, 'STO2', 'st-p1', 'st-p1', NULL, 1, 'st-s1'),
('st-o3', '2024-03-05 11:00:00', 20, 80, 'STO3', 'st-p4', 'st-p4', '2024-03-05 11:00:00', 1, 'st-s2'),
('st-o4', '2024-03-06 12:00:00', 10, 60, 'STO4', 'st-p8', 'st-p8', NULL, 1, 'st-s9'),
('st-o5', '2024-01-20 08:00:00', 10, 40, 'STO5', 'st-p4', 'st-p4', NULL, 1, 'st-s2'),
('st-o6', '2024-02-10 10:00:00', 5, 20, 'STO6', 'st-p9', 'st-p9', NULL, 1, 'st-s1'),
('st-o7', '2023-03-15 10:00:00', 5, 20, 'STO7', 'st-p9', 'st-p9', NULL, 1, 'st-s2');
INSERT INTO ps_drug_prescription_detail (amount, drug_id, drug_name, order_id, status, store_id) VALUES
(2, 'st-d1', 'st药A', 'st-o1', 1, 'st-s1'), (12, 'st-d1', 'st药A', 'st-o2', 1, 'st-s1'),
(1, 'st-d1', 'st药A', 'st-o3', 1, 'st-s2'), (2, 'st-d2', 'st药B', 'st-o3', 1, 'st-s2'),
(5, 'st-d1', 'st药A', 'st-o4', 1, 'st-s9'), (1, 'st-d1', 'st药A', 'st-o5', 1, 'st-s2'),
(4, 'st-d2', 'st药B', 'st-o6', 1, 'st-s1'), (17, 'st-d2', 'st药B', 'st-o7', 1, 'st-s2');
INSERT INTO ps_patient_az_statistics (buy_time, drug_id, patient_id, store_id) VALUES ('2023-12-01 00:00:00', 'st-d1', 'st-p1', 'st-s1');
INSERT INTO ps_patient_follow_task (id, build_type, drug_id, follow_status, patient_id, status, store_id, update_time, visit_person, visit_starttime) VALUES
('st-ft1', 1, 'st-d1', 4, 'st-p1', 1, 'st-s1', '2024-03-03 00:00:00', 'st-a1', '2024-03-02 09:00:00'),
('st-ft2', 6, NULL, 2, 'st-p2', 1, 'st-s1', '2024-03-04 00:00:00', 'st-a1', '2024-03-04 09:00:00');
INSERT INTO ps_condition_followup (adverse_reactions_select, create_person, create_time, follow_task_id, indication, no_buy_drug_reason, no_buy_drug_select, patient_id, standard_medical_select, status) VALUES
('腹泻,发热', 'st_zhang', '2024-03-02 09:30:00', 'st-ft1', 'st适应症', 'st价格高', '其他', 'st-p1', 'st规范', 1);
INSERT INTO ps_condition_currency_diagnosis (create_person, create_time, patient_id, status) VALUES
('st_zhang', '2024-03-02 10:00:00', 'st-p1', 1), ('st_zhang', '2024-03-03 10:00:00', 'st-p2', 1);
INSERT INTO ps_drug_prescription (id, create_person, prescription_input_time, status) VALUES
('st-pr1', 'st-a1', '2024-03-05 00:00:00', 1), ('st-pr2', 'st-a1', '2024-02-01 00:00:00', 1);
INSERT INTO ps_patient_health_records (archives_create_person, archives_create_time, patient_id, status) VALUES
('st_zhang', '2024-03-02 00:00:00', 'st-p1', 1), ('st_zhang', '2024-03-03 00:00:00', 'st-p2', 1);
INSERT INTO ps_patient_disease_parameter (disease_id, disease_option_id, patient_id, status) VALUES (1, 1, 'st-p1', 1);
INSERT INTO ps_patient_medical_insurance (archives_create_person, create_time, patient_id, status) VALUES
('st-a1', '2024-03-02 00:00:00', 'st-p1', 1), ('st-a1', '2024-03-09 00:00:00', 'st-p1', 1), ('st-a1', '2024-03-03 00:00:00', 'st-p2', 1);
INSERT INTO ps_threshold_patient_data (id, create_person, exception_flag, patient_id, quota_day, status, store_id) VALUES
('st-t1', 'st-a1', 1, 'st-p1', '2024-03-02 00:00:00', 1, 'st-s1'), ('st-t2', 'st-a1', 2, 'st-p1', '2024-03-03 00:00:00', 1, 'st-s1'),
('st-t3', 'st-a1', 2, 'st-p2', '2024-03-04 00:00:00', 1, 'st-s1');
-- st-p2 is also registered, not as card-opening store, at st-s2. May 2019 orders without lines: st-s1 has
-- three of one buyer, st-s2 two of two buyers, st-s3 one; st-s3 sits under org st-g11, whose id holds st-g1.
INSERT INTO ps_patient_store_reg (create_time, is_create_store, patient_id, patient_type, status, store_id) VALUES
('2024-03-03 10:00:00', 0, 'st-p2', 1, 1, 'st-s2'), ('2024-03-04 10:00:00', 0, 'st-p4', 1, 1, 'st-s3');
INSERT INTO ps_patient_org_store_reg (org_id, status, store_id) VALUES ('st-g0,st-g11', 1, 'st-s3');
INSERT INTO ps_drug_order (id, create_time, gross_profit, order_amount, order_seq, patient_id, patient_split_id, pay_time, status, store_id) VALUES
('st-o8', '2019-05-01 10:00:00', 1, 10, 'STO8', 'st-p1', 'st-p1', NULL, 1, 'st-s1'),
('st-o9', '2019-05-02 10:00:00', 1, 10, 'STO9', 'st-p1', 'st-p1', NULL, 1, 'st-s1'),
('st-o10', '2019-05-03 10:00:00', 1, 10, 'STO10', 'st-p1', 'st-p1', NULL, 1, 'st-s1'),
('st-o11', '2019-05-04 10:00:00', 1, 10, 'STO11', 'st-p1', 'st-p1', NULL, 1, 'st-s2'),
('st-o12', '2019-05-05 10:00:00', 1, 10, 'STO12', 'st-p4', 'st-p4', NULL, 1, 'st-s2'),
('st-o13', '2019-05-06 10:00:00', 1, 10, 'STO13', 'st-p4', 'st-p4', NULL, 1, 'st-s3');
