/*
 * Stand-in for the app's server: the endpoints the app's jobs call, each doing its work on the seed data
 * (stubs/server/data.json) that AppServer holds. The caller is the user named by the userId / userCode fields that
 * OKHttpUtils adds to every request once someone is signed in.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;

import static server.AppServer.fail;
import static server.AppServer.ok;

final class AppEndpoints {

    private AppEndpoints() {
    }

    static void register(final AppServer s) {
        s.add("user/login", p -> {
            JSONObject user = s.find("users", "userName", p.get("username"));
            if (user == null) return fail("账号不存在！");
            if (!user.getString("password").equalsIgnoreCase(String.valueOf(p.get("password")))) return fail("密码错误！");
            return ok("登录成功！", publicUser(user));
        });
        s.add("user/info", p -> {
            JSONObject user = s.find("users", "userId", p.get("userId"));
            return user == null ? fail("用户不存在！") : ok("", publicUser(user));
        });
        s.add("work/list", p -> {
            JSONArray works = new JSONArray();
            for (Object row : s.table("works")) {
                JSONObject work = (JSONObject) row;
                JSONArray members = work.getJSONArray("members");
                if (!members.contains(p.get("userCode"))) continue;
                JSONObject item = (JSONObject) work.clone();
                item.remove("members");
                item.put("benchUserCount", members.size());
                item.put("countWait", countWait(s, work.getString("benchCode"), String.valueOf(p.get("userCode"))));
                works.add(item);
            }
            return ok("", works);
        });
        s.add("notice/unread", p -> {
            JSONArray unread = new JSONArray();
            for (Object row : s.table("notices")) {
                JSONObject notice = (JSONObject) row;
                if (String.valueOf(p.get("userCode")).equals(notice.getString("userCode"))) {
                    JSONObject item = new JSONObject();
                    item.put("type", notice.getString("type"));
                    item.put("unread", notice.getIntValue("unread"));
                    unread.add(item);
                }
            }
            return ok("", unread);
        });
        s.add("mobile/check", p -> ok("", s.getData().getJSONObject("version")));
        s.add("work/careEvent", p -> {
            JSONObject event = s.find("events", "eventId", p.get("eventId"));
            if (event == null) return fail("事件不存在！");
            JSONArray cares = event.getJSONArray("cares");
            if (cares.contains(p.get("userCode"))) {
                cares.remove(p.get("userCode"));
                return ok("已取消关注！", null);
            }
            cares.add(p.get("userCode"));
            return ok("关注成功！", null);
        });
        s.add("work/toWait", p -> {
            JSONObject event = s.find("events", "eventId", p.get("eventId"));
            if (event == null) return fail("事件不存在！");
            JSONArray waits = event.getJSONArray("waits");
            if (waits.contains(p.get("userCode"))) return fail("该事件已在待办中！");
            waits.add(p.get("userCode"));
            return ok("已添加到待办！", null);
        });
        // 待办页面上把事件移出自己的待办
        s.add("work/removeWait", p -> {
            JSONObject event = s.find("events", "eventId", p.get("eventId"));
            if (event == null) return fail("事件不存在！");
            if (!event.getJSONArray("waits").remove(p.get("userCode"))) return fail("该事件不在待办中！");
            return ok("已移出待办！", null);
        });
        s.add("work/addMessage", p -> {
            if (s.find("works", "benchCode", p.get("benchCode")) == null) return ok("", null); // not a work group chat
            JSONObject message = new JSONObject();
            message.put("benchCode", p.get("benchCode"));
            message.put("userCode", p.get("userCode"));
            message.put("messageContent", p.get("messageContent"));
            s.table("messages").add(message);
            return ok("", null);
        });
        // 工作组的聊天记录（应用发出的消息经 work/addMessage 存入）
        s.add("work/messageList", p -> {
            JSONArray messages = new JSONArray();
            for (Object row : s.table("messages")) {
                if (((JSONObject) row).getString("benchCode").equals(p.get("benchCode"))) messages.add(row);
            }
            return ok("", messages);
        });
        s.add("work/addFile", p -> {
            JSONObject file = new JSONObject();
            file.put("benchCode", p.get("benchCode"));
            file.put("userCode", p.get("userCode"));
            file.put("fileName", p.get("fileName"));
            file.put("fileUrl", p.get("fileUrl"));
            s.table("files").add(file);
            return ok("", null);
        });
        s.add("work/files", p -> {   // a work group's files, as added by work/addFile
            JSONArray files = new JSONArray();
            for (Object row : s.table("files")) {
                if (String.valueOf(p.get("benchCode")).equals(((JSONObject) row).getString("benchCode"))) files.add(row);
            }
            return ok("", files);
        });
        AppServer.Endpoint upload = p -> {
            for (Map.Entry<String, Object> entry : p.entrySet()) {
                if (entry.getValue() instanceof File) {
                    File file = (File) entry.getValue();
                    JSONObject answer = new JSONObject();
                    answer.put("url", s.getUrl() + "files/" + file.getName());
                    answer.put("fileName", file.getName().substring(file.getName().indexOf('_') + 1));
                    answer.put("fileSize", file.length());
                    return ok("上传成功！", answer);
                }
            }
            return fail("没有收到文件！");
        };
        s.add("upload", upload);
        s.add("mobile/easemob/file/uploadFile", upload);
        ChatEndpoints.register(s);
    }

    private static JSONObject publicUser(JSONObject user) {
        JSONObject copy = (JSONObject) user.clone();
        copy.remove("password");
        copy.remove("userName");
        return copy;
    }

    private static int countWait(AppServer s, String benchCode, String userCode) {
        int count = 0;
        for (Object row : s.table("events")) {
            JSONObject event = (JSONObject) row;
            if (benchCode.equals(event.getString("benchCode")) && event.getJSONArray("waits").contains(userCode)
                    && event.getIntValue("eventState") == 0) count++;
        }
        return count;
    }
}
