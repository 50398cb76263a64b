-- RTDATA_<rid>.db: real-time data of one resort (downloaded as RTDATA_<rid>.db.zip). Parameter @rid = resort id.
-- Times are epoch seconds taken when the file is built, so the data reads as fresh.
CREATE TEMP TABLE langs (l TEXT);
INSERT INTO langs VALUES ('ca'), ('es'), ('en'), ('fr');
CREATE TEMP TABLE t AS SELECT CAST(strftime('%s', 'now') AS INTEGER) AS now,
  CAST(strftime('%s', 'now', 'start of day') AS INTEGER) AS today;

CREATE TABLE Metadata (key TEXT NOT NULL, value TEXT);
CREATE TABLE urls (key TEXT NOT NULL, value TEXT, language TEXT);
CREATE TABLE SnowReportDyn (key TEXT NOT NULL, value TEXT, layout TEXT, layout_order TEXT, icon_url_base TEXT, icon_url_file TEXT);
CREATE TABLE SummerReportDyn (key TEXT NOT NULL, value TEXT, layout TEXT, layout_order TEXT, icon_url_base TEXT, icon_url_file TEXT);
CREATE TABLE Weather (Resort_idResort INTEGER, date INTEGER, tod TEXT NOT NULL, minTemp TEXT, maxTemp TEXT,
  windChill TEXT, windSpeed TEXT, freezingLevel TEXT, weatherSymbol TEXT NOT NULL, windDirection TEXT NOT NULL,
  provider_url TEXT, provider_image_2 TEXT);
CREATE TABLE ResortSlopes (name TEXT, state INTEGER, type TEXT, difficulty TEXT, lift_type TEXT,
  zonas_pistas TEXT, zone TEXT, reference INTEGER, timeofyear TEXT);
CREATE TABLE ResortSlopesMetadata (key TEXT NOT NULL, value TEXT);
CREATE TABLE webcams (_id INTEGER, resort_id INTEGER, name TEXT, url TEXT, image_url_clear TEXT,
  updated INTEGER, type TEXT, timeofyear TEXT);
CREATE TABLE videos (_id INTEGER, name TEXT NOT NULL, resource_type TEXT NOT NULL, url TEXT, image_url TEXT,
  image_url_clear TEXT, timeofyear TEXT NOT NULL DEFAULT '', lang TEXT NOT NULL DEFAULT '');
CREATE TABLE shops (_id INTEGER PRIMARY KEY, nombre TEXT NOT NULL, tipo TEXT, lat REAL, lon REAL, avatar TEXT,
  thumb TEXT, telefono TEXT, direccion TEXT, email TEXT, web TEXT, descripcion TEXT, destacado INTEGER,
  timeofyear TEXT);
CREATE TABLE promos (_id TEXT, id_shop TEXT, titulo TEXT, slogan TEXT, descripcion TEXT, condiciones TEXT,
  fechainicio TEXT, fechafinal TEXT, foto TEXT, foto2 TEXT, url TEXT, precio TEXT, precio_descuento TEXT,
  tipo TEXT, status TEXT, url_coupon TEXT, language TEXT);
CREATE TABLE slope_plans (key TEXT, url TEXT, nom_fitxer TEXT);
CREATE TABLE zonas_nieve (min_temp TEXT, max_temp TEXT, meteo TEXT NOT NULL, viento TEXT);
CREATE TABLE npy_weather (symbol TEXT, forecast INTEGER, widget_rt INTEGER, morning INTEGER);
CREATE TABLE general (open_lifts INTEGER, total_lifts INTEGER, open_slopes INTEGER, total_slopes INTEGER,
  route_status_code TEXT, route_status_code_bareges TEXT, route_status_code_lamongie TEXT);
CREATE TABLE activities (start TEXT, visible INTEGER);

INSERT INTO Metadata SELECT 'timestamp', now FROM t;
INSERT INTO Metadata SELECT 'snow_conditions_updated', now - 3600 FROM t;
INSERT INTO Metadata SELECT 'weather_updated', now - 1800 FROM t;
INSERT INTO Metadata SELECT 'summer_conditions_updated', now - 7200 FROM t;
INSERT INTO Metadata VALUES
  ('show_forfaits', 'true'), ('show_snow_report', 'true'), ('show_facilities', 'true'), ('show_meteo', 'true'),
  ('show_webcams', 'true'), ('show_social_feeds', 'true'), ('show_events', 'true'), ('show_slope_map', 'true'),
  ('show_interactive_map', 'true'), ('show_promos', 'true'), ('show_shop', 'true'), ('show_services', 'true'),
  ('show_routes', 'true'), ('show_virtual_races', 'true'), ('show_timeline', 'true'), ('show_rankings', 'true'),
  ('show_3dmap', 'true'), ('show_how_to_get', 'true'), ('show_videos', 'true'), ('show_external_events', 'true'),
  ('show_web', 'false'),
  ('show_forfaits_summer', 'true'), ('show_lifts_summer', 'true'), ('show_interactive_map_summer', 'true'),
  ('show_promos_summer', 'true'), ('show_shop_summer', 'true'), ('show_services_summer', 'true'),
  ('show_routes_summer', 'true'), ('show_timeline_summer', 'true'), ('show_rankings_summer', 'true'),
  ('show_3dmap_summer', 'true'), ('show_webcams_summer', 'true'), ('show_videos_summer', 'true'), ('show_resort_map_summer', 'true');

INSERT INTO urls SELECT k, 'https://www.skiresort.example/' || l || '/' || k, l FROM langs,
  (SELECT 'forfait_link' AS k UNION ALL SELECT 'forfait_link_summer' UNION ALL SELECT 'reservation_link'
   UNION ALL SELECT 'reservation_link_summer' UNION ALL SELECT 'agenda_link' UNION ALL SELECT 'events_link'
   UNION ALL SELECT 'events_link_summer' UNION ALL SELECT 'booking_link' UNION ALL SELECT 'booking_link_summer'
   UNION ALL SELECT 'booking_link_others_summer' UNION ALL SELECT 'senderisme_familiar' UNION ALL SELECT 'web_link'
   UNION ALL SELECT 'web_link_summer' UNION ALL SELECT 'description_link' UNION ALL SELECT 'description_link_summer'
   UNION ALL SELECT '3dmap_link' UNION ALL SELECT '3dmap_link_summer' UNION ALL SELECT 'skitude_app_shop'
   UNION ALL SELECT 'skitude_apps_forfaits');

INSERT INTO SnowReportDyn VALUES
  ('resort_opening_status', 'open', 'single', '1', 'https://www.skiresort.example/icons/', 'status.png'),
  ('percent_skiable', '85%', 'single', '2', 'https://www.skiresort.example/icons/', 'percent.png'),
  ('min_snow', '60 cm', 'single', '3', 'https://www.skiresort.example/icons/', 'snow_min.png'),
  ('max_snow', '140 cm', 'single', '4', 'https://www.skiresort.example/icons/', 'snow_max.png'),
  ('snow_type', 'powder', 'double', '5', 'https://www.skiresort.example/icons/', 'snow_type.png'),
  ('snow_depth', '110 cm', 'double', '6', 'https://www.skiresort.example/icons/', 'snow_depth.png'),
  ('separator_1', '', 'separator', '7', '', ''),
  ('last_snowfall', strftime('%d/%m/%Y', 'now', '-2 days'), 'single', '8', 'https://www.skiresort.example/icons/', 'snowfall.png'),
  ('provider', '{"url":"https://weather.example/report","image_url_base":"https://weather.example/logo/","image_url_file":"logo.png"}', 'doubleOnlyImage', '11', '', ''),
  ('season_opening_date', '01/12/' || strftime('%Y', 'now', '-6 months'), 'single', '9', 'https://www.skiresort.example/icons/', 'opening.png'),
  ('season_closing_date', '15/04/' || strftime('%Y', 'now', '+6 months'), 'single', '10', 'https://www.skiresort.example/icons/', 'closing.png');
INSERT INTO SummerReportDyn VALUES
  ('resort_opening_status', 'open', 'single', '1', 'https://www.skiresort.example/icons/', 'status.png'),
  ('open_trails', '12', 'single', '2', 'https://www.skiresort.example/icons/', 'trails.png'),
  ('trail_condition', 'dry', 'double', '3', 'https://www.skiresort.example/icons/', 'trail_condition.png'),
  ('season_closing_date', '30/09/' || strftime('%Y', 'now'), 'single', '4', 'https://www.skiresort.example/icons/', 'closing.png');

INSERT INTO Weather SELECT @rid, today + d * 86400 + h * 3600, tod, mn, mx, wc, ws, fl, sym, wd,
  'https://weather.example/forecast', 'https://weather.example/logo.png'
FROM t, (SELECT 0 AS d UNION ALL SELECT 1 UNION ALL SELECT 2),
  (SELECT 8 AS h, 'morn' AS tod, '-6' AS mn, '-1' AS mx, '-10' AS wc, '15' AS ws, '1600' AS fl, 'sunny.png' AS sym, 'N' AS wd
   UNION ALL SELECT 14, 'after', '-2', '3', '-5', '25', '1900', 'partly_cloudy.png', 'NW'
   UNION ALL SELECT 20, 'night', '-9', '-4', '-14', '10', '1500', 'snow.png', 'W')
ORDER BY 2;

INSERT INTO ResortSlopes VALUES
  ('Llarga', 1, 'slope', 'easy', NULL, 'Portella', 'Portella', 101, 'winter'),
  ('Tuc', 1, 'slope', 'intermediate', NULL, 'Pic', 'Pic', 102, 'winter'),
  ('Canal', 0, 'slope', 'advanced', NULL, 'Pic', 'Pic', 103, 'winter'),
  ('Debutants', 3, 'slope', 'novice', NULL, 'Portella', 'Portella', 104, 'always'),
  ('Telecadira Portella', 1, 'lift', NULL, 'chair_lift', 'Portella', 'Portella', 201, 'always'),
  ('Teleesquí Pic', 2, 'lift', NULL, 'drag_lift', 'Pic', 'Pic', 202, 'winter'),
  ('Cinta Debutants', 1, 'lift', NULL, 'magic_carpet', 'Portella', 'Portella', 203, 'winter'),
  ('Descens del Pla', 1, 'bikepark-trail', 'easy', NULL, 'Bike park', 'Bike park', 301, 'summer'),
  ('Roca Negra', 0, 'bikepark-trail', 'advanced', NULL, 'Bike park', 'Bike park', 302, 'summer'),
  ('Snowshoe tour', 1, 'activity', NULL, NULL, NULL, NULL, 401, 'winter'),
  ('Dog sledding', 1, 'activity', NULL, NULL, NULL, NULL, 402, 'winter');
INSERT INTO ResortSlopesMetadata VALUES ('show_expected', 'true'), ('show_partial', 'true');

INSERT INTO webcams SELECT 1, @rid, 'Base', 'https://www.skiresort.example/webcams/base.jpg',
  'https://www.skiresort.example/webcams/base.jpg', now - 600, 'static', 'always' FROM t;
INSERT INTO webcams SELECT 2, @rid, 'Summit', 'https://www.skiresort.example/webcams/summit.jpg',
  'https://www.skiresort.example/webcams/summit.jpg', now - 900, 'static', 'winter' FROM t;
INSERT INTO webcams SELECT 3, @rid, 'Panoramic', 'https://www.skiresort.example/webcams/panoramic.mp4',
  'https://www.skiresort.example/webcams/panoramic.jpg', now - 300, 'video', 'always' FROM t;
INSERT INTO webcams SELECT 4, @rid, 'Lakes', 'https://www.skiresort.example/webcams/lakes.jpg',
  'https://www.skiresort.example/webcams/lakes.jpg', now - 1200, 'static', 'summer' FROM t;

INSERT INTO videos VALUES
  (1, 'Season opening', 'video', 'https://video.example/watch?v=opening', 'https://www.skiresort.example/img/v1.jpg', NULL, 'winter', ''),
  (2, 'Freeride day', 'video', 'https://video.example/watch?v=freeride', NULL, 'https://www.skiresort.example/img/v2.jpg', '', ''),
  (3, 'Photo', 'photo', 'https://www.skiresort.example/img/p1.jpg', 'https://www.skiresort.example/img/p1_t.jpg', NULL, 'winter', ''),
  (4, 'Summit sunrise', 'photo', 'https://www.skiresort.example/img/p2.jpg', NULL, 'https://www.skiresort.example/img/p2_t.jpg', '', ''),
  (5, 'Summer trails', 'video', 'https://video.example/watch?v=trails', 'https://www.skiresort.example/img/v3.jpg', NULL, 'summer', '');

INSERT INTO shops VALUES
  (1, 'Summit restaurant', 'restaurant', 42.4198, 2.2713, 'https://www.skiresort.example/img/s1.png', 'https://www.skiresort.example/img/s1_t.jpg',
   '+34 900 000 011', 'Summit station', 'summit@skiresort.example', 'https://www.skiresort.example/summit-restaurant', 'Local dishes at 2,700 m.', 1, 'always'),
  (2, 'Ski rental', 'rental', 42.4260, 2.2655, 'https://www.skiresort.example/img/s2.png', 'https://www.skiresort.example/img/s2_t.jpg',
   '+34 900 000 012', 'Base building', 'rental@skiresort.example', 'https://www.skiresort.example/rental', 'Skis, boards and boots.', 1, 'winter'),
  (3, 'Mountain hut', 'hotel', 42.4278, 2.2614, NULL, NULL, '+34 900 000 013', 'Valley road km 3', 'hut@skiresort.example',
   'https://www.skiresort.example/hut', 'Rooms and dinner.', 0, 'always'),
  (4, 'Sports shop', 'shop', 42.4264, 2.2651, NULL, NULL, '+34 900 000 014', 'Base building', 'shop@skiresort.example',
   NULL, 'Clothes and accessories.', 0, NULL),
  (5, 'Bike rental', 'rental', 42.4263, 2.2649, NULL, NULL, '+34 900 000 015', 'Base building', NULL, NULL, 'E-bikes and helmets.', 0, 'summer');

INSERT INTO promos SELECT '1', '1', 'Lunch menu', '-20% on the daily menu', 'Daily menu with starter, main course and dessert.',
  'Show the coupon at the till. One per person.', strftime('%d/%m/%Y', 'now', '-10 days'), strftime('%d/%m/%Y', 'now', '+60 days'),
  'https://www.skiresort.example/img/promo1.jpg', 'https://www.skiresort.example/img/promo1b.jpg', 'https://www.skiresort.example/promo1',
  '20', '16', 'restaurant', 'active', 'https://www.skiresort.example/coupon/1', l FROM langs;
INSERT INTO promos SELECT '2', '2', 'Rental pack', 'Skis and boots for 3 days', 'Full equipment for three days.',
  'Book one day ahead.', strftime('%d/%m/%Y', 'now', '-5 days'), strftime('%d/%m/%Y', 'now', '+90 days'),
  'https://www.skiresort.example/img/promo2.jpg', NULL, 'https://www.skiresort.example/promo2',
  '90', '75', 'rental', 'active', '', l FROM langs;

INSERT INTO slope_plans VALUES
  ('wintermap', 'https://www.skiresort.example/maps/winter.png', 'winter_map.png'),
  ('summermap', 'https://www.skiresort.example/maps/summer.png', 'summer_map.png');

INSERT INTO zonas_nieve VALUES ('-6', '-1', 'sunny', '15'), ('-9', '-3', 'snow', '25');
INSERT INTO npy_weather VALUES ('sunny', 0, 1, 1), ('snow', 0, 1, 0), ('cloudy', 1, 0, 1);
INSERT INTO general VALUES (3, 3, 3, 4, '1', '', '');
INSERT INTO activities VALUES (strftime('%d/%m/%Y', 'now', '+3 days'), 1), (strftime('%d/%m/%Y', 'now', '+10 days'), 1);

PRAGMA user_version = 1;
