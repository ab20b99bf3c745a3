-- Orders, medical insurance, blacklist and prescriptions (OrderTest, PrescriptionCacheTest).
-- Company or_co1 has stores or_s1 and or_s2; company or_co2 has store or_s3.
INSERT INTO ps_user_data_auth (id, user_id, auth_type, pharmaceutical_company_id, store_id, status) VALUES
('or_a0', 'or_u0', 0, NULL, NULL, 1),
('or_a1', 'or_u1', 1, 'or_co1', NULL, 1),
('or_a2', 'or_u2', 2, 'or_co1', 'or_s1', 1),
('or_a3', 'or_u3', 2, 'or_co2', 'or_s3', 1);
INSERT INTO ps_patient_store (id, pharmaceutical_company_id, status, store_code, store_name) VALUES
('or_s1', 'or_co1', 1, 'OR01', 'OR Store One'),
('or_s2', 'or_co1', 1, 'OR02', 'OR Store Two'),
('or_s3', 'or_co2', 1, 'OR03', 'OR Store Three');
INSERT INTO ps_account_info (id, empl_no, login_name, status, store_id) VALUES
('or_acc1', 'OR-E1', 'or_clerk', 1, 'or_s1');
INSERT INTO ps_patient_org (id, org_name, status) VALUES ('or_org1', 'OR Org', 1);
INSERT INTO ps_patient_org_store_reg (org_id, status, store_id) VALUES ('or_org1', 1, 'or_s1');
INSERT INTO ps_patient_info (id, archives_create_person, patient_name, patient_phone, patient_member_no, patient_sex, patient_birthday, status) VALUES
('or_pa1', 'or_acc1', 'Or Alice', '13900000001', 'ORM1', 2, CURDATE() - INTERVAL 40 YEAR, 1),
('or_pa2', 'or_acc1', 'Or Bob', '13900000002', 'ORM2', 1, NULL, 1),
('or_pa3', 'or_acc1', 'Or Carl', '13900000003', 'ORM3', 1, NULL, 1);
INSERT INTO ps_patient_split_info (id, patient_name, status) VALUES ('or_sp1', 'Or Bob Jr', 1);
INSERT INTO ps_patient_store_reg (patient_id, store_id, pharmaceutical_company_id, is_create_store, status) VALUES
('or_pa1', 'or_s1', 'or_co1', 1, 1),
('or_pa2', 'or_s2', 'or_co1', 1, 1),
('or_pa3', 'or_s3', 'or_co2', 1, 1);
INSERT INTO ps_patient_medical_insurance (archives_create_person, archives_create_time, patient_id, status) VALUES
('or_acc1', '2024-02-01 09:00:00', 'or_pa1', 1);
INSERT INTO ps_backlist_emp (id, create_person_id, create_time, patient_id, remark, service_type, status) VALUES
('or_b1', 'or_acc1', '2024-03-02 09:00:00', 'or_pa1', 'OR late', 1, 1),
('or_b2', 'or_acc1', '2024-03-04 09:00:00', 'or_pa2', 'OR rude', 2, 1),
('or_b3', 'or_acc1', '2024-03-04 10:00:00', 'or_pa3', 'OR other company', 1, 1),
('or_b4', 'or_acc1', '2024-03-05 09:00:00', 'or_pa1', 'OR removed', 1, 0);
INSERT INTO ps_drug_order (id, patient_id, patient_split_id, store_id, status, create_time, pay_time, pres_channel_name,
    pres_channel_order_id, order_amount, coordinated_pay, medical_type, member_name, member_no, member_type, id_card_no) VALUES
('or_o1', 'or_pa1', NULL, 'or_s1', 1, '2024-03-01 10:00:00', '2024-03-01 10:05:00', 'OR POS', 'ORC-1', 100, 10.5, '职工统筹', 'Alice M', 'M1', '在职', 'ID1'),
('or_o2', 'or_pa1', NULL, 'or_s2', 1, '2024-03-05 10:00:00', NULL, 'OR POS', 'ORC-2', 50, 4.5, '职工统筹', 'Alice M', 'M2', '退休人员', 'ID1'),
('or_o3', 'or_pa2', 'or_sp1', 'or_s1', 1, '2024-03-03 10:00:00', NULL, 'OR App', 'ORC-3', 20, 2, '职工统筹', 'Bob M', 'M3', '在职', 'ID2'),
('or_o4', 'or_pa3', NULL, 'or_s3', 1, '2024-03-02 10:00:00', NULL, 'OR POS', 'ORC-4', 9, 1, '职工统筹', 'Carl M', 'M4', '在职', 'ID3'),
('or_o5', 'or_pa2', NULL, 'or_s1', 0, '2024-03-07 10:00:00', NULL, 'OR POS', 'ORC-5', 5, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO ps_drug_prescription (id, patient_id, store_id, order_id, status, main_status, create_time, prescription_input_time, pres_hospital_name, create_person, patient_sex) VALUES
('or_p1', 'or_pa1', 'or_s1', 'or_o1', 1, 10, '2024-03-01 08:00:00', '2024-03-01 07:00:00', 'OR Hosp', 'or_acc1', 2),
('or_p2', 'or_pa1', 'or_s1', NULL, 1, 20, '2024-03-02 08:00:00', NULL, 'OR Hosp', 'or_acc1', 2),
('or_p3', 'or_pa2', 'or_s1', NULL, 1, 30, '2024-03-03 08:00:00', NULL, 'OR Hosp', NULL, NULL),
('or_p4', 'or_pa1', 'or_s1', NULL, 0, 40, '2024-03-03 09:00:00', NULL, 'OR Hosp', NULL, NULL),
('or_p5', 'or_pa2', 'or_s2', NULL, 1, 10, '2024-03-04 08:00:00', NULL, 'OR Hosp', NULL, NULL);
-- 101 finished prescriptions of store or_s3, one cache window (100 rows) and one more: or_w001 (oldest) .. or_w101.
INSERT INTO ps_drug_prescription (id, store_id, status, main_status, create_time)
WITH RECURSIVE n (i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 101)
SELECT CONCAT('or_w', LPAD(i, 3, '0')), 'or_s3', 1, 60, TIMESTAMPADD(MINUTE, i, '2024-01-01 00:00:00') FROM n;
INSERT INTO ps_drug_prescription_detail (drug_id, drug_name, main_id, order_id, status, store_id, total_price, amount) VALUES
('or_dA', 'OrDrugA', 'or_p1', 'or_o1', 1, 'or_s1', 30, 1),
('or_dB', 'OrDrugB', 'or_p1', 'or_o1', 1, 'or_s1', 20, 2),
('or_dA', 'OrDrugA', NULL, 'or_o2', 1, 'or_s2', 15, 1),
('or_dC', 'OrDrugC', NULL, 'or_o3', 1, 'or_s1', 7, 1),
('or_dA', 'OrDrugA', NULL, 'or_o4', 1, 'or_s3', 9, 1);
