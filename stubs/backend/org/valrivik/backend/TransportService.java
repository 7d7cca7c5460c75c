package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.transport.thrift.TransportConnection;
import org.valrivik.plugin.transport.thrift.TransportStation;
import org.valrivik.plugin.transport.thrift.TransportTrip;
import org.valrivik.plugin.transport.thrift.TransportTripSearchRequest;
import org.valrivik.plugin.transport.thrift.TransportTripSearchResponse;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stands in for the backend's transport service (plugin id {@code transport}): the stations (with
 * the walks between them) and today's timetable, line runs through stations with their times and
 * platforms, from data/transport.json.
 * <ul>
 * <li>Thrift {@code getTrips{from, to}} (station names): the trips computed from the timetable.
 *   A trip starts with a ride; it changes to another run at a station where that run leaves no
 *   earlier than the arrival, or walks to another station first; it may end with a walk. Of the
 *   trips found, only those that no other trip beats are kept (leaving no earlier, arriving no
 *   later, with no more parts), by departure. Unknown stations, or none found: no trips.</li>
 * </ul>
 */
public class TransportService implements Backend.Service {
    private static final class Data {
        Map<String, Station> stations;
        List<Run> runs;
    }

    private static final class Station {
        /** Minutes on foot to each station within walking distance */
        Map<String, Integer> walks = new HashMap<>();
    }

    private static final class Run {
        String line;
        List<Stop> stops;
    }

    private static final class Stop {
        String station;
        /** HH:mm, today */
        String time;
        String platform;
    }

    private final Data data;

    public TransportService() throws IOException {
        data = new Gson().fromJson(Backend.data("transport.json"), Data.class);
    }

    @Override
    public Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        if (!"getTrips".equals(method)) {
            throw new Backend.HttpStatus(404);
        }
        TransportTripSearchRequest request = Backend.readRequest(args, TransportTripSearchRequest.ADAPTER);
        return new TransportTripSearchResponse.Builder().trips(trips(request.from, request.to)).build();
    }

    private synchronized List<TransportTrip> trips(String from, String to) {
        List<List<TransportConnection>> journeys = new ArrayList<>();
        if (data.stations.containsKey(from) && data.stations.containsKey(to) && !from.equals(to)) {
            search(from, to, null, null, new ArrayList<>(), new HashSet<>(Set.of(from)), journeys);
        }
        List<TransportTrip> found = journeys.stream().map(parts -> trip(from, to, parts)).collect(Collectors.toList());
        return found.stream()
                .filter(t -> found.stream().noneMatch(o -> beats(o, t, found)))
                .sorted(Comparator.comparing((TransportTrip t) -> t.departureTime))
                .collect(Collectors.toList());
    }

    /**
     * Extends the path from station {@code at}, where the traveller is ready at {@code ready}
     * (null before the first ride), after a ride on {@code lastRun} (null after a walk).
     */
    private void search(String at, String to, Long ready, Run lastRun, List<TransportConnection> path,
                        Set<String> visited, List<List<TransportConnection>> found) {
        if (at.equals(to)) {
            found.add(new ArrayList<>(path));
            return;
        }
        for (Run run : data.runs) {
            if (run == lastRun) {
                continue;
            }
            for (int i = 0; i < run.stops.size(); i++) {
                Stop dep = run.stops.get(i);
                if (!dep.station.equals(at) || (ready != null && millis(dep.time) < ready)) {
                    continue;
                }
                for (int j = i + 1; j < run.stops.size(); j++) {
                    Stop arr = run.stops.get(j);
                    if (!visited.add(arr.station)) {
                        continue;
                    }
                    path.add(new TransportConnection.Builder()
                            .departure(station(dep.station)).arrival(station(arr.station))
                            .departureTime(millis(dep.time)).arrivalTime(millis(arr.time))
                            .departurePosition(dep.platform).arrivalPosition(arr.platform)
                            .lineName(run.line).foot(false).build());
                    search(arr.station, to, millis(arr.time), run, path, visited, found);
                    path.remove(path.size() - 1);
                    visited.remove(arr.station);
                }
            }
        }
        // walks only follow a ride
        if (lastRun != null) {
            for (Map.Entry<String, Integer> walk : data.stations.get(at).walks.entrySet()) {
                if (!visited.add(walk.getKey())) {
                    continue;
                }
                path.add(new TransportConnection.Builder()
                        .departure(station(at)).arrival(station(walk.getKey()))
                        .foot(true).footDuration(walk.getValue()).build());
                search(walk.getKey(), to, ready + walk.getValue() * 60000L, null, path, visited, found);
                path.remove(path.size() - 1);
                visited.remove(walk.getKey());
            }
        }
    }

    /** The trip of these parts: it leaves with its first ride and arrives after its last part. */
    private static TransportTrip trip(String from, String to, List<TransportConnection> parts) {
        long time = 0;
        for (TransportConnection part : parts) {
            time = part.foot ? time + part.footDuration * 60000L : part.arrivalTime;
        }
        return new TransportTrip.Builder().from(station(from)).to(station(to))
                .departureTime(parts.get(0).departureTime).arrivalTime(time).parts(parts).build();
    }

    /** Whether {@code o} is a better trip than {@code t}, or an equal one found first. */
    private static boolean beats(TransportTrip o, TransportTrip t, List<TransportTrip> found) {
        if (o == t || o.departureTime < t.departureTime || o.arrivalTime > t.arrivalTime || o.parts.size() > t.parts.size()) {
            return false;
        }
        boolean better = o.departureTime > t.departureTime || o.arrivalTime < t.arrivalTime || o.parts.size() < t.parts.size();
        return better || found.indexOf(o) < found.indexOf(t);
    }

    private static TransportStation station(String name) {
        return new TransportStation.Builder().name(name).build();
    }

    private static long millis(String time) {
        return LocalDate.now().atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
