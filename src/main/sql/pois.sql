-- pois: map, POIs and navigator graph of one resort (downloaded as pois_<rid>.sqlite.zip). Parameter @rid = resort id.
-- Vertices: 1 base, 2 chairlift top, 3 summit, 4 junction, 5 beginner lift top, 6 gully.
CREATE TABLE resort_metadata (_resort_id INTEGER, _value REAL);
CREATE TABLE POI (_id INTEGER PRIMARY KEY, resort_id INTEGER, name TEXT, type TEXT, subtype TEXT,
  lat REAL, lon REAL, url_info TEXT, url_image TEXT, timeofyear TEXT);
CREATE TABLE POI_activation (_id INTEGER PRIMARY KEY, resort_id TEXT, lat REAL, lon REAL, radious INTEGER,
  description TEXT, message_group TEXT, type TEXT, subtype TEXT, timestamp TEXT, freq TEXT, week_days TEXT,
  publishstart TEXT, publishend TEXT, publishtimestart TEXT, publishtimeend TEXT, timezone TEXT);
CREATE TABLE Piste (_id INTEGER PRIMARY KEY, name TEXT, difficulty TEXT, reference INTEGER, timeofyear TEXT);
CREATE TABLE PisteNode (piste_id INTEGER, lat REAL, lon REAL, nodeOrder INTEGER);
CREATE TABLE AerialWay (_id INTEGER PRIMARY KEY, name TEXT, reference INTEGER);
CREATE TABLE AerialWayNode (aerialway_id INTEGER, lat REAL, lon REAL, nodeOrder INTEGER, timeofyear TEXT);
CREATE TABLE Route (_id INTEGER PRIMARY KEY, name TEXT, timeofyear TEXT, resort_id INTEGER,
  challenge_id INTEGER, start_qr_code TEXT, end_qr_code TEXT, activation_type TEXT, page_id TEXT,
  type TEXT, difficulty TEXT, length TEXT, time TEXT);
CREATE TABLE RouteNode (route_id INTEGER, lat REAL, lon REAL, nodeOrder INTEGER);
CREATE TABLE Area (_id INTEGER PRIMARY KEY, type TEXT, route_id INTEGER, activation_code TEXT, description TEXT);
CREATE TABLE AreaNode (area_id INTEGER, lat REAL, lon REAL, nodeOrder INTEGER);
CREATE TABLE Vertex (_id INTEGER PRIMARY KEY, type TEXT, ref_id INTEGER, lat REAL, lon REAL);
CREATE TABLE Edge (_id INTEGER PRIMARY KEY, resort_id INTEGER, type TEXT, subtype TEXT, name TEXT,
  n1_id INTEGER, n2_id INTEGER, duration INTEGER, durationsec INTEGER, ref_id INTEGER, distance REAL,
  feature_id INTEGER);

INSERT INTO resort_metadata VALUES (@rid, 1.0);

INSERT INTO POI VALUES
  (1, @rid, 'Base restaurant', 'restaurant', NULL, 42.4260, 2.2649, 'https://www.skiresort.example/restaurant', 'https://www.skiresort.example/img/restaurant.jpg', 'always'),
  (2, @rid, 'Summit bar', 'restaurant', NULL, 42.4198, 2.2713, NULL, NULL, 'winter'),
  (3, @rid, 'Main car park', 'parking', NULL, 42.4267, 2.2645, NULL, NULL, NULL),
  (4, @rid, 'Information desk', 'information', NULL, 42.4263, 2.2656, 'https://www.skiresort.example/info', NULL, 'always'),
  (5, @rid, 'First aid', 'first_aid', NULL, 42.4261, 2.2659, NULL, NULL, 'always'),
  (6, @rid, 'Ski school meeting point', 'ski_school', NULL, 42.4256, 2.2644, NULL, NULL, 'winter'),
  (7, @rid, 'Snowshoe tour', 'activity', 'snowshoes', 42.4246, 2.2621, 'https://www.skiresort.example/snowshoes', NULL, 'winter'),
  (8, @rid, 'Dog sledding', 'activity', 'sledding', 42.4270, 2.2629, NULL, NULL, 'winter'),
  (9, @rid, 'Via ferrata', 'sport', 'activity', 42.4223, 2.2614, NULL, NULL, 'summer');

INSERT INTO POI_activation VALUES
  (1, @rid, 42.4262, 2.2653, 80, '{"ca":"Consulta l''estat de les pistes a l''app","es":"Consulta el estado de las pistas en la app","en":"Check the slope status in the app","fr":"Consultez l''état des pistes dans l''app"}',
   'base', 'poi', 'info', '1700000000', '3600', 'mo,tu,we,th,fr,sa,su', '1700000000', '4102444800', '00:00', '23:59', 'Europe/Madrid'),
  (2, @rid, 42.4198, 2.2713, NULL, '{"ca":"Descompte al bar del cim","es":"Descuento en el bar de la cima","en":"Discount at the summit bar","fr":"Réduction au bar du sommet"}',
   'promo', 'poi', 'promo', '1700000000', '86400', '', '1700000000', '4102444800', '09:00', '17:00', 'Europe/Madrid');

INSERT INTO Piste VALUES
  (11, 'Llarga', 'easy', 101, 'winter'),
  (12, 'Tuc', 'intermediate', 102, 'winter'),
  (13, 'Canal', 'advanced', 103, 'winter'),
  (14, 'Debutants', 'novice', 104, 'always');
INSERT INTO PisteNode VALUES
  (11, 42.4215, 2.2685, 1), (11, 42.4225, 2.2678, 2), (11, 42.4235, 2.2673, 3), (11, 42.4248, 2.2661, 4), (11, 42.4262, 2.2653, 5),
  (12, 42.4196, 2.2716, 1), (12, 42.4215, 2.2694, 2), (12, 42.4235, 2.2673, 3),
  (13, 42.4196, 2.2716, 1), (13, 42.4223, 2.2645, 2), (13, 42.4262, 2.2653, 3),
  (14, 42.4253, 2.2639, 1), (14, 42.4262, 2.2653, 2);
INSERT INTO AerialWay VALUES (21, 'Telecadira Portella', 201), (22, 'Teleesquí Pic', 202), (23, 'Cinta Debutants', 203);
INSERT INTO AerialWayNode VALUES
  (21, 42.4262, 2.2653, 1, 'always'), (21, 42.4215, 2.2685, 2, 'always'),
  (22, 42.4235, 2.2673, 1, 'winter'), (22, 42.4196, 2.2716, 2, 'winter'),
  (23, 42.4262, 2.2653, 1, 'winter'), (23, 42.4253, 2.2639, 2, 'winter');

INSERT INTO Route VALUES
  (1, 'Lakes trail', 'summer', @rid, NULL, NULL, NULL, NULL, 'route_lakes', 'walking', 'low', '6500', '150'),
  (2, 'Uphill race', 'winter', @rid, 3, 'SKIMO-START-1', 'SKIMO-END-1', 'qr_geofence', 'route_skimo', 'randonnee', 'hard', '1400', '45'),
  (3, 'Plateau loop', 'summer', @rid, NULL, NULL, NULL, NULL, 'route_plateau', 'cycling', 'medium', '12000', '0'),
  (4, 'Service track', 'always', @rid, NULL, NULL, NULL, NULL, NULL, 'walking', NULL, NULL, NULL);
INSERT INTO RouteNode VALUES
  (1, 42.4262, 2.2653, 1), (1, 42.4231, 2.2614, 2), (1, 42.4200, 2.2598, 3), (1, 42.4223, 2.2645, 4), (1, 42.4262, 2.2653, 5),
  (2, 42.4262, 2.2653, 1), (2, 42.4235, 2.2673, 2), (2, 42.4215, 2.2692, 3), (2, 42.4196, 2.2716, 4),
  (3, 42.4267, 2.2645, 1), (3, 42.4301, 2.2614, 2), (3, 42.4316, 2.2653, 3), (3, 42.4267, 2.2645, 4),
  (4, 42.4262, 2.2653, 1), (4, 42.4253, 2.2639, 2);

INSERT INTO Area VALUES
  (1, 'stationarea', NULL, NULL, NULL),
  (2, 'racearea', 2, 'SKIMO-END-1', '{"ca":"Arribada","es":"Llegada","en":"Finish","fr":"Arrivée"}'),
  (3, 'racearea', 2, 'SKIMO-START-1', '{"ca":"Sortida","es":"Salida","en":"Start","fr":"Départ"}');
INSERT INTO AreaNode VALUES
  (1, 42.4285, 2.2740, 1), (1, 42.4285, 2.2598, 2), (1, 42.4177, 2.2598, 3), (1, 42.4177, 2.2740, 4),
  (2, 42.4200, 2.2722, 1), (2, 42.4200, 2.2710, 2), (2, 42.4192, 2.2710, 3), (2, 42.4192, 2.2722, 4),
  (3, 42.4265, 2.2657, 1), (3, 42.4265, 2.2649, 2), (3, 42.4259, 2.2649, 3), (3, 42.4259, 2.2657, 4);

INSERT INTO Vertex VALUES
  (1, 'node', 1, 42.4262, 2.2653), (2, 'node', 2, 42.4215, 2.2685), (3, 'node', 3, 42.4196, 2.2716),
  (4, 'node', 4, 42.4235, 2.2673), (5, 'node', 5, 42.4253, 2.2639), (6, 'node', 6, 42.4223, 2.2645);
-- Lifts go up, slopes go down (edge 10 a walk from the junction to the gully); ref_id is the edge's own reference, feature_id the Piste/AerialWay _id.
INSERT INTO Edge VALUES
  (1, @rid, 'Aerialway', 'chair_lift', 'Telecadira Portella', 1, 2, 6, 30, 1001, 0.58, 21),
  (2, @rid, 'Aerialway', 'drag_lift', 'Teleesquí Pic', 4, 3, 4, 0, 1002, 0.56, 22),
  (3, @rid, 'Aerialway', 'magic_carpet', 'Cinta Debutants', 1, 5, 2, 0, 1003, 0.15, 23),
  (4, @rid, 'Pistenode', 'easy', 'Llarga', 2, 4, 0, 0, 1004, 0.24, 11),
  (5, @rid, 'Pistenode', 'easy', 'Llarga', 4, 1, 0, 0, 1005, 0.34, 11),
  (6, @rid, 'Pistenode', 'intermediate', 'Tuc', 3, 4, 0, 0, 1006, 0.56, 12),
  (7, @rid, 'Pistenode', 'advanced', 'Canal', 3, 6, 0, 0, 1007, 0.66, 13),
  (8, @rid, 'Pistenode', 'advanced', 'Canal', 6, 1, 0, 0, 1008, 0.44, 13),
  (9, @rid, 'Pistenode', 'novice', 'Debutants', 5, 1, 0, 0, 1009, 0.15, 14),
  (10, @rid, 'Link', NULL, '', 4, 6, 0, 0, 1010, 0.26, NULL);

PRAGMA user_version = 1;
