package kr.co.sysavan.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stubs.server.StubServer;

/**
 * Stands in for the coupon page (coupon.service.example/webview/v1/) and the notice pages
 * (fs.example/notices/...), on loopback. Point the code at it with SSCouponRequestConfig.setUrl(url("/webview/v1/"))
 * and the notice page's "url" extra.
 * <p>
 * The coupon page registers the coupon_code of its query for the query's device_id, once per coupon: the
 * first device gets code "success" with the coupon's item, the same device again "error_alreadyused" with
 * the item, another device "error_count0", an unknown code "error_invalidcoupon". The answer is a page
 * whose sscoupon://register link carries it (what the app's web view reads); without auto=true or a code
 * the page is a form that asks for the code. Notice pages are served by name, in the language of the
 * query's language parameter when one was given for it.
 */
public class CouponAndNoticeServer extends StubServer {
    private final Map<String, String> couponItems = new HashMap<>();
    private final Map<String, String> couponOwners = new HashMap<>();
    private final Map<String, String> notices = new HashMap<>();

    public CouponAndNoticeServer() throws IOException {
        super();
        on("/", this::serve);
    }

    public CouponAndNoticeServer startServer() {
        start();
        return this;
    }

    public String url(String path) {
        return baseUrl() + path;
    }

    /** A coupon the page knows: its code and the store item it grants. */
    public synchronized void addCoupon(String couponCode, String itemId) {
        couponItems.put(normalize(couponCode), itemId);
    }

    /** A notice page; language may be null for the page served when no language matches. */
    public synchronized void putNotice(String name, String language, String html) {
        notices.put(name + "/" + language, html);
    }

    private Response serve(Request request) {
        String path = request.path;
        Map<String, String> query = parseForm(request.query);
        if (path.startsWith("/webview/v1")) {
            return html(couponPage(query));
        }
        if (path.startsWith("/notices/")) {
            String name = path.substring("/notices/".length());
            String page = notice(name, query.get("language"));
            return page == null ? Response.text(404, "no notice " + name) : html(page);
        }
        return Response.text(404, "not found");
    }

    private synchronized String notice(String name, String language) {
        String page = notices.get(name + "/" + language);
        return page != null ? page : notices.get(name + "/null");
    }

    private synchronized String couponPage(Map<String, String> query) {
        String code = normalize(query.get("coupon_code"));
        String device = query.get("device_id");
        if (code.isEmpty() || !"true".equals(query.get("auto"))) {
            StringBuilder form = new StringBuilder("<form method=\"get\"><input type=\"hidden\" name=\"auto\" value=\"true\">");
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!e.getKey().equals("auto") && !e.getKey().equals("coupon_code")) {
                    form.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">");
                }
            }
            return form.append("<input name=\"coupon_code\" value=\"").append(code).append("\"><button>Register</button></form>").toString();
        }
        String item = couponItems.get(code);
        String result;
        if (item == null || device == null || device.isEmpty()) {
            result = "error_invalidcoupon";
            item = "";
        } else if (!couponOwners.containsKey(code)) {
            couponOwners.put(code, device);
            result = "success";
        } else if (couponOwners.get(code).equals(device)) {
            result = "error_alreadyused";
        } else {
            result = "error_count0";
            item = "";
        }
        String answer = "sscoupon://register?code=" + result + "&coupon_code=" + code + "&item_id=" + item;
        return "<p>" + result + "</p><a id=\"answer\" href=\"" + answer + "\">OK</a><a href=\"sscoupon://close\">Close</a>"
                + "<script>location.href = document.getElementById('answer').href;</script>";
    }

    private static String normalize(String code) {
        return code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase(Locale.US);
    }

    private static Response html(String body) {
        return new Response(200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
