-- Carousel: bos_carouselbase (the carousel set for a form, by its entity) with a few sample rows.
CREATE TABLE bos_carouselbase (id BIGINT PRIMARY KEY, number VARCHAR(50), name MULTILANG,
    bizobject VARCHAR(36) REFERENCES bos_entityobject(id));
INSERT INTO bos_carouselbase VALUES (101, 'CF001', '凭证轮播图', 'E1VOUCHER');
INSERT INTO bos_carouselbase VALUES (102, 'CF002', '会计科目轮播图', 'E1ACCOUNT');
INSERT INTO bos_carouselbase VALUES (103, 'CF003', '调整凭证轮播图', 'E1GLXBILL');
INSERT INTO bos_carouselbase VALUES (104, 'CF004', '应收单轮播图', 'E1ARBILL');
INSERT INTO bos_carouselbase VALUES (105, 'CF005', '员工档案轮播图', 'E2EMP');
