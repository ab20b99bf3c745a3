-- Dashboard store and member figures (StatisticsController GET jobs S8-S11), ids prefixed dm.
-- These queries read the whole database: this area owns special_new_type = 2 drugs and the
-- members and stores of pharmaceutical company '1' (the company the SQL names), and
-- DashboardStoreMemberTest adds other areas' rows to the figures of the shared tables.
-- Dates are relative to now: M0 = first of this month, M1 = first of last month.
INSERT INTO ps_patient_store (id, store_name, pharmaceutical_company_id, status, create_time) VALUES
('dmS1', 'dm一店', '1', 1, NOW() - INTERVAL 3 YEAR),
('dmS2', 'dm二店', '1', 1, NOW() - INTERVAL 3 YEAR),
('dmS3', 'dmDTP店', 'dmC2', 1, NOW() - INTERVAL 3 YEAR);

-- dmM5 is registered as patient_type 1, so it is no member.
INSERT INTO ps_patient_info (id, status, create_time, patient_birthday) VALUES
('dmM1', 1, DATE_FORMAT(NOW(), '%Y-%m-01'), NOW() - INTERVAL 25 YEAR),
('dmM2', 1, DATE_FORMAT(NOW(), '%Y-%m-01'), NOW() - INTERVAL 45 YEAR),
('dmM3', 1, DATE_FORMAT(NOW() - INTERVAL 1 MONTH, '%Y-%m-01'), NOW() - INTERVAL 10 YEAR),
('dmM4', 1, NOW() - INTERVAL 3 YEAR, NOW() - INTERVAL 70 YEAR),
('dmM5', 1, DATE_FORMAT(NOW(), '%Y-%m-01'), NOW() - INTERVAL 35 YEAR);

-- dmM2 is registered in both stores.
INSERT INTO ps_patient_store_reg (patient_id, store_id, pharmaceutical_company_id, patient_type, status) VALUES
('dmM1', 'dmS1', '1', 2, 1), ('dmM2', 'dmS2', '1', 2, 1), ('dmM3', 'dmS1', '1', 2, 1),
('dmM4', 'dmS2', '1', 2, 1), ('dmM5', 'dmS1', '1', 1, 1), ('dmM2', 'dmS1', '1', 2, 1);

-- Some queries join order lines on ps_drug_item.id, others on product_code; dmDc is not special,
-- dmDd has no named subcategory.
INSERT INTO ps_drug_item (id, product_code, product_name, drug_category, is_chronic_disease, special_new_type, status) VALUES
('dmDa', 'dmPa', 'dm降压片', '中西成药,心脑血管用药,降压药', 1, 2, 1),
('dmDb', 'dmPb', 'dm人参片', '保健食品,滋补', 0, 2, 1),
('dmDc', 'dmPc', 'dm感冒片', '中西成药,清热解毒用药,感冒', 1, 1, 1),
('dmDd', 'dmPd', 'dm咳嗽片', '中西成药,呼吸系统用药', 1, 2, 1);

-- dmO3 is in the DTP store, dmO4 is unpaid, dmO7 is 14 months old, dmO9 a small sale 11 months ago.
INSERT INTO ps_drug_order (id, store_id, patient_id, status, pay_amount, gross_profit, create_time) VALUES
('dmO1', 'dmS1', 'dmM1', 1, 100, 30, DATE_FORMAT(NOW(), '%Y-%m-01')),
('dmO2', 'dmS2', 'dmM2', 1, 50, 10, DATE_FORMAT(NOW(), '%Y-%m-01')),
('dmO3', 'dmS3', 'dmM9', 1, 999, 99, DATE_FORMAT(NOW(), '%Y-%m-01')),
('dmO4', 'dmS1', 'dmM1', 0, 500, 50, DATE_FORMAT(NOW(), '%Y-%m-01')),
('dmO5', 'dmS1', 'dmM1', 1, 60, 12, DATE_FORMAT(NOW() - INTERVAL 1 MONTH, '%Y-%m-01')),
('dmO6', 'dmS2', 'dmM1', 1, 40, 8, DATE_FORMAT(NOW() - INTERVAL 1 MONTH, '%Y-%m-01')),
('dmO7', 'dmS1', 'dmM1', 1, 70, 7, NOW() - INTERVAL 14 MONTH),
('dmO8', 'dmS2', 'dmM4', 1, 20, NULL, DATE_FORMAT(NOW(), '%Y-%m-01')),
('dmO9', 'dmS1', 'dmM1', 1, 20, NULL, CURDATE() - INTERVAL 11 MONTH + INTERVAL 1 HOUR);

INSERT INTO ps_drug_prescription_detail (order_id, drug_id, amount, total_price, status) VALUES
('dmO1', 'dmDa', 2, 20000, 1), ('dmO1', 'dmDb', 1, 5, 1), ('dmO1', 'dmDc', 5, 50, 1),
('dmO2', 'dmDa', 1, 10000, 1), ('dmO3', 'dmDa', 7, 70, 1), ('dmO4', 'dmDa', 9, 90, 1),
('dmO5', 'dmDa', 3, 30000, 1), ('dmO5', 'dmPa', 1, 20000, 1), ('dmO5', 'dmPb', 1, 10000, 1),
('dmO6', 'dmDd', 1, 10000, 1), ('dmO6', 'dmPa', 1, 40000, 1),
('dmO7', 'dmDa', 4, 40, 1), ('dmO7', 'dmPa', 1, 90000, 1),
('dmO9', 'dmDa', 1, 10, 1), ('dmO9', 'dmPa', 1, 10, 1);

-- Disease 6000 has two selected items: dmM1 filled both, dmM2 left one empty.
INSERT INTO ps_chronic_disease_template (id, parent_id, name, is_select, status) VALUES
(6001, 6000, 'dm血压', 1, 1), (6002, 6000, 'dm心率', 1, 1), (6003, 6000, 'dm备注', 0, 1);

INSERT INTO ps_patient_disease_parameter (patient_id, disease_id, disease_option_id, submit_value, first_record_time, status) VALUES
('dmM1', 6000, 6001, '130', NOW(), 1), ('dmM1', 6000, 6002, '70', NOW(), 1),
('dmM2', 6000, 6001, '120', NOW(), 1), ('dmM2', 6000, 6002, '', NOW(), 1),
('dmM3', -1, 6100, '170', NOW(), 1), ('dmM4', 6000, 6001, '140', NOW(), 1),
('dmM5', 6000, 6001, '130', NOW(), 1), ('dmM5', 6000, 6002, '70', NOW(), 1);

-- dmT4 is from last year, dmT5 has no patient.
INSERT INTO ps_threshold_patient_data (id, patient_id, store_id, quota_day, status) VALUES
('dmT1', 'dmM1', 'dmS1', CURDATE(), 1), ('dmT2', 'dmM1', 'dmS1', CURDATE() + INTERVAL 1 HOUR, 1),
('dmT3', 'dmM2', 'dmS2', CURDATE(), 1), ('dmT4', 'dmM1', 'dmS1', NOW() - INTERVAL 1 YEAR, 1),
('dmT5', 'dmMX', 'dmS1', CURDATE(), 1);

-- dmF4 is not pending, dmF5 is 30 days old.
INSERT INTO ps_patient_follow_task (id, patient_id, store_id, build_type, follow_status, create_time, status) VALUES
('dmF1', 'dmM1', 'dmS1', 6, 1, NOW(), 1), ('dmF2', 'dmM2', 'dmS2', 6, 1, CURDATE() - INTERVAL 29 DAY, 1),
('dmF3', 'dmM1', 'dmS1', 9, 1, NOW(), 1), ('dmF4', 'dmM1', 'dmS1', 10, 2, NOW(), 1),
('dmF5', 'dmM2', 'dmS2', 10, 1, CURDATE() - INTERVAL 30 DAY, 1);
