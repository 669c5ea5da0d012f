/*
 * Client for a media service: it builds request URLs from a configurable base URL with OkHttp's
 * HttpUrl, sends them through ServiceApi.createHttpRequestTask, and reports results to listener
 * callbacks. A lazily created singleton and an application Context are kept in static fields
 * shared by every request. Requests pass along whatever Context is stored, and it stays null until
 * Companion.initialize runs, so initialize is meant to come first. Both signed-URL requests parse
 * their response with Companion.getSignedUrlList. The geo lookup reads an ip and a country.
 * Failures reach the listener as null or as false with empty strings.
 */
package kr.co.sysavan.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VidApi {
    /**
     * Base URL each instance starts with until setUrl replaces it.
     */
    public final static String defaultUrl = "https://media.service.example";

    private static final String tag = "sssapi_vid";
    private static final int androidVersion = 1;

    /**
     * Application Context set once by Companion.initialize and handed to each request task; null
     * until then.
     */
    private static Context context = null;
    /**
     * Singleton, created on first call to Companion.getInstance.
     */
    private static VidApi instance = null;

    public static final Companion Companion = new Companion(null);

    /**
     * Parsed again by every request method; if HttpUrl.parse returns null, that method returns
     * without sending anything and without calling its listener.
     */
    private String url = defaultUrl;

    /**
     * One playable file from a signed-URL response. quality holds the response's mb_per_min value,
     * and is 0.0 when the response only had a single signed_url.
     */
    public static final class SignedUrlInfo {

        public SignedUrlInfo(String url, String key, boolean isDefault, double quality) {
            this.url = url;
            this.key = key;
            this.isDefault = isDefault;
            this.quality = quality;
        }

        public String url;
        public String key;
        public boolean isDefault;
        public double quality;
    }

    /**
     * Query values for vidSignedUrlWithParams. Every field is non-null, and an empty device means
     * no device parameter is sent.
     */
    public static final class OldSignedUrlParam {
        private final String category;
        private final String groupId;
        private final String lang;
        private final String seasonNo;
        private final String episodeNo;
        private final String device;

        /**
         * Sets device to the empty string, so requests built from this object carry no device
         * parameter.
         */
        public OldSignedUrlParam(String category, String groupId, String lang, String seasonNo, String episodeNo) {
            Intrinsics.checkParameterIsNotNull(category, "category");
            Intrinsics.checkParameterIsNotNull(groupId, "groupId");
            Intrinsics.checkParameterIsNotNull(lang, "lang");
            Intrinsics.checkParameterIsNotNull(seasonNo, "seasonNo");
            Intrinsics.checkParameterIsNotNull(episodeNo, "episodeNo");
            this.category = category;
            this.groupId = groupId;
            this.lang = lang;
            this.seasonNo = seasonNo;
            this.episodeNo = episodeNo;
            this.device = "";
        }

        /**
         * Same as the five-argument form but also takes device; a non-empty value is added as the
         * device query parameter.
         */
        public OldSignedUrlParam(String category, String groupId, String lang, String seasonNo, String episodeNo, String device) {
            Intrinsics.checkParameterIsNotNull(category, "category");
            Intrinsics.checkParameterIsNotNull(groupId, "groupId");
            Intrinsics.checkParameterIsNotNull(lang, "lang");
            Intrinsics.checkParameterIsNotNull(seasonNo, "seasonNo");
            Intrinsics.checkParameterIsNotNull(episodeNo, "episodeNo");
            Intrinsics.checkParameterIsNotNull(device, "device");
            this.category = category;
            this.groupId = groupId;
            this.lang = lang;
            this.seasonNo = seasonNo;
            this.episodeNo = episodeNo;
            this.device = device;
        }

        /**
         * Getter for property 'category'.
         *
         * @return Value for property 'category'.
         */
        public final String getCategory() {
            return category;
        }

        /**
         * Getter for property 'groupId'.
         *
         * @return Value for property 'groupId'.
         */
        public final String getGroupId() {
            return groupId;
        }

        /**
         * Getter for property 'lang'.
         *
         * @return Value for property 'lang'.
         */
        public final String getLang() {
            return lang;
        }

        /**
         * Getter for property 'seasonNo'.
         *
         * @return Value for property 'seasonNo'.
         */
        public final String getSeasonNo() {
            return seasonNo;
        }

        /**
         * Getter for property 'episodeNo'.
         *
         * @return Value for property 'episodeNo'.
         */
        public final String getEpisodeNo() {
            return episodeNo;
        }

        /**
         * Getter for property 'device'.
         *
         * @return Value for property 'device'.
         */
        public final String getDevice() {
            return device;
        }
    }

    public interface OnSignedUrlListener {
        void onSignedUrl(ArrayList<SignedUrlInfo> urls);
    }

    public interface OnGeoIpListener {
        void onGeoIp(boolean succ, String ip, String country);
    }

    /**
     * Getter for property 'context'.
     */
    public static final Context getContext() {
        return VidApi.context;
    }

    /**
     * Setter for property 'context'.
     */
    public static final void setContext(Context context) {
        VidApi.context = context;
    }

    /**
     * Setter for property 'instance'.
     */
    public static final void setInstance(VidApi instance) {
        VidApi.instance = instance;
    }

    /**
     * Getter for property 'instance'.
     */
    public static final VidApi getInstance() {
        return VidApi.instance;
    }

    /**
     * Affects only requests made after this call, since each request reads url when it starts; a
     * value HttpUrl cannot parse makes later requests silently send nothing.
     */
    public final synchronized void setUrl(String url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        this.url = url;
    }

    public final void vidRequestGeoIp(String ip, final OnGeoIpListener listener) {
        Intrinsics.checkParameterIsNotNull(ip, "ip");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        HttpUrl parsedUrl = HttpUrl.parse(this.url);
        if (parsedUrl != null) {
            HttpUrl.Builder builder = parsedUrl.newBuilder().addPathSegment("ip");
            boolean isNotEmpty = ip.length() > 0 ? true : false;
            if (isNotEmpty) {
                builder.addQueryParameter("ip", ip);
            }
            String requestUrl = builder.build().toString();
            Intrinsics.checkExpressionValueIsNotNull(requestUrl, "builder.build().toString()");
            ServiceApi.createHttpRequestTask(VidApi.context, requestUrl, null, new HttpRequestTask.ResponseHandler() {
                @Override
                public void handleResponse(boolean succ, String res) {
                    String ip;
                    String country;

                    // Both keys must be present or getString throws and the catch turns it into a
                    // failure. A country equal to NOT FOUND, ignoring case, still counts as
                    // success, but the country is reported as an empty string.
                    if (succ && res != null) {
                        try {
                            JSONObject jObj = new JSONObject(res);
                            ip = jObj.getString("ip");
                            country = jObj.getString("country");
                            if (!StringsKt.equals(country, "NOT FOUND", true)) {
                                Intrinsics.checkExpressionValueIsNotNull(ip, "responseIp");
                                Intrinsics.checkExpressionValueIsNotNull(country, "countryCode");
                                listener.onGeoIp(true, ip, country);
                                return;
                            }

                            Intrinsics.checkExpressionValueIsNotNull(ip, "responseIp");
                            listener.onGeoIp(true, ip, "");

                            return;
                        } catch (Exception e) {
                            // reported below as a failed lookup
                        }
                    }
                    // Reached on a failed request, a null body or any parse error; the listener
                    // then gets false with empty ip and country.
                    listener.onGeoIp(false, "", "");
                }
            });
        }
    }

    /**
     * Requests base/episode/url with the uid query parameter, and hands the parsed list to the
     * listener.
     */
    public final void vidSignedUrl(String uid, final OnSignedUrlListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        final HttpUrl urlObj = HttpUrl.parse(this.url);
        if (urlObj != null) {
            String requestUrl = urlObj.newBuilder()
                    .addPathSegment("episode").addPathSegment("url")
                    .addQueryParameter("uid", uid)
            .build().toString();
            Intrinsics.checkExpressionValueIsNotNull(requestUrl, "this.newBuilder()\n      \u2026      .build().toString()");

            ServiceApi.createHttpRequestTask(context, requestUrl, null, new HttpRequestTask.ResponseHandler() {
                @Override
                public void handleResponse(boolean succ, String res) {
                    ArrayList<SignedUrlInfo> list = null;

                    if(succ && res != null){
                        try{
                            // An empty list is a success here. It comes back when the body has
                            // neither episode_files nor signed_url, so null reaches the listener
                            // only on failure.
                            list = VidApi.Companion.getSignedUrlList(res);
                            listener.onSignedUrl(list);
                            return;
                        }catch(Exception e){
                            // reported below as a failed request
                        }
                    }

                    // Failed request, null body, or a JSONException from parsing.
                    listener.onSignedUrl(null);
                }
            });
        }

    }

    /**
     * Builds the same episode/url path but identifies the episode by category, group_id, lang,
     * season_no and episode_no. Its response handling matches vidSignedUrl's.
     */
    @kotlin.Deprecated(message = "")
    public final void vidSignedUrlWithParams(VidApi.OldSignedUrlParam signedUrl, final OnSignedUrlListener listener) {
        Intrinsics.checkParameterIsNotNull(signedUrl, "signedUrl");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        HttpUrl parsedUrl = HttpUrl.parse(this.url);
        if (parsedUrl != null) {
            HttpUrl.Builder builder = parsedUrl.newBuilder();
            builder.addPathSegment("episode").addPathSegment("url")
                    .addQueryParameter("category", signedUrl.getCategory())
                    .addQueryParameter("group_id", signedUrl.getGroupId())
                    .addQueryParameter("lang", signedUrl.getLang())
                    .addQueryParameter("season_no", signedUrl.getSeasonNo())
                    .addQueryParameter("episode_no", signedUrl.getEpisodeNo());
            // TextUtils.isEmpty also treats null as empty, so device is added only when it has
            // characters.
            if (!TextUtils.isEmpty((CharSequence)signedUrl.getDevice())) {
                builder.addQueryParameter("device", signedUrl.getDevice());
            }

            String requestUrl = builder.build().toString();
            Intrinsics.checkExpressionValueIsNotNull(requestUrl, "builder.build().toString()");
            ServiceApi.createHttpRequestTask(context, requestUrl, null, new HttpRequestTask.ResponseHandler() {
                @Override
                public void handleResponse(boolean succ, String res) {
                    ArrayList<SignedUrlInfo> list = null;

                    if(succ && res != null){
                        try{
                            list = VidApi.Companion.getSignedUrlList(res);
                            listener.onSignedUrl(list);
                            return;
                        }catch(Exception e){
                            // reported below as a failed request
                        }
                    }

                    listener.onSignedUrl(null);
                }
            });
        }
    }

    /**
     * Looks up geo data without an ip parameter, through vidRequestGeoIp with an empty string.
     */
    public final void requestGeoIp(OnGeoIpListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.vidRequestGeoIp("", listener);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * isNull is true both for a missing key and for an explicit JSON null, so either one
         * counts as absent.
         */
        private final boolean hasEpisodeFiles(JSONObject res) {
            return !res.isNull("episode_files");
        }

        private final boolean hasSignedUrl(JSONObject res) {
            return !res.isNull("signed_url");
        }

        public final ArrayList<SignedUrlInfo> getSignedUrlList(String response) throws JSONException {
            Intrinsics.checkParameterIsNotNull(response, "response");
            return this.getSignedUrlList(new JSONObject(response));
        }

        /**
         * Prefers the episode_files array. Each element must have url, key, default and
         * mb_per_min, or getString, getBoolean or getDouble throws JSONException and the whole
         * call fails. Without that array it falls back to top-level signed_url and key, giving one
         * entry marked default with quality 0.0. For example, {"signed_url":"u","key":"k"} yields
         * [(u, k, true, 0.0)]. With neither key present, the result is an empty list.
         */
        public final ArrayList<SignedUrlInfo> getSignedUrlList(JSONObject res) throws JSONException {
            Intrinsics.checkParameterIsNotNull(res, "res");
            ArrayList<SignedUrlInfo> arr = new ArrayList<>();
            if (this.hasEpisodeFiles(res)) {
                JSONArray array = res.getJSONArray("episode_files");
                int i = 0;
                for (int len = array.length(); i < len; ++i) {
                    JSONObject one = array.getJSONObject(i);
                    Intrinsics.checkExpressionValueIsNotNull(one, "array.getJSONObject(i)");
                    String url      =one.getString("url");
                    String key      =one.getString("key");
                    boolean isDef   =one.getBoolean("default");
                    double quality  =one.getDouble("mb_per_min");

                    arr.add(new VidApi.SignedUrlInfo(url, key, isDef, quality));
                }
            } else if (this.hasSignedUrl(res)) {
                String url  =res.getString("signed_url");
                String key  =res.getString("key");
                arr.add(new VidApi.SignedUrlInfo(url, key, true, 0.0D));
            }

            return arr;
        }

        /**
         * Synchronized on the Companion object, so concurrent first calls create one instance. The
         * null check after creation throws through Intrinsics if the field is still unset.
         */
        public final synchronized VidApi getInstance() {
            if (VidApi.getInstance() == null) {
                VidApi.setInstance(new VidApi());
            }

            VidApi result = VidApi.getInstance();
            if (result == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
            }
            return result;
        }

        /**
         * Takes effect only while no Context is stored, so repeated calls are no-ops. It keeps c's
         * application Context rather than c itself, then initializes ServiceApi with it.
         */
        public final synchronized void initialize (Context c) {
            Intrinsics.checkParameterIsNotNull(c, "c");
            if (VidApi.getContext() == null) {
                Context applicationContext = c.getApplicationContext();
                Intrinsics.checkExpressionValueIsNotNull(applicationContext, "c.applicationContext");
                VidApi.setContext(applicationContext);
                ServiceApi.initialize(VidApi.getContext());
                // Raises the stored vid version to 1 when ServiceApi reports a lower value; a
                // value already 1 or higher is left unchanged.
                if (ServiceApi.getLastVersion("vid") < 1) {
                    ServiceApi.setLastVersion("vid", 1);
                }
            }

        }
    }
}
