-- skitude_track_types: activity types a track can be tagged with (asset).
-- type: P winter, H other winter, E summer, O others. layout: tracker values panel A-D.
CREATE TABLE track_types (_id TEXT, name TEXT, type TEXT, layout TEXT, sortorder TEXT);
INSERT INTO track_types VALUES
  ('ski', 'ski', 'P', 'A', '1'),
  ('snowboard', 'snowboard', 'P', 'A', '2'),
  ('randonnee', 'randonnee', 'H', 'C', '3'),
  ('snowshoes', 'snowshoes', 'H', 'B', '4'),
  ('walking', 'walking', 'E', 'B', '5'),
  ('running', 'running', 'E', 'B', '6'),
  ('cycling', 'cycling', 'E', 'D', '7'),
  ('untagged', 'untagged', 'O', 'B', '8');
PRAGMA user_version = 1;
