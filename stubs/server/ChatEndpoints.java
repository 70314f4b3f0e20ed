/*
 * Stand-in for the app's server: the endpoints the chat library (ERequestHelper, with the URLs FQApplication sets)
 * calls, each doing its work on the seed data (stubs/server/data.json) that AppServer holds. The caller is the user
 * named by the userCode field that OKHttpUtils adds to every request once someone is signed in. The app's work groups
 * ("works") are its chat groups (conversation id = benchCode); their chat-only state (admins, mutes, group nicknames,
 * all-mute, image, tag, place) lives in "chatGroups". What the server would tell the IM side is recorded in
 * "imMessages".
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.AppServer.fail;
import static server.AppServer.ok;

final class ChatEndpoints {

    private static final String E = "mobile/easemob/";
    private static final String G = E + "chat/group/";
    private static final int PAGE_SIZE = 20;
    /** Members shown in a group's details grid (more are listed by showGroupUsers). */
    private static final int DETAILS_MEMBERS = 20;
    /** Radius of showRoundGroup, in km. */
    private static final double ROUND_KM = 10;

    private static final int ROLE_NONE = -1, ROLE_MEMBER = 0, ROLE_ADMIN = 1, ROLE_OWNER = 2;

    private ChatEndpoints() {
    }

    static void register(final AppServer s) {
        // ---- chat targets, users ----
        s.add("chat/user/showTargets", p -> {
            if (me(p) == null) return fail("请先登录！");
            JSONObject inGroup = s.find("works", "benchCode", p.get("conversationId"));
            JSONArray targets = new JSONArray();
            for (String code : indexed(p, "code")) {
                JSONObject work = s.find("works", "benchCode", code);
                JSONObject user = s.find("users", "userCode", code);
                if (work != null) targets.add(groupTarget(s, work, me(p)));
                else if (user != null) targets.add(userTarget(s, user, me(p), inGroup));
            }
            return ok("", targets);
        });
        s.add(E + "user/showUserInfo", p -> {
            JSONObject user = s.find("users", "userCode", p.get("targetUserCode"));
            return user == null ? fail("用户不存在！") : ok("", user(s, me(p), user));
        });
        // 替换 AppEndpoints 的同名上传：聊天库读 filePath（相对 mainUrl 的路径）
        s.add(E + "file/uploadFile", p -> {
            for (Object value : p.values()) {
                if (value instanceof File) {
                    File file = (File) value;
                    JSONObject answer = new JSONObject();
                    answer.put("filePath", "files/" + file.getName());
                    answer.put("url", s.getUrl() + "files/" + file.getName());
                    answer.put("fileName", file.getName().substring(file.getName().indexOf('_') + 1));
                    answer.put("fileSize", file.length());
                    return ok("上传成功！", answer);
                }
            }
            return fail("没有收到文件！");
        });

        // ---- contacts and friend requests ----
        s.add(E + "contact/showContact", p -> {
            String me = me(p);
            if (me == null) return fail("请先登录！");
            JSONObject work = s.find("works", "benchCode", str(p, "cgroupCode"));
            if (str(p, "cgroupCode") != null && work == null) return fail("群组不存在！");
            boolean justContact = Boolean.parseBoolean(str(p, "justContact"));
            String key = str(p, "searchKey");
            JSONArray list = new JSONArray();
            for (Object row : s.table("users")) {
                JSONObject user = (JSONObject) row;
                String code = user.getString("userCode");
                JSONObject friend = friendRow(s, me, code);
                if (code.equals(me) || justContact && friend == null) continue;
                // 选人加入群组时只列出还不在群里的人
                if (work != null && work.getJSONArray("members").contains(code)) continue;
                JSONObject contact = friend != null ? contact(s, friend) : newContact(s, me, user);
                if (key != null && !key.isEmpty() && !contains(key, contact.getString("markName"), user.getString("userNickName"), code)) continue;
                list.add(contact);
            }
            list.sort((a, b) -> ((JSONObject) a).getString("markNameLetter").compareTo(((JSONObject) b).getString("markNameLetter")));
            return ok("", page(list, num(p, "page", 1)));
        });
        s.add(E + "contact/checkContact", p -> {
            JSONArray list = new JSONArray();
            for (Object row : s.table("contacts")) {
                JSONObject contact = (JSONObject) row;
                if (contact.getBooleanValue("requested")
                        && (contact.getString("pUserCode").equals(me(p)) || contact.getString("sUserCode").equals(me(p)))) {
                    list.add(0, contact(s, contact));
                }
            }
            return ok("", list);
        });
        s.add("chat/contact/countUnread", p -> {
            int count = 0;
            for (Object row : s.table("contacts")) {
                JSONObject contact = (JSONObject) row;
                if (contact.getBooleanValue("requested") && contact.getIntValue("contactState") == 0
                        && contact.getString("sUserCode").equals(me(p))) count++;
            }
            JSONObject answer = new JSONObject();
            answer.put("W0", count);
            return ok("", answer);
        });
        s.add(E + "contact/addContact", p -> {
            String me = str(p, "pUserCode") != null ? str(p, "pUserCode") : me(p);
            JSONObject target = s.find("users", "userCode", p.get("sUserCode"));
            if (me == null || s.find("users", "userCode", me) == null) return fail("请先登录！");
            if (target == null) return fail("用户不存在！");
            if (target.getString("userCode").equals(me)) return fail("不能添加自己为好友！");
            if (friendRow(s, me, target.getString("userCode")) != null) return fail("对方已经是您的好友！");
            JSONObject request = contactRow(s, me, target.getString("userCode"));
            request.put("requested", true);
            request.put("markName", str(p, "markName"));
            request.put("checkMessage", str(p, "checkMessage"));
            request.put("contactDateTime", now());
            if (num(p, "contactState", 0) == 1) {
                befriend(s, request, target.getString("userCode"), me, null);
                return ok("添加好友成功！", contact(s, request));
            }
            request.put("contactState", 0);
            return ok("好友请求已发送，请等待对方验证！", contact(s, request));
        });
        s.add(E + "contact/agreeContact", p -> {
            JSONObject request = s.find("contacts", "contactId", p.get("contactId"));
            if (request == null || !request.getString("sUserCode").equals(me(p))) return fail("好友请求不存在！");
            if (request.getIntValue("contactState") == 1) return fail("已经是好友了！");
            befriend(s, request, me(p), request.getString("pUserCode"), str(p, "markName"));
            return ok("已添加为好友！", null);
        });
        s.add(E + "contact/missContact", p -> {
            JSONObject request = s.find("contacts", "contactId", p.get("contactId"));
            if (request == null || !request.getString("sUserCode").equals(me(p))) return fail("好友请求不存在！");
            if (request.getIntValue("contactState") != 0) return fail("该请求已处理！");
            request.put("contactState", 2);
            return ok("已忽略该请求！", null);
        });
        s.add(E + "contact/setContactState", p -> {
            String me = me(p);
            JSONObject contact = s.find("contacts", "contactId", p.get("contactId"));
            if (contact == null || !contact.getString("pUserCode").equals(me)) {
                // 没有联系人记录：设置备注即加为好友
                JSONObject target = s.find("users", "userCode", p.get("targetUserCode"));
                if (me == null || target == null || target.getString("userCode").equals(me)) return fail("联系人不存在！");
                contact = contactRow(s, me, target.getString("userCode"));
                contact.put("contactState", 1);
                contact.put("contactDateTime", now());
            }
            if (p.containsKey("markName")) contact.put("markName", str(p, "markName"));
            if (p.containsKey("contactState")) contact.put("contactState", num(p, "contactState", 0));
            return ok("设置成功！", contact(s, contact));
        });
        s.add(E + "contact/deleteContact", p -> {
            String me = me(p), target = str(p, "targetUserCode");
            if (friendRow(s, me, target) == null) return fail("对方不是您的好友！");
            s.table("contacts").removeIf(row -> {
                JSONObject c = (JSONObject) row;
                return c.getString("pUserCode").equals(me) && c.getString("sUserCode").equals(target)
                        || c.getString("pUserCode").equals(target) && c.getString("sUserCode").equals(me);
            });
            return ok("删除成功！", null);
        });

        // ---- chat groups ----
        s.add(G + "addGroup", p -> {
            String me = me(p);
            if (me == null) return fail("请先登录！");
            if (str(p, "cgroupName") == null || str(p, "cgroupName").isEmpty()) return fail("请输入群名称！");
            int number = 0;
            for (Object row : s.table("works")) {
                number = Math.max(number, Integer.parseInt("0" + ((JSONObject) row).getString("benchCode").replaceAll("\\D", "")));
            }
            JSONObject work = new JSONObject();
            work.put("benchId", nextId(s, "works", "benchId"));
            work.put("benchCode", String.format(Locale.ROOT, "W%03d", number + 1));
            work.put("benchName", str(p, "cgroupName"));
            work.put("benchHeadImg", "");
            work.put("benchInfo", str(p, "cgroupDetails") == null ? "" : str(p, "cgroupDetails"));
            work.put("benchArea", str(p, "cgroupAddress") == null ? "" : str(p, "cgroupAddress"));
            work.put("benchProvince", "");
            work.put("benchCity", "");
            work.put("benchDateTime", now());
            work.put("userCode", me);
            JSONArray members = new JSONArray();
            members.add(me);
            for (String code : indexed(p, "cgroupMembers")) {
                if (s.find("users", "userCode", code) != null && !members.contains(code)) members.add(code);
            }
            work.put("members", members);
            s.table("works").add(work);
            JSONObject chat = chat(s, work.getString("benchCode"));
            chat.put("cgroupTag", str(p, "cgroupTag") == null ? "" : str(p, "cgroupTag"));
            if (p.get("cgroupImage") instanceof File) setImage(s, work, chat, (File) p.get("cgroupImage"));
            if (p.containsKey("cgroupLatitude")) {
                chat.put("cgroupLatitude", Double.parseDouble(str(p, "cgroupLatitude")));
                chat.put("cgroupLongitude", Double.parseDouble(str(p, "cgroupLongitude")));
                chat.put("cgroupAddress", str(p, "cgroupAddress"));
            }
            return ok("群组创建成功！", group(s, work, me, false));
        });
        s.add(G + "showAllGroup", p -> {
            String me = me(p), tag = str(p, "groupTag");
            JSONArray owned = new JSONArray(), joined = new JSONArray();
            for (Object row : s.table("works")) {
                JSONObject work = (JSONObject) row;
                if (!work.getJSONArray("members").contains(me)) continue;
                if (tag != null && !tag.isEmpty() && !tag.equals(chat(s, work.getString("benchCode")).getString("cgroupTag"))) continue;
                (me.equals(work.getString("userCode")) ? owned : joined).add(group(s, work, me, false));
            }
            owned.addAll(joined);
            return ok("", owned);
        });
        s.add(G + "showRoundGroup", p -> {
            double lat, lng;
            try {
                lat = Double.parseDouble(str(p, "latitude"));
                lng = Double.parseDouble(str(p, "longitude"));
            } catch (RuntimeException e) {
                return fail("没有获得您的位置！");
            }
            List<JSONObject> groups = new ArrayList<>();
            for (Object row : s.table("works")) {
                JSONObject work = (JSONObject) row;
                JSONObject chat = chat(s, work.getString("benchCode"));
                if (!chat.containsKey("cgroupLatitude")) continue;
                double km = distanceKm(lat, lng, chat.getDoubleValue("cgroupLatitude"), chat.getDoubleValue("cgroupLongitude"));
                if (km > ROUND_KM) continue;
                JSONObject group = group(s, work, me(p), false);
                group.put("distance", km);
                groups.add(group);
            }
            groups.sort((a, b) -> Double.compare(a.getDoubleValue("distance"), b.getDoubleValue("distance")));
            for (JSONObject group : groups) group.remove("distance");
            return ok("", groups);
        });
        s.add(G + "showGroupDetails", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            return work == null ? fail("群组不存在！") : ok("", group(s, work, me(p), true));
        });
        s.add(G + "countGroupUser", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("groupCode"));
            return work == null ? fail("群组不存在！") : ok("", work.getJSONArray("members").size());
        });
        s.add(G + "showGroupUsers", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            String key = str(p, "searchKey");
            JSONArray users = new JSONArray();
            for (String code : memberCodes(s, work)) {
                JSONObject member = member(s, work, me(p), code);
                JSONObject user = s.find("users", "userCode", code);
                if (key != null && !key.isEmpty() && !contains(key, member.getString("userGNickName"), member.getString("markName"),
                        user.getString("userNickName"), code)) continue;
                users.add(member);
            }
            return ok("", page(users, num(p, "page", 1)));
        });
        s.add(G + "showAdminUser", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            JSONArray users = new JSONArray();
            for (String code : memberCodes(s, work)) {
                if (role(s, work, code) >= ROLE_ADMIN) users.add(member(s, work, me(p), code));
            }
            return ok("", users);
        });
        s.add(G + "showMuteUser", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            JSONArray users = new JSONArray();
            for (Object code : chat(s, work.getString("benchCode")).getJSONArray("mutes")) {
                users.add(member(s, work, me(p), (String) code));
            }
            return ok("", users);
        });
        s.add(G + "addGroupUser", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            if (role(s, work, me(p)) == ROLE_NONE) return fail("您不是本群成员！");
            JSONArray members = work.getJSONArray("members");
            int added = 0;
            for (String code : indexed(p, "cgroupMembers")) {
                if (s.find("users", "userCode", code) != null && !members.contains(code)) {
                    members.add(code);
                    added++;
                }
            }
            return added == 0 ? fail("所选用户已在群中！") : ok("已添加" + added + "位成员！", null);
        });
        s.add(G + "removeGroupUser", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            String me = me(p);
            int myRole = role(s, work, me);
            List<String> codes = indexed(p, "cgroupMembers");
            if (codes.isEmpty()) return fail("请选择成员！");
            for (String code : codes) {
                int role = role(s, work, code);
                if (role == ROLE_NONE) return fail("该用户不是本群成员！");
                if (role == ROLE_OWNER) return fail(code.equals(me) ? "群主不能退出本群，请解散本群！" : "不能移除群主！");
                if (!code.equals(me) && myRole <= role) return fail("您没有权限移除该成员！");
            }
            for (String code : codes) leave(s, work, code);
            return ok(codes.size() == 1 && codes.get(0).equals(me) ? "已退出本群！" : "移除成功！", null);
        });
        s.add(G + "updateGroup", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            if (role(s, work, me(p)) < ROLE_ADMIN) return fail("只有群主和管理员可以修改群组！");
            JSONObject chat = chat(s, work.getString("benchCode"));
            if (str(p, "cgroupName") != null) work.put("benchName", str(p, "cgroupName"));
            if (str(p, "cgroupDetails") != null) work.put("benchInfo", str(p, "cgroupDetails"));
            if (p.get("cgroupImage") instanceof File) setImage(s, work, chat, (File) p.get("cgroupImage"));
            if (p.containsKey("cgroupState")) chat.put("cgroupState", num(p, "cgroupState", 0));
            return ok("修改成功！", null);
        });
        s.add(G + "addAnim", p -> changeList(s, p, "admins", true));
        s.add(G + "removeAnim", p -> changeList(s, p, "admins", false));
        s.add(G + "addMute", p -> changeList(s, p, "mutes", true));
        s.add(G + "removeMute", p -> changeList(s, p, "mutes", false));
        s.add(G + "deleteGroup", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            if (role(s, work, me(p)) != ROLE_OWNER) return fail("只有群主可以解散本群！");
            s.table("works").remove(work);
            s.table("chatGroups").remove(chat(s, work.getString("benchCode")));
            return ok("解散成功！", null);
        });
        s.add(G + "updateGNickName", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return fail("群组不存在！");
            if (role(s, work, me(p)) == ROLE_NONE) return fail("您不是本群成员！");
            JSONObject nickNames = chat(s, work.getString("benchCode")).getJSONObject("nickNames");
            String nick = str(p, "userGNickName");
            if (nick == null || nick.trim().isEmpty()) nickNames.remove(me(p));
            else nickNames.put(me(p), nick.trim());
            return ok("修改成功！", null);
        });
        s.add("chat/group/checkMute", p -> {
            JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
            if (work == null) return ok("", false); // 单聊
            String me = me(p);
            JSONObject chat = chat(s, work.getString("benchCode"));
            int role = role(s, work, me);
            if (role == ROLE_NONE) return ok("您已不是本群成员，无法发送消息", true);
            if (chat.getJSONArray("mutes").contains(me)) return ok("您已被禁言", true);
            if (chat.getIntValue("cgroupState") == 1 && role < ROLE_ADMIN) return ok("全员禁言中", true);
            return ok("", false);
        });

        // ---- messages the server passes to the IM side ----
        s.add(E + "message/sendMessage", p -> imMessage(s, p, "sendMessage", str(p, "conversationId"), json(str(p, "messageData"))));
        s.add(E + "message/sendAdminMessage", p -> imMessage(s, p, "sendAdminMessage", str(p, "conversationId"), json(str(p, "messageData"))));
        s.add(E + "message/sendGroupRemoveUser", p -> {
            if (s.find("works", "benchCode", p.get("groupCode")) == null) return fail("群组不存在！");
            return imMessage(s, p, "sendGroupRemoveUser", str(p, "groupCode"), json(str(p, "removeUserCode")));
        });

        // ---- collections ----
        s.add("chat/collection/add", p -> {
            if (me(p) == null) return fail("请先登录！");
            if (str(p, "collectionData") == null) return fail("没有可收藏的内容！");
            JSONObject collection = new JSONObject();
            collection.put("collectionId", nextId(s, "collections", "collectionId"));
            collection.put("userCode", me(p));
            collection.put("targetUserCode", str(p, "targetUserCode"));
            collection.put("collectionData", str(p, "collectionData"));
            collection.put("collectionDateTime", now());
            s.table("collections").add(collection);
            return ok("收藏成功！", collectionOut(collection));
        });
        s.add("chat/collection/list", p -> {
            JSONArray list = new JSONArray();
            for (Object row : s.table("collections")) {
                JSONObject collection = (JSONObject) row;
                if (collection.getString("userCode").equals(me(p))) list.add(0, collectionOut(collection));
            }
            return ok("", page(list, num(p, "page", 1)));
        });
        s.add("chat/collection/delete", p -> {
            List<String> ids = indexed(p, "collectionId");
            int removed = 0;
            for (String id : ids) {
                JSONObject collection = s.find("collections", "collectionId", id);
                if (collection != null && collection.getString("userCode").equals(me(p))) {
                    s.table("collections").remove(collection);
                    removed++;
                }
            }
            return removed == 0 ? fail("收藏不存在！") : ok("删除成功！", null);
        });

        // ---- blacklist ----
        s.add("mobile/blacklist/addFinalBlackList", p -> {
            String me = me(p);
            JSONObject target = s.find("users", "userCode", p.get("targetUserCode"));
            if (me == null) return fail("请先登录！");
            if (target == null) return fail("用户不存在！");
            if (target.getString("userCode").equals(me)) return fail("不能把自己加入黑名单！");
            JSONObject black = blackRow(s, me, target.getString("userCode"));
            if (black != null) return ok("对方已在黑名单中！", blackOut(s, me, black));
            black = new JSONObject();
            black.put("blackId", nextId(s, "blacks", "blackId"));
            black.put("userCode", me);
            black.put("targetUserCode", target.getString("userCode"));
            black.put("blackDateTime", now());
            s.table("blacks").add(black);
            return ok("已加入黑名单！", blackOut(s, me, black));
        });
        s.add("mobile/blacklist/deleteFinalBlackList", p -> {
            JSONObject black = s.find("blacks", "blackId", p.get("blackId"));
            if (black == null || !black.getString("userCode").equals(me(p))) return fail("黑名单记录不存在！");
            s.table("blacks").remove(black);
            return ok("移出成功！", null);
        });
        s.add("mobile/blacklist/removeBlack", p -> {
            JSONObject black = blackRow(s, me(p), str(p, "targetUserCode"));
            if (black == null) return fail("对方不在黑名单中！");
            s.table("blacks").remove(black);
            return ok("移出成功！", null);
        });
        s.add("mobile/blacklist/showBlack", p -> {
            JSONArray list = new JSONArray();
            for (Object row : s.table("blacks")) {
                JSONObject black = (JSONObject) row;
                if (black.getString("userCode").equals(me(p))) list.add(0, blackOut(s, me(p), black));
            }
            return ok("", page(list, num(p, "page", 1)));
        });

        // ---- red packets and transfers: state (data) and its label (msg) ----
        s.add("chat/red/check", p -> {
            JSONObject red = s.find("reds", "redId", p.get("redId"));
            if (red == null) return fail("红包不存在！");
            if (red.getJSONArray("takes").contains(me(p))) return ok("已领取", 1);
            if (red.getJSONArray("takes").size() >= red.getIntValue("redCount")) return ok("已被领完", 2);
            return ok("待领取", 0);
        });
        s.add("mobile/link/forward/checkForwardState", p -> {
            JSONObject forward = s.find("forwards", "forwardId", p.get("forwardId"));
            if (forward == null) return fail("转账不存在！");
            int state = forward.getIntValue("forwardState");
            return ok(state == 0 ? "待收款" : state == 1 ? "已收款" : "已退还", state);
        });
    }

    // ---- params ----

    private static String me(Map<String, Object> p) {
        return str(p, "userCode");
    }

    private static String str(Map<String, Object> p, String key) {
        Object value = p.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static int num(Map<String, Object> p, String key, int def) {
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Values of key[0], key[1], … in order. */
    private static List<String> indexed(Map<String, Object> p, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; p.containsKey(key + "[" + i + "]"); i++) values.add(str(p, key + "[" + i + "]"));
        return values;
    }

    /** A JSON text as its fastjson value; other text as it is. */
    private static Object json(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    // ---- small shared helpers ----

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static int nextId(AppServer s, String table, String field) {
        int max = 0;
        for (Object row : s.table(table)) max = Math.max(max, ((JSONObject) row).getIntValue(field));
        return max + 1;
    }

    /** Page (from 1) of PAGE_SIZE items; past the end: empty. */
    private static JSONArray page(JSONArray list, int page) {
        int from = Math.min((Math.max(page, 1) - 1) * PAGE_SIZE, list.size());
        return new JSONArray(new ArrayList<>(list.subList(from, Math.min(from + PAGE_SIZE, list.size()))));
    }

    private static boolean contains(String key, String... texts) {
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** Full URL of a path stored relative to the server root ("" stays ""). */
    private static String url(AppServer s, String path) {
        if (path == null) return "";
        return path.isEmpty() || path.startsWith("http://") || path.startsWith("https://") ? path : s.getUrl() + path;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject imMessage(AppServer s, Map<String, Object> p, String type, String conversationId, Object data) {
        if (me(p) == null) return fail("请先登录！");
        if (conversationId == null || s.find("works", "benchCode", conversationId) == null && s.find("users", "userCode", conversationId) == null) {
            return fail("会话不存在！");
        }
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("conversationId", conversationId);
        message.put("from", me(p));
        message.put("data", data);
        message.put("dateTime", now());
        s.table("imMessages").add(message);
        return ok("发送成功！", null);
    }

    // ---- users and contacts ----

    /** The caller's friend record for another user (contactState 1), or null. */
    private static JSONObject friendRow(AppServer s, String me, String other) {
        JSONObject row = findContact(s, me, other);
        return row != null && row.getIntValue("contactState") == 1 ? row : null;
    }

    private static JSONObject findContact(AppServer s, String owner, String other) {
        for (Object row : s.table("contacts")) {
            JSONObject contact = (JSONObject) row;
            if (contact.getString("pUserCode").equals(owner) && contact.getString("sUserCode").equals(other)) return contact;
        }
        return null;
    }

    /** The owner's record for another user, made when missing. */
    private static JSONObject contactRow(AppServer s, String owner, String other) {
        JSONObject contact = findContact(s, owner, other);
        if (contact == null) {
            contact = new JSONObject();
            contact.put("contactId", nextId(s, "contacts", "contactId"));
            contact.put("pUserCode", owner);
            contact.put("sUserCode", other);
            contact.put("contactState", 0);
            s.table("contacts").add(contact);
        }
        return contact;
    }

    /** Makes a request accepted: both users get a friend record (the accepting side with its own mark name). */
    private static void befriend(AppServer s, JSONObject request, String accepter, String requester, String markName) {
        request.put("contactState", 1);
        JSONObject back = contactRow(s, accepter, requester);
        back.put("contactState", 1);
        back.put("contactDateTime", now());
        if (markName != null) back.put("markName", markName);
    }

    private static JSONObject brief(AppServer s, String userCode) {
        JSONObject user = s.find("users", "userCode", userCode);
        JSONObject out = new JSONObject();
        out.put("userCode", userCode);
        if (user != null) {
            out.put("userNickName", user.getString("userNickName"));
            out.put("userHeadImg", user.getString("userHeadImg"));
        }
        return out;
    }

    /** A contact record as EContactEntity: pUser = its owner, sUser = the other user. */
    private static JSONObject contact(AppServer s, JSONObject row) {
        JSONObject out = new JSONObject();
        out.put("contactId", row.getIntValue("contactId"));
        out.put("pUser", brief(s, row.getString("pUserCode")));
        out.put("sUser", brief(s, row.getString("sUserCode")));
        out.put("pUserId", userId(s, row.getString("pUserCode")));
        out.put("sUserId", userId(s, row.getString("sUserCode")));
        out.put("groupId", 0);
        out.put("markName", row.getString("markName"));
        out.put("markNameLetter", letter(row.getString("markName"), s.find("users", "userCode", row.getString("sUserCode"))));
        out.put("checkMessage", row.getString("checkMessage"));
        out.put("contactState", row.getIntValue("contactState"));
        out.put("contactDateTime", row.getString("contactDateTime"));
        return out;
    }

    /** Someone the caller can chat with but has no friend record for (contactId 0). */
    private static JSONObject newContact(AppServer s, String me, JSONObject user) {
        JSONObject out = new JSONObject();
        out.put("contactId", 0);
        out.put("pUser", brief(s, me));
        out.put("sUser", brief(s, user.getString("userCode")));
        out.put("pUserId", userId(s, me));
        out.put("sUserId", user.getIntValue("userId"));
        out.put("markNameLetter", letter(null, user));
        return out;
    }

    private static int userId(AppServer s, String userCode) {
        JSONObject user = s.find("users", "userCode", userCode);
        return user == null ? 0 : user.getIntValue("userId");
    }

    /** Pinyin initials for the letter index: a Latin mark name itself, else the user's nickNameLetter. */
    private static String letter(String markName, JSONObject user) {
        if (markName != null && !markName.isEmpty() && markName.charAt(0) < 128 && Character.isLetter(markName.charAt(0))) {
            return markName.toLowerCase(Locale.ROOT);
        }
        return user == null || user.getString("nickNameLetter") == null ? "" : user.getString("nickNameLetter");
    }

    /** A user as EUserEntity seen by the caller: with the caller's mark name and friend record when friends. */
    private static JSONObject user(AppServer s, String me, JSONObject user) {
        JSONObject out = brief(s, user.getString("userCode"));
        JSONObject friend = me == null ? null : friendRow(s, me, user.getString("userCode"));
        if (friend != null) {
            if (friend.getString("markName") != null && !friend.getString("markName").isEmpty()) out.put("markName", friend.getString("markName"));
            out.put("contact", contact(s, friend));
        }
        return out;
    }

    private static JSONObject userTarget(AppServer s, JSONObject user, String me, JSONObject inGroup) {
        JSONObject seen = user(s, me, user);
        JSONObject target = new JSONObject();
        target.put("code", user.getString("userCode"));
        String name = seen.getString("markName");
        target.put("type", 0);
        target.put("group", false);
        target.put("countUser", 0);
        target.put("headImgUrl", url(s, user.getString("userHeadImg")));
        target.put("server", user.getBooleanValue("server"));
        if (inGroup != null) {
            JSONObject chat = chat(s, inGroup.getString("benchCode"));
            int role = role(s, inGroup, user.getString("userCode"));
            if (name == null) name = chat.getJSONObject("nickNames").getString(user.getString("userCode"));
            target.put("owner", role == ROLE_OWNER);
            target.put("manager", role == ROLE_ADMIN);
            target.put("mute", muted(chat, role, user.getString("userCode")));
            target.put("removed", role == ROLE_NONE);
        }
        target.put("name", name != null ? name : user.getString("userNickName"));
        return target;
    }

    private static JSONObject blackRow(AppServer s, String me, String target) {
        for (Object row : s.table("blacks")) {
            JSONObject black = (JSONObject) row;
            if (black.getString("userCode").equals(me) && black.getString("targetUserCode").equals(target)) return black;
        }
        return null;
    }

    private static JSONObject blackOut(AppServer s, String me, JSONObject black) {
        JSONObject out = new JSONObject();
        out.put("blackId", black.getIntValue("blackId"));
        JSONObject target = s.find("users", "userCode", black.getString("targetUserCode"));
        out.put("targetUser", target != null ? user(s, me, target) : brief(s, black.getString("targetUserCode")));
        return out;
    }

    private static JSONObject collectionOut(JSONObject collection) {
        JSONObject out = new JSONObject();
        out.put("collectionId", collection.getIntValue("collectionId"));
        out.put("targetUserCode", collection.getString("targetUserCode"));
        out.put("collectionData", collection.getString("collectionData"));
        out.put("collectionDateTime", collection.getString("collectionDateTime"));
        return out;
    }

    // ---- chat groups ----

    /** The chat-only state of a work group, made with defaults when missing. */
    private static JSONObject chat(AppServer s, String cgroupCode) {
        JSONObject chat = s.find("chatGroups", "cgroupCode", cgroupCode);
        if (chat == null) {
            chat = new JSONObject();
            chat.put("cgroupCode", cgroupCode);
            chat.put("cgroupTag", "");
            chat.put("cgroupImage", "");
            chat.put("cgroupState", 0);
            chat.put("admins", new JSONArray());
            chat.put("mutes", new JSONArray());
            chat.put("nickNames", new JSONObject());
            s.table("chatGroups").add(chat);
        }
        return chat;
    }

    private static int role(AppServer s, JSONObject work, String userCode) {
        if (userCode == null || !work.getJSONArray("members").contains(userCode)) return ROLE_NONE;
        if (userCode.equals(work.getString("userCode"))) return ROLE_OWNER;
        return chat(s, work.getString("benchCode")).getJSONArray("admins").contains(userCode) ? ROLE_ADMIN : ROLE_MEMBER;
    }

    private static boolean muted(JSONObject chat, int role, String userCode) {
        return role != ROLE_NONE && (chat.getJSONArray("mutes").contains(userCode) || chat.getIntValue("cgroupState") == 1 && role < ROLE_ADMIN);
    }

    /** Members in list order: owner, admins, then the rest as they joined. */
    private static List<String> memberCodes(AppServer s, JSONObject work) {
        List<String> codes = new ArrayList<>();
        for (int wanted = ROLE_OWNER; wanted >= ROLE_MEMBER; wanted--) {
            for (Object code : work.getJSONArray("members")) {
                if (role(s, work, (String) code) == wanted) codes.add((String) code);
            }
        }
        return codes;
    }

    /** A member as EUserEntity (with its group fields) seen by the caller. */
    private static JSONObject member(AppServer s, JSONObject work, String me, String userCode) {
        JSONObject user = s.find("users", "userCode", userCode);
        JSONObject out = user != null ? user(s, me, user) : brief(s, userCode);
        JSONObject chat = chat(s, work.getString("benchCode"));
        int role = role(s, work, userCode);
        out.put("cgroupCode", work.getString("benchCode"));
        out.put("userGRole", Math.max(role, ROLE_MEMBER));
        out.put("userGState", chat.getJSONArray("mutes").contains(userCode) ? 1 : 0);
        out.put("userGNickName", chat.getJSONObject("nickNames").getString(userCode));
        return out;
    }

    /** A group as EChatGroupEntity for the caller; details add the member grid, the caller's own record and counts. */
    private static JSONObject group(AppServer s, JSONObject work, String me, boolean details) {
        JSONObject chat = chat(s, work.getString("benchCode"));
        JSONObject out = brief(s, work.getString("userCode"));   // 群主
        out.put("userId", userId(s, work.getString("userCode")));
        out.put("cgroupId", work.getIntValue("benchId"));
        out.put("cgroupCode", work.getString("benchCode"));
        out.put("cgroupName", work.getString("benchName"));
        out.put("cgroupDetails", work.getString("benchInfo"));
        out.put("cgroupImage", chat.getString("cgroupImage"));
        out.put("cgroupTag", chat.getString("cgroupTag"));
        out.put("cgroupDateTime", work.getString("benchDateTime"));
        out.put("cgroupState", chat.getIntValue("cgroupState"));
        out.put("cgroupCount", work.getJSONArray("members").size());
        out.put("countUser", work.getJSONArray("members").size());
        if (chat.containsKey("cgroupLatitude")) {
            out.put("cgroupLatitude", chat.getDoubleValue("cgroupLatitude"));
            out.put("cgroupLongitude", chat.getDoubleValue("cgroupLongitude"));
            out.put("cgroupAddress", chat.getString("cgroupAddress"));
        }
        int myRole = role(s, work, me);
        out.put("joined", myRole != ROLE_NONE);
        out.put("admin", myRole == ROLE_ADMIN);
        if (details) {
            List<String> codes = memberCodes(s, work);
            JSONArray joinGroup = new JSONArray();
            for (String code : codes.subList(0, Math.min(DETAILS_MEMBERS, codes.size()))) joinGroup.add(member(s, work, me, code));
            out.put("joinGroup", joinGroup);
            if (myRole != ROLE_NONE) out.put("currUser", member(s, work, me, me));
            int admins = 0;
            for (String code : codes) if (role(s, work, code) >= ROLE_ADMIN) admins++;
            out.put("countAdmin", admins);
            out.put("countMute", chat.getJSONArray("mutes").size());
        }
        return out;
    }

    private static JSONObject groupTarget(AppServer s, JSONObject work, String me) {
        JSONObject chat = chat(s, work.getString("benchCode"));
        int role = role(s, work, me);
        JSONObject target = new JSONObject();
        target.put("code", work.getString("benchCode"));
        target.put("name", work.getString("benchName"));
        target.put("headImgUrl", url(s, chat.getString("cgroupImage")));
        target.put("type", 1);
        target.put("group", true);
        target.put("countUser", work.getJSONArray("members").size());
        target.put("owner", role == ROLE_OWNER);
        target.put("manager", role == ROLE_ADMIN);
        target.put("mute", muted(chat, role, me));
        target.put("server", chat.getBooleanValue("server"));
        target.put("removed", role == ROLE_NONE);
        return target;
    }

    private static void setImage(AppServer s, JSONObject work, JSONObject chat, File image) {
        chat.put("cgroupImage", "files/" + image.getName());          // 聊天库按 mainUrl + 路径 显示
        work.put("benchHeadImg", s.getUrl() + "files/" + image.getName()); // 应用的工作组列表直接显示地址
    }

    private static void leave(AppServer s, JSONObject work, String userCode) {
        JSONObject chat = chat(s, work.getString("benchCode"));
        work.getJSONArray("members").remove(userCode);
        chat.getJSONArray("admins").remove(userCode);
        chat.getJSONArray("mutes").remove(userCode);
        chat.getJSONObject("nickNames").remove(userCode);
    }

    /** addAnim/removeAnim (owner only, list "admins") and addMute/removeMute (owner or admin over lower roles, list "mutes"). */
    private static JSONObject changeList(AppServer s, Map<String, Object> p, String list, boolean add) {
        JSONObject work = s.find("works", "benchCode", p.get("cgroupCode"));
        if (work == null) return fail("群组不存在！");
        boolean admins = list.equals("admins");
        int myRole = role(s, work, me(p));
        if (admins ? myRole != ROLE_OWNER : myRole < ROLE_ADMIN) return fail(admins ? "只有群主可以设置管理员！" : "只有群主和管理员可以设置禁言！");
        List<String> codes = indexed(p, "cgroupMembers");
        if (codes.isEmpty()) return fail("请选择成员！");
        JSONArray values = chat(s, work.getString("benchCode")).getJSONArray(list);
        for (String code : codes) {
            int role = role(s, work, code);
            if (role == ROLE_NONE) return fail("该用户不是本群成员！");
            if (add && (admins ? role == ROLE_OWNER : role >= myRole)) return fail(admins ? "群主不能设为管理员！" : "不能禁言该成员！");
            if (!add && !values.contains(code)) return fail(admins ? "该成员不是管理员！" : "该成员未被禁言！");
        }
        for (String code : codes) {
            if (add && !values.contains(code)) values.add(code);
            if (!add) values.remove(code);
        }
        return ok(admins ? (add ? "已设为管理员！" : "已移除管理员！") : (add ? "已禁言！" : "已解除禁言！"), null);
    }
}
