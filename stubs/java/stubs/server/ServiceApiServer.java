package stubs.server;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the player/meta API and the counter API (plain): players registered by realm and
 * device id (key pair and name handed out), meta values stored per player and key, counters per
 * key. Paths are those of api.SSSApiPlayer (/register/, /set_meta/, /get_meta, /get_info,
 * /unregister/ under playerBase) and api.CounterApi (/counter/&lt;key&gt;). See StubServer for how the
 * code's URLs reach it (SSSApiPlayer.setUrl, CounterApi.setUrl).
 */
public class ServiceApiServer extends StubServer {
    public static final String PLAYER_HOST = "live.game-backend.example";
    public static final String COUNTER_HOST = "api.counter-service.example";

    private final Map<String, JSONObject> playersByDevice = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> playersByKey = new ConcurrentHashMap<>();
    private final Map<String, String> meta = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> counters = new ConcurrentHashMap<>();

    public ServiceApiServer(String playerBase) throws IOException {
        super();
        on(playerBase + "/register/", request -> json(register(request.form())));
        on(playerBase + "/set_meta/", request -> {
            Map<String, String> f = request.form();
            JSONObject player = playersByKey.get("private:" + f.get("private_key"));
            if (player == null) {
                return json(new JSONObject().put("success", false).put("error", "no_player").put("message", "unknown key"));
            }
            meta.put(player.getString("public_key") + "/" + f.get("key"), f.get("value"));
            return json(new JSONObject().put("success", true));
        });
        on(playerBase + "/get_meta", request -> {
            Map<String, String> f = request.form();
            if (!playersByKey.containsKey("public:" + f.get("public_key"))) {
                return Response.text(404, "unknown player");
            }
            String value = meta.get(f.get("public_key") + "/" + f.get("key"));
            return Response.json(value == null ? "{}" : value);
        });
        on(playerBase + "/get_info", request -> {
            JSONObject player = playersByKey.get("public:" + request.form().get("public_key"));
            return player == null ? Response.text(404, "unknown player")
                    : json(new JSONObject().put("name", player.getString("name")).put("realm", player.getString("realm")));
        });
        on(playerBase + "/unregister/", request -> {
            JSONObject player = playersByKey.remove("private:" + request.form().get("private_key"));
            if (player != null) {
                playersByKey.remove("public:" + player.getString("public_key"));
                playersByDevice.values().remove(player);
            }
            return json(new JSONObject().put("success", player != null));
        });
        on("/counter/", request -> {
            String key = request.path.substring("/counter/".length());
            JSONObject counter = counters.computeIfAbsent(key, k -> new JSONObject());
            synchronized (counter) {
                if ("POST".equals(request.method)) {
                    Map<String, String> f = request.form();
                    if (counter.has("password") && !counter.getString("password").equals(f.get("password"))) {
                        return Response.text(403, "wrong password");
                    }
                    counter.put("value", Integer.parseInt(f.get("value")));
                    for (String k : new String[] {"title", "password"}) {
                        if (f.get(k) != null && !f.get(k).isEmpty()) {
                            counter.put(k, f.get(k));
                        }
                    }
                }
                return json(new JSONObject().put("key", key).put("value", counter.optInt("value", 0))
                        .put("title", counter.optString("title", "")));
            }
        });
    }

    private synchronized JSONObject register(Map<String, String> form) throws JSONException {
        String device = form.get("realm") + "/" + form.get("device_id");
        JSONObject player = playersByDevice.get(device);
        boolean isNew = player == null;
        if (isNew) {
            player = new JSONObject().put("public_key", UUID.randomUUID().toString())
                    .put("private_key", UUID.randomUUID().toString())
                    .put("name", "player" + (playersByDevice.size() + 1)).put("realm", form.get("realm"));
            playersByDevice.put(device, player);
            playersByKey.put("public:" + player.getString("public_key"), player);
            playersByKey.put("private:" + player.getString("private_key"), player);
        }
        return new JSONObject(player.toString()).put("new", isNew);
    }

    private static Response json(JSONObject o) {
        return Response.json(o.toString());
    }
}
