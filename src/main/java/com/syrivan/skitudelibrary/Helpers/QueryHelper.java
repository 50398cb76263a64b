/*
 * Builds SQL statements as plain strings for the app's local SQLite database. The statements cover
 * favourites, challenges, content pages, resort slopes and map geometry, shops, contacts,
 * geophotos, tracks and their statistics, webcams and URLs. No method here opens a database or
 * runs a statement, so callers hand the returned text to their own query or exec call. Text values
 * are mostly wrapped in single quotes after escapeLiteral doubles any quote inside them, while
 * numbers and some caller-built fragments are joined in exactly as given. Several statements read
 * the resort id from Globalvariables at the moment they are built, so that id must be set before
 * they are called.
 */
package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;
import android.util.Log;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Utils.Utils;

/**
 * Holds no state; every method is static and returns a newly built String.
 */
public class QueryHelper {


    public static String getPoisDBVersionQuery(){
        // The resort id is read when the string is built, so a later change of resort needs a
        // fresh call.
        String query = "SELECT _value FROM resort_metadata WHERE _resort_id = " + Globalvariables.getIdResort();
        return query;
    }

    public static String getInsertFavouriteResortQuery(long idResort, String username){
        // INSERT OR IGNORE makes SQLite skip a row that would break a unique or primary key
        // instead of failing. The id is written as quoted text, so resort 42 and user ann give
        // VALUES ('42', 'ann').
        String query = "INSERT OR IGNORE INTO favorites (_id, idUser) VALUES ('"+idResort+"', '"+escapeLiteral(username)+"')";
        return query;
    }
    public static String getDeleteFavouriteResortQuery(long idResort, String username){
        String query = "DELETE FROM favorites WHERE _id = "+idResort+" AND idUser = '" + escapeLiteral(username)+"'";
        return query;
    }
    public static String getIsFavouriteResortQuery(long idResort, String username){
        String query = "SELECT _id from favorites where _id = " + idResort + " AND idUser = '"+ escapeLiteral(username)+"'";
        return query;
    }
    public static String getFavouritesIdQuery(String username){
        // A row with NULL idUser counts as a favourite for every user, and distinct folds repeats,
        // so rows (5,'ann') and (5,NULL) yield a single 5 for ann.
        String query =  "SELECT distinct(_id) FROM favorites WHERE idUser = '"+escapeLiteral(username)+"' OR idUser IS NULL";
        return query;
    }

    public static String getCountActiveChallengesQuery(){
        // Rows whose status is NULL are not counted, because NULL != 'closed' evaluates to NULL
        // rather than true.
        String query = "SELECT COUNT(*) FROM skitude_challenges WHERE status != 'closed'";
        return query;

    }

    public static String getChallengeDataQuery(String lang, int challengeId){
        // One challenge id may have a row per language, so both the quoted language and the bare
        // numeric id are needed to pick one row.
        String query = "SELECT * FROM skitude_challenges WHERE language = '"+escapeLiteral(lang)+"' AND id = "+challengeId;
        return query;
    }

    public static String getChallengesLangQuery(){
        String query = "SELECT DISTINCT (language) FROM skitude_challenges";
        return query;
    }

    public static String getChallengesNotClosedQuery(){
        // LIKE without wildcards acts as an ASCII case-insensitive equality in SQLite, so 'Closed'
        // is excluded too. Local challenges are kept only for the current resort id, and the
        // result column is renamed id_challenge.
        String query = "SELECT DISTINCT(id) 'id_challenge' FROM skitude_challenges WHERE status NOT LIKE 'closed' AND (scope LIKE 'global' OR (scope LIKE 'local' AND id_resort = "+ Globalvariables.getIdResort() +"))";
        return query;
    }

    public static String getSkitudePagesLangQuery() {
        return "SELECT DISTINCT (idioma) FROM pages";
    }

    public static String getRealTimeResortQuery(){
        // CURRENT_TIME is compared with noon as HH:MM:SS text, so ismorning is 0 after 12:00:00
        // and 1 otherwise. Rows must have forecast 0 and widget_rt 1.
        String query = "select symbol, case when CURRENT_TIME > time('12:00:00') then 0 else 1 end as ismorning from npy_weather where forecast = 0 and widget_rt = 1 and ismorning = " +
                "morning";
        return query;
    }

    public static String getSkitudePagesDataWithLangQuery(String referenceToSearch, String lang){
        // Both filters use LIKE, so a % or _ in the arguments acts as a wildcard and matching
        // ignores ASCII case. escapeLiteral only touches quotes.
        String query = "SELECT titol, descripcio FROM pages WHERE referencia LIKE '" + escapeLiteral(referenceToSearch) + "' AND idioma LIKE '"
                + escapeLiteral(lang) + "'";
        return query;
    }

    public static String getSkitudePagesDataQuery(String referenceToSearch){
        String query = "SELECT titol, descripcio FROM pages WHERE referencia LIKE  '" + escapeLiteral(referenceToSearch) + "'";
        return query;
    }

    public static String getPagesLangQuery() {
        // Produces the same text as getSkitudePagesLangQuery.
        return "SELECT DISTINCT (idioma) FROM pages";
    }

    public static String getPagesDataWithLangQuery(String referenceToSearch, String lang){
        String query = "SELECT titol, descripcio FROM pages WHERE referencia LIKE '" + escapeLiteral(referenceToSearch) + "' AND idioma LIKE '"
                + escapeLiteral(lang) + "'";
        return query;
    }

    public static String getUrlsDataWithLangQuery(String sValue, String sTableName, String sColumnName,
                                                  String sKeyName, String sLocaleName, String sLang){
        // Table, column, key and locale names go in unquoted as identifiers, and only the two
        // values are escaped. For example ("home","urls","value","key","language","en") gives
        // SELECT value FROM urls WHERE key = 'home' AND language LIKE 'en'.
        String query = "SELECT " + sColumnName +" FROM " + sTableName + " WHERE " + sKeyName + " = '" + escapeLiteral(sValue) + "'" + " AND " + sLocaleName
                + " LIKE '" + escapeLiteral(sLang) + "'";
        return query;
    }

    public static String getPagesDataQuery(String referenceToSearch){
        String query = "SELECT titol, descripcio FROM pages WHERE referencia LIKE  '" + escapeLiteral(referenceToSearch) + "'";
        return query;
    }

    public static String getResortConditionsDynamicQuery() {
        // The CAST makes ordering numeric. Plain text order would put '10' before '2'.
        String query =  "SELECT * from SnowReportDyn ORDER BY CAST (layout_order AS INTEGER) ";

        return query;
    }

    public static String getSummerResortConditionsDynamicQuery() {
        String query =  "SELECT * from SummerReportDyn ORDER BY CAST (layout_order AS INTEGER) ";

        return query;
    }

    public static String getSlopesQuery(String timeOfYear) {
        // A row matches when its season equals the given one, is 'always', or is NULL. Most
        // season-aware queries below repeat this filter.
        String query = "SELECT * FROM ResortSlopes WHERE (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL) AND type = 'slope'";
        return query;
    }

    public static String getLiftsQuery(String timeOfYear){
        String query = "SELECT * FROM ResortSlopes WHERE (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL) AND type = 'lift'";
        return query;
    }

    public static String getBikeParkTrailQuery(String timeOfYear){
        String query = "SELECT * FROM ResortSlopes WHERE (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL) AND type = 'bikepark-trail'";
        return query;
    }

    public static String getActivitiesQuery(String timeOfYear){
        String query = "SELECT * FROM ResortSlopes WHERE (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL) AND type = 'activity'";
        return query;
    }

    public static String getPromotedShopsQuery(String order, String timeOfYear){
        // order is placed after ORDER BY without any quoting, so it must be a column expression
        // such as "name ASC".
        String query = "SELECT * from shops WHERE (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL) AND destacado = 1 ORDER BY " + order;
        return query;
    }

    public static String getNotPromotedShopsQuery(String timeOfYear){
        String query = "SELECT * FROM shops where (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL) AND destacado = 0";
        return query;
    }

    public static String getPromosFromShopQuery(String idShop){
        // idShop goes in unquoted, so it must hold numeric text; "7" gives id_shop =7.
        String query = "SELECT * FROM promos where id_shop =" + idShop;
        return query;
    }

    public static String getPromosQuery(){
        String query = "SELECT * FROM promos";
        return query;
    }

    public static String getShopsFromPromoQuery(String idShop){
        // Unlike the promo lookup, the shop id here is compared as quoted text.
        String query = "select * from shops where _id ='" + escapeLiteral(idShop) +"'";
        return query;
    }

    public static String getPOIsQuery(){
        // The ? is a positional placeholder, so the caller must bind exactly one argument, the
        // season, for example through rawQuery(sql, new String[]{season}).
        String query = "SELECT * FROM POI WHERE (timeofyear IN (?,'always') OR timeofyear is null) ORDER BY name asc, type asc";
        return query;
    }

    public static String getPistesQuery(String timeOfYear){
        String query = "select * from Piste where (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear)+
                "' OR timeofyear IS NULL) ORDER BY name";
        return query;
    }

    public static String getPistesNodesQuery(){
        // Numeric casts keep each piste's nodes together and in nodeOrder sequence, with 10 after
        // 9 rather than after 1.
        String query = "SELECT * from PisteNode ORDER BY CAST( piste_id as INTEGER), CAST(nodeOrder as INTEGER)";
        return query;
    }

    public static String getAerialWayQuery(String timeOfYear){
        // The season filter applies to the nodes, not to AerialWay itself. A lift is returned when
        // any one of its nodes matches.
        String query = "select * from AerialWay as a where a._id in (select aerialway_id from AerialWayNode where (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL)) ORDER BY name";
        return query;
    }

    public static String getAerialWayNodesQuery(){
        String query = "SELECT * from AerialWayNode ORDER BY CAST( aerialway_id as INTEGER), CAST(nodeOrder as INTEGER)";
        return query;
    }

    public static String getResortAreaQuery(){
        // More than one id comes back if several areas have type stationarea.
        String query = "SELECT _id FROM Area WHERE type = 'stationarea'";
        return query;
    }

    public static String getResortAreaNodesQuery(int areaId){
        String query = "SELECT * FROM AreaNode WHERE area_id = "+ areaId +" ORDER BY nodeOrder";
        return query;
    }

    public static String getRoutesNodesQuery(){
        String query = "SELECT * from RouteNode ORDER BY CAST( route_id as INTEGER), CAST(nodeOrder as INTEGER)";
        return query;
    }

    public static String getZonesPistesQuery(String category, String timeOfYear){
        // GROUP BY yields one row per distinct zone for the category, sorted by zone.
        String query = "SELECT zonas_pistas FROM ResortSlopes WHERE type = '" + escapeLiteral(category) +
                "' AND (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                "' OR timeofyear IS NULL) GROUP BY zonas_pistas ORDER BY zonas_pistas";
        return query;
    }

    public static String getPOIActivitiesQuery(String resortLegalName, String timeOfYear){
        String where = "";
        // The comparison is exact and case-sensitive, and a null resortLegalName throws
        // NullPointerException. Only the matching name gets the subtype filter with a season
        // filter. Every other name matches type or subtype 'activity' with no season filter, so
        // timeOfYear is ignored there.
        if(resortLegalName.equals("Sierra Nevada")) {
            where = "SELECT * FROM POI WHERE subtype like 'activity' " +
                    "and (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear) +
                    "' OR timeofyear IS NULL)";
        }else{
            where = "SELECT * FROM POI WHERE type like 'activity' or subtype like 'activity'";
        }

        return where;
    }

    public static String getVertexDataQuery(){
        String query = "SELECT * FROM Vertex";
        return query;
    }

    public static String getEdgesDataQuery(){
        // The IS NOT NULL checks turn both LEFT JOINs into inner-join behaviour. Edges whose
        // endpoint vertex is missing or has no coordinates are dropped, and endpoint coordinates
        // come back as n1lat, n1lon, n2lat and n2lon.
        String query = "SELECT Edge.*,"
                +" v1.lat AS n1lat, v1.lon AS n1lon,"
                +" v2.lat AS n2lat, v2.lon AS n2lon"
                +" FROM Edge"
                +" LEFT JOIN Vertex AS v1 ON Edge.n1_id = v1._id"
                +" LEFT JOIN Vertex AS v2 ON Edge.n2_id = v2._id"
                +" WHERE v1.lat IS NOT NULL AND v1.lon IS NOT NULL AND v2."
                +"lat IS NOT NULL AND v2.lon"
                +" IS NOT NULL "
                + "AND Edge.resort_id ="+Globalvariables.getIdResort();
        return query;
    }

    public static String getEventsDataQuery() {
        // substr takes characters 1-2, 4-5 and 7-10 of start, which assumes a two-digit day,
        // two-digit month and four-digit year with one separator between them. Ordering by these
        // text pieces is chronological only because they are zero-padded and fixed-width.
        String query = "select *, substr(start,1,2) as 'day', substr(start,4,2) as 'month', " +
                "substr(start,7,4) as 'year' from activities where visible = 1 order by year, month, day;";
        return query;
    }

    public static String getOpenInstallations() {
        String query = "SELECT * from ResortSlopes";
        return query;
    }

    public static String getUserContactsQuery(String user){
        // replace is called directly, so a null user throws NullPointerException. COLLATE NOCASE
        // sorts contact names without regard to ASCII case.
        String query = "SELECT * FROM contacts WHERE username = '" +
                user.replace("'", "''") + "' ORDER BY contactusername COLLATE NOCASE ASC";

        return query;
    }

    public static String getPendingUsersQuery(String contact, String user){
        // The arguments are swapped on purpose: contact fills username and user fills
        // contactusername, which finds the row where the other party lists user as a contact.
        String query = "SELECT * FROM contacts WHERE username" +
                " = '" + contact.replace("'", "''") + "' AND contactusername = '" +
                user.replace("'", "''") + "'";

        return query;
    }

    public static String InsertContactToDBQuery(String currentimage ,String contactUsername ,String username, String contactImage,
                                           String personalmessage, int myStatusLevel, double myLat, double myLon, double mytimestamp){
        // username and contactUsername go through replace and must be non-null. The other text
        // values pass through escapeLiteral.
        String username2 = username.replace("'", "''");
        // Doubles are appended with Java's own formatting, so very large or very small values may
        // appear in exponent form such as 1.0E-5. SQLite reads that form as a numeric literal.
        String query = "INSERT INTO contacts(" +
                "currentimage, contactusername , username, profileimage, personalmessage, status, lat, lon, location_timestamp) " +
                "VALUES ('"+ escapeLiteral(currentimage)+"','"+contactUsername.replace("'", "''")+"','"+username2+"','"+escapeLiteral(contactImage)+"','"+
                escapeLiteral(personalmessage)+"', "+myStatusLevel+", "+myLat+", "+myLon+", "+ mytimestamp +" )";

        return query;
    }

    public static String UpdateContactsQuery(String currentimage, String contactUsername, String username, String
            contactImage, String personalmessage, int statusLevel, double contactLat, double contactLon, double
                                                     contactTimestamp){
        // Updates the single contact row keyed by the pair (username, contactusername), escaping
        // values the same way the insert does.
        String query = "UPDATE contacts SET currentimage = '"+
                escapeLiteral(currentimage)+"' , profileimage = '"+escapeLiteral(contactImage)+
                "', personalmessage = '"+escapeLiteral(personalmessage)+"', "+
                "status ="+statusLevel+", "+
                "lat ="+contactLat+", lon ="+contactLon+
                ", location_timestamp ="+contactTimestamp+
                "  WHERE  username = '"+ username.replace("'", "''") +
                "' AND  contactusername = '"+contactUsername.replace("'", "''")+"' ";

        return query;
    }

    public static String DeleteAllContactsQuery(){
        String query = "DELETE from contacts";

        return query;
    }

    public static String DeleteContactFromDBQuery(String contactToDelete, String username){
        String query = "DELETE from contacts where ("+
                "contactusername = '"+escapeLiteral(contactToDelete)+"') AND ("+
                "username = '"+escapeLiteral(username)+"')";

        return query;
    }

    public static String getAvatarFromDBQuery(String username){
        String query = "SELECT currentimage FROM contacts WHERE username = '" + escapeLiteral(username) + "'";

        return query;
    }

    public static String getSkitudeStringsQuery(){
        String query = "SELECT * from skitude_strings";

        return query;
    }

    public static String InsertImageIntoGeophotosDB(long idLong, String namePicture, String date, String time,
                                                    long dateTimestamp, int idTrack, double lat, double lon, String fileName) {
        // The caller supplies _id. isVideo is not written, so a photo row takes that column's
        // default.
        String query = "INSERT INTO geophotos" +
                "(_id, name, date,time,timestamp, id_track, lat, long, path)"
                + " VALUES (" + idLong +",'"+ escapeLiteral(namePicture) +"'"
                +",'"+ escapeLiteral(date) +"'"+",'"+ escapeLiteral(time) +"'" +","+ dateTimestamp+","+idTrack+","+lat+","+lon
                +",'"+ escapeLiteral(fileName) +"'"+")";
        return query;
    }

    public static String InsertVideoIntoGeophotosDB(long idLong, String nameVideo, String date, String time, long dateTimestamp,
                                                    double lat, double lon, String selectedVideoFilePath) {

        // id_track is omitted, and isVideo is written as the quoted text '1'.
        String query = "INSERT INTO geophotos" +
                "(_id, name, date, time, timestamp, lat, long, path, isVideo)"
                + " VALUES (" + idLong +",'"+ escapeLiteral(nameVideo) +"'"
                +",'"+ escapeLiteral(date) +"'"+",'"+ escapeLiteral(time) +"'" +","+ dateTimestamp+","
                +lat+","+lon
                +",'"+ escapeLiteral(selectedVideoFilePath) +"'"
                +","+"'"+1+"'"+")";
        return query;
    }

    public static String DeleteImageFromPathQuery(String fileName){
        // LIKE turns any % or _ in the file name into a wildcard and matches ASCII
        // case-insensitively.
        String query = "DELETE FROM geophotos WHERE path LIKE '" + escapeLiteral(fileName) +"'";
        return query;
    }

    public static String getGeophotos(){
        String query = "SELECT * FROM geophotos";
        return query;
    }

    public static String getGeophotosFromPathQuery(String pathList){
        // pathList is appended as given, so it must be a bracketed list of quoted, escaped paths
        // such as ('a.jpg','b.jpg').
        String query = "SELECT * FROM geophotos where path IN " + pathList;
        return query;
    }

    public static String getNullUrlGeophotosQuery(){
        // Both NULL and blank or whitespace-only urls count as not yet uploaded, and the newest
        // _id comes first.
        String query =  "SELECT * FROM geophotos WHERE (url is NULL or trim(url) = '') ORDER BY _id DESC";
        return query;
    }

    public static String UpdateUrlGeophotoWithId(String url, String idPhoto){
        // idPhoto is unquoted and must be numeric text.
        String query = "UPDATE geophotos SET url = '" + escapeLiteral(url) + "' WHERE _id =" + idPhoto;
        return query;
    }

    public static String UpdateUrlGeophotoWithPath(String url, String path){
        String query = "UPDATE geophotos SET url = '" + escapeLiteral(url) + "' WHERE path = '" + escapeLiteral(path) + "'";
        return query;
    }

    public static String UpdateUrlTrackWithId(String url, int idTrack){
        // Overload taking an int id, and the only method here that also logs the full statement
        // under tag Track.
        String query = "UPDATE tracks SET url = '" + escapeLiteral(url) + "' WHERE _id = " + idTrack;
        Log.i("Track", query);
        return query;
    }

    public static String getCountFavouriteResortsQuery(){
        // SQLite accepts a single-quoted string after an expression as its column alias, so
        // callers read favCount. The other COUNT queries below rely on the same rule.
        String query = "SELECT COUNT(*) 'favCount' FROM favorites";
        return query;
    }

    public static String getCountContactsQuery(String username){
        String query = "SELECT COUNT(*) 'contactCount' FROM contacts WHERE username = '" + escapeLiteral(username) + "'";
        return query;
    }

    public static String getCountTracksQuery(){
        String query = "SELECT COUNT(*)'trackCount' FROM tracks";
        return query;
    }

    public static String getCountGeophotosQuery(){
        String query = "SELECT COUNT(*)'geophotosCount' FROM geophotos";
        return query;
    }

    public static String getAllUserStatsQuery(){
        // Statistics cover one type only: the alphabetically first type among tracks with distance
        // > 0. Every track of that type is then included, even those with zero distance. If no
        // track has positive distance the subquery yields NULL, type = NULL matches nothing,
        // num_tracks is 0 and the sums and averages are NULL.
        String query = "SELECT COUNT(*)'num_tracks'," +
                "COUNT(DISTINCT(date))'num_days', "+
                "AVG(duration)'avg_duration', "+
                "SUM(duration)'sum_duration', "+
                "SUM(distance)'sum_distance', "+
                "MAX(max_speed)'top_speed', "+
                "SUM(height_diff)'sum_desnivel', "+
                "AVG(height_diff)'avg_desnivel', "+
                "AVG(distance)'avg_distance', "+
                "AVG(mean_speed)'avg_speed', "+
                "SUM(height_diff_pos)'sum_ascent', "+
                "SUM(height_diff_neg)'sum_descent', "+
                "type FROM tracks WHERE type = (SELECT type FROM tracks WHERE distance > 0 " +
                " ORDER BY type LIMIT 1)";
        return query;
    }

    public static String getAllUserStatsQuerygroupByType(){
        // Returns one row per track type with the same kind of aggregates under different aliases.
        String query = "SELECT COUNT(*)'tracks', COUNT(DISTINCT(date))'skied_days', AVG(duration)'skied_mean', " +
                "SUM(duration)'skied_time', SUM(distance)'distance_total', MAX(max_speed)'top_speed', " +
                "SUM(height_diff)'height_difference', AVG(height_diff)'height_mean', AVG(distance)'distance_mean', " +
                "AVG(mean_speed)'mean_speed', type 'track_type' FROM tracks GROUP BY type";
        return query;
    }

    public static String getUserStatsWithTypeQuery(String type){
        // LIKE makes the type match ASCII case-insensitively and treats % or _ in type as
        // wildcards.
        String query = "SELECT COUNT(*)'num_tracks'," +
                "COUNT(DISTINCT(date))'num_days', "+
                "AVG(duration)'avg_duration', "+
                "SUM(duration)'sum_duration', "+
                "SUM(distance)'sum_distance', "+
                "MAX(max_speed)'top_speed', "+
                "SUM(height_diff)'sum_desnivel', "+
                "AVG(height_diff)'avg_desnivel', "+
                "AVG(distance)'avg_distance', "+
                "AVG(mean_speed)'avg_speed', "+
                "SUM(height_diff_pos)'sum_ascent', "+
                "SUM(height_diff_neg)'sum_descent', "+
                "type FROM tracks WHERE type" +
                " LIKE '" + escapeLiteral(type) + "'";

        return query;
    }

    public static String MakeSubtrackAscendQuery(int isAscend, long currentSubTrackId){
        // Both values go in unquoted, and isAscend is stored as given.
        String query = "UPDATE subtracks SET isAscend = "+isAscend +
                " WHERE _id = "+currentSubTrackId;

        return query;
    }

    public static String SubtrackAscendQuery(int currentSubTrackId){
        String query = "SELECT isAscend FROM  subtracks where _id = "+currentSubTrackId;

        return query;
    }

    public static String getTrackTypesQuery(){
        String query = "SELECT * FROM track_types";
        return query;
    }

    public static String DeleteFromTrackTypesQuery(){
        String query = "delete from track_types";
        return query;
    }

    public static String getTrackTypesQueryOrderBySortorder(){
        // The CAST orders sortorder numerically, not as text.
        String query = "SELECT * FROM track_types ORDER BY " +
                "CAST(sortorder AS INTEGER) ASC";
        return query;
    }

    public static String DeleteTrackwithId(String idTrack){
        // idTrack is unquoted and must be numeric text.
        String query = "DELETE FROM tracks WHERE _id="+idTrack;
        return query;
    }

    public static String getAllTracksQuery(){
        String query = "SELECT * FROM tracks ORDER BY date DESC, time DESC";
        return query;
    }

    public static String getNotSynchroTracks(){
        // Only NULL or exactly empty urls count as not synced here, so a whitespace-only url
        // counts as synced, unlike the geophotos query.
        String query = "SELECT * FROM tracks WHERE url IS NULL or url = '' "+
                "ORDER BY date DESC, time DESC";
        return query;
    }


    public static String getTrackWithTypeQuery(String type){
        String query = "SELECT * FROM tracks WHERE type" +
                " LIKE " + "'"+ escapeLiteral(type) + "'" +
                "ORDER BY date DESC, time DESC";
        return query;
    }

    /**
     * String-id overload of the int version above, without logging.
     */
    public static String UpdateUrlTrackWithId(String url, String idTrack){
        String query =  "UPDATE tracks SET url = '" + escapeLiteral(url) + "' WHERE _id =" + idTrack;
        return query;
    }

    public static String getCoordinatesFromPointQuery(String idTrack){
        String query = "SELECT * FROM points WHERE track=" + idTrack;
        return query;
    }

    public static String getIdfromVideosWithSeasonQuery(String timeOfYear){
        // Only the given season and 'always' match; rows with NULL timeofyear are not returned.
        String query = "SELECT _id FROM videos WHERE timeofyear IN ('"+escapeLiteral(timeOfYear)+"','always')";
        return query;
    }

    public static String getVideosAndPhotosQuery(String timeOfYear, String lang) {
        // Here an empty string, not NULL or 'always', marks a resource valid in every season or
        // language. The CASE puts videos before photos, and any other resource_type gives NULL,
        // which SQLite sorts first in ascending order.
        String query = "SELECT * FROM videos WHERE " +
                "(timeofyear='" + escapeLiteral(timeOfYear) + "'" +
                " OR timeofyear=" + "'')" +
                " AND " +
                "(lang = '" + escapeLiteral(lang) + "' OR" +
                " lang = '')" +
                " ORDER BY " +
                "CASE " +
                "WHEN resource_type = 'video' THEN 0 " +
                "WHEN resource_type = 'photo' THEN 1 END";

        return query;
    }

    public static String getMapFromSlopePlansWithKey(String key){
        String query = "SELECT * FROM slope_plans WHERE key = '"+escapeLiteral(key)+"'";
        return query;
    }

    public static String getRoutesQuery(String timeOfYear) {
        String query = "SELECT * FROM Route WHERE (timeofyear = 'always' OR timeofyear = '" + escapeLiteral(timeOfYear)
                + "' OR timeofyear IS NULL)";
        return query;
    }

    public static String getStaticWebcamsQuery(){
        String query = "SELECT * FROM webcams where type = 'static'";
        return query;
    }

    public static String getWebcamsWithTypeQuery(String typesString, String timeOfYear){
        // typesString is appended after IN unquoted, so it must be a bracketed list such as
        // ('static','live'). The resort id is read at call time.
        String query = "SELECT * FROM webcams" +
                " WHERE " +
                "(timeofyear = 'always'" +
                " OR " +
                "timeofyear = " + "'" + escapeLiteral(timeOfYear) + "'" +
                " OR " +
                "timeofyear IS NULL) AND " +
                "resort_id = " + Globalvariables.getIdResort() + " AND " +
                "type IN " + typesString;

        return query;
    }

    public static String getListWebcams(String timeOfYear){
        String query = "SELECT * FROM webcams" +
                " WHERE " +
                "(timeofyear = 'always'" +
                " OR " +
                "timeofyear = '" + escapeLiteral(timeOfYear) + "'" +
                " OR " +
                "timeofyear IS NULL) AND " +
                "resort_id = "+
                Globalvariables.getIdResort();
        return query;
    }

    public static String getGeofencesQuery(){
        // Geofence data comes from the webcams table, filtered only by the current resort.
        String query = "SELECT * FROM webcams WHERE resort_id = " + Globalvariables.getIdResort();
        return query;
    }

    public static String getUrlwithKey(String key,  Context ctx){
        // The language is read from Utils.getLang(ctx) on each call.
        String query = "SELECT * FROM urls WHERE key = " +
                "'"+ escapeLiteral(key) + "'" + " and language = '" + escapeLiteral(Utils.getLang(ctx)) + "'";
        return query;
    }

    public static String getAppUrls(Context ctx){
        String query = "SELECT * FROM urls" +
                " WHERE value NOT null AND language = '" + escapeLiteral(Utils.getLang(ctx)) + "'";
        return query;
    }

    public static String getAppMetadata(){
        String query="SELECT * FROM Metadata" +
                " WHERE value NOT null";
        return query;
    }

    /**
     * Doubling each single quote is the SQL way to put a quote inside a quoted literal, so O'Neil
     * becomes O''Neil. A null input returns null, and string concatenation then writes the text
     * null, so the statement compares against 'null'.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
