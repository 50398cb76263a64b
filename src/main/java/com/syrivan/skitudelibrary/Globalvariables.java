/*
 * Keeps process-wide state in static fields, reached through static getters and setters that store
 * or return values as given, with no checks or copies. Every caller shares one copy: the resort
 * id, last location, navigation origin and destination, many link strings, usage-conditions flags,
 * connection level, shown-alert times and the geofence list. Most strings start as "" but several
 * fields start as null, so a reader must know which default applies before using a value. Lists
 * and maps are handed out by reference, so changing a returned one changes the shared state.
 */
package com.syrivan.skitudelibrary;

import android.location.Location;

import com.syrivan.skitudelibrary.WelcomeCoorp.CoorpWelcomeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Every field is static and the class declares no constructor, so the implicit one exists only to
 * make an instance for onCreate, the sole non-static member; everything else is reached through
 * the class name.
 */
public class Globalvariables {
   /**
    * Primitive boolean with no initializer, so it reads false until setNavigatorDisclamerSeen
    * stores true.
    */
   private static boolean navigatorDisclamerSeen;
   /**
    * Both screen dimensions are 0 until their setters run, and nothing here derives them, so code
    * that scales by them must run after they are stored.
    */
   private static int screenWidth;
   private static int screenHeight;
    /**
     * Holds a single resort id, 0 until set, while idResortsArray is a separate String that starts
     * as null, not "".
     */
    private static int idResort;
    private static String idResortsArray;
    /**
     * Null until setmLastLocation is called, and that setter also accepts null, so
     * getmLastLocation can return null at any point.
     */
    private static Location mLastLocation = null;
    /**
     * Starts at 0 and is put back to 0 by onCreate; any other int passed to setEstatNavegacio is
     * stored with no range check.
     */
    private static int estatNavegacio = 0;
    /**
     * Starts as null, unlike most String fields here, which start as "".
     */
    private static String deviceDensity;
    private static int progressBarMax = 0;
    private static String facebookAvatarUrl = "";
    /**
     * Primitive boolean, false until setExistActiveChallenges stores true.
     */
    private static boolean existActiveChallenges;
    /**
     * The origin and destination coordinates default to 0.0 and their names to "", so an unset
     * point reads as latitude 0, longitude 0 and cannot be told apart from a point actually stored
     * there.
     */
    private static double latdesti = 0;
    private static double londesti = 0;
    private static double latorigen = 0;
    private static double lonorigen = 0;
    private static String namedesti = "";
    private static String nameorigen = "";
    /**
     * The only String here with a non-empty default: getRoutepriority returns "distance" until
     * setRoutepriority stores another value, which is kept without validation.
     */
    private static String routepriority = "distance";
    private static String avatarResort_url = "";
    private static String welcome_video = "";
    /**
     * A LinkedHashMap keeps keys in insertion order, so iterating the filter yields entries in the
     * order they were added; the field is null until setPoiFilter is called.
     */
    private static LinkedHashMap<String, Boolean> poiFilter;
     private static boolean skitudeDinsCorpos;
    /**
     * Null until setWelcomeSlides runs; the setter keeps the caller's list reference rather than a
     * copy.
     */
    private static ArrayList<CoorpWelcomeItem> welcomeSlides;
    /**
     * The getter for this field is named isNavigatorDemo, the same as the field itself, and the
     * matching setter is setIsNavigatorDemo.
     */
    private static boolean isNavigatorDemo = false;

        //weather
    private static String summerConditionsUpdated = "";
    private static String snowConditionsUpdated = "";
    private static String weatherDateUpdated = "";

    private static boolean hasVirtualRaces = false;
    /**
     * The link fields from here on start as "" rather than null, so String methods can be called
     * on them before any setter runs, and an empty value is how an unset link shows.
     */
    private static String forfaitsUrl = "";
    private static String forfaitsUrlSummer = "";
    private static String reservationsUrl = "";
    private static String reservationsUrlSummer = "";

    private static String  mapa3DUrl = "";
    private static String  mapa3DUrlSummer = "";
    private static String shopUrl = "";
    private static String shopUrlSummer = "";
    private static String bookingLinkOthersSummer = "";
    private static String senderismeFamiliar = "";
    private static String billetsCremallera= "";
    private static String bateigSenderisme = "";

    private static String agendaLink = "";

    private static String spotifyPlaylist = "";
    private static String youtubePlaylist = "";
    private static String bookingLink = "";
    private static String eventsUrl = "";
    private static String eventsUrlSummer = "";
    private static String worldCupUrl = "";
    private static String descriptionUrl = "";
    private static String descriptionUrlSummer = "";
    private static String webUrl = "";
    private static String webSummerUrl = "";
    private static String fanaticsUrl = "";
    private static String fanaticsPdfUrl = "";
    private static String slalomHomeUrl = "";
    private static String slalomAccesUrl = "";
    private static String horarisCremalleraUrl = "";
    private static String roadsStateUrl = "";
    /**
     * Read by getForfaitsMultipleSummer and written by setGetForfaitsMultipleSummer; the accessor
     * names do not follow the field name, so search by those names when tracing it.
     */
    private static String npyshopforfaitsmultiplesummer = "";
    private static String packNonStop = "";
    private static String bikeparkUrl = "";
    private static String cerrocastor_kia = "";

    //MenuVersusSkitude controla si el mapa tipus geofoto es obre des del menu o des del skitude_map, per tindre un back diferent.
    private static boolean from_menu_geophoto = true;

    // indica si cal considerar si el domini està obert o no
    private static boolean considerOpeningState = true;

    //condicions d'us.
    private static boolean mustShowAppUsageConditions = false;
    private static boolean mustShowSkitudeUsageConditions = false;
    private static String appUsageConditionsId = "";
    private static String skitudeUsageConditionsId = "";

    // para el destino navegable por defecto
    private static double exampleSourceLat = 0;
    private static double exampleDestLat = 0;
    private static double exampleSourceLon = 0;
    private static double exampleDestLon = 0;
    /**
     * Unlike namedesti and nameorigen, these two names start as null, while the four coordinates
     * above start at 0.0.
     */
    private static String exampleSourceName;
    private static String exampleDestName;

    private static String vallenevadoPioneros = "";
    /**
     * Starts at 0 and holds whatever long setLastRtdataUpdate is given, with no check that later
     * values are larger.
     */
    private static long lastRtdataUpdate = 0;

    //nivel de velocidad de conexión
    public enum ConnectionQuality {
        /**
         * Each constant carries its int in declaration order, NOCONNECTION 0, BAD 1, GOOD 2, so
         * the stored number matches ordinal() for every constant; reordering the constants would
         * break that match.
         */
        NOCONNECTION(0), BAD(1), GOOD(2);

        /**
         * The initializer 0 is overwritten by the constructor for every constant, and the field is
         * private with no getter in this enum, so outside code sees only the constant itself.
         */
        private int value = 0;

        ConnectionQuality(int x) {
            value = x;
        }
    }
    ;

    /**
     * Null until setConnectionQuality is called, so getConnectionQuality can return null, which is
     * a different result from NOCONNECTION.
     */
    private static ConnectionQuality connectionQuality;

    // mensajes ya mostrados, con el momento en que se mostraron
    private static HashMap<String, Long> alertMessageQueue = new HashMap<>();

    /**
     * Two accessor pairs, isOpenfromonpause/setOpenfromonpause and
     * getopenfromonpause/setopenfromonpause, all act on this one field; onCreate sets it back to
     * false.
     */
    private static boolean openfromonpause = false;

    private static boolean openPromosOnLogin = false; // para forzar que se abra la promo al iniciar sesión

    /**
     * Starts as an empty list, so getGeofenceList is non-null until setGeofenceList replaces it,
     * after which it returns whatever was passed, null included.
     */
    private static ArrayList<JSONObject> GeofenceList = new ArrayList<JSONObject>();

    /**
     * The only instance method: it resets openfromonpause to false and estatNavegacio to 0 and
     * leaves every other static value as it was, so state from earlier use survives a call.
     */
    public void onCreate() {
        openfromonpause = false;
        estatNavegacio = 0;
    }

    /**
     * Returns the stored Location object itself, so a caller that changes it changes the value
     * every other caller reads.
     */
    public static Location getmLastLocation() {
        return mLastLocation;
    }

    public static void setmLastLocation(Location mLastLocation) {
        Globalvariables.mLastLocation = mLastLocation;
    }

    public static String getBikeparkUrl() { return bikeparkUrl; }

    public static void setBikeparkUrl(String bikeparkUrl) { Globalvariables.bikeparkUrl = bikeparkUrl;   }

    public static String getPackNonStop() {
        return packNonStop;
    }

    public static void setPackNonStop(String packNonStop) {        Globalvariables.packNonStop = packNonStop;    }



    public static String getForfaitsUrlSummer() {
        return forfaitsUrlSummer;
    }

    public static void setForfaitsUrlSummer(String forfaitsUrlSummer) {
        Globalvariables.forfaitsUrlSummer = forfaitsUrlSummer;
    }


    public static String getCerrocastor_kia() {
        return cerrocastor_kia;
    }

    public static void setCerrocastor_kia(String cerrocastor_kia) {
        Globalvariables.cerrocastor_kia = cerrocastor_kia;
    }


    public static String getReservationsUrlSummer() {
        return reservationsUrlSummer;
    }

    public static void setReservationsUrlSummer(String reservationsUrlSummer) {
        Globalvariables.reservationsUrlSummer = reservationsUrlSummer;
    }

    public static String getReservationsUrl() {
        return reservationsUrl;
    }

    public static void setReservationsUrl(String reservationsUrl) {
        Globalvariables.reservationsUrl = reservationsUrl;
    }
    public static String getRoadsStateUrl() {
        return roadsStateUrl;
    }

    public static void setRoadsStateUrl(String roadsStateUrl) {
        Globalvariables.roadsStateUrl = roadsStateUrl;
    }


    public static String getDescriptionUrlSummer() {
        return descriptionUrlSummer;
    }

    public static void setDescriptionUrlSummer(String descriptionUrlSummer) {
        Globalvariables.descriptionUrlSummer = descriptionUrlSummer;
    }

    public static String getBilletsCremallera() {
        return billetsCremallera;
    }

    public static void setBilletsCremallera(String billetsCremallera) {
        Globalvariables.billetsCremallera = billetsCremallera;
    }

    public static String getVallenevadoPioneros() {
        return vallenevadoPioneros;
    }

    public static void setVallenevadoPioneros(String vallenevadoPioneros) {
        Globalvariables.vallenevadoPioneros = vallenevadoPioneros;
    }

    public static String getBateigSenderisme() {
        return bateigSenderisme;
    }

    public static void setBateigSenderisme(String bateigSenderisme) {
        Globalvariables.bateigSenderisme = bateigSenderisme;
    }

    /**
     * Paired with setGetForfaitsMultipleSummer below, both backed by
     * npyshopforfaitsmultiplesummer.
     */
    public static String getForfaitsMultipleSummer() {
        return npyshopforfaitsmultiplesummer;
    }

    public static void setGetForfaitsMultipleSummer(String npyshopforfaitsmultiplesummer) {
        Globalvariables.npyshopforfaitsmultiplesummer = npyshopforfaitsmultiplesummer;
    }


    public static String getDescriptionUrl() {
        return descriptionUrl;
    }

    public static void setDescriptionUrl(String descriptionUrl) {
        Globalvariables.descriptionUrl = descriptionUrl;
    }

    public static String getSenderismeFamiliar() {
        return senderismeFamiliar;
    }

    public static void setSenderismeFamiliar(String senderismeFamiliar) {
        Globalvariables.senderismeFamiliar = senderismeFamiliar;
    }

    /**
     * Stored and returned as plain text; nothing here parses the date or checks its format, so
     * callers get back exactly the string they put in.
     */
    public static String getWeatherDateUpdated() {
        return weatherDateUpdated;
    }

    public static void setWeatherDateUpdated(String weatherDateUpdated) {
        Globalvariables.weatherDateUpdated = weatherDateUpdated;
    }

   /**
    * The two show flags start false and their ids start as "", and each flag and id is set
    * separately, so a flag can be true while its id is still "".
    */
   public static boolean isMustShowAppUsageConditions() {
        return mustShowAppUsageConditions;
    }

    public static void setMustShowAppUsageConditions(boolean mustShowAppUsageConditions) {
        Globalvariables.mustShowAppUsageConditions = mustShowAppUsageConditions;
    }

    public static boolean isMustShowSkitudeUsageConditions() {
        return mustShowSkitudeUsageConditions;
    }

    public static void setMustShowSkitudeUsageConditions(boolean mustShowSkitudeUsageConditions) {
        Globalvariables.mustShowSkitudeUsageConditions = mustShowSkitudeUsageConditions;
    }

    public static String getAppUsageConditionsId() {
        return appUsageConditionsId;
    }

    public static void setAppUsageConditionsId(String appUsageConditionsId) {
        Globalvariables.appUsageConditionsId = appUsageConditionsId;
    }

    public static String getSkitudeUsageConditionsId() {
        return skitudeUsageConditionsId;
    }

    public static void setSkitudeUsageConditionsId(String skitudeUsageConditionsId) {
        Globalvariables.skitudeUsageConditionsId = skitudeUsageConditionsId;
    }



    public static String getHorarisCremalleraUrl() {
        return horarisCremalleraUrl;
    }

    public static void setHorarisCremalleraUrl(String horarisCremalleraUrl) {
        Globalvariables.horarisCremalleraUrl = horarisCremalleraUrl;
    }



    public static String getAgendaLink() {
        return agendaLink;
    }

    public static void setAgendaLink(String agendaLink) {
        Globalvariables.agendaLink = agendaLink;
    }

    public static String getForfaitsUrl() {
        return forfaitsUrl;
    }

    public static void setForfaitsUrl(String forfaitsUrl) {
        Globalvariables.forfaitsUrl = forfaitsUrl;
    }



    public static String getSummerConditionsUpdated() {
        return summerConditionsUpdated;
    }

    public static void setSummerConditionsUpdated(String summerConditionsUpdated) {
        Globalvariables.summerConditionsUpdated = summerConditionsUpdated;
    }


    //snow

    public static String getSnowConditionsUpdated() {
        return snowConditionsUpdated;
    }

    public static void setSnowConditionsUpdated(String snowConditionsUpdated) {
        Globalvariables.snowConditionsUpdated = snowConditionsUpdated;
    }


    public static String getSlalomHomeUrl() {
        return slalomHomeUrl;
    }

    public static void setSlalomHomeUrl(String slalomHomeUrl) {
        Globalvariables.slalomHomeUrl = slalomHomeUrl;
    }

    public static String getSlalomAccesUrl() {
        return slalomAccesUrl;
    }

    public static void setSlalomAccesUrl(String slalomAccesUrl) {
        Globalvariables.slalomAccesUrl = slalomAccesUrl;
    }


    public static String getEventsUrl() {
        return eventsUrl;
    }

    public static void setEventsUrl(String eventsUrl) {
        Globalvariables.eventsUrl = eventsUrl;
    }


    public static String getEventsUrlSummer() {
        return eventsUrlSummer;
    }

    public static void setEventsUrlSummer(String eventsUrlSummer) {
        Globalvariables.eventsUrlSummer = eventsUrlSummer;
    }


        public static String getFanaticsPdfUrl() {
        return fanaticsPdfUrl;
    }

    public static void setFanaticsPdfUrl(String fanaticsPdfUrl) {
        Globalvariables.fanaticsPdfUrl = fanaticsPdfUrl;
    }

    public static String getFanaticsUrl() {
        return fanaticsUrl;
    }

    public static void setFanaticsUrl(String fanaticsUrl) {
        Globalvariables.fanaticsUrl = fanaticsUrl;
    }

    public static String getWebUrl() {
        return webUrl;
    }

    public static void setWebUrl(String webUrl) {  Globalvariables.webUrl = webUrl;    }


    public static String getWebSummerUrl() {
        return webSummerUrl;
    }

    public static void setWebSummerUrl(String webSummerUrl) {
        Globalvariables.webSummerUrl = webSummerUrl;
    }

    public static String getWorldCupUrl() {
        return worldCupUrl;
    }

    public static void setWorldCupUrl(String worldCupUrl) {
        Globalvariables.worldCupUrl = worldCupUrl;
    }

    public static String getBookingLink() {
        return bookingLink;
    }

    public static void setBookingLink(String bookingLink) {
        Globalvariables.bookingLink = bookingLink;
    }

    public static String getYoutubePlaylist() {  return youtubePlaylist; }

    public static void setYoutubePlaylist(String youtubePlaylist) {
        Globalvariables.youtubePlaylist = youtubePlaylist;
    }

    public static String getSpotifyPlaylist() {
        return spotifyPlaylist;
    }

    public static void setSpotifyPlaylist(String spotifyPlaylist) {
        Globalvariables.spotifyPlaylist = spotifyPlaylist;
    }



    /**
     * Returns 0 until setScreenWidth has been called.
     */
    public static int getScreenWidth() {
        return screenWidth;
    }

    public static void setScreenWidth(int scrnwidth) {
        screenWidth = scrnwidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }
    public static void setScreenHeight(int scrnheight) {
        screenHeight = scrnheight;
    }


    public static String getShopUrl() {
        return shopUrl;
    }

    public static void setShopUrl(String shopUrl) {
        Globalvariables.shopUrl = shopUrl;
    }

    public static String getShopUrlSummer() {
        return shopUrlSummer;
    }

    public static void setShopUrlSummer(String shopUrlSumer) {
        Globalvariables.shopUrlSummer = shopUrlSumer;
    }


    public static String getBookingLinkOthersSummer() {
        return bookingLinkOthersSummer;
    }

    public static void setBookingLinkOthersSummer(String bookingLinkOthersSummer) {
        Globalvariables.bookingLinkOthersSummer = bookingLinkOthersSummer;
    }

    public static String getMapa3DUrl() {
        return mapa3DUrl;
    }

    public static void setMapa3DUrl(String mapa3DUrl) {
        Globalvariables.mapa3DUrl = mapa3DUrl;
    }

    public static String getMapa3DUrlSummer() {
        return mapa3DUrlSummer;
    }

    public static void setMapa3DUrlSummer(String mapa3DUrlSummer) {
        Globalvariables.mapa3DUrlSummer = mapa3DUrlSummer;
    }

    /**
     * Same field as getopenfromonpause, so either getter returns the same value.
     */
    public static boolean isOpenfromonpause() {
        return openfromonpause;
    }

    /**
     * Writing here has the same effect as setopenfromonpause.
     */
    public static void setOpenfromonpause(boolean openfromonpause) {
        Globalvariables.openfromonpause = openfromonpause;
    }

    public static boolean isHasVirtualRaces() {
        return hasVirtualRaces;
    }

    public static void setHasVirtualRaces(boolean hasVirtualRaces) {
        Globalvariables.hasVirtualRaces = hasVirtualRaces;
    }

    public static String getFacebookAvatarUrl() {
        return facebookAvatarUrl;
    }

    public static void setFacebookAvatarUrl(String facebookAvatarUrl) {
        Globalvariables.facebookAvatarUrl = facebookAvatarUrl;
    }

    /**
     * Returns the stored list without copying, which is null until setWelcomeSlides has run.
     */
    public static ArrayList<CoorpWelcomeItem> getWelcomeSlides() {
        return welcomeSlides;
    }

    public static void setWelcomeSlides(ArrayList<CoorpWelcomeItem> welcomeSlides) {
        Globalvariables.welcomeSlides = welcomeSlides;
    }

    /**
     * Returns the shared list, so adding or removing entries through it alters the geofences every
     * other caller sees.
     */
    public static ArrayList<JSONObject> getGeofenceList(){
        return  GeofenceList;
    }

    /**
     * Replaces only the reference; a caller still holding the old list keeps reading the old
     * contents, which later gets no longer return.
     */
    public static void setGeofenceList(  ArrayList<JSONObject> alist){
         GeofenceList = alist;
    }

    public static boolean isOpenPromosOnLogin() {
        return openPromosOnLogin;
    }

    public static void setOpenPromosOnLogin(boolean openPromosOnLogin) {
        Globalvariables.openPromosOnLogin = openPromosOnLogin;
    }

    /**
     * Returns 0 until setProgressBarMax stores another value.
     */
    public static int getProgressBarMax() {
        return progressBarMax;
    }

    public static void setProgressBarMax(int progressBarMax) {
        Globalvariables.progressBarMax = progressBarMax;
    }

    public static String getDeviceDensity() {
        return deviceDensity;
    }

    public static void setDeviceDensity(String deviceDensity) {
        Globalvariables.deviceDensity = deviceDensity;
    }

    /**
     * Primitive boolean, false until first set.
     */
    public static boolean isSkitudeDinsCorpos() { return skitudeDinsCorpos; }

    public static void setSkitudeDinsCorpos(boolean set) { skitudeDinsCorpos = set;  }

    public static int getEstatNavegacio() { return estatNavegacio;  }

    public static void setEstatNavegacio( int nouEstat ) { estatNavegacio = nouEstat; }


    /**
     * Returns true until setFromMenuGeophoto stores false.
     */
    public static boolean getFromMenuGeophoto() {
        return from_menu_geophoto;
    }

    public static void setFromMenuGeophoto(boolean from_menu_geophoto) {
        Globalvariables.from_menu_geophoto = from_menu_geophoto;
    }

    public static int getIdResort() {
        return idResort;
    }

    /**
     * Stores any int, including 0 or a negative, with no check.
     */
    public static void setIdResort(int idResort) {
        Globalvariables.idResort = idResort;
    }

    public static String getIdResortsArray() {
        return idResortsArray;
    }

    public static void setIdResortsArray(String idResortsArray) {
        Globalvariables.idResortsArray = idResortsArray;
    }

    /**
     * A second reader of openfromonpause alongside isOpenfromonpause.
     */
    public static boolean getopenfromonpause() {
        return openfromonpause;
    }

    public static void setopenfromonpause(boolean s) { openfromonpause = s; }

    /**
     * May return null before setPoiFilter; otherwise the returned map is the shared one, so
     * toggling an entry through it changes the filter for all readers.
     */
    public static LinkedHashMap<String, Boolean> getPoiFilter() {
        return poiFilter;
    }

    public static void setPoiFilter(LinkedHashMap<String, Boolean> poiFilter) {
        Globalvariables.poiFilter = poiFilter;
    }

    public static double getLatdesti() {
        return latdesti;
    }

    public static void setLatdesti(double latdesti) { Globalvariables.latdesti = latdesti; }

    public static double getLondesti() {        return londesti;    }

    public static void setLondesti(double londesti) {
        Globalvariables.londesti = londesti;
    }

    public static double getLatorigen() {
        return latorigen;
    }

    public static void setLatorigen(double latorigen) {
        Globalvariables.latorigen = latorigen;
    }

    public static double getLonorigen() {
        return lonorigen;
    }

    public static void setLonorigen(double lonorigen) {
        Globalvariables.lonorigen = lonorigen;
    }

    /**
     * Returns "" until a value is stored; note the setter is spelled setNameDesti, with a capital
     * D, unlike this getter.
     */
    public static String getNamedesti() { return namedesti; }

    public static void setNameDesti(String namedesti) { Globalvariables.namedesti = namedesti;  }

    /**
     * Returns "" until setNameOrigen is called, whose spelling also differs from this getter.
     */
    public static String getNameorigen() { return nameorigen;    }

    public static void setNameOrigen(String nameorigen) {        Globalvariables.nameorigen = nameorigen;    }

    public static String getRoutepriority() {  return routepriority;    }

    public static void setRoutepriority(String routepriority) {        Globalvariables.routepriority = routepriority;    }

    public static String getWelcome_video() {  return welcome_video;    }

    public static void setWelcome_video(String welcome_video) {  Globalvariables.welcome_video = welcome_video;}


    public static String getAvatarResort_url() {  return avatarResort_url;    }

    public static void setAvatarResort_url(String avatarResort_url) {  Globalvariables.avatarResort_url = avatarResort_url;}

    public static boolean isExistActiveChallenges() {        return existActiveChallenges;    }

    public static void setExistActiveChallenges(boolean existActiveChallenges) {        Globalvariables.existActiveChallenges = existActiveChallenges;    }

    /**
     * The example accessors use a lowercase letter after get and set, store values unchanged, and
     * read 0.0 for coordinates until set.
     */
    public static double getexampleSourceLat() {  return exampleSourceLat; }
    public static void setexampleSourceLat(double exampleSourceLat) { Globalvariables.exampleSourceLat = exampleSourceLat; }

    public static double getexampleDestLat() {  return exampleDestLat; }
    public static void setexampleDestLat(double exampleDestLat) { Globalvariables.exampleDestLat = exampleDestLat; }

    public static double getexampleSourceLon() {  return exampleSourceLon; }
    public static void setexampleSourceLon(double exampleSourceLon) { Globalvariables.exampleSourceLon = exampleSourceLon; }

    public static double getexampleDestLon() {  return exampleDestLon; }
    public static void setexampleDestLon(double exampleDestLon) { Globalvariables.exampleDestLon = exampleDestLon; }

    /**
     * Returns null, not "", until setexampleSourceName is called; the same holds for
     * getexampleDestName.
     */
    public static String getexampleSourceName() { return exampleSourceName;  }
    public static void setexampleSourceName(String exampleSourceName) { Globalvariables.exampleSourceName = exampleSourceName; }

    public static String getexampleDestName() { return exampleDestName;  }
    public static void setexampleDestName(String exampleDestName) { Globalvariables.exampleDestName = exampleDestName; }

    /**
     * Defaults to true, so until a caller stores false the opening state is taken into account.
     */
    public static boolean isConsiderOpeningState() {
        return considerOpeningState;
    }

    public static void setConsiderOpeningState(boolean considerOpeningState) {
        Globalvariables.considerOpeningState = considerOpeningState;
    }

    /**
     * Returns 0 until setLastRtdataUpdate has been called at least once.
     */
    public static long getLastRtdataUpdate() {
        return lastRtdataUpdate;
    }

    public static void setLastRtdataUpdate(long lastRtdataUpdate) {
        Globalvariables.lastRtdataUpdate = lastRtdataUpdate;
    }

    public static ConnectionQuality getConnectionQuality() {
        return connectionQuality;
    }

    /**
     * Accepts null, which puts getConnectionQuality back to its initial unset result.
     */
    public static void setConnectionQuality(ConnectionQuality connectionQuality) {
        Globalvariables.connectionQuality = connectionQuality;
    }

    /**
     * Hands out the live map created at class load, so entries put by one caller are seen by all
     * later callers until setAlertMessageQueue replaces it.
     */
    public static HashMap<String, Long> getAlertMessageQueue() {
        return alertMessageQueue;
    }

    /**
     * Swaps in a new map reference; a caller that kept the old map from getAlertMessageQueue keeps
     * writing to it, and no later get returns it.
     */
    public static void setAlertMessageQueue(HashMap<String, Long> alertMessageQueue) {
        Globalvariables.alertMessageQueue = alertMessageQueue;
    }

    /**
     * False until set, since the field has no initializer.
     */
    public static boolean isNavigatorDisclamerSeen() {
        return navigatorDisclamerSeen;
    }

    public static void setNavigatorDisclamerSeen(boolean navigatorDisclamerSeen) {
        Globalvariables.navigatorDisclamerSeen = navigatorDisclamerSeen;
    }

    public static boolean isNavigatorDemo() {
        return isNavigatorDemo;
    }

    /**
     * Writes the field that isNavigatorDemo reads; it starts as false.
     */
    public static void setIsNavigatorDemo(boolean isNavigatorDemo) {
        Globalvariables.isNavigatorDemo = isNavigatorDemo;
    }
}
