-- skitude_data: resort catalogue (asset; the newer copy is served as data.db.zip). Parameter @rid = resort id.
CREATE TABLE metadata (_value REAL);
CREATE TABLE Country (_id INTEGER PRIMARY KEY, name TEXT, code TEXT);
CREATE TABLE Resorts_data (_id INTEGER PRIMARY KEY, name TEXT, lat REAL, lng REAL, country TEXT,
  country_id INTEGER, avatar TEXT, coverImage TEXT, timeofyear TEXT);
CREATE TABLE Resorts_networks (_id INTEGER PRIMARY KEY, twitter TEXT, tw_account TEXT, rss_facebook TEXT);

INSERT INTO metadata VALUES (1.0);
INSERT INTO Country VALUES (1, 'Spain', 'ES'), (2, 'Andorra', 'AD'), (3, 'France', 'FR');
INSERT INTO Resorts_data VALUES
  (@rid, 'Vallter', 42.4262, 2.2653, 'Spain', 1, 'https://www.skiresort.example/img/avatar.png',
   'https://www.skiresort.example/img/cover.jpg', 'always'),
  (2001, 'Serra Alta', 42.3600, 1.9300, 'Spain', 1, 'https://www.snowapp.example/img/r2001.png',
   'https://www.snowapp.example/img/r2001_cover.jpg', 'winter'),
  (2002, 'Coll Blanc', 42.5100, 1.1200, 'Spain', 1, NULL, NULL, 'always'),
  (2003, 'Pic Negre', 42.5500, 1.6000, 'Andorra', 2, 'https://www.snowapp.example/img/r2003.png', NULL, 'always'),
  (2004, 'Val d''Isard', 42.5300, 2.0300, 'France', 3, NULL, NULL, NULL),
  (2005, 'Prat Verd', 42.4600, 2.1500, 'France', 3, NULL, NULL, 'summer');
INSERT INTO Resorts_networks VALUES
  (@rid, 'https://twitter.example/skiresort', '@skiresort', 'https://www.skiresort.example/feed.rss'),
  (2001, 'https://twitter.example/serraalta', '@serraalta', '');

PRAGMA user_version = 1;
