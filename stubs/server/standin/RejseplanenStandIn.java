/*
 * Stand-in for the Rejseplanen journey planner (XML REST API: location and trip). It is not the
 * real service: it plans from its own small data file of stops and lines (rejseplanen-data.txt),
 * with times worked out from distances and the current time.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * GET /location?input=TEXT lists the stops whose names contain TEXT, ignoring case.
 * GET /trip?originCoordX=..&originCoordY=..&originCoordName=..&(destId=.. | destCoordX=..&destCoordY=..&destCoordName=..)
 * walks to the stop nearest the origin, rides one line or changes once, walks on to a destination
 * point, and answers three trips at successive departures, each with its number of ticket zones.
 */
public class RejseplanenStandIn
{
    /** Walking speed and ride speed by line type, metres a minute; every line leaves each stop every HEADWAY minutes. */
    private static final double WALK = 80;
    private static final Map<String, Double> SPEED = Map.of("BUS", 330.0, "EXB", 500.0, "M", 580.0, "S", 670.0, "REG", 1000.0, "TOG", 1000.0);
    private static final int HEADWAY = 10, CHANGE = 2, TRIPS = 3;

    private record Stop(String id, String name, int x, int y, String zone) { }

    private record Line(String name, String type, List<Stop> stops) { }

    /** A ride on line from stop index a to stop index b. */
    private record Ride(Line line, int a, int b) { }

    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final List<Line> lines = new ArrayList<>();

    public void handle(HttpExchange exchange) throws IOException
    {
        if (stops.isEmpty()) {
            load();
        }
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String xml;
        if (path.endsWith("/location")) {
            xml = locations(q.getOrDefault("input", ""));
        } else if (path.endsWith("/trip")) {
            xml = trips(q);
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StandInServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    private synchronized void load() throws IOException
    {
        if (!stops.isEmpty()) {
            return;
        }
        for (String row : StandInServer.resource("rejseplanen-data.txt").split("\n")) {
            String[] f = row.trim().split("\\|");
            if (f[0].equals("STOP")) {
                stops.put(f[1], new Stop(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5]));
            } else if (f[0].equals("LINE")) {
                List<Stop> served = new ArrayList<>();
                for (int i = 3; i < f.length; i++) {
                    served.add(stops.get(f[i]));
                }
                lines.add(new Line(f[1], f[2], served));
            }
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private String locations(String input)
    {
        StringBuilder xml = new StringBuilder("<LocationList>");
        String needle = input.trim().toLowerCase();
        for (Stop s : stops.values()) {
            // Only stops are searched here. The real location service also answers addresses and
            // points of interest as coordinate locations.
            if (!needle.isEmpty() && s.name().toLowerCase().contains(needle)) {
                xml.append("<StopLocation name=\"").append(esc(s.name())).append("\" x=\"").append(s.x())
                        .append("\" y=\"").append(s.y()).append("\" id=\"").append(s.id()).append("\"/>");
            }
        }
        return xml.append("</LocationList>").toString();
    }

    private String trips(Map<String, String> q)
    {
        int ox, oy, dx, dy;
        String originName = q.getOrDefault("originCoordName", "Start"), destName;
        Stop to;
        try {
            // Only coordinates are read for the origin. The real trip service also takes a stop id
            // as the origin, but here a request without originCoordX makes Integer.parseInt get
            // null, which throws NumberFormatException and gives the missing-parameter error.
            ox = Integer.parseInt(q.get("originCoordX"));
            oy = Integer.parseInt(q.get("originCoordY"));
            if (q.containsKey("destId")) {
                to = stops.get(q.get("destId"));
                if (to == null) {
                    return error("Ukendt destination");
                }
                dx = to.x();
                dy = to.y();
                destName = to.name();
            } else {
                dx = Integer.parseInt(q.get("destCoordX"));
                dy = Integer.parseInt(q.get("destCoordY"));
                destName = q.getOrDefault("destCoordName", "Destination");
                to = nearest(dx, dy);
            }
        } catch (NumberFormatException e) {
            return error("Manglende eller forkerte parametre");
        }
        Stop from = nearest(ox, oy);
        List<Ride> plan = plan(from, to);
        if (plan == null) {
            return error("Ingen rejser fundet");
        }
        Set<String> zones = new LinkedHashSet<>();
        zones.add(from.zone());
        for (Ride r : plan) {
            for (int i = Math.min(r.a(), r.b()); i <= Math.max(r.a(), r.b()); i++) {
                zones.add(r.line().stops().get(i).zone());
            }
        }
        int ticketZones = Math.max(2, zones.size());
        double walkIn = dist(ox, oy, from.x(), from.y()) / WALK, walkOut = dist(to.x(), to.y(), dx, dy) / WALK;
        // Trips here always start from the current minute of the server's clock. The real trip
        // service accepts a date and time for planning ahead, but no such parameter is read here.
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault()).withSecond(0).withNano(0);
        StringBuilder xml = new StringBuilder("<TripList>");
        for (int k = 0; k < TRIPS; k++) {
            xml.append("<Trip zones=\"").append(ticketZones).append("\">");
            long t = minutes(now) + Math.round(Math.ceil(walkIn)) + (long) k * HEADWAY;
            if (plan.isEmpty()) {
                // Origin and destination share their nearest stop: one walk.
                t = minutes(now) + (long) k * HEADWAY;
                leg(xml, "Til fods", "WALK", originName, t, destName, t + Math.round(Math.ceil(walkIn + walkOut)));
            } else {
                for (int i = 0; i < plan.size(); i++) {
                    Ride r = plan.get(i);
                    long dep = (t + HEADWAY - 1) / HEADWAY * HEADWAY;
                    if (i == 0 && walkIn >= 1) {
                        leg(xml, "Til fods", "WALK", originName, dep - Math.round(Math.ceil(walkIn)), from.name(), dep);
                    }
                    long arr = dep + rideMinutes(r);
                    leg(xml, r.line().name(), r.line().type(), r.line().stops().get(r.a()).name(), dep,
                            r.line().stops().get(r.b()).name(), arr);
                    t = arr + CHANGE;
                }
                if (walkOut >= 1) {
                    long arr = t - CHANGE;
                    leg(xml, "Til fods", "WALK", to.name(), arr, destName, arr + Math.round(Math.ceil(walkOut)));
                }
            }
            xml.append("</Trip>");
        }
        return xml.append("</TripList>").toString();
    }

    /** The fastest way from a to b on one line or with one change; empty when a is b, null when none. */
    private List<Ride> plan(Stop a, Stop b)
    {
        List<Ride> best = null;
        double bestTime = Double.MAX_VALUE;
        if (a == b) {
            return List.of();
        }
        for (Line l1 : lines) {
            int ia = l1.stops().indexOf(a);
            if (ia < 0) {
                continue;
            }
            int ib = l1.stops().indexOf(b);
            if (ib >= 0 && rideMinutes(new Ride(l1, ia, ib)) < bestTime) {
                best = List.of(new Ride(l1, ia, ib));
                bestTime = rideMinutes(best.get(0));
            }
            for (Line l2 : lines) {
                int jb = l2.stops().indexOf(b);
                if (l2 == l1 || jb < 0) {
                    continue;
                }
                for (int ic = 0; ic < l1.stops().size(); ic++) {
                    int jc = l2.stops().indexOf(l1.stops().get(ic));
                    if (ic == ia || jc < 0 || jc == jb) {
                        continue;
                    }
                    List<Ride> two = List.of(new Ride(l1, ia, ic), new Ride(l2, jc, jb));
                    double time = rideMinutes(two.get(0)) + HEADWAY / 2.0 + rideMinutes(two.get(1));
                    if (time < bestTime) {
                        best = two;
                        bestTime = time;
                    }
                }
            }
        }
        return best;
    }

    private long rideMinutes(Ride r)
    {
        long m = 0;
        int step = r.b() > r.a() ? 1 : -1;
        for (int i = r.a(); i != r.b(); i += step) {
            Stop s = r.line().stops().get(i), n = r.line().stops().get(i + step);
            m += Math.max(1, Math.round(dist(s.x(), s.y(), n.x(), n.y()) / SPEED.getOrDefault(r.line().type(), 500.0)));
        }
        return m;
    }

    private Stop nearest(int x, int y)
    {
        Stop best = null;
        for (Stop s : stops.values()) {
            if (best == null || dist(x, y, s.x(), s.y()) < dist(x, y, best.x(), best.y())) {
                best = s;
            }
        }
        return best;
    }

    /** Metres between two points given in micro-degrees. */
    private static double dist(int x1, int y1, int x2, int y2)
    {
        double dLat = (y2 - y1) / 1e6, dLon = (x2 - x1) / 1e6 * Math.cos(Math.toRadians(y1 / 1e6));
        return Math.sqrt(dLat * dLat + dLon * dLon) * 111195;
    }

    private static long minutes(LocalDateTime t)
    {
        return t.toLocalDate().toEpochDay() * 1440 + t.getHour() * 60 + t.getMinute();
    }

    private static void leg(StringBuilder xml, String name, String type, String from, long dep, String to, long arr)
    {
        xml.append("<Leg name=\"").append(esc(name)).append("\" type=\"").append(type).append("\">");
        point(xml, "Origin", from, dep);
        point(xml, "Destination", to, arr);
        xml.append("</Leg>");
    }

    private static void point(StringBuilder xml, String tag, String name, long minutes)
    {
        LocalDateTime t = LocalDateTime.of(1970, 1, 1, 0, 0).plusMinutes(minutes);
        xml.append('<').append(tag).append(" name=\"").append(esc(name)).append("\" time=\"")
                .append(t.format(DateTimeFormatter.ofPattern("HH:mm"))).append("\" date=\"")
                .append(t.format(DateTimeFormatter.ofPattern("dd.MM.yy"))).append("\"/>");
    }

    private static String error(String text)
    {
        return "<TripList error=\"" + esc(text) + "\"/>";
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
