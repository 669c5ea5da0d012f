package standin.pid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import stubs.server.StubServer;

/**
 * Stands in for the membership API: product pages (v2 and v3) from the products, notices and
 * introduce/sign-in prompt images a test adds (none unless added), the bytes of the introduce images and
 * product thumbnails it is given (under /img/),
 * owned items per signed-in user (Bearer token from the ID stand-in) or per rg_token, receipts
 * registered into owned items (kept), and their deletion. Owned items are valid offline for a day.
 */
public final class MembershipServer extends StubServer {
    private static final long DAY = 24 * 3600;
    private static final long SUBS_PERIOD = 30 * DAY;

    private static final class Item {
        final String productId, iapId, type, title;
        final boolean live;
        JSONObject thumbnail;

        Item(String productId, String iapId, String type, String title, boolean live) {
            this.productId = productId;
            this.iapId = iapId;
            this.type = type;
            this.title = title;
            this.live = live;
        }
    }

    private final IdServer ids;
    private final List<Item> catalog = new CopyOnWriteArrayList<>();
    /** owner ("uid:<n>" or "rg:<token>") -> owned items */
    private final Map<String, List<JSONObject>> owned = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> notices = new CopyOnWriteArrayList<>();
    private final List<JSONObject> introduce = new CopyOnWriteArrayList<>();
    private volatile JSONObject loginPrompt = new JSONObject();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public MembershipServer(IdServer ids) throws IOException {
        super();
        this.ids = ids;
        on("/", this::handle);
        start();
    }

    /** A product of the store; type is "total-subs", "subs" or "nc-item". Test-only products show with status=test. */
    public void addProduct(String productId, String iapId, String type, String title, boolean live) {
        catalog.add(new Item(productId, iapId, type, title, live));
    }

    /** A notice of the product pages. */
    public void addNotice(String title, String description) throws Exception {
        notices.add(new JSONObject().put("id", notices.size() + 1).put("seq", notices.size()).put("title", title)
                .put("description", description).put("latest_update_date", String.valueOf(now())).put("status", "live"));
    }

    /** An image of the introduce popup: its PNG bytes, served under /img/. */
    public void addIntroduceImage(String imageId, byte[] png) throws Exception {
        introduce.add(image(imageId, serve(imageId, png)));
    }

    /** The thumbnail of an added product (its details popup): its PNG bytes, served under /img/. */
    public void setThumbnail(String productId, byte[] png) throws Exception {
        for (Item item : catalog) {
            if (item.productId.equals(productId)) item.thumbnail = image(productId, serve("thumb_" + productId, png));
        }
    }

    private String serve(String name, byte[] png) {
        images.put("/img/" + name + ".png", png);
        return baseUrl() + "/img/" + name + ".png";
    }

    /** The sign-in prompt's images: to sign in, and to sign in before buying. */
    public void setLoginPromptImages(String loginUrl, String buyUrl) throws Exception {
        loginPrompt = new JSONObject().put("login_prompt_image", image("login", loginUrl))
                .put("login_prompt_buy_image", image("buy", buyUrl));
    }

    private static JSONObject image(String imageId, String url) throws Exception {
        return new JSONObject().put("image_id", imageId).put("small", url).put("medium", url).put("large", url);
    }

    /** "METHOD path?query" of each request served, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The owned items held for an owner key ("uid:<n>" or "rg:<token>"). */
    public List<JSONObject> ownedItems(String owner) {
        return new ArrayList<>(owned.getOrDefault(owner, List.of()));
    }

    private Response handle(Request request) throws Exception {
        String path = request.path;
        String query = request.query;
        requests.add(request.method + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> q = parseForm(query);
        String[] seg = path.substring(1).split("/");
        String auth = request.headers.get("authorization");
        String user = null;
        if (auth != null && !auth.isEmpty()) {
            user = auth.startsWith("Bearer ") ? ids.userOf(auth.substring(7)) : null;
            if (user == null) {
                return Response.json(401, "{\"error\":\"invalid_token\"}");
            }
        }
        String owner = user != null ? "uid:" + ids.userId(user) : null;
        if (images.containsKey(path)) {
            return new Response(200, "image/png", images.get(path));
        } else if (path.equals("/api/v2/products") || path.equals("/api/v3/products")) {
            String rg = q.get("rg_token");
            return products(owner != null ? owner : (rg == null || rg.isEmpty() ? null : "rg:" + rg), q);
        } else if (path.startsWith("/api/appservice/v1/owned_items/") && (seg.length == 6 || seg.length == 7)) {
            if (seg.length == 7) owner = "rg:" + seg[6];
            if (owner == null) {
                return Response.json(401, "{\"error\":\"no_owner\"}");
            }
            return Response.json(new JSONObject().put("offline_expires_date", now() + DAY)
                    .put("owned_items", new JSONArray(ownedItems(owner))).toString());
        } else if (path.startsWith("/api/iapreceipt/v1/register_iapreceipts/") && seg.length == 6) {
            return register(owner, seg[4], new JSONObject(request.bodyText()));
        } else if (path.startsWith("/api/iapreceipt/v1/delete_iapreceipts/") && seg.length == 5) {
            String key = q.containsKey("owner_uid") ? "uid:" + q.get("owner_uid") : "rg:" + q.get("rg_token");
            List<JSONObject> removed = owned.remove(key);
            return Response.json(new JSONObject().put("deleted_owneditem_count",
                    new JSONObject().put("appservice.OwnedItem", removed == null ? 0 : removed.size())).toString());
        } else {
            return Response.json(404, "{\"error\":\"not_found\"}");
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private JSONObject ownedFor(String owner, String iapId) {
        if (owner == null) return null;
        for (JSONObject item : owned.getOrDefault(owner, List.of())) {
            if (iapId.equals(item.optString("origin_inapp_id"))) return item;
        }
        return null;
    }

    private Response products(String owner, Map<String, String> q) throws Exception {
        boolean test = "test".equals(q.get("status"));
        JSONArray products = new JSONArray();
        int seq = 0;
        for (Item item : catalog) {
            if (!item.live && !test) continue;
            JSONObject held = ownedFor(owner, item.iapId);
            JSONObject inApp = new JSONObject().put("product_id", item.iapId);
            if (held != null) inApp.put("product", item.iapId).put("token", held.optString("origin_purchase_token"));
            products.put(new JSONObject().put("seq", seq++).put("product_id", item.productId)
                    .put("display_id", item.productId).put("title", item.title).put("type", item.type)
                    .put("status", item.live ? "live" : "test").put("inapp", inApp)
                    .put("purchasable", held == null).put("is_subscribed", held != null && !"nc-item".equals(item.type))
                    .put("is_binding_by_current_pid", held != null && owner.startsWith("uid:"))
                    .put("has_owner_uid", owner != null && owner.startsWith("uid:")).putOpt("thumbnail", item.thumbnail));
        }
        JSONObject data = new JSONObject().put("products", products).put("notices", new JSONArray(notices))
                .put("introduce_popup", new JSONArray(introduce)).put("login_prompt_image_header", loginPrompt);
        return Response.json(new JSONObject().put("result", true).put("data", data).toString());
    }

    private Response register(String owner, String market, JSONObject body) throws Exception {
        String rgToken = null;
        if (owner == null) {
            rgToken = UUID.randomUUID().toString();
            owner = "rg:" + rgToken;
        }
        JSONArray receipts = body.getJSONObject("receipt_data").getJSONArray("receipts");
        List<JSONObject> items = owned.computeIfAbsent(owner, k -> new CopyOnWriteArrayList<>());
        JSONArray ofReceipts = new JSONArray();
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject r = receipts.getJSONObject(i);
            String iapId = r.has("iap_id") ? r.getString("iap_id") : r.getString("product_id");
            Item item = catalog.stream().filter(it -> it.iapId.equals(iapId)).findFirst().orElse(null);
            if (item == null) continue;
            boolean nc = "nc-item".equals(item.type);
            JSONObject ownedItem = new JSONObject().put("vsku", item.productId).put("kind", nc ? "nc-item" : "subs")
                    .put("begin_date", now()).put("end_date", nc ? JSONObject.NULL : now() + SUBS_PERIOD)
                    .put("origin_market", market).put("origin_inapp_id", iapId)
                    .put("origin_purchase_token", r.has("token") ? r.getString("token") : r.optString("receipt_id"))
                    .put("available", true);
            if (owner.startsWith("uid:")) ownedItem.put("owner_uid", Long.parseLong(owner.substring(4)));
            items.removeIf(o -> iapId.equals(o.optString("origin_inapp_id")));
            items.add(ownedItem);
            ofReceipts.put(ownedItem);
        }
        JSONObject response = new JSONObject().put("offline_expires_date", now() + DAY)
                .put("owned_items_of_receipts", ofReceipts).put("owned_items", new JSONArray(items))
                .put("result", ofReceipts.length() > 0).put("retryable", false);
        if (rgToken != null) response.put("rg_token", rgToken);
        return Response.json(response.toString());
    }
}
