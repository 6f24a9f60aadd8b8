-- Carousel: bos_carouselbase (the carousel set for a form, by its entity) with a few sample rows.
CREATE TABLE bos_carouselbase (id BIGINT PRIMARY KEY, number VARCHAR(50), name MULTILANG,
    bizobject VARCHAR(36) REFERENCES bos_entityobject(id));
INSERT INTO bos_carouselbase VALUES (101, 'CF001', '凭证轮播图', 'E1VOUCHER');
INSERT INTO bos_carouselbase VALUES (102, 'CF002', '会计科目轮播图', 'E1ACCOUNT');
INSERT INTO bos_carouselbase VALUES (103, 'CF003', '调整凭证轮播图', 'E1GLXBILL');
INSERT INTO bos_carouselbase VALUES (104, 'CF004', '应收单轮播图', 'E1ARBILL');
INSERT INTO bos_carouselbase VALUES (105, 'CF005', '员工档案轮播图', 'E2EMP');

-- Picture resources: bos_resourcecategory (picture and icon categories, long numbers like images.pc) and
-- ide_pictureresediter (the pictures), with a few of each.
CREATE TABLE bos_resourcecategory (id BIGINT PRIMARY KEY, number VARCHAR(50), name MULTILANG, fullname MULTILANG,
    level INT, longnumber VARCHAR(255), isleaf BOOLEAN DEFAULT TRUE, parent BIGINT REFERENCES bos_resourcecategory(id),
    enable CHAR(1) DEFAULT '1', status CHAR(1) DEFAULT 'C', creator BIGINT, createtime TIMESTAMP, modifytime TIMESTAMP);
CREATE TABLE ide_pictureresediter (id BIGINT PRIMARY KEY, fnumber VARCHAR(255), fname MULTILANG, ftag VARCHAR(255),
    categoryid BIGINT REFERENCES bos_resourcecategory(id), fformat VARCHAR(20), ftype VARCHAR(20), fpath VARCHAR(255),
    furl0 VARCHAR(500), isv VARCHAR(50) DEFAULT '', fcreatedate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

INSERT INTO bos_resourcecategory (id, number, name, fullname, level, longnumber, isleaf, parent, creator, createtime) VALUES
    (397599972071064576, 'images', '图片', '图片', 1, 'images', FALSE, NULL, 1001, TIMESTAMP '2023-01-01 08:00:00'),
    (397599676313912320, 'icons', '图标', '图标', 1, 'icons', FALSE, NULL, 1001, TIMESTAMP '2023-01-01 08:00:00'),
    (3101, 'pc', '电脑端图片', '图片.电脑端图片', 2, 'images.pc', FALSE, 397599972071064576, 1001, TIMESTAMP '2023-01-01 08:00:00'),
    (3102, 'mobile', '移动端图片', '图片.移动端图片', 2, 'images.mobile', FALSE, 397599972071064576, 1001, TIMESTAMP '2023-01-01 08:00:00'),
    (3201, 'pc', '电脑端图标', '图标.电脑端图标', 2, 'icons.pc', FALSE, 397599676313912320, 1001, TIMESTAMP '2023-01-01 08:00:00'),
    (3202, 'mobile', '移动端图标', '图标.移动端图标', 2, 'icons.mobile', FALSE, 397599676313912320, 1001, TIMESTAMP '2023-01-01 08:00:00'),
    (3111, 'common', '通用图片', '图片.电脑端图片.通用图片', 3, 'images.pc.common', TRUE, 3101, 1001, TIMESTAMP '2023-01-02 08:00:00'),
    (3112, 'bg', '背景图片', '图片.电脑端图片.背景图片', 3, 'images.pc.bg', TRUE, 3101, 1001, TIMESTAMP '2023-01-02 08:00:00'),
    (3121, 'common', '移动通用图片', '图片.移动端图片.移动通用图片', 3, 'images.mobile.common', TRUE, 3102, 1001, TIMESTAMP '2023-01-02 08:00:00'),
    (3211, 'common', '通用图标', '图标.电脑端图标.通用图标', 3, 'icons.pc.common', TRUE, 3201, 1001, TIMESTAMP '2023-01-02 08:00:00'),
    (3212, 'toolbar', '工具栏图标', '图标.电脑端图标.工具栏图标', 3, 'icons.pc.toolbar', TRUE, 3201, 1001, TIMESTAMP '2023-01-02 08:00:00'),
    (3221, 'common', '移动通用图标', '图标.移动端图标.移动通用图标', 3, 'icons.mobile.common', TRUE, 3202, 1001, TIMESTAMP '2023-01-02 08:00:00'),
    (3290, 'isvdemo', '示例开发商', '图标.示例开发商', 2, 'icons.isvdemo', FALSE, 397599676313912320, 1001, TIMESTAMP '2023-03-01 08:00:00');

INSERT INTO ide_pictureresediter (id, fnumber, fname, ftag, categoryid, fformat, ftype, fpath, furl0, isv, fcreatedate) VALUES
    (4001, '/images/pc/common/logo.png', '标志', 'logo,品牌', 3111, 'png', 'image', '/images/pc/common/', '/images/pc/common/logo.png', '', TIMESTAMP '2023-02-01 09:00:00'),
    (4002, '/images/pc/common/empty.png', '空白页', 'empty', 3111, 'png', 'image', '/images/pc/common/', '/images/pc/common/empty.png', '', TIMESTAMP '2023-02-02 09:00:00'),
    (4003, '/images/pc/bg/sea.png', '海边', 'bg', 3112, 'png', 'image', '/images/pc/bg/', '/images/pc/bg/sea.png', '', TIMESTAMP '2023-02-03 09:00:00'),
    (4004, '/images/mobile/common/home.png', '首页', 'home', 3121, 'png', 'image', '/images/mobile/common/', '/images/mobile/common/home.png', '', TIMESTAMP '2023-02-04 09:00:00'),
    (4005, '/icons/pc/common/add.png', '新增', 'add,plus', 3211, 'png', 'icon', '/icons/pc/common/', '/icons/pc/common/add.png', '', TIMESTAMP '2023-02-05 09:00:00'),
    (4006, '/icons/pc/common/delete.png', '删除', 'delete', 3211, 'png', 'icon', '/icons/pc/common/', '/icons/pc/common/delete.png', '', TIMESTAMP '2023-02-06 09:00:00'),
    (4007, '/icons/pc/toolbar/save.png', '保存', 'save', 3212, 'png', 'icon', '/icons/pc/toolbar/', '/icons/pc/toolbar/save.png', '', TIMESTAMP '2023-02-07 09:00:00'),
    (4008, '/icons/mobile/common/scan.png', '扫码', 'scan', 3221, 'png', 'icon', '/icons/mobile/common/', '/icons/mobile/common/scan.png', '', TIMESTAMP '2023-02-08 09:00:00'),
    (4009, 'isvdemo_spring', '春天', 'bg,spring', 3112, 'png', 'image', '/images/pc/bg/', '/images/pc/bg/spring.png', 'isvdemo', TIMESTAMP '2023-03-01 09:00:00'),
    (4010, 'isvdemo_bell', '铃铛', 'bell', 3290, 'png', 'icon', '/isv/isvdemo/globalimgs/icons/', '/isv/isvdemo/globalimgs/icons/bell.png', 'isvdemo', TIMESTAMP '2023-03-02 09:00:00');

-- Images: the path mapping of ImageFilePathService (an id FFILEID for a stored path) and the entities whose
-- pictures anyone may remove (bos_picture_white_list). Sample: the users' avatars, the files of which lie in
-- filestore/image/ (copied into the image store at first use), and the image remove permission (4715a0df000000ac)
-- of vouchers for user 1002.
CREATE TABLE t_bas_imagefilepathmapping (FID BIGINT PRIMARY KEY, FFILEID VARCHAR(36), FPATH VARCHAR(2000));
CREATE TABLE bos_picture_white_list (id BIGINT PRIMARY KEY, whiteentity VARCHAR(36) REFERENCES bos_entityobject(id));
INSERT INTO bos_picture_white_list VALUES (1, 'E2EMP');
UPDATE bos_user SET picturefield = '/tenant01/1001/202401/avatar/zhangsan.png' WHERE id = 1001;
UPDATE bos_user SET picturefield = 'tenant01/1001/202401/avatar/lisi.png?v=1.0' WHERE id = 1002;
INSERT INTO t_perm_userperm VALUES (1002, 'gl_voucher', '4715a0df000000ac');
