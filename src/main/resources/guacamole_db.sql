-- Guacamole 数据库中 GuacamoleUtil 使用的表和列（最简可用形式）
CREATE DATABASE IF NOT EXISTS guacamole_db DEFAULT CHARACTER SET utf8mb4;
USE guacamole_db;

CREATE TABLE IF NOT EXISTS guacamole_connection (
    connection_id            INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    connection_name          VARCHAR(128) NOT NULL,
    protocol                 VARCHAR(32)  NOT NULL,
    proxy_encryption_method  VARCHAR(8),
    max_connections          INT,
    max_connections_per_user INT
);

CREATE TABLE IF NOT EXISTS guacamole_connection_parameter (
    connection_id   INT          NOT NULL,
    parameter_name  VARCHAR(128) NOT NULL,
    parameter_value VARCHAR(4096) NOT NULL,
    PRIMARY KEY (connection_id, parameter_name),
    FOREIGN KEY (connection_id) REFERENCES guacamole_connection (connection_id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS guacamole_sharing_profile (
    sharing_profile_id    INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sharing_profile_name  VARCHAR(128) NOT NULL,
    primary_connection_id INT          NOT NULL,
    FOREIGN KEY (primary_connection_id) REFERENCES guacamole_connection (connection_id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS guacamole_sharing_profile_permission (
    entity_id          INT         NOT NULL,
    sharing_profile_id INT         NOT NULL,
    permission         VARCHAR(16) NOT NULL,
    PRIMARY KEY (entity_id, sharing_profile_id, permission),
    FOREIGN KEY (sharing_profile_id) REFERENCES guacamole_sharing_profile (sharing_profile_id) ON DELETE CASCADE
);
