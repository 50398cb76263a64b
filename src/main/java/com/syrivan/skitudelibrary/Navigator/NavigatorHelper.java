/*
 * Loads the resort's lifts, pistes and links from the dynamic POI database as a directed graph and
 * finds routes across it with Dijkstra's algorithm, returning each route as JSON stages. The
 * constructor reads the vertices and edges once and drops edges whose installation is marked
 * closed. Each calculateRoute call then snaps the start and end coordinates to graph nodes, may
 * append a temporary link edge from the real start to its node, builds a fresh weighted graph,
 * runs the search and turns the node ids into stages with distances, times, points and turn
 * directions. listEdgePoi is shared between calls: each call removes the previous temporary edge
 * from the end of the list before adding its own, so calls on one instance must not overlap.
 */
package com.syrivan.skitudelibrary.Navigator;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.POIs.PointSegment;
import com.syrivan.skitudelibrary.POIs.Segment;
import com.syrivan.skitudelibrary.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorHelper {

    /**
     * Edges in query order, with at most one temporary start edge appended at the end by
     * calculateRouteMinim. The lookups by ref_id and by n1/n2 scan this list linearly and return
     * the first match.
     */
    private ArrayList<EdgePoi> listEdgePoi;
    private ArrayList<VertexPoi> listVertexPoi;
    /**
     * Count of kept Aerialway edges per lift name, filled in initEdges. getWeight divides a lift's
     * ride time by this count so that a lift split into several edges costs its full ride once
     * overall.
     */
    private HashMap<String, Integer> aerialWaysNodes = new HashMap<>();
    private Context mContext;

    /**
     * Feature id to installation state, where 0 means closed. Ids missing from the map count as
     * open.
     */
    private Map<Integer, Integer> openInstallationsIds;

    // m/s
    private static final double SPEED = 5.5;

    public NavigatorHelper(Context context, Map<Integer, Integer> openInstallationsIds, boolean demoMode) {

        this.openInstallationsIds = openInstallationsIds;

        boolean considerOpeningState = Globalvariables.isConsiderOpeningState();

        DataBaseHelperSkitudePois_Dynamic db = DataBaseHelperSkitudePois_Dynamic.getInstance(context);

        listVertexPoi = db.initNavigatorVertexs();

        // In demo mode, or when the global flag is off, every edge is kept whatever
        // openInstallationsIds says.
        initEdges(considerOpeningState && !demoMode);

        mContext = context;
    }

    /** Calculate route with start points, final points and type of weight*/
    public JSONObject calculateRoute(double startlat, double startlon, double finallat, double finallon, String type, boolean onlyLift) throws JSONException {
        // type chooses the edge weight: "time", "difficulty", or any other value for distance. The
        // result is null when the path has exactly one node or when building the JSON throws,
        // because that exception is printed and swallowed here.
        List<String> route = calculateRouteMinim(startlat,startlon, finallat, finallon,type, onlyLift);
        JSONObject routeJSON = null;
        try {
            routeJSON = graphRoute2JSON(route);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routeJSON;
    }

    /**
     * Reads every edge row from QueryHelper.getEdgesDataQuery, but only when the Vertex table
     * exists; otherwise listEdgePoi stays empty and no route can be found.
     */
    private void initEdges(boolean considerOpeningState) {

        listEdgePoi = new ArrayList<>();
        DataBaseHelperSkitudePois_Dynamic db = DataBaseHelperSkitudePois_Dynamic.getInstance(mContext);
        String SQL_STATEMENT = QueryHelper.getEdgesDataQuery();
        if(db.existTableInSkitudePoisDynamic("Vertex"))
        {
            SQLiteDatabase mDatabase = db.getMyDataBase();
            Cursor cursorEdges = mDatabase.rawQuery(SQL_STATEMENT, null);
            // An empty result skips the loop, and the cursor is still closed below.
            if (cursorEdges.getCount() > 0) {
                cursorEdges.moveToFirst();
                do {
                    int id = cursorEdges.getInt(cursorEdges.getColumnIndex("_id"));
                    String type = cursorEdges.getString(cursorEdges.getColumnIndex("type"));
                    String subtype = cursorEdges.getString(cursorEdges.getColumnIndex("subtype"));
                    String name = cursorEdges.getString(cursorEdges.getColumnIndex("name"));
                    int n1_id = cursorEdges.getInt(cursorEdges.getColumnIndex("n1_id"));
                    int n2_id = cursorEdges.getInt(cursorEdges.getColumnIndex("n2_id"));
                    int duration = cursorEdges.getInt(cursorEdges.getColumnIndex("duration"));
                    int durationsec = cursorEdges.getInt(cursorEdges.getColumnIndex("durationsec"));
                    long ref = cursorEdges.getLong(cursorEdges.getColumnIndex("ref_id"));
                    double lat = cursorEdges.getDouble(cursorEdges.getColumnIndex("n1lat"));
                    double lon = cursorEdges.getDouble(cursorEdges.getColumnIndex("n1lon"));
                    double n2lat = cursorEdges.getDouble(cursorEdges.getColumnIndex("n2lat"));
                    double n2lon = cursorEdges.getDouble(cursorEdges.getColumnIndex("n2lon"));
                    double distance = cursorEdges.getDouble(cursorEdges.getColumnIndex("distance"));

                    // 0 = closed, anything else counts as open
                    Integer installationState = 1;
                    if (considerOpeningState) {
                        // If the query has no feature_id column, every edge counts as open even
                        // when opening state is considered.
                        int feature_id_column = cursorEdges.getColumnIndex("feature_id");
                        if (feature_id_column != -1) {
                            int feature_id = cursorEdges.getInt(feature_id_column);
                            // Map.get returns null for a feature id that is not in the map, and
                            // the next line turns that into open.
                            installationState = openInstallationsIds.get(feature_id);
                            if (installationState == null) {
                                installationState = 1;
                            }
                        }
                    }

                    // A closed edge is left out of both listEdgePoi and aerialWaysNodes, so the
                    // graph never traverses it and lift times are split only over open edges.
                    if (installationState.intValue() != 0) {
                        EdgePoi edgePoi = new EdgePoi(id, type, subtype, name, n1_id, n2_id, duration, durationsec, ref, lat, lon, n2lat, n2lon, distance);
                        listEdgePoi.add(edgePoi);
                        // Counting example: three open edges named "X" of type Aerialway leave
                        // aerialWaysNodes holding X → 3.
                        if (edgePoi.type.equals("Aerialway")) {
                            String aerialwayName = edgePoi.name;
                            if (aerialWaysNodes.get(aerialwayName) == null)
                                aerialWaysNodes.put(aerialwayName, new Integer(1));
                            else {
                                Integer i = aerialWaysNodes.get(aerialwayName);
                                aerialWaysNodes.put(aerialwayName, i + 1);
                            }
                        }
                    }

                } while (cursorEdges.moveToNext());
            }

            cursorEdges.close();
        }
    }

    /**
     * Returns the node ids of the shortest path, as strings, from the start node to the final
     * node. The list is empty when the start node is not in the graph.
     */
    private List<String> calculateRouteMinim(double slat, double slon, double flat, double flon, String type, boolean onlyLift) {
        ArrayList<String> routeNamesArray = new ArrayList<String>();
        //busco els dos nearests nodes, condicions sobre si està obert etc

        //cal eliminar la ruta custom afegida anteriorment (l'ultima de la llista).
        if (listEdgePoi.size()>0) {
            // Only the last entry can be the temporary edge, because each call appends at most one
            // and removes the previous one first.
            int listEdgeLastIndex = listEdgePoi.size() - 1;
            if (listEdgePoi.get(listEdgeLastIndex).isCustom) {
                listEdgePoi.remove(listEdgeLastIndex);
            }
        }

        // With onlyLift the start is snapped only to Aerialway or Pistenode edge endpoints,
        // because getNearestNode then skips its vertex pass. The end point always considers
        // vertices.
        String verticenearstStartId = getNearestNode(slat, slon, onlyLift);
        String verticenearstFinalId = getNearestNode(flat, flon, false);

        // Looks for the edge whose ref_id equals the nearest start vertex id. The result is used
        // only to name the temporary edge.
        EdgePoi edgeOfVertexinicial = findEdgeByRefId(verticenearstStartId);

        VertexPoi vertexInicial = findVertexById(verticenearstStartId);
        // Distance in metres from the real start to its snapped node.
        double distanciaActualRuta2NearstStartPoint = calcularDistancia(slat, slon, vertexInicial.lat, vertexInicial.lon);

        // When the real start is more than 20 m from its snapped node, an edge from node 0 (the
        // real start) to that node is added, and the search starts at node 0. Otherwise the search
        // starts at the snapped node itself.
        boolean isEdgeStartValid = distanciaActualRuta2NearstStartPoint>20;
        if (isEdgeStartValid){

            String name = "";
            String typeWay = "Link";
            String typeSubway = "";

            if(edgeOfVertexinicial != null)
            {
                double mindistanceBetweenPointandVertex = edgeOfVertexinicial.distance;

                // When the matched edge's stored distance is under 30, the temporary edge takes
                // that edge's name, type and subtype, so graphRoute2JSON merges it into the same
                // stage. Otherwise it stays an unnamed "Link".
                if (mindistanceBetweenPointandVertex < 30)
                {
                    name = edgeOfVertexinicial.name;
                    typeWay = edgeOfVertexinicial.type;
                    typeSubway = edgeOfVertexinicial.subtype;
                }

            }

            // n1_id 0 makes this the only edge leaving node "0". The metre distance is divided by
            // 1000 to match the kilometre distances that graphRoute2JSON multiplies back by 1000.
            EdgePoi edgeNearestPoint2NearestVertex = new EdgePoi(0, typeWay, typeSubway, name, 0, Integer.parseInt(verticenearstStartId), 0, 0, -10, slat ,slon, vertexInicial.lat, vertexInicial.lon, distanciaActualRuta2NearstStartPoint/1000, true);
            listEdgePoi.add(edgeNearestPoint2NearestVertex);

            verticenearstStartId = "0"; // per arrrancar des de el start real cap a la primera edge (no des de la seguent vertex).

        }

        //inicio el graph
        HashMap<String, Vertex> listVertex = initGraph(type);

        //cal passar el nearest
        Vertex vertexstart = listVertex.get(verticenearstStartId);

        // vertexstart is null when the start id appears as neither n1_id nor n2_id of any edge.
        if (vertexstart != null) {
            //comencem dintre el graph
            computePaths(vertexstart); // run Dijkstra

            // An unknown final id gives a null target and an empty list. An unreachable target has
            // no previous, so the path holds only that node, and graphRoute2JSON returns null for
            // it. The same happens when start and end snap to the same node.
            List<Vertex> shortestPathvertex = getShortestPathTo(listVertex.get(verticenearstFinalId));

            for (int i = 0; i < shortestPathvertex.size(); i++) {
                Vertex a = shortestPathvertex.get(i);
                routeNamesArray.add(a.name);
            }
        }

        return routeNamesArray;
    }

    /**
     * Builds a new vertex map on every call, so the minDistance and previous values from an
     * earlier search never carry over. The first pass creates a vertex for every n1_id, so the
     * second pass can always find the source vertex when it attaches each directed n1 → n2 edge.
     * Parallel edges between the same pair are all added.
     */
    private HashMap<String, Vertex> initGraph(String type) {

        int i;

        HashMap<String, Vertex> listVertex = new HashMap<>();

        for (i = 0; i < listEdgePoi.size(); i++) {
            EdgePoi a = listEdgePoi.get(i);
            // A repeated n1_id replaces the earlier Vertex. That is harmless only because no
            // adjacencies have been attached yet in this pass.
            Vertex ver = new Vertex("" + a.n1_id);
            listVertex.put("" + a.n1_id, ver);
        }

        for (i = 0; i < listEdgePoi.size(); i++) {
            EdgePoi a = listEdgePoi.get(i);

            Vertex vertex = listVertex.get("" + a.n2_id);
            if (vertex == null) {
                vertex = new Vertex("" + a.n2_id);
                listVertex.put("" + a.n2_id, vertex);
            }

            Edge edge = new Edge(vertex, getWeight(a, type));
            listVertex.get("" + a.n1_id).adjacencies.add(edge);
        }

        return listVertex;
    }

    /**
     * For "time", a lift edge costs (minutes × 60 + seconds) / number of edges of that lift, and
     * any other edge costs distance in km × 1000 / SPEED. For example, 0.55 km gives 100 s, and a
     * 6 min lift over 3 edges gives 120 s per edge. For "difficulty", piste subtypes cost 1 to 9,
     * and every other edge, or an unknown subtype, costs 1. Any other type uses the stored
     * distance.
     */
    private double getWeight(EdgePoi edgepoi, String type) {

        double weight = 1;

        if (type.equals("time")) {
            if (edgepoi.type.equals("Aerialway")) {
                double durationseconds = (edgepoi.duration * 60) + edgepoi.durationsec;
                int numberOfNodes = 1;

                // A lift name missing from the count map falls back to a single edge, so the whole
                // ride time goes on this edge.
                if (aerialWaysNodes.get(edgepoi.name) != null) {
                    Integer i = aerialWaysNodes.get(edgepoi.name);
                    numberOfNodes = i;
                }

                weight = durationseconds / numberOfNodes;

            } else {
                weight = (edgepoi.distance * 1000) / SPEED;
            }
        } else if (type.equals("difficulty")) {

            if (edgepoi.type.equals("Pistenode")) {
                String subType = edgepoi.subtype;
                if (subType.equals("novice")) {
                    weight = 1;
                } else if (subType.equals("easy")) {
                    weight = 3;
                } else if (subType.equals("intermediate")) {
                    weight = 5;
                } else if (subType.equals("expert") || subType.equals("advanced")) {
                    weight = 7;
                } else if (subType.equals("freeride")) {
                    weight = 9;
                }
            }
        } else {
            weight = edgepoi.distance;
        }

        return weight;
    }

    /**
     * Linear scan for the closest vertex by great-circle metres. It stops at the first vertex
     * found under 5 m, which is not necessarily the closest one.
     */
    private String getNearestVertex(double lat, double lon) {

        double mindistance = Double.MAX_VALUE;
        double currentDistance = 0;
        VertexPoi vertexMin = null;

        for (int i = 0; i < listVertexPoi.size(); i++) {
            VertexPoi avertex = listVertexPoi.get(i);
            currentDistance = calcularDistancia(avertex.lat, avertex.lon, lat, lon);
            if (currentDistance < mindistance)
            {
                mindistance = currentDistance;
                vertexMin = avertex;

                if (mindistance < 5)
                    break;
            }
        }

        String id = String.valueOf(vertexMin.id);
        return id;
    }

    /**
     * Compares the closest vertex with the closest lift or piste segment; whichever is nearer
     * wins, and an exact tie goes to the segment. For a segment, the result is its start node n1
     * only when the point projects before the segment start; a point beside the middle or past the
     * end snaps to n2. For example, a point halfway along a piste from node 4 to node 9 returns
     * "9".
     */
    private String getNearestNode(double lat, double lon, boolean onlyLift) {
        double mindistancevertex = Double.MAX_VALUE;
        double mindistanceedge = Double.MAX_VALUE;
        boolean isstartpointofedge = true;
        VertexPoi vertexMin = null;

        // With onlyLift the vertex pass is skipped, so mindistancevertex stays at MAX_VALUE and
        // the segment result always wins.
        if (!onlyLift) {
            for (int i = 0; i < listVertexPoi.size(); i++) {
                VertexPoi vertex = listVertexPoi.get(i);
                double distancia = calcularDistancia(vertex.lat, vertex.lon, lat, lon);
                if (distancia < mindistancevertex) {
                    mindistancevertex = distancia;
                    vertexMin = vertex;

                    if (mindistancevertex < 5)
                        break;
                }
            }
        }

        EdgePoi edgeMin = null;

        for (int i = 0; i < listEdgePoi.size(); i++) {
            EdgePoi edgePoi = listEdgePoi.get(i);

            // Link edges are never candidates here; only lift and piste segments are.
            if (edgePoi.type.equals("Aerialway") || edgePoi.type.equals("Pistenode")) {
                double n1lat = edgePoi.n1lat;
                double n1lon = edgePoi.n1lon;
                double n2lat = edgePoi.n2lat;
                double n2lon = edgePoi.n2lon;

                PointSegment puntInicial = new PointSegment(n1lat, n1lon);
                PointSegment puntFinal = new PointSegment(n2lat, n2lon);
                NavigatorSegment segment = new NavigatorSegment(puntInicial, puntFinal);
                PointSegment point = new PointSegment(lat, lon);
                SparseArray<Double> distanciaIindex = distanceFrom(segment, point);
                // distanceFrom puts exactly one entry in the array: the key is the end index and
                // the value is the scaled distance.
                double distancia = distanciaIindex.valueAt(0);
                if (distancia < mindistanceedge) {
                    mindistanceedge = distancia;
                    edgeMin = edgePoi;
                    isstartpointofedge = distanciaIindex.keyAt(0) == 0;

                    if (edgePoi.type.equals("Pistenode")) {
                        // Si el punt esta a menys de 10 metres de la pista, no seguim afinant (millora performance)
                        if (mindistanceedge < 10)
                            break;
                    } else if (edgePoi.type.equals("Aerialway")) {
                        // Si el punt esta a menys de 5 metres del cable, no seguim afinant (millora performance)
                        if (mindistanceedge < 5)
                            break;
                    }
                }

            }
        }

        String id = "";

        // The two distances are computed differently: vertex distances are great-circle metres,
        // while segment distances are planar degree distances multiplied by 100000.
        if (mindistancevertex < mindistanceedge) {
            id = String.valueOf(vertexMin.id);
        } else if (isstartpointofedge)
            id = String.valueOf(edgeMin.n1_id);
        else
            id = String.valueOf(edgeMin.n2_id);

        return id;
    }

    /**
     * Spherical law of cosines: the central angle in degrees × 60 gives nautical miles, × 1.1515
     * gives statute miles, × 1.609344 gives km, and × 1000 gives metres. For example, 1/60 degree
     * of latitude gives about 1.1515 × 1.609344 × 1000 ≈ 1853 m.
     */
    private double calcularDistancia(double lat1, double lon1, double lat2, double lon2) {

        double theta = lon1 - lon2;
        double dist = Math.acos(Math.sin(lat1 * Math.PI / 180) * Math.sin(lat2 * Math.PI / 180) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) * Math.cos(theta * Math.PI / 180)) * 180 / Math.PI * 60 * 1.1515;
        return dist * 1.609344 * 1000;
    }

    /**
     * Walks consecutive pairs of node ids, looks up the edge for each pair, and groups runs of
     * edges that share a name into one stage. The result is {"stage": [stages with refid, name,
     * type, subtype, icon, distance, timesec, time, points and optional direction], "general":
     * [one object with resortid, lifts, slopes, distance, timesec and time]}.
     */
    private JSONObject graphRoute2JSON(List<String> path) throws JSONException {

        JSONObject mainDic = new JSONObject();

        //GENERAL OBJECT
        JSONArray generalArray = new JSONArray();

        double distance = 0;
        double time = 0;
        int numlifts = 0;
        int numslopes = 0;

        double auxtime = 0;
        JSONArray routeArray = new JSONArray();

        JSONArray arrayPoints = null;
        JSONObject routeDic = null;
        double auxdistance = 0;
        String typeRef = "";

        int i;
        // A one-vertex path has no edge to walk: the caller reports that no route was found.
        if (path.size() == 1) return null;
        // An empty path skips the loop and yields an empty stage array with zero totals.
        if (path.size()>0) {
            for (i = 0; i < path.size(); i++) {
                String stringref = path.get(i);
                //busco edge
                EdgePoi edgei;
                // The last node has no successor, so it reuses the current stage's refid edge only
                // so that the closing block can run. isLast keeps that edge from adding distance
                // or points.
                if ((i + 1) == path.size()) {
                    String aux = routeDic.getString("refid");
                    edgei = findEdgeByRefId(aux);
                } else {
                    String stringNextRef = path.get(i + 1);
                    // Returns the first edge in list order from this node to the next. If no edge
                    // is found, the pair adds nothing and cannot start a stage.
                    edgei = findEdgeByN1ID(stringref, stringNextRef);
                }

                boolean notFirst = (i != 0);
                boolean hasEdge = (edgei != null);
                boolean nameChanged = false;
                if (hasEdge)
                    nameChanged = (typeRef.equals(edgei.name)) == false;
                // At i == 0 notFirst is false, so the closing block cannot run while routeDic is
                // still null.
                boolean startsNewStage = (notFirst && hasEdge && nameChanged);

                boolean isLast = (i + 1 == path.size());

                //Bloque para añadir el paso a la ruta, se crea el diccionario
                if (isLast || startsNewStage) {

                    // The stage closes before the block below replaces routeDic, so the finished
                    // stage keeps its own points and distance.
                    double distanceStage = auxdistance * 1000.0;
                    double distanceStageRounded = roundTwoDecimals(distanceStage);

                    // Stage time comes from the first listed edge with the stage's refid. With
                    // zero duration it is the distance divided by SPEED, so 1100 m gives 200 s.
                    // Otherwise it is the timetable time, so 4 min 30 s gives 270 s whatever the
                    // distance.
                    EdgePoi lastEdge = findEdgeByRefId(routeDic.getString("refid"));
                    double auxedgetime = (double)lastEdge.duration;
                    double auxedgetimesec = (double)lastEdge.durationsec;

                    double timeStageDouble;
                    if (auxedgetime == 0 && auxedgetimesec == 0){
                        timeStageDouble = distanceStage / SPEED;
                    } else {
                        timeStageDouble = auxedgetime * 60 + auxedgetimesec;
                    }

                    time += timeStageDouble;

                    String timeStage = timeFormatted(timeStageDouble);

                    // Stage distance is stored in metres rounded to two decimals, and timesec is
                    // truncated to whole seconds.
                    routeDic.put("distance", distanceStageRounded);
                    routeDic.put("timesec", (int)timeStageDouble);
                    routeDic.put("time", timeStage);
                    routeDic.put("points", arrayPoints);

                    routeArray.put(routeDic);
                }

                // At i == 0 this opens the first stage. routeDic is null until then, so the block
                // above must not run first.
                if (startsNewStage || i == 0) {
                    // Resets the per-stage distance and points. The edge that opens the stage is
                    // added to them further down in the same iteration.
                    auxdistance = 0.0;

                    arrayPoints = new JSONArray();
                    routeDic = new JSONObject();
                    String refid = String.valueOf(edgei.ref_id);
                    routeDic.put("refid", refid);

                    String name = edgei.name;
                    typeRef = name;
                    String type = edgei.type;

                    routeDic.put("name", name);
                    routeDic.put("type", type);

                    // Lifts and slopes are counted once per stage, not once per edge.
                    if (type.equals("Aerialway"))
                        numlifts+=1;
                    else if (type.equals("Pistenode"))
                        numslopes+=1;

                    // Link stages get empty subtype and icon strings, so getIcon is never asked
                    // about links.
                    if (type.equals("Link")) {
                        routeDic.put("subtype", "");
                        routeDic.put("icon", "");
                    } else {
                        routeDic.put("subtype", edgei.subtype);
                        routeDic.put("icon", getIcon(edgei.subtype));
                    }
                }

                if (isLast == false)
                {
                    if (edgei != null) {
                        double aux = edgei.distance;
                        distance = distance + aux;
                        auxdistance = auxdistance + aux;

                        // Points are a flat lat, lon, lat, lon array. An edge's start is skipped
                        // when it equals the last stored point, so edges a→b and b→c store a, b, c
                        // as six numbers rather than eight.
                        int size = arrayPoints.length();

                        if (size >= 2) {
                            double antepenultim = arrayPoints.getDouble(arrayPoints.length() - 2);
                            double penultim = arrayPoints.getDouble(arrayPoints.length() - 1);

                            double a = edgei.n1lat;
                            double b = edgei.n1lon;

                            if (a != antepenultim || b != penultim) {
                                arrayPoints.put(edgei.n1lat);
                                arrayPoints.put(edgei.n1lon);
                            }
                        } else {
                            arrayPoints.put(edgei.n1lat);
                            arrayPoints.put(edgei.n1lon);
                        }

                        arrayPoints.put(edgei.n2lat);
                        arrayPoints.put(edgei.n2lon);
                    }
                }
            }

            // Every stage except the last gets a direction computed from its own end and the next
            // stage's start.
            for (i = 0; i < routeArray.length() - 1; i++) {
                JSONObject stage1 = routeArray.getJSONObject(i);
                JSONObject stage2 = routeArray.getJSONObject(i + 1);
                String instrucction = instructionFromSteps(stage1, stage2);

                if (instrucction != null)
                    stage1.put("direction", instrucction);
            }


            // The total time is the sum of the stage times. It stays 0 for an empty path.
            auxtime = time;
        }

        JSONObject generalDic = new JSONObject();
        generalDic.put("resortid", Globalvariables.getIdResort());
        generalDic.put("lifts", numlifts);
        generalDic.put("slopes", numslopes);

        // The total distance is converted from kilometres to metres and rounded, while timesec
        // below stays an unrounded double.
        double roundedD = roundTwoDecimals(distance*1000.0);

        generalDic.put("distance", roundedD);
        generalDic.put("timesec", auxtime);
        generalDic.put("time", timeFormatted(auxtime));

        mainDic.put("stage", routeArray);
        generalArray.put(generalDic);
        mainDic.put("general", generalArray);

        return mainDic;
    }

    /**
     * Maps a lift or piste subtype to an icon name. Any unknown subtype gives an empty string.
     */
    public String getIcon(String subType) {

        String icon = "";

        if (subType.equals("chair_lift")) {
            icon = "icon_chairlift";
        } else if (subType.equals("platter")) {
            icon = "icon_chairlift";
        } else if (subType.equals("cable_car")) {
            icon = "icon_gondola";
        } else if (subType.equals("t-bar")) {
            icon = "icon_tbar";
        } else if (subType.equals("mixed_lift")) {
            icon = "icon_chairlift";
        } else if (subType.equals("magic_carpet")) {
            icon = "icon_magiccarpet";
        } else if (subType.equals("rope_tow")) {
            icon = "icon_rope_tow";
        } else if (subType.equals("j-bar")) {
            icon = "icon_tbar";
        } else if (subType.equals("gondola")) {
            icon = "icon_gondola";
        } else if (subType.equals("station")) {
            icon = "icon_chairlift";
        } else if (subType.equals("pylon")) {
            icon = "icon_chairlift";
        } else if (subType.equals("novice")) {
            icon = "icon_pistav";
        } else if (subType.equals("easy")) {
            icon = "icon_pistaa";
        } else if (subType.equals("intermediate")) {
            icon = "icon_pistar";
        } else if (subType.equals("freeride")) {
            icon = "icon_pistaf";
        } else if ((subType.equals("advanced") || subType.equals("expert"))) {
            icon = "icon_pistan";
        }

        return icon;
    }

    /**
     * DecimalFormat follows the default locale, so a comma decimal separator is replaced before
     * parsing. For example, 1234.567 becomes "1234.57", and setMinimumFractionDigits turns 5 into
     * "5.00" before it is parsed back to 5.0.
     */
    double roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setMinimumFractionDigits(2);
    	return Double.valueOf(twoDForm.format(d).replace(",","."));
    }

    /**
     * Linear search by numeric id; null when absent. A non-numeric id throws NumberFormatException
     * from parseLong.
     */
    private VertexPoi findVertexById(String id) {

        VertexPoi vertex = null;
        long aux = Long.parseLong(id);

        for (int i = 0; i < listVertexPoi.size(); i++) {
            vertex = listVertexPoi.get(i);
            if (vertex.id == aux)
                return vertex;
        }
        return null;
    }

    /**
     * Matches on ref_id, not on the edge's own id, and returns the first match in list order, or
     * null.
     */
    private EdgePoi findEdgeByRefId(String refid) {

        EdgePoi edge = null;
        long aux = Long.parseLong(refid);

        for (int i = 0; i < listEdgePoi.size(); i++) {
            edge = listEdgePoi.get(i);
            if (edge.ref_id == aux)
                return edge;
        }

        return null;
    }

    /**
     * With parallel edges between the same two nodes, the earliest edge in the list is returned,
     * whichever one the search actually weighed.
     */
    private EdgePoi findEdgeByN1ID(String n1id, String n2id) {

        EdgePoi edge = null;
        int n1_id = Integer.parseInt(n1id);
        int n2_id = Integer.parseInt(n2id);

        for (int i = 0; i < listEdgePoi.size(); i++) {
            edge = listEdgePoi.get(i);
            if (edge.n1_id == n1_id && edge.n2_id == n2_id)
                return edge;
        }
        return null;
    }

    /**
     * Truncates to whole seconds before splitting. For example, 3725.9 gives "1h 2m 5s", and 125
     * gives "2m 5s" with the hours omitted.
     */
    public String timeFormatted(double totalSecs2) {
        int totalSecs = (int)totalSecs2;
        int seconds = totalSecs % 60;
        int minutes = (totalSecs / 60) % 60;
        int hours = totalSecs / 3600;
        if (hours==0)
            return minutes + "m " + seconds + "s";
        else
            return hours + "h " + minutes + "m " + seconds + "s";
    }

    /**
     * Dijkstra's algorithm with a PriorityQueue ordered by minDistance. After it runs, each
     * reached vertex holds its cost from source and its predecessor in previous.
     */
    private void computePaths(Vertex source) {
        // Every other vertex starts at positive infinity from its field initialiser, so only a
        // fresh graph from initGraph gives correct results.
        source.minDistance = 0.;
        PriorityQueue<Vertex> vertexQueue = new PriorityQueue<Vertex>();
        vertexQueue.add(source);

        while (!vertexQueue.isEmpty()) {
            Vertex u = vertexQueue.poll();

            // Visit each admissible edge incident to u
            for (int i = 0; i < u.adjacencies.size(); i++) {
                Edge admisibleEdge = u.adjacencies.get(i);
                Vertex v = admisibleEdge.target;
                double weight = admisibleEdge.weight;
                double distanceThroughU = u.minDistance + weight;

                // A strict comparison keeps the first predecessor found when two paths cost the
                // same.
                if (distanceThroughU < v.minDistance) {
                    // PriorityQueue does not reorder an element whose key changes, so v is removed
                    // before its distance drops and re-added afterwards.
                    vertexQueue.remove(v);

                    v.minDistance = distanceThroughU;
                    v.previous = u;
                    vertexQueue.add(v);
                }
            }
        }
    }

    /**
     * Follows previous links back from target and reverses them into start-to-target order. A null
     * target gives an empty list, and an unreached target gives just itself.
     */
    private List<Vertex> getShortestPathTo(Vertex target) {
        List<Vertex> path = new ArrayList<Vertex>();
        for (Vertex vertex = target; vertex != null; vertex = vertex.previous)
            path.add(vertex);

        Collections.reverse(path);
        return path;
    }

    /**
     * Projects the point onto segment AB in the plain lat/lon plane, with c1 = w·v and c2 = v·v.
     * Index 0 means the point lies before A; index 1 means beyond B or beside the interior. For
     * example, A = (0, 0), B = (0, 0.001) and P = (0.0001, 0.0005) give c1 = 5e-7, c2 = 1e-6 and
     * fraction 0.5. The foot point is (0, 0.0005), so the distance is 0.0001 × 100000 = 10 with
     * index 1.
     */
    public SparseArray<Double> distanceFrom(NavigatorSegment line, PointSegment point) {
        SparseArray<Double> distanciaIindex = new SparseArray<>();

        if (line != null) {
            double d = 0;

            PointSegment pa = new PointSegment(line.a.getLat(), line.a.getLon());
            PointSegment pb = new PointSegment(line.b.getLat(), line.b.getLon());

            PointSegment v = new PointSegment(pb.lat - pa.lat, pb.lon - pa.lon);
            PointSegment w = new PointSegment(point.lat - pa.lat, point.lon - pa.lon);
            double c1 = dotProduct(w, v);
            double c2 = dotProduct(v, v);
            int index = 0;

            // A zero-length segment has c1 = 0 and c2 = 0, so it lands here and measures to A.
            if (c1 <= 0) {
                d = distance(point, pa);
                index = 0;
            } else if (c2 <= c1) {
                d = distance(point, pb);
                index = 1;
            } else {
                double b = c1 / c2;
                PointSegment Pb = new PointSegment(pa.lat + b * v.lat, pa.lon + b * v.lon);
                d = distance(point, Pb);
                index = 1;
            }
            d *= 100000;

            distanciaIindex.put(index, d);
        } else {
            // A null segment reports distance 1.0 at index 0.
            distanciaIindex.put(0, 1.0);
        }

        return distanciaIindex;
    }

    /**
     * Same projection as distanceFrom, but it returns the closest point on the segment, keyed by
     * the scaled distance truncated to an int. Any distance below 1 gets key 0.
     */
    public SparseArray<PointSegment> distancePoint(NavigatorSegment line, PointSegment point) {
        SparseArray<PointSegment> pointDistance = new SparseArray<>();

        double d = 0;

        PointSegment paa = line.getA();
        PointSegment pbb = line.getB();

        PointSegment p1 = new PointSegment(point.lat, point.lon);
        PointSegment pa = new PointSegment(paa.lat, paa.lon);
        PointSegment pb = new PointSegment(pbb.lat, pbb.lon);

        PointSegment v = new PointSegment(pb.lat - pa.lat, pb.lon - pa.lon);
        PointSegment w = new PointSegment(p1.lat - pa.lat, p1.lon - pa.lon);
        double c1 = dotProduct(w, v);
        double c2 = dotProduct(v, v);
        PointSegment pointFinal = pa;

        if (c1 <= 0) {
            d = distance(p1, pa);
            pointFinal = pa;
        } else if (c2 <= c1) {
            d = distance(p1, pb);
            pointFinal = pb;
        } else {
            double b = c1 / c2;
            PointSegment Pb = new PointSegment(pa.lat + b * v.lat, pa.lon + b * v.lon);
            d = distance(p1, Pb);
            pointFinal = Pb;
        }

        d *= 100000;

        pointDistance.put((int) d, pointFinal);

        return pointDistance;
    }

    /**
     * Planar Euclidean distance in degrees; it ignores earth curvature and the shrinking of
     * longitude with latitude.
     */
    public static double distance(PointSegment p1, PointSegment p2) {
        return Math.sqrt(Math.pow(p2.lat - p1.lat, 2) + Math.pow(p2.lon - p1.lon, 2));
    }


    /**
     * Treats lat and lon as the two components of a plane vector.
     */
    public static double dotProduct(PointSegment p1, PointSegment p2) {
        return (p1.lat * p2.lat) + (p1.lon * p2.lon);
    }


    /**
     * Directed edge. Its source is the vertex whose adjacencies list holds it.
     */
    class Edge {
        public final Vertex target;

        public final double weight;

        public Edge(Vertex argTarget, double argWeight) {
            target = argTarget;
            weight = argWeight;

        }
    }

    /**
     * The name is the node id string. computePaths updates minDistance and previous, and compareTo
     * orders vertices by minDistance for the priority queue.
     */
    class Vertex implements Comparable<Vertex> {

        public final String name;

        public ArrayList<Edge> adjacencies = new ArrayList<>();
        public double minDistance = Double.POSITIVE_INFINITY;
        public Vertex previous;

        public Vertex(String argName) {
            name = argName;
        }

        public String toString() {
            return name;
        }

        public int compareTo(Vertex other) {
            return Double.compare(minDistance, other.minDistance);

        }
    }

    /**
     * Returns null when either stage has fewer than two points or when the angle falls in no
     * instruction range.
     */
    private String instructionFromSteps(JSONObject stage1, JSONObject stage2) {
        String instructionResult = null;
        double angleResult = angleWithTwoRoutes(stage1, stage2);
        if (!Double.isNaN(angleResult)) {
            instructionResult = instructionWithAngle(angleResult);
        }

        return instructionResult;
    }

    /**
     * Uses the last two points of stage1 as the incoming heading. The outgoing point is the last
     * point of stage2 for a Link, and its second point otherwise. Each stage needs at least four
     * numbers; a JSON error is printed and NaN is returned.
     */
    double angleWithTwoRoutes(JSONObject stage1, JSONObject stage2) {

        double result = Double.NaN;

        try {
            JSONArray coordinatesStage1 = stage1.getJSONArray("points");
            JSONArray coordinatesStage2 = stage2.getJSONArray("points");
            int size1 = coordinatesStage1.length();
            int size2 = coordinatesStage2.length();

            if (size1 >= 4 && size2 >= 4) {
                // Going through toString accepts values stored either as Double or as String in
                // the array.
                double pointLat1 = Double.valueOf(coordinatesStage1.get(size1 - 4).toString());
                double pointLon1 = Double.valueOf(coordinatesStage1.get(size1 - 3).toString());

                double pointLat2 = Double.valueOf(coordinatesStage1.get(size1 - 2).toString());
                double pointLon2 = Double.valueOf(coordinatesStage1.get(size1 - 1).toString());

                double pointLat3;
                double pointLon3;

                String type = stage2.getString("type");

                if (type.equals("Link")) {
                    pointLat3 = Double.valueOf(coordinatesStage2.get(size2 - 2).toString());
                    pointLon3 = Double.valueOf(coordinatesStage2.get(size2 - 1).toString());
                } else {
                    pointLat3 = Double.valueOf(coordinatesStage2.get(2).toString());
                    pointLon3 = Double.valueOf(coordinatesStage2.get(3).toString());
                }

                PointSegment pa = new PointSegment(pointLat1, pointLon1);
                PointSegment pb = new PointSegment(pointLat2, pointLon2);
                PointSegment pc = new PointSegment(pointLat3, pointLon3);

                result = angleBetweenThreePoints(pa, pb, pc);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    double angleBetweenThreePoints(PointSegment pa, PointSegment pb, PointSegment pc) {
        // Passes pb twice, so the result is the turn angle at pb between pa→pb and pb→pc.
        return angleBetweenFourPoints(pa, pb, pb, pc);
    }

    double angleBetweenFourPoints(PointSegment pa, PointSegment pb, PointSegment pc, PointSegment pd) {
        double x1 = pb.lon - pa.lon;
        double x2 = pb.lat - pa.lat;

        double y1 = pd.lon - pc.lon;
        double y2 = pd.lat - pc.lat;

        // atan2(dlon, dlat) measures a heading from the latitude axis toward increasing longitude.
        // teta1 − teta2 is therefore positive when the second heading turns toward smaller
        // longitude. For example, going north and then east gives 0 − 90° = −90°.
        double teta1 = Math.atan2(x1, x2);
        double teta2 = Math.atan2(y1, y2);

        double diffTeta = teta1 - teta2;

        // A difference above 180° is folded down by one turn, so 270° becomes −90°.
        if (Math.abs(diffTeta) > Math.PI) {
            diffTeta = diffTeta - (2 * Math.PI);
        }

        double angle = (diffTeta) * (180 / Math.PI);

        // A difference below -180° becomes more negative in the step above. For example, -200° becomes -560°,
        // and adding 720 gives 160°. Net effect: differences below -180° gain 360°.
        if (angle <= -360 - 180) {
            angle = angle + 360 + 360;
        }

        return angle;
    }

    /**
     * Maps the turn angle to a localized string: (−22.5, 22.5] is straight, (−67.5, −22.5) a
     * slight right, below −67.5 a right, (22.5, 67.5] a slight left, and above 67.5 up to 360 a
     * left. For example, −90 gives the right instruction.
     */
    public String instructionWithAngle(double angle) {
        String instruction = null;
        Resources res = mContext.getResources();

        if (-22.5 < angle && angle <= 22.5) {
            instruction = res.getString(R.string.AMSG_STRAIGHT);
        } else if (-67.5 < angle && angle < -22.5) {
            instruction = res.getString(R.string.AMSG_LITTLE_RIGHT);
        } else if (-360 < angle && angle < -67.5) {
            instruction = res.getString(R.string.AMSG_RIGHT);
        } else if (22.5 < angle && angle <= 67.5) {
            instruction = res.getString(R.string.AMSG_LITTLE_LEFT);
        } else if (67.5 < angle && angle <= 360) {
            instruction = res.getString(R.string.AMSG_LEFT);
        }

        return instruction;
    }


    /**
     * Same projection as distanceFrom, but against a Segment, returning the planar degree distance
     * × 10000. A null segment gives 100000, and a foot-point distance of 0.0001 degrees gives 1.
     */
    public static double isLineSegment(Segment line, double d, PointSegment point) {
        double result = 100000;

        if (line != null) {
            PointSegment v = new PointSegment(line.b.lat - line.a.lat, line.b.lon - line.a.lon);
            PointSegment w = new PointSegment(point.lat - line.a.lat, point.lon - line.a.lon);
            double c1 = dotProduct(w, v);
            double c2 = dotProduct(v, v);

            PointSegment workingPoisSegmentA = new PointSegment(line.a.getLat(), line.a.getLon());
            PointSegment workingPoisSegmentB = new PointSegment(line.b.getLat(), line.b.getLon());

            if (c1 <= 0)
                d = distance(point, workingPoisSegmentA);
            else if (c2 <= c1)
                d = distance(point, workingPoisSegmentB);
            else {
                double b = c1 / c2;
                PointSegment Pb = new PointSegment(line.a.lat + b * v.lat, line.a.lon + b * v.lon);
                d = distance(point, Pb);
            }

            result = 10 * d * 1000;

        }

        return result;
    }

}
