package com.brivevo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the challenge game server at contest.example: profiles and quiz rooms kept in
 * memory, the player named by the bearer token. GET/DELETE /v1/profile; POST /v1/rooms (new
 * room), /v1/join {code}, /v1/queue (pair with a waiting stranger); GET /v1/room/{id}; POST
 * /v1/room/{id}/start (host), /answer {question, choice}, /leave.
 */
final class Contest {
  private static final JSONArray QUESTIONS = new JSONArray()
      .put(question("كم عدد سور القرآن الكريم؟", 0, "114", "112", "110"))
      .put(question("ما أول سورة في المصحف؟", 1, "البقرة", "الفاتحة", "الناس"))
      .put(question("كم عدد الصلوات المفروضة في اليوم؟", 2, "3", "7", "5"));
  private static final Map<String, JSONObject> profiles = new HashMap<>();
  private static final Map<String, JSONObject> rooms = new LinkedHashMap<>();
  private static final Random random = new Random();

  private static JSONObject question(String text, int answer, String... choices) {
    try { return new JSONObject().put("text", text).put("answer", answer).put("choices", new JSONArray(choices)); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  static synchronized void handle(HttpExchange x) throws Exception {
    String uid = Hosts.subject(x), method = x.getRequestMethod(), path = x.getRequestURI().getPath();
    if (uid == null) { Hosts.fail(x, 401, "unauthorized"); return; }
    JSONObject body;
    try { body = Hosts.body(x); } catch (Exception e) { Hosts.fail(x, 400, "invalid json"); return; }
    Matcher at = Pattern.compile("/v1/room/([a-f0-9-]{36})(?:/(answer|start|leave))?").matcher(path);
    String action = path.equals("/v1/profile") ? method + " profile" : at.matches()
        ? method + " " + (at.group(2) == null ? "room" : at.group(2)) : method + " " + path;
    if (action.equals("DELETE profile")) {
      profiles.remove(uid);
      for (Iterator<JSONObject> i = rooms.values().iterator(); i.hasNext(); ) if (leave(i.next(), uid)) i.remove();
      Hosts.json(x, 200, new JSONObject().put("deleted", true));
      return;
    }
    JSONObject profile = profiles.get(uid);
    if (profile == null) profiles.put(uid, profile = new JSONObject().put("uid", uid)
        .put("name", "لاعب " + uid.substring(0, Math.min(4, uid.length()))).put("played", 0).put("points", 0));
    JSONObject room = at.matches() ? rooms.get(at.group(1)) : null;
    switch (action) {
      case "GET profile": Hosts.json(x, 200, profile); return;
      case "POST /v1/rooms": room = open(uid, false); break;
      case "POST /v1/join":
        for (JSONObject r : rooms.values()) if (r.getString("code").equals(body.optString("code"))) room = r;
        if (room == null) { Hosts.fail(x, 404, "room not found"); return; }
        if (!room.getJSONObject("players").has(uid)) {
          if (!room.getString("state").equals("waiting")) { Hosts.fail(x, 409, "room already started"); return; }
          join(room, uid);
        }
        break;
      case "POST /v1/queue":
        for (JSONObject r : rooms.values()) if (r.getBoolean("queue") && r.getString("state").equals("waiting")
            && r.getJSONObject("players").length() < 2 && !r.getJSONObject("players").has(uid)) room = r;
        if (room == null) room = open(uid, true);
        else join(room, uid);
        break;
      case "GET room": case "POST start": case "POST answer": case "POST leave":
        if (room == null) { Hosts.fail(x, 404, "room not found"); return; }
        JSONObject players = room.getJSONObject("players"), me = players.optJSONObject(uid);
        if (me == null) { Hosts.fail(x, 403, "not in this room"); return; }
        if (action.equals("POST leave")) {
          if (leave(room, uid)) rooms.remove(room.getString("id"));
          Hosts.json(x, 200, new JSONObject().put("left", true));
          return;
        }
        if (action.equals("POST start")) {
          if (!room.getString("host").equals(uid)) { Hosts.fail(x, 403, "only the host starts"); return; }
          if (!room.getString("state").equals("waiting")) { Hosts.fail(x, 409, "room already started"); return; }
          room.put("state", "playing");
        }
        if (action.equals("POST answer")) {
          int index = me.getInt("answered");
          if (!room.getString("state").equals("playing") || body.optInt("question", -1) != index) { Hosts.fail(x, 409, "not this question"); return; }
          boolean right = body.optInt("choice", -1) == QUESTIONS.getJSONObject(index).getInt("answer");
          me.put("answered", index + 1).put("score", me.getInt("score") + (right ? 1 : 0)).put("correct", right);
          boolean done = true;
          for (Iterator<String> i = players.keys(); i.hasNext(); ) done &= players.getJSONObject(i.next()).getInt("answered") == QUESTIONS.length();
          if (done) finish(room);
        }
        break;
      default: Hosts.fail(x, path.matches("/v1/(profile|rooms|join|queue)") || at.matches() ? 405 : 404, "not found"); return;
    }
    Hosts.json(x, 200, view(room, uid));
  }

  private static JSONObject open(String uid, boolean queue) throws Exception {
    JSONObject room = new JSONObject().put("id", UUID.randomUUID().toString()).put("code", String.format("%06d", random.nextInt(1000000)))
        .put("host", uid).put("queue", queue).put("state", "waiting").put("players", new JSONObject());
    rooms.put(room.getString("id"), room);
    join(room, uid);
    return room;
  }

  private static void join(JSONObject room, String uid) throws Exception {
    room.getJSONObject("players").put(uid, new JSONObject().put("uid", uid)
        .put("name", profiles.get(uid).getString("name")).put("score", 0).put("answered", 0));
  }

  private static void finish(JSONObject room) throws Exception {
    room.put("state", "finished");
    JSONObject players = room.getJSONObject("players");
    for (Iterator<String> i = players.keys(); i.hasNext(); ) {
      String uid = i.next();
      JSONObject profile = profiles.get(uid);
      if (profile != null) profile.put("played", profile.getInt("played") + 1)
          .put("points", profile.getInt("points") + players.getJSONObject(uid).getInt("score"));
    }
  }

  /** Removes the player; true when the room is left empty. The next player becomes host. */
  private static boolean leave(JSONObject room, String uid) throws Exception {
    JSONObject players = room.getJSONObject("players");
    players.remove(uid);
    if (players.length() == 0) return true;
    if (room.getString("host").equals(uid)) room.put("host", players.keys().next());
    return false;
  }

  /** The room as a player sees it: while playing, their own next question without its answer. */
  private static JSONObject view(JSONObject room, String uid) throws Exception {
    JSONObject out = new JSONObject().put("id", room.getString("id")).put("code", room.getString("code"))
        .put("host", room.getString("host")).put("state", room.getString("state")).put("questions", QUESTIONS.length());
    JSONArray players = new JSONArray();
    for (Iterator<String> i = room.getJSONObject("players").keys(); i.hasNext(); ) {
      JSONObject p = room.getJSONObject("players").getJSONObject(i.next());
      players.put(new JSONObject().put("uid", p.getString("uid")).put("name", p.getString("name"))
          .put("score", p.getInt("score")).put("answered", p.getInt("answered")));
    }
    JSONObject me = room.getJSONObject("players").getJSONObject(uid);
    out.put("players", players).put("correct", me.opt("correct"));
    int next = me.getInt("answered");
    if (room.getString("state").equals("playing") && next < QUESTIONS.length()) {
      JSONObject q = QUESTIONS.getJSONObject(next);
      out.put("question", new JSONObject().put("index", next).put("text", q.getString("text")).put("choices", q.getJSONArray("choices")));
    }
    return out;
  }
}
