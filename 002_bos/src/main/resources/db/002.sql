-- Carousel: bos_carouselbase (the carousel set for a form, by its entity) with a few sample rows.
CREATE TABLE bos_carouselbase (id BIGINT PRIMARY KEY, number VARCHAR(50), name MULTILANG,
    bizobject VARCHAR(36) REFERENCES bos_entityobject(id));
INSERT INTO bos_carouselbase VALUES (101, 'CF001', '凭证轮播图', 'E1VOUCHER');
INSERT INTO bos_carouselbase VALUES (102, 'CF002', '会计科目轮播图', 'E1ACCOUNT');
INSERT INTO bos_carouselbase VALUES (103, 'CF003', '调整凭证轮播图', 'E1GLXBILL');
INSERT INTO bos_carouselbase VALUES (104, 'CF004', '应收单轮播图', 'E1ARBILL');
INSERT INTO bos_carouselbase VALUES (105, 'CF005', '员工档案轮播图', 'E2EMP');

-- Images (issue 6): the path mapping of ImageFilePathService (an id FFILEID for a stored path) and the entities whose
-- pictures anyone may remove (bos_picture_white_list). Sample: the users' avatars, the files of which lie in
-- filestore/image/ (copied into the image store at first use), and the image remove permission (4715a0df000000ac)
-- of vouchers for user 1002.
CREATE TABLE t_bas_imagefilepathmapping (FID BIGINT PRIMARY KEY, FFILEID VARCHAR(36), FPATH VARCHAR(2000));
CREATE TABLE bos_picture_white_list (id BIGINT PRIMARY KEY, whiteentity VARCHAR(36) REFERENCES bos_entityobject(id));
INSERT INTO bos_picture_white_list VALUES (1, 'E2EMP');
UPDATE bos_user SET picturefield = '/tenant01/1001/202401/avatar/zhangsan.png' WHERE id = 1001;
UPDATE bos_user SET picturefield = 'tenant01/1001/202401/avatar/lisi.png?v=1.0' WHERE id = 1002;
INSERT INTO t_perm_userperm VALUES (1002, 'gl_voucher', '4715a0df000000ac');
