-- skitude_ff: the user's friends, filled from the server after login (asset, empty).
CREATE TABLE contacts (username TEXT, contactusername TEXT, status INTEGER, currentimage TEXT,
  profileimage TEXT, personalmessage TEXT, lat REAL, lon REAL, location_timestamp INTEGER);
PRAGMA user_version = 2;
