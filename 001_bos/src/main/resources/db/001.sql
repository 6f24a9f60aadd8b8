-- The watermark settings: at most one row per tree node (level + objectid).
CREATE TABLE bos_watermark (id BIGINT PRIMARY KEY, level VARCHAR(20), objectid VARCHAR(80), texttype VARCHAR(2),
    text VARCHAR(500), picture VARCHAR(500), type VARCHAR(2), fontsize VARCHAR(20), color VARCHAR(20),
    globalalpha INT DEFAULT 0, plugin VARCHAR(4000), addpreviewwatermark BOOLEAN DEFAULT FALSE,
    adddownloadwatermark BOOLEAN DEFAULT FALSE);
