-- db3: the tables PatientInfoMapper reads and writes.
CREATE TABLE IF NOT EXISTS ps_patient_info (
    id            VARCHAR(64)  NOT NULL,
    group_number  VARCHAR(64)  NOT NULL,
    patient_name  VARCHAR(64)  DEFAULT NULL,
    patient_phone VARCHAR(32)  DEFAULT NULL,
    create_time   DATETIME     NOT NULL,
    update_time   DATETIME     DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ps_drug_house (
    id          VARCHAR(64)  NOT NULL,
    store_id    VARCHAR(64)  DEFAULT NULL,
    house_name  VARCHAR(128) DEFAULT NULL,
    create_time DATETIME     DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
