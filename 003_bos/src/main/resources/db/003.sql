-- Part 003's own entities: the attachment operation log, the bill-file mapping, the attachment centre's register,
-- the attachments of attachment panels (bos_attachment) and attachment fields (bd_attachment).
CREATE TABLE bos_attachment_oplog (id BIGINT PRIMARY KEY, user BIGINT, username VARCHAR(100), org BIGINT,
    orgname MULTILANG, optype VARCHAR(10), optime TIMESTAMP, clienttype VARCHAR(20), filename VARCHAR(255),
    fileext VARCHAR(50), bizobj VARCHAR(80), bizobjname VARCHAR(255), clientip VARCHAR(50), description VARCHAR(500),
    url VARCHAR(450), billno VARCHAR(100), filelocation VARCHAR(20), atttype VARCHAR(10), attkey VARCHAR(100),
    attpkid BIGINT, billpkid BIGINT);
CREATE TABLE bos_bill_file_mapping (id BIGINT PRIMARY KEY, path VARCHAR(1000), filetype VARCHAR(10),
    filename VARCHAR(255), entitynum VARCHAR(80), appid VARCHAR(36), billpkid VARCHAR(36), "attPkId" BIGINT,
    fieldtype VARCHAR(10), "syncStatus" VARCHAR(10));
CREATE TABLE t_bas_attachcenter (fid BIGINT PRIMARY KEY, fnumber VARCHAR(36), fkind VARCHAR(10), fname VARCHAR(255),
    fext VARCHAR(50), fpath VARCHAR(1000), fbizappid VARCHAR(36), fidentify VARCHAR(64), fsource INT, forgid BIGINT,
    fsize BIGINT, fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE bos_attachment (id BIGINT PRIMARY KEY, fbilltype VARCHAR(80), finterid VARCHAR(36),
    fattachmentname VARCHAR(255), fextname VARCHAR(50), ffileid VARCHAR(1000), fattachmentsize BIGINT,
    fcreatetime TIMESTAMP);
CREATE TABLE bd_attachment (id BIGINT PRIMARY KEY, name VARCHAR(255), url VARCHAR(1000), size BIGINT,
    type VARCHAR(50), createtime TIMESTAMP);

-- The system parameters of attachments (sizes in MB; limits per user, blank for none).
INSERT INTO t_bas_publicparameter VALUES ('bos_publicparametertpl', 'maxuploadsize', '50');
INSERT INTO t_bas_publicparameter VALUES ('bos_publicparametertpl', 'uploadlimit',
    '{"secondlimit":"","minutelimit":"","hourlimit":"","daylimit":"150000"}');
INSERT INTO t_bas_publicparameter VALUES ('bos_publicparametertpl', 'downloadlimit',
    '{"secondlimit":"","minutelimit":"","hourlimit":"","daylimit":"150000"}');
INSERT INTO t_bas_publicparameter VALUES ('bos_publicparametertpl', 'checkuploadurl', 'false');
INSERT INTO t_bas_publicparameter VALUES ('bos_publicparametertpl', 'forbidfiletype', 'bat,cmd,vbs,ps1,msi');
INSERT INTO t_bas_publicparameter VALUES ('bos_publicparametertpl', 'previewconfig', '{"previewtype":"0"}');
