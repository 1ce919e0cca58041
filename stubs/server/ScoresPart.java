package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The live football scores: the "sportwatch" channel (../shared/PROTOCOL.md, "Scores"), with today's matches
 * and each match's timeline from stubs/matches.txt.
 *
 * Over HTTP the channel's page "1" lists the matches: MatchEvent items (type 20) holding their EventItems
 * (type 21), each with a "Match Details" link to the match's live page "@join_l_<id>". The client makes that
 * page itself and subscribes over the messaging socket with (2, "sportwatch", "<id>", [last=<minute>]).
 * The first subscription of a user to a match starts the match's clock: it is answered with "matches" (the
 * match as the lines of second 0 leave it), then every later line of the timeline is pushed as it falls due,
 * as a Screen named by the match id (an EventItem, or a "comment" / "delete" parameter; title = the new status,
 * subtitle = the score). A subscription to a running match is answered with "rejoin": the match now, with the
 * events from the client's last minute on.
 */
public final class ScoresPart implements SocketHub.Part {

    /** The kinds of incident, by their EventItem kind (1 to 5). */
    private static final List<String> KINDS =
            Arrays.asList("", "goal", "substitution", "booking", "sending-off", "penalty-miss");

    /** One line of a match's timeline: due that many seconds after the subscription. */
    private static final class Line {
        final int due;
        final String what;
        final String[] fields;

        Line(int due, String what, String[] fields) {
            this.due = due;
            this.what = what;
            this.fields = fields;
        }
    }

    private static final class Match {
        final int id;
        final String home;
        final String away;
        final String kickOff;
        final List<Line> lines = new ArrayList<>();

        Match(int id, String home, String away, String kickOff) {
            this.id = id;
            this.home = home;
            this.away = away;
            this.kickOff = kickOff;
        }
    }

    /** A match as the lines of its timeline so far leave it. */
    private static final class State {
        int status = 1;
        String score = "";
        String comment = "";
        int played;
        int statusDue;
        final Map<Integer, Line> events = new LinkedHashMap<>();

        void apply(Line line) {
            String[] f = line.fields;
            switch (line.what) {
                case "status":
                    status = Integer.parseInt(f[0]);
                    score = f[1];
                    played = f.length > 2 ? Integer.parseInt(f[2]) : 0;
                    statusDue = line.due;
                    break;
                case "comment":
                    comment = f[0];
                    break;
                case "delete":
                    events.remove(Integer.valueOf(f[0]));
                    if (f.length > 1) {
                        score = f[1];
                    }
                    break;
                default:
                    events.put(Integer.valueOf(f[0]), line);
                    if (line.what.equals("goal")) {
                        score = f[4];
                    }
            }
        }
    }

    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final SocketHub hub;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "scores");
        t.setDaemon(true);
        return t;
    });

    /** Reads stubs/matches.txt and serves the channel's pages and subscriptions for the server. */
    public ScoresPart(ReplacementServer server) throws IOException {
        Match match = null;
        for (String text : Files.readAllLines(Paths.get("stubs/matches.txt"), StandardCharsets.UTF_8)) {
            if (text.trim().isEmpty() || text.startsWith("#")) {
                continue;
            }
            String[] words = text.trim().split(" ", 3);
            if (words[0].equals("match")) {
                String[] f = text.substring("match ".length()).split(" \\| ");
                match = new Match(Integer.parseInt(f[0]), f[1], f[2], f[3]);
                matches.put(f[0], match);
            } else {
                String[] fields = words[1].equals("comment") ? new String[] { words[2] } : words[2].split(" \\| ");
                match.lines.add(new Line(Integer.parseInt(words[0]), words[1], fields));
            }
        }
        this.hub = server.hub;
        server.pages("sportwatch", this::page);
        hub.register("sportwatch", this);
        server.onStop(clock::shutdownNow);
    }

    /** The channel's pages over HTTP: "1" lists today's matches as this user finds them now. */
    private Wire.Page page(ReplacementServer.Session session, Wire.Request request) {
        Wire.Page page = new Wire.Page(request.value, "sportwatch", "Today's Matches");
        page.headerVisible = true;
        if (!request.value.equals("1")) {
            page.title = "Not found";
            page.label("Page not found", true, 1).label("There is no page \"" + request.value + "\" here.");
            return page.link("Back", "`1");
        }
        Map<Integer, Long> clocks = clocks(session);
        for (Match match : matches.values()) {
            Long start = clocks.get(match.id);
            long ms = start == null ? 0 : System.currentTimeMillis() - start;
            writeMatch(page, match, state(match, ms), ms, "@join_l_" + match.id, false, 0);
        }
        return page;
    }

    /** A subscription ("sportwatch", "<match id>", [last=<minute>]) from the socket. */
    public void handle(SocketHub.Peer peer, Wire.Request request) {
        Match match = matches.get(request.value);
        if (match == null) {
            Wire.Page page = new Wire.Page("matches", "sportwatch", "LIVE");
            page.subtitle = request.value;
            peer.send(page.label("There is no match " + request.value + " today."));
            return;
        }
        Map<Integer, Long> clocks = clocks(peer.session);
        Long start = clocks.get(match.id);
        String last = request.get("last");
        boolean rejoin = start != null && last != null;
        if (start == null) {
            start = System.currentTimeMillis();
            clocks.put(match.id, start);
            follow(peer.session.ident, match, start);
        }
        long ms = System.currentTimeMillis() - start;
        Wire.Page page = new Wire.Page(rejoin ? "rejoin" : "matches", "sportwatch", match.home + " v " + match.away);
        page.subtitle = Integer.toString(match.id);
        writeMatch(page, match, state(match, ms), ms, "", true, rejoin ? Integer.parseInt(last) : 0);
        peer.send(page);
    }

    /** Schedules the pushes of the match's timeline after second 0 for the user, from start on. */
    private void follow(String ident, Match match, long start) {
        State state = new State();
        for (Line line : match.lines) {
            state.apply(line);
            if (line.due > 0) {
                Wire.Page push = new Wire.Page(Integer.toString(match.id), "sportwatch", "");
                push.subtitle = state.score;
                switch (line.what) {
                    case "status":
                        push.title = line.fields[0];
                        break;
                    case "comment":
                    case "delete":
                        push.param(line.what, line.fields[0]);
                        break;
                    default:
                        writeEvent(push.item(21), line);
                }
                long delay = start + line.due * 1000L - System.currentTimeMillis();
                clock.schedule(() -> hub.push(ident, push), delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** When the user first subscribed to each match (ms), kept in the session. */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Long> clocks(ReplacementServer.Session session) {
        return (Map<Integer, Long>) session.data.computeIfAbsent("scores", k -> new ConcurrentHashMap<Integer, Long>());
    }

    private static State state(Match match, long ms) {
        State state = new State();
        for (Line line : match.lines) {
            if (line.due * 1000L <= ms) {
                state.apply(line);
            }
        }
        return state;
    }

    /** A MatchEvent as MatchEvent.readFrom reads it, with its events from minute `from` on. */
    private static void writeMatch(Wire.Page page, Match match, State state, long ms, String callback,
            boolean highlighted, int from) {
        String elapsed = "";
        if (state.status == 1) {
            elapsed = match.kickOff;
        } else if (state.status == 2 || state.status == 4) {
            elapsed = Long.toString(state.played + ms / 1000 - state.statusDue);
        }
        List<Line> events = new ArrayList<>();
        for (Line line : state.events.values()) {
            if (Integer.parseInt(line.fields[1]) >= from) {
                events.add(line);
            }
        }
        DataOutputStream o = page.item(20);
        try {
            o.writeInt(match.id);
            o.writeUTF(match.home);
            o.writeUTF(match.away);
            o.writeByte(state.status);
            o.writeUTF(elapsed);
            o.writeUTF(state.score);
            o.writeUTF(state.comment);
            o.writeUTF(callback);
            o.writeBoolean(highlighted);
            o.writeInt(events.size());
            for (Line line : events) {
                o.writeByte(21);
                writeEvent(o, line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An EventItem as EventItem.readFrom reads it: id, time (the minute), kind, note (a goal's new score),
     *  expanded (the home side's), title, detail. */
    private static void writeEvent(DataOutputStream o, Line line) {
        String[] f = line.fields;
        try {
            o.writeInt(Integer.parseInt(f[0]));
            o.writeInt(Integer.parseInt(f[1]));
            o.writeInt(KINDS.indexOf(line.what));
            o.writeUTF(line.what.equals("goal") ? f[4] : "");
            o.writeBoolean(f[2].equals("home"));
            o.writeUTF(f[3]);
            o.writeUTF(f.length > 4 ? f[4] : "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
