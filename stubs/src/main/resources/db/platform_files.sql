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
