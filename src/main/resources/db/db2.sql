-- db2 (LuoYang): the table LuoYangMapper reads.
CREATE TABLE IF NOT EXISTS uc_patient_user (
    id           VARCHAR(64)  NOT NULL,
    group_number VARCHAR(64)  NOT NULL,
    name         VARCHAR(64)  DEFAULT NULL,
    phone        VARCHAR(32)  DEFAULT NULL,
    create_time  DATETIME     NOT NULL,
    update_time  DATETIME     DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
