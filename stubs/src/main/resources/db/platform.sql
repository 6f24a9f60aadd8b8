-- Stand-in for the platform's own tables: users, orgs, clouds, apps, entities, public parameters and the app log,
-- with a small sample. Each part adds the tables of its own entities in db/NNN.sql.
CREATE DOMAIN IF NOT EXISTS MULTILANG AS VARCHAR(255);

CREATE TABLE bos_org (id BIGINT PRIMARY KEY, number VARCHAR(50), name MULTILANG);
CREATE TABLE bos_user (id BIGINT PRIMARY KEY, number VARCHAR(50), name MULTILANG, phone VARCHAR(30),
    picturefield VARCHAR(500), enable CHAR(1) DEFAULT '1');

CREATE TABLE bos_devportal_bizcloud (id VARCHAR(36) PRIMARY KEY, number VARCHAR(50), name MULTILANG,
    visible CHAR(1) DEFAULT '1', sequence INT DEFAULT 0);
CREATE TABLE bos_devportal_bizapp (id VARCHAR(36) PRIMARY KEY, number VARCHAR(50), name MULTILANG,
    bizcloud VARCHAR(36) REFERENCES bos_devportal_bizcloud(id), type CHAR(1) DEFAULT '0', masterid VARCHAR(36),
    visible CHAR(1) DEFAULT '1', deploystatus CHAR(1) DEFAULT '2', enable CHAR(1) DEFAULT '1', sequence INT DEFAULT 0);
CREATE TABLE bos_entityobject (id VARCHAR(36) PRIMARY KEY, number VARCHAR(80), name MULTILANG,
    modeltype VARCHAR(50), bizappid VARCHAR(36) REFERENCES bos_devportal_bizapp(id), basedatafield VARCHAR(80));

-- The meta tables that plain SQL reads, over the entities above (one language).
CREATE VIEW t_meta_bizcloud AS SELECT id fid, number fnumber, name fname FROM bos_devportal_bizcloud;
CREATE VIEW t_meta_bizapp AS SELECT id fid, number fnumber, masterid fmasterid, bizcloud fbizcloudid, type ftype
    FROM bos_devportal_bizapp;
CREATE VIEW t_meta_bizapp_l AS SELECT id fid, 'zh_CN' flocaleid, name fname FROM bos_devportal_bizapp;
CREATE VIEW t_meta_mainentityinfo AS SELECT id fid, number fnumber, bizappid fbizappid, modeltype fmodeltype
    FROM bos_entityobject;

CREATE TABLE t_bas_publicparameter (fformid VARCHAR(80), fkey VARCHAR(80), fvalue VARCHAR(4000),
    PRIMARY KEY (fformid, fkey));
CREATE TABLE bos_applog (id BIGINT PRIMARY KEY, bizappid VARCHAR(36), bizobjid VARCHAR(80), opname VARCHAR(200),
    opdescription VARCHAR(2000), userid BIGINT, opdate TIMESTAMP, clientip VARCHAR(50));

INSERT INTO bos_org VALUES (100000, 'ORG01', '测试组织');
INSERT INTO bos_user (id, number, name, phone) VALUES (1001, 'ZS001', '张三', '13800001234');
INSERT INTO bos_user (id, number, name, phone) VALUES (1002, 'LS002', '李四', '139');

INSERT INTO bos_devportal_bizcloud (id, number, name, sequence) VALUES ('C1FI', 'FI', '财务云', 1);
INSERT INTO bos_devportal_bizcloud (id, number, name, sequence) VALUES ('C2HR', 'HR', '人力云', 2);
INSERT INTO bos_devportal_bizapp (id, number, name, bizcloud, type, sequence) VALUES ('A1GL', 'gl', '总账', 'C1FI', '0', 1);
INSERT INTO bos_devportal_bizapp (id, number, name, bizcloud, type, sequence) VALUES ('A1AR', 'ar', '应收管理', 'C1FI', '0', 2);
INSERT INTO bos_devportal_bizapp (id, number, name, bizcloud, type, masterid, sequence) VALUES ('A1GLX', 'glext', '总账扩展', 'C1FI', '1', 'A1GL', 3);
INSERT INTO bos_devportal_bizapp (id, number, name, bizcloud, type, sequence) VALUES ('A2HS', 'hspm', '人事管理', 'C2HR', '0', 1);
INSERT INTO bos_devportal_bizapp (id, number, name, bizcloud, type, sequence, enable) VALUES ('A2TR', 'trm', '培训管理', 'C2HR', '0', 2, '0');

INSERT INTO bos_entityobject VALUES ('E1VOUCHER', 'gl_voucher', '凭证', 'BillFormModel', 'A1GL', NULL);
INSERT INTO bos_entityobject VALUES ('E1ACCOUNT', 'bd_accountview', '会计科目', 'BaseFormModel', 'A1GL', 'number');
INSERT INTO bos_entityobject VALUES ('E1GLRPT', 'gl_rpt_balance', '科目余额表', 'ReportFormModel', 'A1GL', NULL);
INSERT INTO bos_entityobject VALUES ('E1GLXBILL', 'glext_adjust', '调整凭证', 'BillFormModel', 'A1GLX', NULL);
INSERT INTO bos_entityobject VALUES ('E1ARBILL', 'ar_finarbill', '财务应收单', 'BillFormModel', 'A1AR', NULL);
INSERT INTO bos_entityobject VALUES ('E2EMP', 'hspm_employee', '员工档案', 'BillFormModel', 'A2HS', NULL);
INSERT INTO bos_entityobject VALUES ('E2QUERY', 'hspm_empquery', '员工查询', 'QueryListModel', 'A2HS', NULL);
INSERT INTO bos_entityobject VALUES ('E2TRAIN', 'trm_course', '培训课程', 'BillFormModel', 'A2TR', NULL);

-- Stand-in for the platform's tables of stored-file records and of function permissions (user, entity, permission
-- item), with sample grants: the attachment items (upload, preview, download, remove) of two bills to user 1001.
CREATE TABLE t_bas_filerecord (fid BIGINT PRIMARY KEY, furl VARCHAR(1000), ftype VARCHAR(10), fuserid BIGINT,
    fcreatetime TIMESTAMP);
CREATE TABLE t_perm_userperm (fuserid BIGINT, fentitynum VARCHAR(80), fpermitemid VARCHAR(36),
    PRIMARY KEY (fuserid, fentitynum, fpermitemid));

INSERT INTO t_perm_userperm VALUES (1001, 'gl_voucher', '2NJ5SR4NUEJ='), (1001, 'gl_voucher', '2NJ5VA7D2ONF'),
    (1001, 'gl_voucher', '2NJ5XVVCMBCL'), (1001, 'gl_voucher', '2NJ5YJOIS+MJ'),
    (1001, 'ar_finarbill', '2NJ5SR4NUEJ='), (1001, 'ar_finarbill', '2NJ5VA7D2ONF'),
    (1001, 'ar_finarbill', '2NJ5XVVCMBCL'), (1001, 'ar_finarbill', '2NJ5YJOIS+MJ');
INSERT INTO t_perm_userperm VALUES (1002, 'gl_voucher', '2NJ5VA7D2ONF');

-- Stand-in for the management centre's store: data by tenant and key, and the files given to it
-- (by URL, or by stream into a folder under filestore.dir).
CREATE TABLE t_mc_data (ftenantid VARCHAR(50), fkey VARCHAR(200), fvalue CLOB, PRIMARY KEY (ftenantid, fkey));
CREATE TABLE t_mc_webclientfile (ftenantid VARCHAR(50), fkeys VARCHAR(200), fdcid VARCHAR(50), fisv VARCHAR(50),
    fdestpath VARCHAR(255), fname VARCHAR(255), fservertype VARCHAR(20), fneedupdate BOOLEAN,
    ffileserverpath VARCHAR(2000), fstoredpath VARCHAR(1000));
