package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The stand-in server's state and the answer of every path. App answers use the envelope
 * {"code": 200 | 400 | 500, "desc": text, "data": {...}}; "result" inside data is 1 for success.
 */
class Backend {

    /** The user keys UserSessionManager.updateUserFromJson reads. */
    static final String[] USER_KEYS = {"id", "password", "session_id", "username", "nickname", "phone", "qq", "sex",
            "head_image", "head_image_status", "vip", "age", "signature", "is_binding", "height", "income", "marry",
            "province", "city", "ext", "qq_show", "weixin", "weixin_show", "phone_show", "gift_count"};
    static final String[] EDITABLE = {"nickname", "age", "signature", "province", "city", "height", "income", "marry",
            "qq", "qq_show", "weixin", "weixin_show", "phone", "phone_show"};
    static final String[] EXT_KEYS = {"job", "education", "birthday", "weight", "constellation", "bust"};
    static final String[] WANT_KEYS = {"want_age", "want_place", "want_height", "want_education", "want_income"};
    static final String[] CARD_KEYS = {"id", "nickname", "head_image", "head_image_status", "sex", "age", "height", "city"};
    static final String DEFAULTS = "{'password':'','session_id':'','nickname':'','phone':'','qq':'','sex':1,'head_image':'',"
            + "'head_image_status':'0','vip':'0','age':'','signature':'','is_binding':'0','height':'','income':'','marry':'',"
            + "'province':'','city':'','qq_show':'0','weixin':'','weixin_show':'0','phone_show':'0','gift_count':'0',"
            + "'purpose':'','idea':'','hope':'','hope_place':'','want_age':'|','want_place':'|','want_height':'|',"
            + "'want_education':'0','want_income':'0','ext':{},'photos':[]}";
    static final int PAGE = 6;
    /** The video every show plays: an MP4 holding only its file-type box. */
    static final byte[] MP4 = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};

    final String host;
    final JSONObject seed;
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    /** name -> uploaded bytes, rendered PNG bytes, or an Integer colour still to render. */
    final Map<String, Object> images = new HashMap<>();
    final List<JSONObject> follows = new ArrayList<>();  // {from, to, time}
    final List<JSONObject> visits = new ArrayList<>();   // {from: visitor, to: visited, time}
    final List<JSONObject> messages = new ArrayList<>(); // {from, to, content, content_type, kind, time}
    final List<JSONObject> dates = new ArrayList<>();    // newest first
    final List<JSONObject> accepts = new ArrayList<>();  // {uid, owner, did, send_gift}, newest first
    final List<JSONObject> videos = new ArrayList<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Random random = new Random();
    int paySwitch;
    int nextUserId = 10001;
    int nextPhotoId = 1;
    int nextDid = 1;

    Backend(String host, JSONObject seed) throws JSONException {
        this.host = host;
        this.seed = seed;
        paySwitch = seed.optInt("pay_switch", 1);
        for (JSONObject u : objs(seed.getJSONArray("users"))) {
            fillDefaults(u);
            u.put("head_image", image("u" + id(u) + ".png", colour(u))).put("head_image_status", "3");
            for (int n = 1; n <= u.optInt("photo_count"); n++) {
                addPhoto(u, image("u" + id(u) + "_" + n + ".png", lighter(colour(u), n)), "3");
            }
            users.put(id(u), u);
            nextUserId = Math.max(nextUserId, id(u) + 1);
        }
        for (int i = 0; i < seed.getJSONArray("follows").length(); i++) {
            JSONArray ab = seed.getJSONArray("follows").getJSONArray(i);
            follows.add(o("from", ab.getInt(0), "to", ab.getInt(1), "time", now() - 3600 * (20 - i)));
        }
        for (int i = 0; i < seed.getJSONArray("visits").length(); i++) {
            JSONArray ab = seed.getJSONArray("visits").getJSONArray(i);
            visits.add(o("from", ab.getInt(0), "to", ab.getInt(1), "time", now() - 3600 * (20 - i)));
        }
        int n = 0;
        for (JSONObject b : objs(seed.getJSONArray("banners"))) {
            b.put("id", ++n).put("image", image("banner" + n + ".png", colour(b)));
        }
        for (JSONObject d : objs(seed.getJSONArray("dates"))) {
            dates.add(d.put("did", nextDid++));
            for (int uid : ints(d.getJSONArray("invitees"))) {
                accepts.add(o("uid", uid, "owner", d.getInt("uid"), "did", d.getInt("did"), "send_gift", "0"));
            }
        }
        for (JSONObject v : objs(seed.getJSONArray("videos"))) {
            v.put("thumb", image("video" + v.getInt("vid") + ".png", colour(v)));
            videos.add(v.put("buyers", new JSONArray(v.getJSONArray("gifts").toString())));
        }
    }

    synchronized Object handle(StubServer.Req r) throws Exception {
        switch (r.path) {
            case "/app/user/session.php": return session(r);
            case "/app/user/register.php": return register(r);
            case "/app/user/login.php": return login(r);
            case "/app/misc/address_list.php": return addressList(r);
            case "/app/misc/activity.php": return activityPage();
            case "/app/pay/pay_switch.php": return ok(o("result", 1, "pay_switch", paySwitch));
            case "/location/ip": return ipLocation(r);
            case "/geocoder/v2/": return geocode(r);
            case "/staticimage":
                // The static image is a plain-colour PNG sized from width and height, 600x800 when
                // these are unset and capped at 1024, with no map drawn on it.
                return png(0xe8e4d8, Math.min(r.i("width") > 0 ? r.i("width") : 600, 1024), Math.min(r.i("height") > 0 ? r.i("height") : 800, 1024));
        }
        if (r.path.startsWith("/img/")) return imageBytes(r.path.substring(5));
        if (r.path.matches("/video/\\d+\\.mp4")) return video(Integer.parseInt(r.path.substring(7, r.path.length() - 4))) == null ? null : MP4;
        if (!r.path.startsWith("/app/")) return null;
        JSONObject me = users.get(r.i("uid"));
        if (me == null) return err(400, "用户不存在");
        switch (r.path) {
            case "/app/user/logout.php": me.put("session_id", ""); return res(1, "已退出登录");
            case "/app/user/password.php": return password(r, me);
            case "/app/user/send_sms.php": return sendSms(r, me);
            case "/app/user/phone_verify.php": return phoneVerify(r, me);
            case "/app/user/edit_info.php": return editInfo(r, me);
            case "/app/user/upload.php": return uploadAvatar(r, me);
            case "/app/user/about_friend.php": return aboutFriend(r, me);
            case "/app/index/banner.php": return banners();
            case "/app/index/user_list.php": return userList(r, me);
            case "/app/index/user_search.php": return userSearch(r, me);
            case "/app/index/user_info.php": return userInfo(r, me);
            case "/app/user/follow.php": return follow(r, me);
            case "/app/user/followlist.php": return followList(r, me);
            case "/app/user/visitor_list.php": return visitorList(r, me);
            case "/app/user/photos.php": return photos(r, me);
            case "/app/index/nearby.php": return nearby(r, me);
            case "/app/index/greet_list.php": return greetList(r, me);
            case "/app/mailbox/send_message.php": return sendMessage(r, me);
            case "/app/mailbox/help.php": return help(r, me);
            case "/app/im/send.php": return imSend(r, me);
            case "/app/date/index.php": return dateIndex(r, me);
            case "/app/date/my.php": return myDate(me);
            case "/app/date/start.php": return startDate(r, me);
            case "/app/date/cancel.php": return cancelDate(r, me);
            case "/app/date/invite.php": return invite(r, me);
            case "/app/date/my_date.php": return myAccepted(r, me);
            case "/app/user/send_gift.php": return sendGift(r, me);
            case "/app/video/video_info.php": return videoInfo(r, me);
            case "/app/video/send_gift_list.php": return giftList(r);
            case "/app/pay/alipay/user_pay.php": return alipayOrder(r, me);
            case "/app/pay/weixinmiao/user_pay.php": return wechatPage(r, me);
            case "/app/pay/check_order.php": return checkOrder(r, me);
            default: return null;
        }
    }


    /** login.result: 0 unknown uid, 2 logged out, 1 complete profile, 4 profile still to complete. */
    JSONObject session(StubServer.Req r) throws JSONException {
        JSONObject u = users.get(r.i("uid"));
        int result = u == null ? 0 : u.getString("session_id").isEmpty() ? 2 : complete(u) ? 1 : 4;
        JSONObject login = o("result", result, "msg", result == 1 || result == 4 ? userJson(u) : null);
        return ok(o("login", login, "info_config", seed.getJSONObject("info_config")));
    }

    JSONObject register(StubServer.Req r) throws JSONException {
        String nick = r.s("nickname").trim();
        if (nick.isEmpty()) return err(400, "昵称不能为空");
        if (r.i("sex") != 1 && r.i("sex") != 2) return err(400, "请选择性别");
        if (r.i("age") < 18) return err(400, "年龄须满18岁");
        JSONObject u = o("id", nextUserId++, "nickname", nick, "sex", r.i("sex"), "age", String.valueOf(r.i("age")),
                "password", digits(6), "session_id", token());
        fillDefaults(u);
        users.put(id(u), u);
        return res(1, userJson(u));
    }

    JSONObject login(StubServer.Req r) throws JSONException {
        JSONObject u = users.get(r.i("uid"));
        if (u == null || !u.getString("password").equals(r.s("password"))) return fail(0, "账号或密码错误");
        u.put("session_id", token());
        return res(complete(u) ? 1 : 4, userJson(u));
    }

    JSONObject password(StubServer.Req r, JSONObject me) throws JSONException {
        String fresh = r.s("new_password");
        if (!me.getString("password").equals(r.s("password"))) return err(400, "原密码错误");
        if (fresh.length() < 6) return err(400, "新密码至少6位");
        if (!fresh.equals(r.s("repeat_password"))) return err(400, "两次输入的新密码不一致");
        me.put("password", fresh);
        return res(1, userJson(me));
    }

    JSONObject sendSms(StubServer.Req r, JSONObject me) throws JSONException {
        String phone = r.s("phone");
        if (!phone.matches("1\\d{10}")) return fail(0, "手机号码格式不正确");
        for (JSONObject u : users.values()) {
            if (u != me && phone.equals(u.getString("phone")) && "1".equals(u.getString("is_binding"))) {
                return fail(2, "该手机号已被其他账号绑定");
            }
        }
        // No text message is sent: the code is only kept in smsCodes, where smsCode reads it back.
        // A real send_sms delivers the code to the phone.
        smsCodes.put(phone, digits(6));
        return res(1, "验证码已发送");
    }

    JSONObject phoneVerify(StubServer.Req r, JSONObject me) throws JSONException {
        if (!r.s("authcode").equals(smsCodes.get(r.s("phone")))) return fail(0, "验证码错误");
        smsCodes.remove(r.s("phone"));
        me.put("phone", r.s("phone")).put("is_binding", "1");
        return res(1, userJson(me));
    }

    /** Stores the fields sent; the others stay as they were. */
    JSONObject editInfo(StubServer.Req r, JSONObject me) throws JSONException {
        if (r.has("nickname") && r.s("nickname").trim().isEmpty()) return err(400, "昵称不能为空");
        for (String key : EDITABLE) if (r.has(key)) me.put(key, r.s(key));
        for (String key : EXT_KEYS) if (r.has(key)) me.getJSONObject("ext").put(key, r.s(key));
        return res(1, userJson(me));
    }

    /** A new avatar waits for review: head_image_status "1". */
    JSONObject uploadAvatar(StubServer.Req r, JSONObject me) throws JSONException {
        if (r.files.get("image") == null) return fail(0, "请选择图片");
        me.put("head_image", store(r.files.get("image"), "a" + id(me))).put("head_image_status", "1");
        return res(1, userJson(me));
    }

    JSONObject aboutFriend(StubServer.Req r, JSONObject me) throws JSONException {
        if ("index".equals(r.s("action"))) return res(1, new JSONObject(me, WANT_KEYS));
        if (!"edit".equals(r.s("action"))) return err(400, "未知操作");
        for (String key : WANT_KEYS) if (r.has(key)) me.put(key, r.s(key));
        return res(1, "修改成功");
    }

    /** data is the array of district names of city ("深圳市"; "深圳" is also found). */
    JSONObject addressList(StubServer.Req r) throws JSONException {
        for (JSONObject place : objs(seed.getJSONArray("places"))) {
            if (place.getString("city").equals(r.s("city")) || place.getString("city").equals(r.s("city") + "市")) {
                return o("code", 200, "desc", "成功", "data", place.getJSONArray("districts"));
            }
        }
        return o("code", 200, "desc", "没有该城市的区县", "data", new JSONArray());
    }


    JSONObject banners() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject b : objs(seed.getJSONArray("banners"))) {
            String link = b.getString("link");
            list.put(o("id", b.getInt("id"), "image", b.getString("image"), "link", link.startsWith("/") ? "http://" + host + link : link));
        }
        return res(list.length() > 0 ? 1 : 0, list);
    }

    String activityPage() throws JSONException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        for (JSONObject b : objs(seed.getJSONArray("banners"))) {
            html.append("<h3>").append(b.getString("title")).append("</h3><img src=\"").append(b.getString("image"))
                    .append("\" width=\"100%\"/><p>").append(b.getString("text")).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    /** type 1 the users of the other sex, type 2 those of them in the caller's city (or the city of the caller's ip). */
    JSONObject userList(StubServer.Req r, JSONObject me) throws JSONException {
        String city = me.getString("city").isEmpty() ? ipPlace(r.ip).getString("city").replace("市", "") : me.getString("city");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users.values()) if (u.getInt("sex") != me.getInt("sex") && (!"2".equals(r.s("type")) || city.equals(u.getString("city")))) list.add(u);
        return res(1, cards(page(list, r.i("page") - 1, PAGE), me, r));
    }

    JSONObject userSearch(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject u = users.get(r.i("user_id"));
        if (u == null) return err(500, "没有找到该用户");
        JSONArray photos = new JSONArray();
        for (JSONObject p : objs(u.getJSONArray("photos"))) {
            if ("3".equals(p.getString("status")) && photos.length() < 4) photos.put(p.getString("path"));
        }
        return res(1, new JSONObject(u, new String[]{"id", "nickname", "head_image", "signature", "age", "height", "city"})
                .put("visitors_num", String.valueOf(where(visits, "to", id(u)).size())).put("is_concern", concern(me, u)).put("photos", photos));
    }

    /** Every value is display text (contacts masked by their show flag); viewing someone records a visit. */
    JSONObject userInfo(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject u = users.get(r.i("user_id"));
        if (u == null) return err(500, "用户不存在");
        if (me != u) visits.add(o("from", id(me), "to", id(u), "time", now()));
        JSONObject info = new JSONObject(u, new String[]{"id", "nickname", "head_image", "purpose", "idea", "hope", "hope_place", "age", "height"});
        for (String key : new String[]{"income", "marry"}) info.put(key, option(key, u.getString(key)));
        for (String key : new String[]{"education", "job", "weight", "constellation"}) info.put(key, option(key, ext(u, key)));
        for (String key : new String[]{"qq", "weixin", "phone"}) info.put(key, contact(u, key, vip(me)));
        for (String key : new String[]{"want_education", "want_income"}) {
            info.put(key, "0".equals(u.getString(key)) ? "不限" : option(key.substring(5), u.getString(key)));
        }
        String wantPlace = u.getString("want_place");
        return res(1, info.put("place", (u.getString("province") + " " + u.getString("city")).trim())
                .put("photo_num", String.valueOf(approvedPhotos(u))).put("fans", String.valueOf(where(follows, "to", id(u)).size()))
                .put("sex", u.getInt("sex") == 2 ? "女" : "男").put("birthday", ext(u, "birthday")).put("bust", ext(u, "bust"))
                .put("want_age", range(u.getString("want_age"), "岁")).put("want_height", range(u.getString("want_height"), "cm"))
                .put("want_place", "|".equals(wantPlace) ? "不限" : wantPlace.replace("|", " ").trim())
                .put("vip", vip(u) ? "1" : "0").put("is_concern", concern(me, u)));
    }

    JSONObject follow(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject u = users.get(r.i("user_id"));
        if (me == u) return err(400, "无法对自己进行关注操作!");
        if (u == null) return err(500, "用户不存在");
        List<JSONObject> found = where(follows, "from", id(me), "to", id(u));
        if ("concern".equals(r.s("action")) && found.isEmpty()) {
            follows.add(o("from", id(me), "to", id(u), "time", now()));
        } else if ("cancel".equals(r.s("action"))) {
            follows.removeAll(found);
        } else if (!"concern".equals(r.s("action"))) {
            return err(400, "未知操作");
        }
        return ok(o("result", 1, "is_concern", concern(me, u)));
    }

    /** action myfans: who follows the caller; myidols: whom the caller follows. Newest first, 20 a page. */
    JSONObject followList(StubServer.Req r, JSONObject me) throws JSONException {
        boolean fans = "myfans".equals(r.s("action"));
        List<JSONObject> list = people(where(follows, fans ? "to" : "from", id(me)), fans ? "from" : "to");
        return ok(o("result", 1, "concern_time", latest(where(follows, fans ? "to" : "from", id(me))),
                "msg", cards(page(list, r.i("page") - 1, 20), me, r)));
    }

    /** Distinct visitors of the caller, latest first; visit_time is the latest visit. */
    JSONObject visitorList(StubServer.Req r, JSONObject me) throws JSONException {
        List<JSONObject> list = people(where(visits, "to", id(me)), "from");
        return ok(o("result", 1, "visit_time", latest(where(visits, "to", id(me))),
                "msg", o("total", list.size(), "data", cards(page(list, r.i("page") - 1, 20), me, r))));
    }

    /** action list (own album, or user_id's reviewed photos), upload (file "image", status "1" = in review), delete (id). */
    JSONObject photos(StubServer.Req r, JSONObject me) throws JSONException {
        JSONArray own = me.getJSONArray("photos");
        switch (r.s("action")) {
            case "upload":
                if (r.files.get("image") == null) return fail(0, "请选择图片");
                addPhoto(me, store(r.files.get("image"), "p" + id(me)), "1");
                return res(1, "上传成功，等待审核");
            case "delete":
                for (int i = 0; i < own.length(); i++) {
                    if (own.getJSONObject(i).getString("id").equals(r.s("id"))) {
                        own.remove(i);
                        return res(1, "删除成功");
                    }
                }
                return fail(0, "照片不存在");
            case "list":
                JSONObject owner = r.has("user_id") ? users.get(r.i("user_id")) : me;
                if (owner == null) return err(500, "用户不存在");
                JSONArray list = new JSONArray();
                for (JSONObject p : objs(owner.getJSONArray("photos"))) if (owner == me || "3".equals(p.getString("status"))) list.put(p);
                return res(1, list);
            default:
                return err(400, "未知操作");
        }
    }


    /** Users of the other sex, nearest first; the page number wraps around the pages there are. */
    JSONObject nearby(StubServer.Req r, JSONObject me) throws JSONException {
        final double[] at = point(me, r);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users.values()) if (u.getInt("sex") != me.getInt("sex")) list.add(u);
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(metres(at, point(a, null)), metres(at, point(b, null)));
            }
        });
        int pages = Math.max(1, (list.size() + PAGE - 1) / PAGE);
        return res(1, cards(page(list, Math.abs(r.i("page")) % pages, PAGE), me, r));
    }

    /** Up to four users of the other sex the caller has not written to yet. */
    JSONObject greetList(StubServer.Req r, JSONObject me) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users.values()) if (u.getInt("sex") != me.getInt("sex") && !wroteTo(me, u) && list.size() < 4) list.add(u);
        return res(list.isEmpty() ? 2 : 1, cards(list, me, r));
    }


    /** type 4 stores the caller's message; type 1 answers with the next scripted line to the caller from
     *  user_id, or for -1 from the user of the other sex who has sent the caller the fewest lines. */
    JSONObject sendMessage(StubServer.Req r, JSONObject me) throws JSONException {
        if (r.i("type") == 4) return imSend(r, me);
        if (r.i("type") != 1) return err(400, "未知的消息类型");
        JSONObject from = users.get(r.i("user_id"));
        for (JSONObject u : users.values()) {
            if (r.i("user_id") <= 0 && u.getInt("sex") != me.getInt("sex") && (from == null || lines(u, me) < lines(from, me))) from = u;
        }
        if (from == null || from == me) return fail(0, "暂无新消息");
        JSONArray script = seed.getJSONArray("robot_messages");
        JSONObject msg = new JSONObject(script.getJSONObject(lines(from, me) % script.length()).toString());
        addMessage(id(from), id(me), msg.getString("message"), msg.getInt("content_type"), "robot");
        return res(1, msg.put("user_info", new JSONObject(from, new String[]{"id", "nickname", "head_image"})));
    }

    /** The matchmaker: type 1 gives the greeting and its version, type 2 answers the user's text by keyword. */
    JSONObject help(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject mm = seed.getJSONObject("matchmaker");
        if (r.i("type") == 1) return ok(o("result", 1, "msg_version", mm.getInt("msg_version"), "message", mm.getString("greeting")));
        if (r.i("type") != 2) return err(400, "未知的类型");
        addMessage(id(me), -1, r.s("msg"), 1, "help");
        for (JSONObject rule : objs(mm.getJSONArray("answers"))) {
            for (int k = 0; k < rule.getJSONArray("keys").length(); k++) {
                if (r.s("msg").contains(rule.getJSONArray("keys").getString(k))) return ok(o("result", 1, "message", rule.getString("answer")));
            }
        }
        return ok(o("result", 1, "message", mm.getString("default")));
    }

    /** Stores the caller's message to user_id (-1 is the matchmaker). */
    JSONObject imSend(StubServer.Req r, JSONObject me) throws JSONException {
        if (users.get(r.i("user_id")) == null && r.i("user_id") != -1) return err(500, "用户不存在");
        addMessage(id(me), r.i("user_id"), r.s("content"), r.has("content_type") ? r.i("content_type") : 1, r.path.contains("/im/") ? "im" : "mailbox");
        return res(1, "发送成功");
    }


    JSONObject dateIndex(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject mine = dateOf(id(me));
        List<JSONObject> others = new ArrayList<>(dates);
        others.remove(mine);
        JSONArray all = new JSONArray();
        for (JSONObject d : page(others, r.i("page") - 1, 10)) all.put(dateJson(d, me));
        return ok(o("result", 1, "msg", o("total_page", Math.max(1, (others.size() + 9) / 10),
                "my_date", mine == null ? new JSONObject() : dateJson(mine, me), "all_date", all)));
    }

    JSONObject myDate(JSONObject me) throws JSONException {
        JSONObject d = dateOf(id(me));
        if (d == null) return err(400, "您还没有发布约会");
        return res(1, new JSONObject(d, new String[]{"title", "date", "place", "content"}).put("did", d.getString("did")));
    }

    JSONObject startDate(StubServer.Req r, JSONObject me) throws JSONException {
        if (dateOf(id(me)) != null) return fail(2, "您已发起过约会，请先取消");
        if (r.s("title").trim().isEmpty()) return fail(0, "请填写约会主题");
        JSONObject d = o("did", nextDid++, "uid", id(me), "title", r.s("title"), "date", r.s("date"),
                "place", r.s("place"), "content", r.s("content"), "invitees", new JSONArray());
        dates.add(0, d);
        return res(1, o("did", d.getString("did")));
    }

    JSONObject cancelDate(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject d = dateOf(id(me));
        if (d == null || d.getInt("did") != r.i("did")) return fail(0, "约会不存在");
        dates.remove(d);
        return res(1, "约会已取消");
    }

    /** Accepts user_id's date did (dating list) or, without did, asks user_id for a date (video page). */
    JSONObject invite(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject owner = users.get(r.i("user_id"));
        if (owner == null) return err(500, "用户不存在");
        if (me == owner) return err(400, "不能应邀自己的约会");
        JSONObject d = r.has("did") ? dateOf(id(owner)) : null;
        if (r.has("did") && (d == null || d.getInt("did") != r.i("did"))) return fail(0, "约会不存在或已取消");
        if (d != null && !ints(d.getJSONArray("invitees")).contains(id(me))) d.getJSONArray("invitees").put(id(me));
        if (accepted(id(me), id(owner)) == null) {
            accepts.add(0, o("uid", id(me), "owner", id(owner), "did", d == null ? 0 : d.getInt("did"), "send_gift", "0"));
        }
        return res(1, "应邀成功");
    }

    /** The users whose dates the caller accepted ("我的约会"), with whether a flower was sent. */
    JSONObject myAccepted(StubServer.Req r, JSONObject me) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject a : page(where(accepts, "uid", id(me)), r.i("page") - 1, 10)) {
            list.put(new JSONObject(users.get(a.getInt("owner")), new String[]{"id", "head_image", "nickname", "age", "sex"})
                    .put("send_gift", a.getString("send_gift")));
        }
        return res(1, o("data", list));
    }

    /** type 1 unlocks video vid, type 3 is a flower for a date the caller accepted; result 3 when flowers run short. */
    JSONObject sendGift(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject to = users.get(r.i("receive_uid"));
        int count = Math.max(1, r.i("count"));
        int have = Integer.parseInt(me.getString("gift_count"));
        if (to == null) return err(500, "用户不存在");
        if (have < count) return fail(3, "鲜花数量不足");
        if (r.i("type") == 1) {
            JSONObject v = video(r.i("vid"));
            if (v == null) return err(500, "视频不存在");
            v.getJSONArray("buyers").put(id(me));
            v.getJSONArray("gifts").put(id(me));
        } else if (r.i("type") == 3) {
            if (accepted(id(me), id(to)) == null) return fail(0, "您还没有应邀对方的约会");
            accepted(id(me), id(to)).put("send_gift", "1");
        } else {
            return err(400, "未知的礼物类型");
        }
        me.put("gift_count", String.valueOf(have - count));
        to.put("flowers_received", to.optInt("flowers_received") + count);
        return res(1, o("user_gift_count", have - count));
    }

    /** Each call counts a view in click; isbuy is "1" for the owner and whoever unlocked it. */
    JSONObject videoInfo(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject v = video(r.i("vid"));
        if (v == null) return err(500, "视频不存在");
        JSONObject u = users.get(v.getInt("uid"));
        v.put("click", v.getInt("click") + 1);
        boolean bought = me == u || ints(v.getJSONArray("buyers")).contains(id(me));
        return res(1, new JSONObject(u, new String[]{"head_image", "nickname", "idea", "purpose", "age", "sex"})
                .put("vid", v.getString("vid")).put("uid", u.getString("id")).put("title", v.getString("title"))
                .put("thumb", v.getString("thumb")).put("url", "http://" + host + "/video/" + v.getInt("vid") + ".mp4")
                .put("click", v.getString("click")).put("isbuy", bought ? "1" : "0").put("place", u.getString("city"))
                .put("send_gift_count", String.valueOf(v.getJSONArray("gifts").length())).put("bust", ext(u, "bust"))
                .put("date_condition", v.getJSONObject("date_condition")));
    }

    /** The users who gave the video flowers, newest first, at most 20; result 3 when there are none. */
    JSONObject giftList(StubServer.Req r) throws JSONException {
        JSONObject v = video(r.i("vid"));
        if (v == null) return err(500, "视频不存在");
        JSONArray list = new JSONArray();
        List<Integer> gifts = ints(v.getJSONArray("gifts"));
        for (int i = gifts.size() - 1; i >= 0 && list.length() < 20; i--) {
            list.put(o("user", new JSONObject(users.get(gifts.get(i)), new String[]{"head_image", "nickname", "city", "sex"})));
        }
        return list.length() > 0 ? res(1, list) : fail(3, "该视频暂时还没有收到过鲜花");
    }


    JSONObject alipayOrder(StubServer.Req r, JSONObject me) throws JSONException {
        Object order = newOrder(r, me, 4, parse(r.s("total_fee")));
        if (order instanceof String) return fail(0, (String) order);
        JSONObject o = (JSONObject) order;
        // The order string is unsigned and names partner "stub"; no payment is started, and the
        // order stays unpaid until markOrderPaid.
        return ok(o("result", 1, "oid", o.getString("oid"), "data", "partner=\"stub\"&out_trade_no=\"" + o.getString("oid")
                + "\"&subject=\"" + o.getString("subject") + "\"&total_fee=\"" + o.getDouble("total_fee") + "\""));
    }

    /** The WebView's form post (total_fee in fen): a page for the new, unpaid order with a link into WeChat. */
    String wechatPage(StubServer.Req r, JSONObject me) throws JSONException {
        Object order = newOrder(r, me, 3, parse(r.s("total_fee")) / 100);
        // The page only links into WeChat with the order id as prepayid. No payment is set up, so
        // the order stays unpaid until markOrderPaid.
        String body = order instanceof String ? "<p>" + order + "</p>" : "<h3>微信支付</h3><p>订单号：" + ((JSONObject) order).getString("oid")
                + "</p><p>金额：¥" + ((JSONObject) order).getDouble("total_fee") + "</p><a href=\"weixin://wap/pay?prepayid="
                + ((JSONObject) order).getString("oid") + "\">打开微信完成支付</a>";
        return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    /** Looks up oid: result 3 unpaid, 1 paid; a blank or unknown oid is no such order (result 0). */
    JSONObject checkOrder(StubServer.Req r, JSONObject me) throws JSONException {
        JSONObject o = orders.get(r.s("oid"));
        if (o == null || o.getInt("uid") != id(me)) return fail(0, "订单不存在");
        if (!o.getBoolean("paid")) return fail(3, "订单尚未支付");
        return ok(o("result", 1, "msg", "支付成功", "oid", o.getString("oid"), "consume_type", o.getInt("consume_type")));
    }

    /** The order, or the reason there is none. */
    Object newOrder(StubServer.Req r, JSONObject me, int payType, double yuan) throws JSONException {
        JSONObject c = consume(r.i("consume_type"));
        if (me.getString("session_id").isEmpty() || !me.getString("session_id").equals(r.s("session_id"))) return "登录已失效，请重新登录";
        if (c == null) return "商品不存在";
        if (Math.abs(Double.parseDouble(c.getString("discount_price")) - yuan) > 0.001) return "订单金额不符";
        String oid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (orders.size() + 1001);
        orders.put(oid, o("oid", oid, "uid", id(me), "consume_type", c.getInt("consume_type"), "total_fee", yuan,
                "pay_type", payType, "subject", c.getString("title"), "paid", false));
        return orders.get(oid);
    }

    /** The payment arrived: a VIP item sets vip to its consume type, a gift item adds its flowers. */
    synchronized void markOrderPaid(String oid) {
        // No request handler in handle calls this, so an order becomes paid only through a direct
        // call.
        try {
            JSONObject o = orders.get(oid);
            if (o == null) throw new IllegalArgumentException("no order " + oid);
            if (o.getBoolean("paid")) return;
            JSONObject u = users.get(o.getInt("uid"));
            o.put("paid", true);
            JSONObject c = consume(o.getInt("consume_type"));
            if (objs(price().getJSONArray("vip")).contains(c)) {
                u.put("vip", String.valueOf(c.getInt("consume_type")));
            } else {
                u.put("gift_count", String.valueOf(Integer.parseInt(u.getString("gift_count")) + Integer.parseInt(c.getString("goods_count"))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized JSONObject lastOrder(int uid) {
        List<JSONObject> mine = where(new ArrayList<>(orders.values()), "uid", uid);
        return mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }

    JSONObject price() throws JSONException {
        return seed.getJSONObject("info_config").getJSONObject("pay_price");
    }

    JSONObject consume(int type) throws JSONException {
        List<JSONObject> all = objs(price().getJSONArray("vip"));
        all.addAll(objs(price().getJSONArray("gift")));
        return first(where(all, "consume_type", type));
    }


    JSONObject ipLocation(StubServer.Req r) throws JSONException {
        JSONObject place = ipPlace(r.ip);
        return o("status", 0, "address", "CN|" + place.getString("province") + "|" + place.getString("city"),
                "content", o("address", place.getString("province") + place.getString("city"), "point", new JSONObject(place, new String[]{"x", "y"})));
    }

    /** location=lat,lng: the nearest seeded place, its points of interest and their distances in metres. */
    JSONObject geocode(StubServer.Req r) throws JSONException {
        String[] latLng = r.s("location").split(",");
        if (latLng.length != 2) return o("status", 2, "message", "location参数错误");
        double[] at = {parse(latLng[1]), parse(latLng[0])};
        JSONObject place = null;
        // The location is matched to the nearest seeded place rather than looked up as an address,
        // and its points of interest are only the seeded ones, with straight-line distances.
        for (JSONObject p : objs(seed.getJSONArray("places"))) if (place == null || metres(at, xy(p)) < metres(at, xy(place))) place = p;
        JSONArray pois = new JSONArray();
        for (JSONObject poi : objs(place.getJSONArray("pois"))) {
            pois.put(new JSONObject(poi, new String[]{"name", "poiType", "tag"}).put("distance", String.valueOf(Math.round(metres(at, xy(poi)))))
                    .put("point", new JSONObject(poi, new String[]{"x", "y"})));
        }
        return o("status", 0, "result", o("location", o("lng", at[0], "lat", at[1]), "pois", pois,
                "formatted_address", place.getString("province") + place.getString("city") + place.getString("district"),
                "addressComponent", new JSONObject(place, new String[]{"province", "city", "district"})));
    }

    /** The seeded place whose "ip" is ip, else the first place. */
    JSONObject ipPlace(String ip) throws JSONException {
        // Only ips written into the seed are known; any other ip gets the first seeded place,
        // where a real ip lookup would locate it.
        for (JSONObject place : objs(seed.getJSONArray("places"))) if (ip.equals(place.optString("ip", null))) return place;
        return seed.getJSONArray("places").getJSONObject(0);
    }


    JSONObject userJson(JSONObject u) throws JSONException {
        return new JSONObject(u, USER_KEYS);
    }

    /** List rows with every key the list beans read (UserHome, NearbyUser, FollowUser, VisitorUser, greet list). */
    JSONArray cards(List<JSONObject> list, JSONObject me, StubServer.Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject u : list) {
            double m = metres(point(me, r), point(u, null));
            out.put(new JSONObject(u, CARD_KEYS).put("vip", vip(u) ? "1" : "0").put("bust", ext(u, "bust"))
                    .put("income", option("income", u.getString("income"))).put("photo_num", String.valueOf(approvedPhotos(u)))
                    .put("is_concern", concern(me, u) == 1 ? 1 : 0).put("can_say_hi", wroteTo(me, u) ? 0 : 1)
                    .put("distance", m < 1000 ? Math.round(m) + "m" : String.format(Locale.US, "%.1fkm", m / 1000)));
        }
        return out;
    }

    void fillDefaults(JSONObject u) throws JSONException {
        JSONObject defaults = new JSONObject(DEFAULTS);
        for (String key : names(defaults)) if (!u.has(key)) u.put(key, defaults.get(key));
        for (String key : EXT_KEYS) if (!u.getJSONObject("ext").has(key)) u.getJSONObject("ext").put(key, "");
        if (!u.has("username")) u.put("username", "u" + id(u));
    }

    void addPhoto(JSONObject u, String url, String status) throws JSONException {
        u.getJSONArray("photos").put(o("id", String.valueOf(nextPhotoId++), "path", url, "thumb", url, "status", status));
    }

    /** Photos with status "3" (reviewed). */
    static int approvedPhotos(JSONObject u) throws JSONException {
        return where(objs(u.getJSONArray("photos")), "status", "3").size();
    }

    /** A profile is complete once it has a place (a province, a city or not) and a height (what the completion screen sends). */
    static boolean complete(JSONObject u) throws JSONException {
        return !u.getString("province").isEmpty() && !u.getString("height").isEmpty();
    }

    static boolean vip(JSONObject u) {
        return !u.optString("vip", "0").isEmpty() && !"0".equals(u.optString("vip", "0"));
    }

    /** 2 for oneself, 1 when me follows u, else 0. */
    int concern(JSONObject me, JSONObject u) {
        return me == u ? 2 : where(follows, "from", id(me), "to", id(u)).isEmpty() ? 0 : 1;
    }

    /** The name of a 1-based option code of R.string.config, or "" when unset. */
    String option(String name, String code) throws JSONException {
        JSONArray names = seed.getJSONObject("options").getJSONArray(name);
        int i = (int) parse(code);
        return i >= 1 && i <= names.length() ? names.getString(i - 1) : "";
    }

    /** "a|b" shown as "a-b岁", "a|" as "a岁以上", "|b" as "b岁以下", "|" as "不限". */
    static String range(String value, String unit) {
        String[] parts = (value + " ").split("\\|");
        String lo = parts[0].trim();
        String hi = parts.length > 1 ? parts[1].trim() : "";
        return lo.isEmpty() && hi.isEmpty() ? "不限" : hi.isEmpty() ? lo + unit + "以上" : lo.isEmpty() ? hi + unit + "以下" : lo + "-" + hi + unit;
    }

    /** The *_show flag: 0 public, 1 for VIP viewers, 2 secret. */
    static String contact(JSONObject u, String key, boolean vipViewer) throws JSONException {
        String show = u.getString(key + "_show");
        if (u.getString(key).isEmpty()) return "未填写";
        return "2".equals(show) ? "保密" : "1".equals(show) && !vipViewer ? "开通VIP可见" : u.getString(key);
    }

    JSONObject dateOf(int uid) {
        return first(where(dates, "uid", uid));
    }

    /** show_invite 0 for one's own date and dates already accepted. */
    JSONObject dateJson(JSONObject d, JSONObject me) throws JSONException {
        JSONObject u = users.get(d.getInt("uid"));
        JSONArray invitees = new JSONArray();
        for (int uid : ints(d.getJSONArray("invitees"))) invitees.put(o("head_image", users.get(uid).getString("head_image")));
        boolean closed = me == u || ints(d.getJSONArray("invitees")).contains(id(me));
        return new JSONObject(u, new String[]{"id", "nickname", "head_image", "sex", "age"})
                .put("did", d.getString("did")).put("title", d.getString("title")).put("date", d.getString("date"))
                .put("place", d.getString("place")).put("content", d.getString("content"))
                .put("show_invite", closed ? 0 : 1).put("invitee", invitees);
    }

    JSONObject accepted(int uid, int owner) {
        return first(where(accepts, "uid", uid, "owner", owner));
    }

    JSONObject video(int vid) {
        return first(where(videos, "vid", vid));
    }

    void addMessage(int from, int to, String content, int contentType, String kind) throws JSONException {
        messages.add(o("from", from, "to", to, "content", content, "content_type", contentType, "kind", kind, "time", now()));
    }

    synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    synchronized JSONArray messagesFrom(int uid) {
        return new JSONArray(where(messages, "from", uid));
    }

    /** Whether me has sent u a message of its own (not a scripted line). */
    boolean wroteTo(JSONObject me, JSONObject u) {
        return where(messages, "from", id(me), "to", id(u)).size() > lines(me, u);
    }

    /** The number of scripted lines from sent to. */
    int lines(JSONObject from, JSONObject to) {
        return where(messages, "from", id(from), "to", id(to), "kind", "robot").size();
    }

    /** The records whose keys hold the given values (compared as text), in list order. */
    static List<JSONObject> where(List<JSONObject> list, Object... keyValues) {
        List<JSONObject> out = new ArrayList<>();
        outer:
        for (JSONObject o : list) {
            for (int i = 0; i < keyValues.length; i += 2) {
                if (!String.valueOf(keyValues[i + 1]).equals(o.optString((String) keyValues[i]))) continue outer;
            }
            out.add(o);
        }
        return out;
    }

    static JSONObject first(List<JSONObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** The users named by key in records, newest record first, each once. */
    List<JSONObject> people(List<JSONObject> records, String key) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            JSONObject u = users.get(records.get(i).optInt(key));
            if (!list.contains(u)) list.add(u);
        }
        return list;
    }

    /** The newest time among records, 0 for none. */
    static int latest(List<JSONObject> records) {
        int latest = 0;
        for (JSONObject o : records) latest = Math.max(latest, o.optInt("time"));
        return latest;
    }

    static <T> List<T> page(List<T> list, int index, int size) {
        int from = Math.max(index, 0) * size;
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(from + size, list.size()));
    }

    /** {longitude, latitude}: the user's seeded point, else where the caller's ip is. */
    double[] point(JSONObject u, StubServer.Req r) {
        try {
            return u != null && u.has("x") ? xy(u) : xy(ipPlace(r == null ? "" : r.ip));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static double[] xy(JSONObject o) throws JSONException {
        return new double[]{parse(o.getString("x")), parse(o.getString("y"))};
    }

    static double metres(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Registers a seeded image, drawn as a solid colour when first fetched, and returns its URL. */
    String image(String name, int colour) {
        images.put(name, colour);
        return "http://" + host + "/img/" + name;
    }

    String store(byte[] bytes, String prefix) {
        String name = prefix + "_" + (images.size() + 1) + (bytes.length > 1 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
        images.put(name, bytes);
        return "http://" + host + "/img/" + name;
    }

    byte[] imageBytes(String name) throws IOException {
        // Seeded pictures are not real photos: each is drawn on first fetch as a 160x160 PNG of
        // one colour and kept for later fetches.
        if (images.get(name) instanceof Integer) images.put(name, png((Integer) images.get(name), 160, 160));
        return (byte[]) images.get(name);
    }

    static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int colour(JSONObject o) throws JSONException {
        return Integer.parseInt(o.getString("color").substring(1), 16);
    }

    /** rgb moved step fifths of the way to white. */
    static int lighter(int rgb, int step) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = (rgb >> shift) & 0xff;
            out |= (c + (255 - c) * step / 5) << shift;
        }
        return out;
    }

    synchronized JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    static String ext(JSONObject u, String key) throws JSONException {
        return u.getJSONObject("ext").getString(key);
    }

    static int id(JSONObject u) {
        return u == null ? 0 : u.optInt("id");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static List<JSONObject> objs(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    static List<Integer> ints(JSONArray a) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getInt(i));
        return list;
    }

    static List<String> names(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }


    static JSONObject o(Object... keyValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        return json;
    }

    static JSONObject ok(JSONObject data) throws JSONException {
        return o("code", 200, "desc", "成功", "data", data);
    }

    /** code 200, data {result, msg}. */
    static JSONObject res(int result, Object msg) throws JSONException {
        return ok(o("result", result, "msg", msg));
    }

    /** code 200 with a failed result; desc and data.msg carry the reason. */
    static JSONObject fail(int result, String desc) throws JSONException {
        return o("code", 200, "desc", desc, "data", o("result", result, "msg", desc));
    }

    static JSONObject err(int code, String desc) throws JSONException {
        return o("code", code, "desc", desc, "data", new JSONObject());
    }
}
