-- app.db: app configuration (asset, and the newer copy the app downloads). Parameter @rid = resort id.
CREATE TEMP TABLE langs (l TEXT);
INSERT INTO langs VALUES ('ca'), ('es'), ('en'), ('fr');

CREATE TABLE Metadata (key TEXT NOT NULL, value TEXT);
CREATE TABLE app_flags (key TEXT NOT NULL, value TEXT, language TEXT);
CREATE TABLE banners (reference TEXT, language TEXT, image TEXT, url TEXT, show_in_app TEXT);
CREATE TABLE pages (referencia TEXT, idioma TEXT, titol TEXT, descripcio TEXT);
CREATE TABLE skitude_challenges (id INTEGER, id_resort INTEGER, title TEXT, startdate TEXT, enddate TEXT,
  type TEXT, photo TEXT, thumbnail TEXT, status TEXT, shortdescription TEXT, sponsor TEXT, prize TEXT,
  place TEXT, description TEXT, participants TEXT, language TEXT, publish_result INTEGER, activity TEXT,
  sponsored TEXT NOT NULL DEFAULT '0', sponsor_link TEXT, url_redirect TEXT, start_qr_code TEXT,
  scope TEXT, timeofyear TEXT, internal_order INTEGER);
CREATE TABLE message_areas (id INTEGER, resort_id TEXT, message_group TEXT, type TEXT, subtype TEXT,
  timestamp TEXT, freq TEXT, week_days TEXT, publishstart TEXT, publishend TEXT, publishtimestart TEXT,
  publishtimeend TEXT, timezone TEXT, description TEXT);
CREATE TABLE message_areas_node (area_id INTEGER, lat REAL, lon REAL, nodeOrder INTEGER);

INSERT INTO Metadata VALUES
  ('version', '1700000000'),
  ('minVersion_android', '1.0.0'),
  ('currentVersion_android', '1.0.0'),
  ('linkGooglePlay', 'market://details?id=com.syrivan.FGCVallter'),
  ('check_season', 'true'),
  ('season_mode', 'winter'),
  ('usageConditionsSkitudeURL', 'https://www.snowapp.example/usage_conditions.html'),
  ('usageConditionsSkitudeId', '3'),
  ('usageConditionsAppURL', 'https://www.skiresort.example/usage_conditions.html'),
  ('usageConditionsAppId', '2'),
  ('resorts_db_version', '2'),
  ('id_google_analytics', 'UA-00000000-1'),
  ('id_push_android', '000000000000'),
  ('name_resort_support', 'Resort help desk'),
  ('email_resort_support', 'help@skiresort.example'),
  ('phone_resort_support', '+34 900 000 001'),
  ('url_recover_password', 'https://www.snowapp.example/recover_password.html'),
  ('id_certificados', '1'),
  ('admob_key_android', ''),
  ('id_facebook_events', ''),
  ('url_scheme', 'fgcvallter'),
  ('show_virtual_races', 'true');

INSERT INTO app_flags SELECT 'spotify-playlist', 'https://www.skiresort.example/playlist', l FROM langs;
INSERT INTO app_flags SELECT 'booking_link', 'https://www.skiresort.example/' || l || '/booking', l FROM langs;
INSERT INTO app_flags SELECT 'uci_mbwc', 'https://www.skiresort.example/' || l || '/bike-world-cup', l FROM langs;

INSERT INTO banners SELECT 'ads', l, 'https://www.snowapp.example/img/banner_app.jpg',
  'https://www.snowapp.example/' || l || '/news', '1' FROM langs;
INSERT INTO banners SELECT 'ads', l, 'https://www.snowapp.example/img/banner_challenges.jpg',
  'https://www.snowapp.example/' || l || '/challenges', '0' FROM langs;

INSERT INTO pages SELECT 'challenge_recomendation_tracks', l, 'Record your tracks',
  'Start the tracker before skiing and save the track at the end of the day.' FROM langs;
INSERT INTO pages SELECT 'challenge_recomendation_geophotos', l, 'Take geolocated photos',
  'Take photos from the app while the tracker runs so they are placed on the map.' FROM langs;
INSERT INTO pages SELECT 'route_lakes', l, 'Lakes trail',
  'A walk from the resort base to the glacial lakes and back along the ridge.' FROM langs;
INSERT INTO pages SELECT 'route_skimo', l, 'Uphill race',
  'Timed ski-mountaineering climb from the base to the summit. Scan the start QR code to begin.' FROM langs;
INSERT INTO pages SELECT 'route_plateau', l, 'Plateau loop',
  'A bike loop over the plateau above the resort base.' FROM langs;
INSERT INTO pages SELECT 'info_bikerpark_' || @rid, l, 'Bike park',
  'The bike park opens in summer: three trails served by the chair lift.' FROM langs;

INSERT INTO skitude_challenges (id, id_resort, title, startdate, enddate, type, photo, thumbnail, status,
  shortdescription, sponsor, prize, place, description, participants, language, publish_result, activity,
  sponsored, sponsor_link, url_redirect, start_qr_code, scope, timeofyear, internal_order)
SELECT 1, NULL, 'Season vertical', '01/11/2024', '30/4/2099', 'tracking',
  'https://www.snowapp.example/img/ch1.jpg', 'https://www.snowapp.example/img/ch1_t.jpg', 'open',
  'Sum the most vertical metres this season', 'Snow shop', 'A season pass', 'Any resort',
  'Every saved ski track adds its descent to your total.', '128', l, 1, 'ski', '1',
  'https://www.skiresort.example/sponsor', NULL, NULL, 'global', 'always', 1 FROM langs;
INSERT INTO skitude_challenges (id, id_resort, title, startdate, enddate, type, photo, thumbnail, status,
  shortdescription, sponsor, prize, place, description, participants, language, publish_result, activity,
  sponsored, sponsor_link, url_redirect, start_qr_code, scope, timeofyear, internal_order)
SELECT 2, @rid, 'Summit photo', '01/12/2024', '31/3/2099', 'geophotos',
  'https://www.skiresort.example/img/ch2.jpg', 'https://www.skiresort.example/img/ch2_t.jpg', 'open',
  'Take a photo at the summit', '', 'Two day passes', 'Summit', 'Upload a geolocated photo taken at the summit.',
  '42', l, 0, 'ski', '0', NULL, NULL, NULL, 'local', 'winter', 2 FROM langs;
INSERT INTO skitude_challenges (id, id_resort, title, startdate, enddate, type, photo, thumbnail, status,
  shortdescription, sponsor, prize, place, description, participants, language, publish_result, activity,
  sponsored, sponsor_link, url_redirect, start_qr_code, scope, timeofyear, internal_order)
SELECT 3, @rid, 'Uphill race', '01/12/2024', '30/4/2099', 'skimo',
  'https://www.skiresort.example/img/ch3.jpg', 'https://www.skiresort.example/img/ch3_t.jpg', 'open',
  'Timed climb from the base to the summit', '', 'Skins', 'Resort base',
  'Scan the QR code at the start and reach the finish area at the summit.', '17', l, 1, 'randonnee', '0', NULL,
  NULL, 'SKIMO-START-1', 'local', 'winter', 3 FROM langs;
INSERT INTO skitude_challenges (id, id_resort, title, startdate, enddate, type, photo, thumbnail, status,
  shortdescription, sponsor, prize, place, description, participants, language, publish_result, activity,
  sponsored, sponsor_link, url_redirect, start_qr_code, scope, timeofyear, internal_order)
SELECT 4, NULL, 'Summer kilometres', '01/6/2099', '30/9/2099', 'mixed',
  'https://www.snowapp.example/img/ch4.jpg', 'https://www.snowapp.example/img/ch4_t.jpg', 'notstarted',
  'Walk or ride the most kilometres', '', 'A backpack', 'Any resort',
  'Tracks and photos from June to September count.', '', l, 0, 'walking', '0', NULL,
  'https://www.snowapp.example/challenges/summer', NULL, 'global', 'summer', 4 FROM langs;
INSERT INTO skitude_challenges (id, id_resort, title, startdate, enddate, type, photo, thumbnail, status,
  shortdescription, sponsor, prize, place, description, participants, language, publish_result, activity,
  sponsored, sponsor_link, url_redirect, start_qr_code, scope, timeofyear, internal_order)
SELECT 5, @rid, 'Opening day', '01/12/2023', '08/12/2023', 'tracking',
  'https://www.skiresort.example/img/ch5.jpg', 'https://www.skiresort.example/img/ch5_t.jpg', 'closed',
  'Ski on the opening weekend', '', 'A T-shirt', 'Resort', 'Record a track on the opening weekend.',
  '256', l, 1, 'ski', '0', NULL, NULL, NULL, 'local', 'winter', 0 FROM langs;

INSERT INTO message_areas VALUES
  (1, @rid, 'welcome', 'messagearea', 'info', '1700000000', '3600', 'mo,tu,we,th,fr,sa,su',
   '1700000000', '4102444800', '00:00', '23:59', 'Europe/Madrid',
   '{"ca":"Benvinguts a l''estació","es":"Bienvenidos a la estación","en":"Welcome to the resort","fr":"Bienvenue à la station"}'),
  (2, @rid, 'promo', 'messagearea', 'promo', '1700000000', '86400', '',
   '1700000000', '4102444800', '08:00', '18:00', 'Europe/Madrid',
   '{"ca":"Descompte al restaurant del cim","es":"Descuento en el restaurante de la cima","en":"Discount at the summit restaurant","fr":"Réduction au restaurant du sommet"}');
INSERT INTO message_areas_node VALUES
  (1, 42.4270, 2.2665, 1), (1, 42.4270, 2.2641, 2), (1, 42.4254, 2.2641, 3), (1, 42.4254, 2.2665, 4),
  (2, 42.4204, 2.2728, 1), (2, 42.4204, 2.2704, 2), (2, 42.4188, 2.2704, 3), (2, 42.4188, 2.2728, 4);

PRAGMA user_version = 1;
