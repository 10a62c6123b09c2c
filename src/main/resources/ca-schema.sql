-- The CA database: the tables and columns that DatechCAServer and DeanCAServer use.
CREATE TABLE IF NOT EXISTS t_ra_app (
	id INT AUTO_INCREMENT PRIMARY KEY,
	alias VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS t_ra_user (
	id INT AUTO_INCREMENT PRIMARY KEY,
	certSerial VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS t_ra_appIdentity (
	userId INT NOT NULL,
	identityCode VARCHAR(64) NOT NULL,
	appId INT NOT NULL
);

CREATE TABLE IF NOT EXISTS t_ca_cert (
	serialNo VARCHAR(64) NOT NULL,
	derCode BLOB,
	state INT NOT NULL,
	dn VARCHAR(512)
);

CREATE TABLE IF NOT EXISTS t_ca_keyData (
	userDn VARCHAR(512),
	plainData TEXT,
	signData TEXT,
	workDate VARCHAR(14)
);

INSERT IGNORE INTO t_ra_app (alias) VALUES ('nc');
