-- Database of the time clock and app server: every table that the servlets read or write.
-- Load with: mariadb -u root < src/main/sql/schema.sql  (re-running it starts clean)
-- The monthly tables bkYYYYMM and ctYYYYMM are kept by the back office; the ones of the current
-- and the previous month are created at the end.

DROP DATABASE IF EXISTS novachron;
CREATE DATABASE novachron;
CREATE USER IF NOT EXISTS 'NCUser'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'NCUser'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'NCUser'@'%' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON novachron.* TO 'NCUser'@'localhost';
GRANT ALL PRIVILEGES ON novachron.* TO 'NCUser'@'127.0.0.1';
GRANT ALL PRIVILEGES ON novachron.* TO 'NCUser'@'%';
USE novachron;

-- licence rows; none is shipped
CREATE TABLE lctmp (
    ll VARCHAR(255)
);

CREATE TABLE persstam (
    filenr VARCHAR(9) NOT NULL PRIMARY KEY,
    appid VARCHAR(20),
    atm CHAR(1) NOT NULL DEFAULT '0',
    injob CHAR(1) NOT NULL DEFAULT 'F',
    name VARCHAR(60),
    cardnr VARCHAR(20),
    reception INT NOT NULL DEFAULT 0,
    disabled CHAR(1) NOT NULL DEFAULT 'F',
    email VARCHAR(100)
);

CREATE TABLE termdef (
    code INT NOT NULL,
    termnr VARCHAR(30) NOT NULL,
    door VARCHAR(10),
    name VARCHAR(60),
    termtype INT,
    interface VARCHAR(10),
    gueltig CHAR(1),
    cardnr VARCHAR(10),
    userid VARCHAR(10),
    port VARCHAR(10),
    extaccess VARCHAR(10),
    mc VARCHAR(5),
    password VARCHAR(30),
    l_access VARCHAR(20),
    l_clockid VARCHAR(30),
    l_userid VARCHAR(30),
    `interval` VARCHAR(5),
    timezone VARCHAR(5),
    door1 VARCHAR(10),
    door2 VARCHAR(10),
    door3 VARCHAR(10),
    door4 VARCHAR(10)
);

CREATE TABLE commandq (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    jobid VARCHAR(10),
    sn VARCHAR(30),
    executed CHAR(1) NOT NULL DEFAULT 'F',
    exec_ts VARCHAR(20),
    command1 VARCHAR(255) NOT NULL DEFAULT '',
    command2 VARCHAR(255) NOT NULL DEFAULT '',
    command3 VARCHAR(255) NOT NULL DEFAULT '',
    command4 VARCHAR(255) NOT NULL DEFAULT '',
    command5 VARCHAR(255) NOT NULL DEFAULT '',
    command6 VARCHAR(255) NOT NULL DEFAULT '',
    command7 VARCHAR(255) NOT NULL DEFAULT '',
    command8 VARCHAR(255) NOT NULL DEFAULT '',
    command9 VARCHAR(255) NOT NULL DEFAULT '',
    command10 VARCHAR(255) NOT NULL DEFAULT '',
    command11 VARCHAR(255) NOT NULL DEFAULT '',
    command12 VARCHAR(255) NOT NULL DEFAULT '',
    command13 VARCHAR(255) NOT NULL DEFAULT '',
    command14 VARCHAR(255) NOT NULL DEFAULT '',
    command15 VARCHAR(255) NOT NULL DEFAULT '',
    command16 VARCHAR(255) NOT NULL DEFAULT '',
    command17 VARCHAR(255) NOT NULL DEFAULT '',
    command18 VARCHAR(255) NOT NULL DEFAULT '',
    command19 VARCHAR(255) NOT NULL DEFAULT '',
    command20 VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE mcdef (
    code INT NOT NULL,
    name VARCHAR(60),
    short VARCHAR(10),
    color VARCHAR(10),
    apgroup_id INT,
    `function` INT NOT NULL DEFAULT 0,
    chlog CHAR(1) NOT NULL DEFAULT 'F'
);

CREATE TABLE cost (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(30),
    name VARCHAR(60),
    produktiv CHAR(1)
);

CREATE TABLE works (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(30),
    name VARCHAR(60),
    produktiv CHAR(1)
);

CREATE TABLE projects (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(30),
    name VARCHAR(60),
    produktiv CHAR(1),
    active CHAR(1) NOT NULL DEFAULT '1'
);

CREATE TABLE adgroup_employee (
    adgroup_id INT NOT NULL,
    persid VARCHAR(9) NOT NULL,
    instance INT NOT NULL DEFAULT 0
);

CREATE TABLE apgroup_employee (
    apgroup_id INT NOT NULL,
    persid VARCHAR(9) NOT NULL,
    instance INT NOT NULL DEFAULT 1
);

CREATE TABLE substitution (
    persid VARCHAR(9) NOT NULL,
    substitution VARCHAR(9) NOT NULL
);

CREATE TABLE absent (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    persid VARCHAR(9),
    abscode VARCHAR(5),
    fromdate CHAR(8),
    todate CHAR(8),
    time INT
);

CREATE TABLE calcta (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    persid VARCHAR(9),
    date CHAR(8),
    todate CHAR(8),
    returnmsg INT NOT NULL DEFAULT 0,
    reqid INT,
    message TEXT
);

CREATE TABLE generaloptions (
    id VARCHAR(30) NOT NULL PRIMARY KEY,
    buffer VARCHAR(255)
);

CREATE TABLE staticid (
    id VARCHAR(10) NOT NULL PRIMARY KEY,
    text VARCHAR(255),
    lang1 VARCHAR(255),
    lang2 VARCHAR(255),
    lang3 VARCHAR(255),
    lang4 VARCHAR(255),
    lang5 VARCHAR(255)
);

CREATE TABLE cntnames (
    code INT NOT NULL,
    type CHAR(1) NOT NULL,
    name VARCHAR(60)
);

CREATE TABLE clockings (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    clockstr VARCHAR(255),
    imported CHAR(1)
);

CREATE TABLE oclocks (
    msgtype CHAR(1),
    tblname VARCHAR(20),
    recordid INT
);

CREATE TABLE ndsuserd (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    userid VARCHAR(20),
    line1 TEXT,
    imported CHAR(1),
    received VARCHAR(20)
);

CREATE TABLE enrollsud (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id VARCHAR(20),
    enroll00 TEXT NOT NULL DEFAULT '',
    enroll01 TEXT NOT NULL DEFAULT '',
    enroll02 TEXT NOT NULL DEFAULT '',
    enroll03 TEXT NOT NULL DEFAULT '',
    enroll04 TEXT NOT NULL DEFAULT '',
    enroll05 TEXT NOT NULL DEFAULT '',
    enroll06 TEXT NOT NULL DEFAULT '',
    enroll10 TEXT NOT NULL DEFAULT '',
    enroll11 TEXT NOT NULL DEFAULT '',
    enroll12 TEXT NOT NULL DEFAULT '',
    enroll13 TEXT NOT NULL DEFAULT '',
    enroll14 TEXT NOT NULL DEFAULT '',
    enroll15 TEXT NOT NULL DEFAULT '',
    enroll16 TEXT NOT NULL DEFAULT '',
    enroll20 TEXT NOT NULL DEFAULT '',
    enroll21 TEXT NOT NULL DEFAULT '',
    enroll22 TEXT NOT NULL DEFAULT '',
    enroll23 TEXT NOT NULL DEFAULT '',
    enroll24 TEXT NOT NULL DEFAULT '',
    enroll25 TEXT NOT NULL DEFAULT '',
    enroll26 TEXT NOT NULL DEFAULT '',
    enroll30 TEXT NOT NULL DEFAULT '',
    enroll31 TEXT NOT NULL DEFAULT '',
    enroll32 TEXT NOT NULL DEFAULT '',
    enroll33 TEXT NOT NULL DEFAULT '',
    enroll34 TEXT NOT NULL DEFAULT '',
    enroll35 TEXT NOT NULL DEFAULT '',
    enroll36 TEXT NOT NULL DEFAULT '',
    enroll40 TEXT NOT NULL DEFAULT '',
    enroll41 TEXT NOT NULL DEFAULT '',
    enroll42 TEXT NOT NULL DEFAULT '',
    enroll43 TEXT NOT NULL DEFAULT '',
    enroll44 TEXT NOT NULL DEFAULT '',
    enroll45 TEXT NOT NULL DEFAULT '',
    enroll46 TEXT NOT NULL DEFAULT '',
    enroll50 TEXT NOT NULL DEFAULT '',
    enroll51 TEXT NOT NULL DEFAULT '',
    enroll52 TEXT NOT NULL DEFAULT '',
    enroll53 TEXT NOT NULL DEFAULT '',
    enroll54 TEXT NOT NULL DEFAULT '',
    enroll55 TEXT NOT NULL DEFAULT '',
    enroll56 TEXT NOT NULL DEFAULT '',
    enroll60 TEXT NOT NULL DEFAULT '',
    enroll61 TEXT NOT NULL DEFAULT '',
    enroll62 TEXT NOT NULL DEFAULT '',
    enroll63 TEXT NOT NULL DEFAULT '',
    enroll64 TEXT NOT NULL DEFAULT '',
    enroll65 TEXT NOT NULL DEFAULT '',
    enroll66 TEXT NOT NULL DEFAULT '',
    enroll70 TEXT NOT NULL DEFAULT '',
    enroll71 TEXT NOT NULL DEFAULT '',
    enroll72 TEXT NOT NULL DEFAULT '',
    enroll73 TEXT NOT NULL DEFAULT '',
    enroll74 TEXT NOT NULL DEFAULT '',
    enroll75 TEXT NOT NULL DEFAULT '',
    enroll76 TEXT NOT NULL DEFAULT '',
    enroll80 TEXT NOT NULL DEFAULT '',
    enroll81 TEXT NOT NULL DEFAULT '',
    enroll82 TEXT NOT NULL DEFAULT '',
    enroll83 TEXT NOT NULL DEFAULT '',
    enroll84 TEXT NOT NULL DEFAULT '',
    enroll85 TEXT NOT NULL DEFAULT '',
    enroll86 TEXT NOT NULL DEFAULT '',
    enroll90 TEXT NOT NULL DEFAULT '',
    enroll91 TEXT NOT NULL DEFAULT '',
    enroll92 TEXT NOT NULL DEFAULT '',
    enroll93 TEXT NOT NULL DEFAULT '',
    enroll94 TEXT NOT NULL DEFAULT '',
    enroll95 TEXT NOT NULL DEFAULT '',
    enroll96 TEXT NOT NULL DEFAULT ''
);

CREATE TABLE registeredusers (
    appid VARCHAR(20) NOT NULL,
    sn VARCHAR(30)
);

CREATE TABLE iclockcache (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    serialno VARCHAR(30),
    reqtype INT,
    command TEXT
);

-- request of an employee; ManageRequest reads its columns by position
CREATE TABLE bookcorr (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    datefrom CHAR(8),
    dateto CHAR(8),
    persid VARCHAR(9),
    timefrom INT,
    timeto INT,
    fct INT,
    clevel VARCHAR(255),
    level1 VARCHAR(9),
    level2 VARCHAR(9),
    level3 VARCHAR(9),
    level4 VARCHAR(9),
    level5 VARCHAR(9),
    info VARCHAR(255),
    type CHAR(1),
    standin VARCHAR(9),
    finished CHAR(1) NOT NULL DEFAULT '0',
    flevel CHAR(1) NOT NULL DEFAULT '0',
    editor VARCHAR(9),
    editdate VARCHAR(20),
    remark VARCHAR(255),
    deleted CHAR(1) NOT NULL DEFAULT '0'
);

-- clockings that belong to no employee; the monthly bk tables have the same layout
CREATE TABLE badbooks (
    rec_num INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    persid VARCHAR(20),
    id INT NOT NULL DEFAULT 0,
    date CHAR(8),
    time INT,
    orgtime INT,
    sec INT NOT NULL DEFAULT 0,
    gstn INT NOT NULL DEFAULT 0,
    gttn INT NOT NULL DEFAULT 0,
    mc INT NOT NULL DEFAULT 0,
    geolong VARCHAR(20),
    geolat VARCHAR(20),
    cost VARCHAR(20),
    work VARCHAR(20),
    project VARCHAR(20),
    errorcode INT NOT NULL DEFAULT 0
);

-- bk and ct tables of the current and the previous month (ct as CorrRequest.addPlannedEntries creates it)
SET @ct = 'CREATE TABLE `ct#` (`rec_num` int(11) NOT NULL auto_increment,`cardnr` char(9) default NULL,`datum` char(8) default NULL,`cost` char(7) default NULL,`project` char(10) default NULL,`ist` int(11) default NULL,`soll` int(11) default NULL,`dsaldo` int(11) default NULL,`saldo` int(11) default NULL,`mc` int(11) default NULL,`mcex` char(15) default NULL,`absent` int(11) default NULL, `cholidays` char(3) default NULL, `cillness` char(3) default NULL, `count1` char(6) default NULL,`count2` char(6) default NULL,`count3` char(6) default NULL,`count4` char(6) default NULL,`count5` char(6) default NULL,`count6` char(6) default NULL,`count7` char(6) default NULL,`count8` char(6) default NULL,`count9` char(6) default NULL,`count10` char(6) default NULL,`count11` char(6) default NULL,`count12` char(6) default NULL,`count13` char(6) default NULL,`count14` char(6) default NULL,`count15` char(6) default NULL,`count16` char(6) default NULL,`count17` char(6) default NULL,`count18` char(6) default NULL,`count19` char(6) default NULL,`count20` char(6) default NULL,`count21` char(6) default NULL,`count22` char(6) default NULL,`count23` char(6) default NULL, `count24` char(6) default NULL,`count25` char(6) default NULL,`count26` char(6) default NULL,`count27` char(6) default NULL,`count28` char(6) default NULL,`count29` char(6) default NULL,`count30` char(6) default NULL,`count31` char(6) default NULL,`count32` char(6) default NULL,`count33` char(6) default NULL,`count34` char(6) default NULL,`count35` char(6) default NULL,`count36` char(6) default NULL,`count37` char(6) default NULL,`count38` char(6) default NULL,`count39` char(6) default NULL,`count40` char(6) default NULL,`time1` char(6) default NULL,`time2` char(6) default NULL,`time3` char(6) default NULL,`time4` char(6) default NULL,`time5` char(6) default NULL,`time6` char(6) default NULL,`time7` char(6) default NULL,`time8` char(6) default NULL, `time9` char(6) default NULL,`time10` char(6) default NULL,`time11` char(6) default NULL,`time12` char(6) default NULL,`time13` char(6) default NULL, `time14` char(6) default NULL,`time15` char(6) default NULL,`time16` char(6) default NULL,`time17` char(6) default NULL,`time18` char(6) default NULL, `time19` char(6) default NULL, `time20` char(6) default NULL, `time21` char(6) default NULL, `time22` char(6) default NULL, `time23` char(6) default NULL, `time24` char(6) default NULL, `time25` char(6) default NULL, `time26` char(6) default NULL, `time27` char(6) default NULL, `time28` char(6) default NULL, `time29` char(6) default NULL, `time30` char(6) default NULL, `time31` char(6) default NULL, `time32` char(6) default NULL, `time33` char(6) default NULL, `time34` char(6) default NULL, `time35` char(6) default NULL, `time36` char(6) default NULL, `time37` char(6) default NULL, `time38` char(6) default NULL, `time39` char(6) default NULL, `time40` char(6) default NULL, `hard1` char(6) default NULL, `hard2` char(6) default NULL, `hard3` char(6) default NULL,  `hard4` char(6) default NULL, `hard5` char(6) default NULL, `hard6` char(6) default NULL, `hard7` char(6) default NULL, `hard8` char(6) default NULL, `hard9` char(6) default NULL, `hard10` char(6) default NULL, `hard11` char(6) default NULL, `hard12` char(6) default NULL, `hard13` char(6) default NULL, `hard14` char(6) default NULL, `hard15` char(6) default NULL, `hard16` char(6) default NULL, `hard17` char(6) default NULL, `hard18` char(6) default NULL, `hard19` char(6) default NULL, `hard20` char(6) default NULL, `sall` char(1) default NULL, `correction` char(1) default NULL, PRIMARY KEY  (`rec_num`), KEY `searchstring` (`cardnr`,`datum`)) ENGINE=MyISAM DEFAULT CHARSET=latin1';
SET @month = DATE_FORMAT(CURDATE(), '%Y%m');
SET @sql = CONCAT('CREATE TABLE bk', @month, ' LIKE badbooks');
PREPARE stmt FROM @sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
SET @sql = REPLACE(@ct, '#', @month);
PREPARE stmt FROM @sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
SET @month = DATE_FORMAT(CURDATE() - INTERVAL 1 MONTH, '%Y%m');
SET @sql = CONCAT('CREATE TABLE bk', @month, ' LIKE badbooks');
PREPARE stmt FROM @sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
SET @sql = REPLACE(@ct, '#', @month);
PREPARE stmt FROM @sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
