-- Stand-in for the management centre's store: data by tenant and key, and the files given to it
-- (by URL, or by stream into a folder under filestore.dir).
CREATE TABLE t_mc_data (ftenantid VARCHAR(50), fkey VARCHAR(200), fvalue CLOB, PRIMARY KEY (ftenantid, fkey));
CREATE TABLE t_mc_webclientfile (ftenantid VARCHAR(50), fkeys VARCHAR(200), fdcid VARCHAR(50), fisv VARCHAR(50),
    fdestpath VARCHAR(255), fname VARCHAR(255), fservertype VARCHAR(20), fneedupdate BOOLEAN,
    ffileserverpath VARCHAR(2000), fstoredpath VARCHAR(1000));
