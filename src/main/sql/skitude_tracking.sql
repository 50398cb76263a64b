-- skitude_tracking: recorded tracks (asset, empty).
CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, date TEXT,
  time TEXT, timestamp INTEGER, status TEXT, resort_id INTEGER, challenge_id INTEGER, type TEXT,
  duration INTEGER, distance REAL, distance_pos REAL, distance_neg REAL, max_speed REAL, mean_speed REAL,
  height_diff REAL, height_diff_pos REAL, height_diff_neg REAL, max_height REAL, min_height REAL,
  mean_incline_ascend REAL, mean_incline_descend REAL, num_drops_ascend INTEGER,
  num_drops_descend INTEGER, url TEXT, sync INTEGER);
CREATE TABLE subtracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, track INTEGER, isAscend INTEGER);
CREATE TABLE points (_id INTEGER PRIMARY KEY AUTOINCREMENT, track INTEGER, subtrack INTEGER, lat REAL,
  lng REAL, altitude REAL, speed REAL, time INTEGER, pause INTEGER);
PRAGMA user_version = 10;
