-- Dashboard (StatisticsController dashboard* and dtoAnalysis): company da-co1 with stores da-st1, da-st2, and
-- da-co2 with da-st3. Dates are relative to now: NOW() is this month, @da_lm the first of last month, @da_ly 1 January
-- of last year, each plus an hour so the code's strict "> first day" bounds take them.
SET @da_lm = DATE_FORMAT(NOW() - INTERVAL 1 MONTH, '%Y-%m-01') + INTERVAL 1 HOUR;
SET @da_ly = DATE_FORMAT(NOW() - INTERVAL 1 YEAR, '%Y-01-01') + INTERVAL 1 HOUR;
SET @da_yd = CURDATE() - INTERVAL 1 DAY + INTERVAL 12 HOUR;
INSERT INTO ps_patient_store (id, pharmaceutical_company_id, status, store_code, store_name) VALUES
('da-st1', 'da-co1', 1, 'da-sc1', 'da门店1'), ('da-st2', 'da-co1', 1, 'da-sc2', 'da门店2'),
('da-st3', 'da-co2', 1, 'da-sc3', 'da门店3');
INSERT INTO ps_patient_split_info (id, create_time, patient_birthday, patient_sex, status) VALUES
('da-p1', NOW(), CURDATE() - INTERVAL 10 YEAR, 1, 1), ('da-p2', NOW(), CURDATE() - INTERVAL 25 YEAR, 2, 1),
('da-p3', @da_lm, CURDATE() - INTERVAL 45 YEAR, 1, 1), ('da-p4', '2020-01-01', CURDATE() - INTERVAL 70 YEAR, 1, 1);
-- da-p2 is registered in both stores of da-co1 and still counts once
INSERT INTO ps_patient_store_reg (patient_id, patient_type, pharmaceutical_company_id, status, store_id) VALUES
('da-p1', 1, 'da-co1', 1, 'da-st1'), ('da-p2', 1, 'da-co1', 1, 'da-st1'), ('da-p3', 1, 'da-co1', 1, 'da-st1'),
('da-p4', 1, 'da-co1', 1, 'da-st2'), ('da-p2', 1, 'da-co1', 1, 'da-st2');
INSERT INTO ps_icd_item (id, icd_name, status) VALUES ('da-i1', '原发性肺癌', 1), ('da-i2', '胃癌', 1);
INSERT INTO ps_patient_icd_reg (icd_id, patient_id, patient_type, status) VALUES
('da-i1', 'da-p1', 1, 1), ('da-i1', 'da-p2', 1, 1), ('da-i2', 'da-p3', 1, 1);
-- prescriptions: created this month (da-pr1..3, da-pr5) or last month (da-pr4); entered 1, 2 or 20 days ago
INSERT INTO ps_drug_prescription (id, create_time, patient_id, patient_phone, patient_sex, pres_hospital_name,
                                  prescription_input_time, status, store_id) VALUES
('da-pr1', NOW(), 'da-p1', 'da-m1', 1, 'da医院甲', NOW() - INTERVAL 1 DAY, 1, 'da-st1'),
('da-pr2', NOW(), 'da-p2', 'da-m2', 2, 'da医院甲', NOW() - INTERVAL 1 DAY, 1, 'da-st1'),
('da-pr3', NOW(), 'da-p1', 'da-m1', 1, 'da医院乙', NOW() - INTERVAL 2 DAY, 1, 'da-st1'),
('da-pr4', @da_lm, 'da-p3', 'da-m3', 1, 'da医院乙', NOW() - INTERVAL 20 DAY, 1, 'da-st1'),
('da-pr5', NOW(), 'da-p4', 'da-m4', 1, 'da医院乙', NULL, 1, 'da-st2');
INSERT INTO ps_drug_item (id, product_code, product_name, status) VALUES
('da-d1', 'da-pc1', 'da药1', 1), ('da-d2', 'da-pc2', 'da药2', 1);
INSERT INTO ps_drug_prescription_detail (amount, drug_id, drug_name, main_id, order_id, status, total_price) VALUES
(2, 'da-d1', 'da药1', 'da-pr1', NULL, 1, 100.5), (3, 'da-d1', 'da药1', 'da-pr2', NULL, 1, 50),
(1, 'da-d1', 'da药1', 'da-pr3', NULL, 1, 10), (1, 'da-d2', 'da药2', 'da-pr3', NULL, 1, 30),
(4, 'da-d2', 'da药2', 'da-pr4', NULL, 1, 500),
(1, 'da-d1', 'da药1', NULL, 'da-o2', 1, 40), (1, 'da-d2', 'da药2', NULL, 'da-o5', 1, 40),
(1, 'da-d2', 'da药2', NULL, 'da-o5', 1, 20);
-- paid orders: today, yesterday (40 + 60, da-o5 in two lines), last month (on the 1st and the 27th) and last year;
-- da-co2 has none
INSERT INTO ps_drug_order (id, pay_amount, pay_time, status, store_id) VALUES
('da-o1', 100, NOW(), 1, 'da-st1'), ('da-o2', 40, @da_yd, 1, 'da-st1'), ('da-o5', 60, @da_yd, 1, 'da-st2'),
('da-o3', 50, @da_lm, 1, 'da-st1'), ('da-o4', 50, @da_ly, 1, 'da-st1'),
('da-o6', 50, DATE_FORMAT(NOW() - INTERVAL 1 MONTH, '%Y-%m-27') + INTERVAL 12 HOUR, 1, 'da-st1');
-- da-g has no stores; its id is part of the others'
INSERT INTO ps_patient_org (id, `level`, org_name, pharmaceutical_company_id, status) VALUES
('da-g3', 3, 'da华东区', 'da-co1', 1), ('da-g4', 3, 'da华南区', 'da-co1', 1), ('da-g', 3, 'da华北区', 'da-co1', 1);
INSERT INTO ps_patient_org_store_reg (org_id, status, store_id) VALUES
('da-g1,da-g2,da-g3', 1, 'da-st1'), ('da-g1,da-g2,da-g4', 1, 'da-st2');
-- follow tasks: drops (build_type 3) this month 2 of 3 done, last month 1 of 2; one rebuy and one after-buy task
INSERT INTO ps_patient_follow_task (id, build_type, follow_status, other, status, store_id, visit_starttime) VALUES
('da-t1', 3, 4, NULL, 1, 'da-st1', NOW()), ('da-t2', 3, 4, NULL, 1, 'da-st1', NOW()),
('da-t3', 3, 2, NULL, 1, 'da-st1', NOW()), ('da-t4', 3, 1, NULL, 1, 'da-st1', NOW()),
('da-t5', 3, 4, NULL, 1, 'da-st1', @da_lm), ('da-t6', 3, 2, NULL, 1, 'da-st1', @da_lm),
('da-t7', 3, 4, NULL, 1, 'da-st3', NOW()),
('da-t8', 2, 4, '患者用药到期提醒', 1, 'da-st1', NOW()), ('da-t9', 1, 2, '患者购药后随访', 1, 'da-st2', NOW());
INSERT INTO ps_user_data_auth (id, user_id, auth_type, pharmaceutical_company_id, store_id, status) VALUES
('da-a0', 'da-u0', 0, NULL, NULL, 1), ('da-a1', 'da-u1', 1, 'da-co1', NULL, 1),
('da-a2', 'da-u2', 2, 'da-co1', 'da-st2', 1);
