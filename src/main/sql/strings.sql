-- strings.db: labels the server sends for report keys and ranking categories (downloaded).
CREATE TABLE Metadata (value REAL);
CREATE TABLE skitude_strings (string_key TEXT, value_ca TEXT, value_es TEXT, value_en TEXT, value_fr TEXT);
INSERT INTO Metadata VALUES (1.0);
INSERT INTO skitude_strings VALUES
  ('resort_opening_status', 'Estat de l''estació', 'Estado de la estación', 'Resort status', 'État de la station'),
  ('open', 'Obert', 'Abierto', 'Open', 'Ouvert'),
  ('closed', 'Tancat', 'Cerrado', 'Closed', 'Fermé'),
  ('percent_skiable', 'Domini esquiable', 'Dominio esquiable', 'Skiable area', 'Domaine skiable'),
  ('min_snow', 'Gruix mínim', 'Espesor mínimo', 'Minimum depth', 'Épaisseur minimale'),
  ('max_snow', 'Gruix màxim', 'Espesor máximo', 'Maximum depth', 'Épaisseur maximale'),
  ('snow_type', 'Tipus de neu', 'Tipo de nieve', 'Snow type', 'Type de neige'),
  ('powder', 'Pols', 'Polvo', 'Powder', 'Poudreuse'),
  ('snow_depth', 'Gruix', 'Espesor', 'Snow depth', 'Hauteur de neige'),
  ('last_snowfall', 'Última nevada', 'Última nevada', 'Last snowfall', 'Dernière chute'),
  ('season_opening_date', 'Obertura', 'Apertura', 'Opening', 'Ouverture'),
  ('season_closing_date', 'Tancament', 'Cierre', 'Closing', 'Fermeture'),
  ('open_trails', 'Senders oberts', 'Senderos abiertos', 'Open trails', 'Sentiers ouverts'),
  ('trail_condition', 'Estat dels senders', 'Estado de los senderos', 'Trail condition', 'État des sentiers'),
  ('dry', 'Sec', 'Seco', 'Dry', 'Sec'),
  ('general', 'General', 'General', 'Overall', 'Général'),
  ('male', 'Homes', 'Hombres', 'Men', 'Hommes'),
  ('female', 'Dones', 'Mujeres', 'Women', 'Femmes');
PRAGMA user_version = 1;
