/*
 * Holds the app's option tables and the user's approximate location, and uses both to fill place
 * placeholders in chat text. The constructor loads the option groups (job, education, age range
 * and so on) from a bundled JSON string resource, then starts a chain of network calls: IP
 * location, then reverse geocoding, then a district list for the found city. Each step posts the
 * next request through the handler, so the chain runs back on the thread that built the object.
 * Server settings (hit rates, geo limits, pay prices) arrive separately through parseConfig.
 * resolvePlaceholder then draws random POI names and districts from lists that shrink as they are
 * used.
 */
package com.cydero.seeklove2;

import android.os.Handler;
import android.text.TextUtils;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.lib.app.util.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.Consume;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationConfig {
    /**
     * Maps a group name such as "job", "age" or "limit_geo" to its parsed entries, in insertion
     * order. A group whose parser failed is stored as null, and getOptionKeys and getConfigValue
     * treat it as absent.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Object>> configMap = new LinkedHashMap();
    /**
     * Only ever holds the key "pay_price", whose raw JSON is parsed on demand by the three getters
     * at the end of the class.
     */
    private LinkedHashMap<String, JSONObject> payPrices = new LinkedHashMap();
    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper; the
     * constructor must run on a thread that has one, and every posted step of the location chain
     * runs there.
     */
    private Handler handler = new Handler();
    /**
     * Districts still available for random picks; randomDistrict removes each one it returns, so a
     * name is handed out at most once per load.
     */
    private List<String> districts = new LinkedList();
    private String province;
    private String city;
    private String district;
    /**
     * Nearby points of interest from the geocoder, each a map with "name", "poiType", "distance"
     * and "tag". Stays null until a geocode succeeds and is consumed by randomPoiName.
     */
    private List<HashMap<String, String>> pois;
    /**
     * Full district list for the city, kept intact for callers, unlike districts, which is
     * drained.
     */
    private List<String> addressList = new LinkedList();

    /**
     * loadConfig runs first, so the option groups exist at once; the location fields fill in
     * later, only if every network step succeeds.
     */
    public LocationConfig() {
        this.loadConfig();
        this.requestLocation();
    }

    /**
     * Expects the server config object; any missing group throws and skips the remaining puts, so
     * groups stored before the failure stay while later ones are absent.
     */
    public void parseConfig(JSONObject obj) {
        try {
            this.configMap.put("hit_rate", this.parseHitRate(obj.getJSONObject("hit_rate")));
            this.configMap.put("limit_register", this.parseLimitRegister(obj.getJSONObject("limit_register")));
            this.configMap.put("limit_geo", this.parseLimitGeo(obj.getJSONObject("limit_geo")));
            this.payPrices.put("pay_price", obj.getJSONObject("pay_price"));
            Logger.debug("***", "parseConfig.mConfigMap: " + this.configMap.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadConfig() {
        try {
            // The bundled resource supplies the option groups; the height range is read from the
            // key "hight".
            String configJson = LokApp.getInstance().getResources().getString(R.string.config);
            JSONObject config = new JSONObject(configJson);

            this.configMap.put("job", this.parseNamedValues(config.getJSONObject("job")));
            this.configMap.put("education", this.parseNamedValues(config.getJSONObject("education")));
            this.configMap.put("income", this.parseNamedValues(config.getJSONObject("income")));
            this.configMap.put("marry", this.parseNamedValues(config.getJSONObject("marry")));
            this.configMap.put("weight", this.parseNamedValues(config.getJSONObject("weight")));
            // Gender is fixed in code rather than read from the resource: the label 男 maps to 1
            // and 女 maps to 2.
            LinkedHashMap genders = new LinkedHashMap();
            genders.put("男", Integer.valueOf(1));
            genders.put("女", Integer.valueOf(2));
            this.configMap.put("gender", genders);
            this.configMap.put("constellation", this.parseNamedValues(config.getJSONObject("constellation")));
            this.configMap.put("age", this.parseRange(config.getJSONObject("age")));
            this.configMap.put("height", this.parseRange(config.getJSONObject("hight")));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Entries are keyed "1", "2", ... and read until the first missing index.
    private LinkedHashMap<String, Object> parseNamedValues(JSONObject obj) {
        try {
            LinkedHashMap map = new LinkedHashMap();

            for (int i = 1; obj.has("" + i); ++i) {
                JSONObject jsonObject = obj.getJSONObject("" + i);
                map.put(jsonObject.getString("name"), Integer.valueOf(jsonObject.getInt("value")));
            }

            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the bounds as Integers; getRangeOptions later casts them back.
     */
    private LinkedHashMap<String, Object> parseRange(JSONObject obj) {
        try {
            LinkedHashMap map = new LinkedHashMap();
            map.put("from", Integer.valueOf(obj.getInt("from")));
            map.put("to", Integer.valueOf(obj.getInt("to")));
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The tag and poitype strings are later checked with String.contains, so each works as a list
     * of accepted values held in one string.
     */
    private LinkedHashMap<String, Object> parseLimitGeo(JSONObject obj) {
        try {
            LinkedHashMap map = new LinkedHashMap();
            map.put("tag", obj.getString("tag"));
            map.put("poitype", obj.getString("poitype"));
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private LinkedHashMap<String, Object> parseLimitRegister(JSONObject obj) {
        try {
            LinkedHashMap map = new LinkedHashMap();
            map.put("man", Integer.valueOf(obj.getInt("man")));
            map.put("woman", Integer.valueOf(obj.getInt("woman")));
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private LinkedHashMap<String, Object> parseHitRate(JSONObject obj) {
        try {
            LinkedHashMap map = new LinkedHashMap();
            map.put("say_hello", Integer.valueOf(obj.getInt("say_hello")));
            map.put("random_say_hello", Integer.valueOf(obj.getInt("random_say_hello")));
            map.put("chat_again", Integer.valueOf(obj.getInt("chat_again")));
            map.put("interval_time", Integer.valueOf(obj.getInt("interval_time")));
            map.put("poll_chat_rate_incre", Integer.valueOf(obj.getInt("poll_chat_rate_incre")));
            map.put("poll_chat_rate_decre", Integer.valueOf(obj.getInt("poll_chat_rate_decre")));
            map.put("poll_max_chat_rate", Integer.valueOf(obj.getInt("poll_max_chat_rate")));
            map.put("poll_min_chat_rate", Integer.valueOf(obj.getInt("poll_min_chat_rate")));
            map.put("voice_chat_rate", Integer.valueOf(obj.getInt("voice_chat_rate")));
            map.put("max_geo_msg_count", Integer.valueOf(obj.getInt("max_geo_msg_count")));
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the labels of a group in insertion order, or null when the group is absent or failed
     * to parse.
     */
    public String[] getOptionKeys(String name) {
        return this.configMap != null && this.configMap.get(name) != null ? this.configMap.get(name).keySet().toArray(new String[this.configMap.get(name).size()]) : null;
    }

    /**
     * Builds display labels from "from" up to but not including "to": age with from 18 and to 21
     * yields "18 岁", "19 岁", "20 岁". Height gets " cm". Any other group that has from/to returns
     * null after the bounds are read.
     */
    public String[] getRangeOptions(String name) {
        if (this.configMap != null && this.configMap.get(name) != null) {
            int from = ((Integer) this.configMap.get(name).get("from")).intValue();
            int to = ((Integer) this.configMap.get(name).get("to")).intValue();
            String unit;
            if (name.equals("height")) {
                unit = " cm";
            } else {
                if (!name.equals("age")) {
                    return null;
                }

                unit = " 岁";
            }

            ArrayList ret = new ArrayList();

            for (int i = from; i < to; ++i) {
                ret.add(i + unit);
            }

            return (String[]) ret.toArray(new String[ret.size()]);
        } else {
            return null;
        }
    }

    /**
     * Falls back to "1" when either the group or the key is missing. A found value is turned into
     * text, so getConfigValue("gender", "女") gives "2".
     */
    public String getConfigValue(String group, String key) {
        return this.configMap.get(group) == null ? "1" : (this.configMap.get(group).get(key) == null ? "1" : this.configMap.get(group).get(key) + "");
    }

    /**
     * Undoes the unit added by getRangeOptions: for height, "170 cm" becomes "170". Names other
     * than height and age give an empty string.
     */
    public String stripUnit(String name, String value) {
        return !name.equals("height") && !name.equals("age") ? "" : (name.equals("height") ? value.replace(" cm", "") : (name.equals("age") ? value.replace(" 岁", "") : ""));
    }

    private void requestLocation() {
        // getUser() must return a user here, because its access key goes into the URL; the request
        // asks the map host to locate the device by its IP.
        String url = String.format("http://" + AppConfig.mapHost + "/location/ip?ak=%s&coor=bd09ll", new Object[]{UserSessionManager.getInstance().getUser().getAk()});
        AppHelper.getJson(url, null, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject obj) {
                LocationConfig.this.onLocationResponse(success, obj);
            }
        });
    }

    private void onLocationResponse(boolean success, JSONObject obj) {
        if (success) {
            try {
                // The point's x and y are read as strings and passed on unchanged. A missing field
                // throws and ends the chain silently.
                JSONObject contentObj = obj.getJSONObject("content");
                JSONObject pointObj = contentObj.getJSONObject("point");
                final String x = pointObj.getString("x");
                final String y = pointObj.getString("y");
                // Posting moves the next request off the callback and onto the handler's thread.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocationConfig.this.requestGeocode(x, y);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    // The geocoder expects the location as "lat,lng", i.e. y before x.
    private void requestGeocode(String x, String y) {
        String url = String.format("http://" + AppConfig.mapHost + "/geocoder/v2/?ak=%s&location=%s,%s&output=json&pois=1", new Object[]{UserSessionManager.getInstance().getUser().getAk(), y, x});
        AppHelper.getJson(url, null, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject obj) {
                LocationConfig.this.onGeocodeResponse(success, obj);
            }
        });
    }

    /**
     * Only the "result" object is passed on; a failed request or a missing result leaves the
     * location fields untouched.
     */
    private void onGeocodeResponse(boolean success, JSONObject obj) {
        if (success) {
            try {
                JSONObject result = obj.getJSONObject("result");
                this.parseAddressInfo(result);
                Logger.debug("***", "handleGeoInfo.obj: " + obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void parseAddressInfo(JSONObject geoResult) {
        try {
            JSONObject addressComponent = geoResult.getJSONObject("addressComponent");
            // Spaces are removed from each name so that later equality checks, such as removing
            // the own district, compare cleanly.
            this.province = addressComponent.getString("province").replace(" ", "");
            this.city = addressComponent.getString("city").replace(" ", "");
            this.district = addressComponent.getString("district").replace(" ", "");
            JSONArray pois = geoResult.getJSONArray("pois");
            // A new list replaces any earlier POIs. optString stores an empty string for a missing
            // field, which the restriction checks treat as no match.
            this.pois = new ArrayList();
            int len = pois.length();

            for (int i = 0; i < len; ++i) {
                JSONObject poi = pois.getJSONObject(i);
                HashMap map = new HashMap();
                map.put("name", poi.optString("name"));
                map.put("poiType", poi.optString("poiType"));
                map.put("distance", poi.optString("distance"));
                map.put("tag", poi.optString("tag"));
                this.pois.add(map);
            }

            // This is reached only if the whole parse succeeded. A missing "pois" array throws
            // first, so province, city and district stay set but no address list is requested.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    LocationConfig.this.requestAddressList(LocationConfig.this.city);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestAddressList(String city) {
        RequestParams params = new RequestParams();
        params.putString("city", city);
        AppHelper.postApi("/app/misc/address_list.php", params, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject obj) {
                LocationConfig.this.onAddressListResponse(success, obj);
            }
        });
    }

    /**
     * Appends to districts without clearing it, so a repeated response would add duplicate
     * entries.
     */
    private void onAddressListResponse(boolean success, JSONObject obj) {
        if (success) {
            try {
                JSONArray data = obj.getJSONArray("data");
                int len = data.length();

                for (int i = 0; i < len; ++i) {
                    this.districts.add(data.getString(i));
                }

                // addressList is copied before the own district is removed, so it keeps the
                // complete list.
                this.addressList.addAll(this.districts);
                // The user's own district is not offered as a random one.
                this.districts.remove(this.district);
                Logger.debug("***", "handleAddressInfoResponse.obj: " + obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles exactly three placeholder strings, and any other string gives "". For the city
     * placeholder, the 市 character is stripped only when isValidRegionName accepts the city: a
     * three-character name ending in 市 loses it, while a two-character one is returned whole. A
     * null city is returned as null.
     */
    public String resolvePlaceholder(String placeholder) {
        return placeholder.equals("[[地名]]") ? this.randomPoiName() : (placeholder.equals("[[市]]") ? (this.isValidRegionName(this.city) ? this.city.replace("市", "") : this.city) : (placeholder.equals("[[区]]") ? this.randomDistrict() : ""));
    }

    /**
     * Picks a random index and removes that entry, so repeated calls drain the list. If the name
     * is accepted by isValidRegionName, the first matching suffix among 县, 市 and 区 decides the
     * character, and replace removes every occurrence of it.
     */
    private String randomDistrict() {
        if (this.districts != null && this.districts.size() != 0) {
            Random rand = new Random();
            int index = rand.nextInt(this.districts.size());
            String ret = this.districts.remove(index);
            if (this.isValidRegionName(ret)) {
                if (ret.endsWith("县")) {
                    ret = ret.replace("县", "");
                } else if (ret.endsWith("市")) {
                    ret = ret.replace("市", "");
                } else if (ret.endsWith("区")) {
                    ret = ret.replace("区", "");
                }
            }

            return ret;
        } else {
            return "";
        }
    }

    /**
     * Draws POIs at random, removing each one it inspects, until one matches a limit_geo tag or
     * POI type. Every rejected POI is gone for good, so one call can empty the list and return "".
     */
    private String randomPoiName() {
        if (this.pois != null && this.pois.size() != 0) {
            Random rand = new Random();

            do {
                int index = rand.nextInt(this.pois.size());
                HashMap poi = this.pois.remove(index);
                if (this.isRestrictedPoi(poi)) {
                    return (String) poi.get("name");
                }
            } while (this.pois.size() > 0);

            return "";
        } else {
            return "";
        }
    }

    /**
     * True when either the POI type or the tag appears in the matching limit_geo string.
     */
    private boolean isRestrictedPoi(HashMap<String, String> poi) {
        return this.isRestrictedPoiType(poi.get("poiType")) || this.isRestrictedTag(poi.get("tag"));
    }

    private boolean isRestrictedTag(String tag) {
        // Checks whether the config string contains the tag. When limit_geo is missing,
        // getConfigValue gives "1", so only a tag that is a substring of "1" would match.
        return TextUtils.isEmpty(tag) ? false : this.getConfigValue("limit_geo", "tag").contains(tag);
    }

    private boolean isRestrictedPoiType(String poiType) {
        return TextUtils.isEmpty(poiType) ? false : this.getConfigValue("limit_geo", "poitype").contains(poiType);
    }

    // True for names with more than two Chinese characters that are not autonomous regions.
    private boolean isValidRegionName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        } else {
            // Spaces are removed before checking and counting, so spacing never changes the
            // result.
            String compare = name.replace(" ", "");
            if (compare.contains("自治")) {
                return false;
            } else {
                String regex = "[一-龥]";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(compare);
                int i = 0;

                // Counts every CJK character in the range, including a trailing 市 or 区, so "ABC市"
                // in Chinese letters counts four.
                while (m.find()) {
                    ++i;
                }

                return i > 2;
            }
        }
    }

    /**
     * Builds a fresh list on each call; these three strings must match the ones tested in
     * resolvePlaceholder.
     */
    public List<String> getPlaceholders() {
        ArrayList ret = new ArrayList();
        ret.add("[[地名]]");
        ret.add("[[市]]");
        ret.add("[[区]]");
        return ret;
    }

    public String getProvince() {
        // When the geocode has not yet set a province, returns a fixed fallback label instead of
        // null or an empty string.
        return TextUtils.isEmpty(this.province) ? "省市地区" : this.province;
    }

    /**
     * Returns the live list rather than a copy; it is empty until the address list response
     * arrives.
     */
    public List<String> getAddressList() {
        return this.addressList;
    }

    /**
     * Only messages whose mContentType is 1 are scanned, and all other types give false. Returns
     * on the first placeholder found in mContent.
     */
    public boolean containsPlaceholder(ChatMessage msg) {
        if (msg.mContentType == 1) {
            Iterator iterator = this.getPlaceholders().iterator();

            while (iterator.hasNext()) {
                String placeholder = (String) iterator.next();
                if (msg.mContent.contains(placeholder)) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getCity() {
        return this.city;
    }

    /**
     * Returns null if parseConfig never stored pay_price or if it has no "vip" array. Otherwise
     * Gson maps each array element to a Consume.
     */
    public List<Consume> getVipConsumes() {
        JSONObject payObj = (JSONObject) this.payPrices.get("pay_price");
        if (payObj != null) {
            try {
                JSONArray vip = payObj.getJSONArray("vip");
                Gson gson = new Gson();
                return (List) gson.fromJson(vip.toString(), (new TypeToken<List<Consume>>() {
                }).getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same as getVipConsumes but reads the "gift" array, with null on the same two conditions.
     */
    public List<Consume> getGiftConsumes() {
        JSONObject payObj = (JSONObject) this.payPrices.get("pay_price");
        if (payObj != null) {
            try {
                JSONArray gift = payObj.getJSONArray("gift");
                Gson gson = new Gson();
                return (List) gson.fromJson(gift.toString(), (new TypeToken<List<Consume>>() {
                }).getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null when pay_price is absent, when "scroll" is missing (the exception is caught) or
     * when the array is empty, so callers get null rather than an empty list.
     */
    public List<String> getScrollTexts() {
        JSONObject payObj = (JSONObject) this.payPrices.get("pay_price");
        ArrayList scrollTexts = null;
        if (payObj == null) {
            return null;
        }

        try {
            JSONArray scroll = payObj.getJSONArray("scroll");
            if (scroll != null && scroll.length() > 0) {
                scrollTexts = new ArrayList();

                for (int i = 0; i < scroll.length(); ++i) {
                    // Each element is cast to String, so the array is expected to hold only
                    // strings.
                    scrollTexts.add((String) scroll.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scrollTexts;
    }
}
