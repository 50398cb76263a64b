-- skitude_geophoto: photos and videos taken in the app (asset, empty).
CREATE TABLE geophotos (_id INTEGER PRIMARY KEY, name TEXT, date TEXT, time TEXT, timestamp INTEGER,
  id_track INTEGER, lat REAL, long REAL, path TEXT, url TEXT, isVideo TEXT, challenge_id INTEGER,
  id_resort INTEGER);
PRAGMA user_version = 5;
