#!/usr/bin/env bash
# Builds the SQLite files from src/main/sql with Debian's sqlite3: the bundled ones into <assetsDir>,
# the downloaded ones into <assetsDir>/../server-db (served zipped by the server stand-in).
set -euo pipefail
A=$1
B=$(cd "$(dirname "$0")/.." && pwd)
S="$B/src/main/sql"
RID=$(sed -n 's/.*<string name="resort_id"[^>]*>\([0-9]*\)<.*/\1/p' "$B"/src/main/res/values/*.xml 2>/dev/null | head -1)
RID=${RID:-100}
D="$A/../server-db"
mkdir -p "$A" "$D"
D=$(cd "$D" && pwd)
build() { # sql file, output file, extra SQL
  rm -f "$2"
  sqlite3 -bail "$2" ".parameter set @rid $RID" ".read $S/$1" "${3:-SELECT 1;}" > /dev/null
}
build app.sql "$A/app.db"
build skitude_data.sql "$A/skitude_data"
build skitude_ff.sql "$A/skitude_ff"
build skitude_geophoto.sql "$A/skitude_geophoto"
build skitude_tracking.sql "$A/skitude_tracking"
build skitude_track_types.sql "$A/skitude_track_types"
build app.sql "$D/app.db" "UPDATE Metadata SET value = '1700086400' WHERE key = 'version';"
build skitude_data.sql "$D/data.db" "UPDATE metadata SET _value = 2.0;"
build pois.sql "$D/pois_$RID.sqlite"
build rtdata.sql "$D/RTDATA_$RID.db"
build strings.sql "$D/strings.db"
