// Stand-in for the app's backend: the in-memory store and one handler per path. Seeded from data.json (its
// "history" is replayed through these same handlers). Every answer is JSON with result/msg (flag where the
// caller reads it); a broken rule answers {"result":"error","flag":"0","msg":...}. Uploaded files are kept and
// served back under /aqyh/upload/…; the WebView pages are plain HTML.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class Backend {
    public record Upload(String filename, byte[] data, String path) {}
    public record Raw(String type, byte[] data) {}

    /** A request that breaks a rule: answered as result "error" / flag "0" with msg and any extra keys. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Object[] extra;
        Fail(String msg, Object... extra) {
            super(msg);
            this.extra = extra;
        }
    }

    static final class Req {
        final Map<String, String> p;
        final Map<String, Upload> f;
        Req(Map<String, String> p, Map<String, Upload> f) {
            this.p = p;
            this.f = f;
        }
        String g(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }
        String need(String k, String msg) {
            if (g(k).isEmpty()) throw new Fail(msg);
            return g(k);
        }
        /** Uploaded files whose part name starts with prefix, in part order. */
        List<Upload> files(String prefix) {
            return f.entrySet().stream().filter(e -> e.getKey().startsWith(prefix)).map(Map.Entry::getValue).collect(Collectors.toList());
        }
    }

    static final Map<String, String> SMS = new ConcurrentHashMap<>();
    static final Map<String, String> STATUS = Map.of("0", "待处理", "1", "已处理", "2", "已上报", "3", "已整改",
            "4", "待整改", "11", "已确认", "21", "待销号", "9", "已销号");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Set<String> verified = new LinkedHashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Random random = new Random();
    private int daysAgo;

    private final Map<String, Object> school, wifi, version, alarmRoles, pages;
    private final List<Map<String, Object>> users, units, areas, riskTypes, goods, news, sysNotices, rectifyNotices,
            cameras, tags, attendance;
    private final List<Map<String, Object>> risks = new ArrayList<>(), groups = new ArrayList<>(), audits = new ArrayList<>(),
            notices = new ArrayList<>(), cards = new ArrayList<>(), orders = new ArrayList<>(), alarms = new ArrayList<>(),
            feedbacks = new ArrayList<>();

    Backend(File data) throws IOException {
        JsonObject d = GSON.fromJson(Files.readString(data.toPath()), JsonObject.class);
        school = obj(d, "school");
        wifi = obj(d, "wifi");
        version = obj(d, "version");
        alarmRoles = obj(d, "alarmRoles");
        pages = obj(d, "pages");
        users = list(d, "users");
        units = list(d, "units");
        areas = list(d, "areas");
        riskTypes = list(d, "riskTypes");
        goods = list(d, "goods");
        news = list(d, "news");
        sysNotices = list(d, "sysNotices");
        rectifyNotices = list(d, "rectifyNotices");
        cameras = list(d, "cameras");
        tags = list(d, "tags");
        attendance = list(d, "attendance");
        for (Map<String, Object> n : news) n.put("riskaddday", time(n));
        for (Map<String, Object> n : sysNotices) n.put("createtime", time(n));
        for (Map<String, Object> n : rectifyNotices) n.put("DATE", time(n));
        for (Map<String, Object> a : attendance) {
            a.put("startTime", LocalDate.now().minusDays(Long.parseLong(s(a, "daysAgo"))) + " " + s(a, "time"));
            a.put("id", next("duty"));
        }
        for (String img : obj(d, "images").values().stream().map(Object::toString).collect(Collectors.toList())) {
            files.put("/aqyh/" + img, png(new Color(Math.abs(img.hashCode()) % 0xFFFFFF)));
        }
        obj(d, "texts").forEach((k, v) -> files.put(k, v.toString().getBytes(StandardCharsets.UTF_8)));
        routes();
        for (Map<String, Object> h : list(d, "history")) {
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, Upload> f = new LinkedHashMap<>();
            h.forEach((k, v) -> {
                if (k.matches("(files|addImage|images|image)\\d+")) f.put(k, new Upload(v.toString(), null, v.toString()));
                else p.put(k, v.toString());
            });
            daysAgo = Integer.parseInt(p.getOrDefault("daysAgo", "0"));
            Object r = routes.get(p.get("path")).apply(new Req(p, f));
            if (!"ok".equals(((Map<?, ?>) r).get("result"))) throw new IllegalStateException("seed " + h + " -> " + r);
        }
        daysAgo = 0;
    }

    // ---------------------------------------------------------------- plumbing

    synchronized Raw handle(String path, Map<String, String> p, Map<String, Upload> f) {
        Function<Req, Object> h = routes.get(path);
        if (h == null && files.containsKey(path)) return new Raw(mime(path), files.get(path));
        if (h == null && page(path) != null) return page(path);
        if (h == null && path.matches(".*\\.[a-z0-9]+")) return null;
        Object out;
        try {
            out = h == null ? fail("接口不存在: " + path) : h.apply(new Req(p, f));
        } catch (Fail e) {
            Map<String, Object> m = fail(e.getMessage());
            for (int i = 0; i + 1 < e.extra.length; i += 2) m.put(e.extra[i].toString(), e.extra[i + 1]);
            out = m;
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = fail("服务器错误: " + e);
        }
        if (out instanceof Raw) return (Raw) out;
        return new Raw("application/json;charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private void on(String path, Function<Req, Object> h) {
        routes.put(path, h);
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i].toString(), kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String msg, Object... kv) {
        Map<String, Object> m = row("result", "ok", "flag", "1", "msg", msg);
        m.putAll(row(kv));
        return m;
    }

    static Map<String, Object> fail(String msg) {
        return row("result", "error", "flag", "0", "msg", msg);
    }

    /** ok answer with one page (page/pageSize, 1-based, default size 10) of rows under key. */
    static Map<String, Object> page(Req r, String key, List<?> rows, Object... kv) {
        int size = r.g("pageSize").isEmpty() ? 10 : Integer.parseInt(r.g("pageSize"));
        int page = r.g("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(r.g("page")));
        int from = Math.min(rows.size(), (page - 1) * size);
        Map<String, Object> m = ok(rows.isEmpty() ? "暂无数据" : "查询成功", kv);
        m.put(key, new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size))));
        return m;
    }

    static String s(Map<String, ?> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v.toString();
    }

    static int i(Map<String, ?> m, String k) {
        String v = s(m, k);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static Map<String, Object> find(Collection<Map<String, Object>> rows, String k, String v) {
        return rows.stream().filter(m -> !v.isEmpty() && v.equals(s(m, k))).findFirst().orElse(null);
    }

    static <T> List<T> where(Collection<T> rows, Predicate<T> p) {
        return rows.stream().filter(p).collect(Collectors.toList());
    }

    static List<String> csv(String s) {
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }

    private String next(String kind) {
        int n = ids.merge(kind, 1, Integer::sum);
        return String.valueOf(n);
    }

    private String now() {
        return LocalDateTime.now().minusDays(daysAgo).format(TIME);
    }

    private String time(Map<String, Object> seed) {
        return LocalDateTime.now().minusDays(Long.parseLong(s(seed, "daysAgo"))).format(TIME);
    }

    private Map<String, Object> user(String id) {
        return find(users, "userid", id);
    }

    private Map<String, Object> me(Req r) {
        Map<String, Object> u = user(r.g("userid").isEmpty() ? r.g("userId") : r.g("userid"));
        if (u == null) throw new Fail("用户不存在，请重新登录");
        return u;
    }

    private String name(String userid) {
        return s(user(userid), "name");
    }

    private List<Map<String, Object>> role(int roleid) {
        return where(users, u -> i(u, "roleid") == roleid);
    }

    private Map<String, Object> unit(Map<String, Object> u) {
        return find(units, "id", s(u, "unitId"));
    }

    /** Keeps an upload (or a seeded file) and returns its path relative to /aqyh/ ("upload/7.jpg"). */
    private String keep(Upload u) {
        if (u.path() != null) return u.path();
        String ext = u.filename().contains(".") ? u.filename().substring(u.filename().lastIndexOf('.')) : "";
        String rel = "upload/" + next("file") + ext;
        files.put("/aqyh/" + rel, u.data());
        return rel;
    }

    private String keepAll(List<Upload> ups) {
        return ups.stream().map(this::keep).collect(Collectors.joining(","));
    }

    static String mime(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".amr")) return "audio/amr";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".doc")) return "application/msword";
        return "application/octet-stream";
    }

    private static byte[] png(Color c) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, Object> obj(JsonObject d, String k) {
        if (d.get(k).isJsonArray()) {
            Map<String, Object> m = new LinkedHashMap<>();
            d.getAsJsonArray(k).forEach(e -> m.put(e.getAsString(), e.getAsString()));
            return m;
        }
        return GSON.fromJson(d.get(k), new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
    }

    private static List<Map<String, Object>> list(JsonObject d, String k) {
        return GSON.fromJson(d.get(k), new TypeToken<List<LinkedHashMap<String, Object>>>() {}.getType());
    }

    private static Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
        return new Raw("text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String table(List<List<Object>> rows) {
        StringBuilder b = new StringBuilder("<table border=\"1\">");
        for (List<Object> r : rows) {
            b.append("<tr>");
            for (Object c : r) b.append("<td>").append(c).append("</td>");
            b.append("</tr>");
        }
        return b.append("</table>").toString();
    }

    // ---------------------------------------------------------------- users

    private Map<String, Object> userView(Map<String, Object> u) {
        Map<String, Object> un = unit(u);
        boolean inSchool = !s(u, "schoolid").isEmpty();
        return row("userid", s(u, "userid"), "name", s(u, "name"), "loginName", s(u, "loginName"), "token", s(u, "token"),
                "schoolid", s(u, "schoolid"), "unitName", s(un, "name"), "unitCode", s(un, "code"),
                "unitFatherName", s(un, "fatherName"), "unitAddress", inSchool ? s(school, "address") : "",
                "unitGrade", un == null ? "0" : s(un, "grade"), "mobile", s(u, "mobile"), "faceImagePath", s(u, "faceImagePath"),
                "roleid", i(u, "roleid"), "hasApply", i(u, "hasApply"),
                "isHasSon", find(units, "fatherId", s(u, "unitId")) == null ? 0 : 1, "hasUKey", s(u, "hasUKey"),
                "integral", s(u, "integral"), "gbmb", inSchool ? s(school, "gbmb") : "", "hasBind", inSchool);
    }

    private Object contact(Map<String, Object> u) {
        return row("userid", s(u, "userid"), "othername", s(u, "name"), "unitName", s(unit(u), "name"),
                "mobile", s(u, "mobile"), "faceImagePath", s(u, "faceImagePath"));
    }

    private Map<String, Object> byMobile(String mobile) {
        return find(users, "mobile", mobile);
    }

    private String mobile(Req r) {
        String m = r.need("mobile", "请输入手机号");
        if (!m.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
        return m;
    }

    private void routesUsers() {
        on("/aqyh/android/login/login", r -> {
            String name = r.need("loginName", "请输入用户名"), pwd = r.need("loginPwd", "请输入密码");
            Map<String, Object> u = users.stream().filter(x -> name.equals(s(x, "loginName")) || name.equals(s(x, "mobile")))
                    .findFirst().orElse(null);
            if (u == null || !pwd.equals(s(u, "password"))) throw new Fail("用户名或密码错误");
            u.put("token", UUID.randomUUID().toString().replace("-", ""));
            Map<String, Object> m = ok("登录成功");
            m.putAll(userView(u));
            return m;
        });
        on("/aqyh/android/login/sendYzcode", r -> {
            String m = mobile(r);
            if ("2".equals(r.g("type")) && byMobile(m) == null) throw new Fail("该手机号未注册");
            if (!"2".equals(r.g("type")) && byMobile(m) != null && !m.equals(s(user(r.g("userid")), "mobile")))
                throw new Fail("该手机号已注册");
            SMS.put(m, String.format("%06d", random.nextInt(1000000)));
            verified.remove(m);
            return ok("验证码已发送至" + m);
        });
        on("/aqyh/android/login/valitYzcode", r -> {
            String m = mobile(r);
            if (!r.need("yzcode", "请输入验证码").equals(SMS.get(m))) throw new Fail("验证码错误");
            verified.add(m);
            return ok("验证成功");
        });
        on("/aqyh/android/login/regist", r -> {
            String m = mobile(r), pwd = r.need("password", "请输入密码");
            if (!verified.contains(m)) throw new Fail("请先验证手机号");
            if (byMobile(m) != null) throw new Fail("该手机号已注册");
            if (pwd.length() < 6) throw new Fail("密码至少6位");
            String id = String.valueOf(2000 + Integer.parseInt(next("user")));
            Map<String, Object> u = row("userid", id, "loginName", m, "password", pwd, "name", "用户" + m.substring(7),
                    "mobile", m, "roleid", "4", "schoolid", "", "unitId", "", "faceImagePath", "", "hasUKey", "0", "integral", "0");
            users.add(u);
            verified.remove(m);
            return ok("注册成功", "user", row("USERID", id, "MOBILE", m, "OTHERNAME", s(u, "name")));
        });
        on("/aqyh/android/login/forget", r -> {
            String m = mobile(r), pwd = r.need("password", "请输入新密码");
            Map<String, Object> u = byMobile(m);
            if (u == null) throw new Fail("该手机号未注册");
            if (!verified.remove(m)) throw new Fail("请先验证手机号");
            u.put("password", pwd);
            return ok("密码重置成功，请重新登录");
        });
        on("/aqyh/android/login/bqxx", r -> {
            Map<String, Object> u = me(r);
            String nick = r.need("nickname", "请输入姓名"), m = mobile(r);
            if (!verified.remove(m)) throw new Fail("请先验证手机号");
            u.put("name", nick);
            u.put("mobile", m);
            return ok("信息已完善");
        });
        on("/aqyh/android/login/bindSchool", r -> {
            Map<String, Object> u = me(r);
            String nick = r.need("nickname", "请输入姓名"), code = r.need("schoolcode", "请输入学校编码");
            Map<String, Object> sc = find(units, "code", code);
            if (sc == null || !"0".equals(s(sc, "grade"))) throw new Fail("学校编码不存在");
            u.put("name", nick);
            u.put("hasApply", "1");
            u.put("applyUnitId", s(sc, "id"));
            return ok("申请已提交，请等待学校安全员审核");
        });
        on("/aqyh/android/user/updatePwd", r -> {
            Map<String, Object> u = me(r);
            if (!r.g("oldPassword").equals(s(u, "password"))) throw new Fail("原密码错误");
            String pwd = r.need("password", "请输入新密码");
            if (pwd.length() < 6) throw new Fail("密码至少6位");
            u.put("password", pwd);
            return ok("密码修改成功，请重新登录");
        });
        on("/aqyh/android/user/showInfo", r -> {
            Map<String, Object> u = me(r);
            return ok("查询成功", "othername", s(u, "name"), "mobile", s(u, "mobile"), "username", s(u, "loginName"),
                    "faceImagePath", s(u, "faceImagePath"));
        });
        on("/aqyh/android/user/getUserFaceImage", r -> {
            Map<String, Object> u = me(r);
            if (s(u, "faceImagePath").isEmpty()) throw new Fail("尚未设置头像");
            return ok("查询成功", "imagePath", s(u, "faceImagePath"));
        });
        on("/aqyh/android/user/updateUser", r -> {
            Map<String, Object> u = me(r);
            String nick = r.need("otherName", "请输入姓名"), m = mobile(r);
            Map<String, Object> other = byMobile(m);
            if (other != null && other != u) throw new Fail("该手机号已被使用");
            u.put("name", nick);
            u.put("mobile", m);
            return ok("修改成功");
        });
        on("/aqyh/android/user/uploadImage", r -> {
            Map<String, Object> u = me(r);
            if (r.files("image").isEmpty()) throw new Fail("请选择图片");
            u.put("faceImagePath", "/aqyh/" + keep(r.files("image").get(0)));
            return ok("头像上传成功", "imagePath", s(u, "faceImagePath"));
        });
        on("/aqyh/android/user/getUsers", r -> ok("查询成功", "dataList",
                csv(r.g("ids")).stream().map(this::user).filter(u -> u != null).map(u -> row("userid", s(u, "userid"),
                        "othername", s(u, "name"), "faceImagePath", s(u, "faceImagePath"))).collect(Collectors.toList())));
        on("/aqyh/android/user/getUserByName", r -> {
            Map<String, Object> u = me(r);
            String key = r.g("username") + r.g("nickname") + r.g("unitName");
            Function<Map<String, Object>, String> field = !r.g("username").isEmpty() ? x -> s(x, "loginName")
                    : !r.g("nickname").isEmpty() ? x -> s(x, "name") : x -> s(unit(x), "name");
            return page(r, "dataList", where(users, x -> x != u && field.apply(x).contains(key)).stream()
                    .map(x -> row("OTHERNAME", s(x, "name"), "USERID", s(x, "userid"), "UNITNAME", s(unit(x), "name"),
                            "FACEIMAGEPATH", s(x, "faceImagePath"))).collect(Collectors.toList()));
        });
        on("/aqyh/android/user/getAddressBookList", r -> {
            Map<String, Object> u = me(r);
            List<String> mobiles = csv(r.g("mobiles"));
            return ok("查询成功", "dataList", where(users, x -> x != u && mobiles.contains(s(x, "mobile"))).stream()
                    .map(this::contact).collect(Collectors.toList()));
        });
        on("/aqyh/android/push/save", r -> {
            me(r).put("clientId", r.need("clientId", "缺少clientId"));
            return ok("保存成功");
        });
        on("/aqyh/android/feedback/addFeedback", r -> {
            Map<String, Object> u = me(r);
            feedbacks.add(row("userid", s(u, "userid"), "content", r.need("content", "请输入反馈内容"),
                    "appVersion", r.g("appVersion"), "time", now()));
            return ok("提交成功，感谢您的反馈");
        });
        on("/app/android/login/checkUpdate", r -> {
            if (compare(s(version, "current"), r.g("versionNum")) <= 0) return row("result", "no", "msg", "已是最新版本");
            return ok(s(version, "notes"), "updateUrl", s(version, "updateUrl"), "currentVersion", s(version, "current"), "isForced", "0");
        });
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int c = Integer.compare(k < x.length ? Integer.parseInt(x[k]) : 0, k < y.length ? Integer.parseInt(y[k].replaceAll("\\D", "0")) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    // ---------------------------------------------------------------- school, units, areas

    private void routesSchool() {
        on("/aqyh/android/school/schoolInfo", r -> {
            Map<String, Object> u = me(r), un = unit(u);
            if (un == null) throw new Fail("尚未绑定学校");
            return ok("查询成功", "unitCode", s(un, "code"), "unitName", s(un, "name"), "unitAddress", s(school, "address"),
                    "coordinate", s(school, "coordinate"), "unitContact", s(school, "contact"), "unitPhone", s(school, "phone"),
                    "introduction", s(school, "introduction"), "area", s(school, "area"), "staffNum", s(school, "staffNum"),
                    "studentsNum", s(school, "studentsNum"), "district", s(school, "district"), "danger", s(school, "danger"));
        });
        Function<Req, Object> unitSearch = r -> {
            String code = r.g("unitCode"), nm = r.g("unitName");
            return ok("查询成功", "dataList", where(units, u -> s(u, "code").contains(code) || s(u, "name").contains(nm)).stream()
                    .map(u -> row("id", s(u, "id"), "unitname", s(u, "name"), "unitFatherName", s(u, "fatherName")))
                    .collect(Collectors.toList()));
        };
        on("/aqyh/android/group/toUnitByCode", unitSearch);
        on("/aqyh/android/risk/toUnitByCode", unitSearch);
        on("/aqyh/android/wgqy/getAllWg", r -> ok("查询成功", "wgqyList", areas));
        on("/aqyh/android/safer/getAllSaferList", r -> ok("查询成功", "datalist",
                where(users, u -> !s(u, "schoolid").isEmpty() && i(u, "roleid") != 4).stream()
                        .map(u -> row("userid", s(u, "userid"), "othername", s(u, "name"))).collect(Collectors.toList())));
        on("/aqyh/android/risk/getUserLd", r -> {
            me(r);
            Function<Integer, Object> people = id -> role(id).stream().map(u -> row("userid", s(u, "userid"), "othername", s(u, "name")))
                    .collect(Collectors.toList());
            return ok("查询成功", "data", row("wg", people.apply(5), "safer", people.apply(3), "ld", people.apply(2)));
        });
        on("/aqyh/android/notice/list", r -> {
            me(r);
            List<Map<String, Object>> rows = new ArrayList<>(sysNotices);
            rows.sort(Comparator.comparing((Map<String, Object> n) -> s(n, "createtime")).reversed());
            return page(r, "dataList", rows.stream().map(n -> row("id", s(n, "id"), "content", s(n, "content"),
                    "createtime", s(n, "createtime"), "type", s(n, "type"), "linkUrl", s(n, "linkUrl"), "linkTitle", s(n, "linkTitle")))
                    .collect(Collectors.toList()));
        });
        on("/aqyh/android/riskNotice/receiveList", r -> {
            String me = s(me(r), "userid");
            return page(r, "noticeList", rectifyNotices.stream().map(n -> {
                Map<String, Object> m = new LinkedHashMap<>(n);
                m.keySet().removeAll(List.of("daysAgo", "readers"));
                m.put("ID", i(n, "ID"));
                m.put("STATUS", csv(s(n, "readers")).contains(me) ? "1" : "0");
                return m;
            }).collect(Collectors.toList()));
        });
        on("/aqyh/android/riskNotice/isReadNotice", r -> {
            String me = s(me(r), "userid");
            Map<String, Object> n = find(rectifyNotices, "ID", r.need("noticeId", "缺少通知编号"));
            if (n == null) throw new Fail("通知不存在");
            List<String> readers = csv(s(n, "readers"));
            if (!readers.contains(me)) readers.add(me);
            n.put("readers", String.join(",", readers));
            return ok("已读");
        });
    }

    // ---------------------------------------------------------------- patrols (type 1) and risks (type 2)

    private Map<String, Object> risk(String id) {
        Map<String, Object> k = find(risks, "id", id);
        if (k == null) throw new Fail("记录不存在");
        return k;
    }

    private void status(Map<String, Object> k, String st) {
        String safer = role(3).isEmpty() ? "" : s(role(3).get(0), "name");
        k.put("status", st);
        k.put("status_cn", STATUS.get(st));
        k.put("next", switch (st) { case "0", "3", "21" -> safer; case "4" -> s(k, "rectifypeople"); default -> ""; });
        if ("2".equals(s(k, "type"))) {
            k.put("riskstate", st);
            k.put("riskstatename", STATUS.get(st));
        }
        k.put("updated", now());
    }

    @SuppressWarnings("unchecked")
    private void step(Map<String, Object> k, String name, Object... kv) {
        ((Map<String, Object>) k.computeIfAbsent("_steps", x -> new LinkedHashMap<>())).put(name, row(kv));
    }

    private Map<String, Object> newRisk(Map<String, Object> u, String type, Req r) {
        Map<String, Object> area = find(areas, "ID", r.g("qyid"));
        Map<String, Object> rt = find(riskTypes, "id", r.g("riskFirstType"));
        if (rt == null) rt = riskTypes.get(riskTypes.size() - 1);
        String title = r.need("riskTitle", "请输入标题"), detail = r.need("riskDetail", "请输入描述");
        String id = next("risk"), t = now(), leader = role(2).isEmpty() ? "" : s(role(2).get(0), "name");
        Map<String, Object> k = row("id", id, "lid", id, "type", type, "risktitle", title,
                "riskdetail", detail, "riskaddday", t, "image", "", "smallimage", "", "norisk", "0",
                "base2", "", "qyid", r.g("qyid"), "qymc", s(area, "QYMC"), "userid", s(u, "userid"), "othername", s(u, "name"),
                "unitname", s(unit(u), "name"), "qrxx", "", "rectifypeople", "", "rectifyuserid", "", "rectifytime", "",
                "assigntime", "", "rectifyremark", "", "rectifyimg", "", "qrrid", "", "qrr", "", "qrrname", "", "qrrtime", "",
                "reportname", "", "reporttime", "", "reportRemark", "", "typename", "2".equals(type) ? s(rt, "title") : "",
                "riskfirsttype", s(rt, "id"), "riskfirstname", s(rt, "title"), "risksecondetype", "", "riskgrade", "一般隐患",
                "riskcheckperson", s(u, "name"), "riskaddresscode", s(area, "QYMC"), "riskatunitid", s(u, "schoolid"),
                "riskaddunitid", s(u, "schoolid"), "riskAddPersonId", s(u, "userid"), "riskleadperson", leader,
                "riskmanageperson", role(3).isEmpty() ? "" : s(role(3).get(0), "name"), "riskprocessday", "",
                "riskprocessway", "限期整改", "riskfinishday", "", "riskfinishdetail", "", "riskstate", "", "riskstatename", "",
                "suozaidi", s(area, "QYMC"), "reserved1", r.g("reportRemark"), "checkUnitName", s(unit(u), "name"),
                "fileid", "", "fileid1", "", "abolish", "0", "abolishType", "", "patrolid", r.g("riskid"));
        step(k, "create", "createid", s(u, "userid"), "createname", s(u, "name"), "createtime", t);
        risks.add(0, k);
        return k;
    }

    private void images(Map<String, Object> k, String csv) {
        k.put("image", csv);
        k.put("smallimage", csv);
        k.put("fileid", csv);
    }

    /** Output copy of a stored row without the internal keys (those starting with "_"). */
    static Map<String, Object> view(Map<String, Object> k) {
        Map<String, Object> m = new LinkedHashMap<>(k);
        m.keySet().removeIf(x -> x.startsWith("_"));
        return m;
    }

    private Object xc(Map<String, Object> k) {
        return row("id", i(k, "id"), "type", i(k, "type"), "status", i(k, "status"), "next", s(k, "next"),
                "status_cn", s(k, "status_cn"), "typeid", s(k, "riskfirsttype"), "created_at", s(k, "riskaddday"),
                "area", s(k, "qymc"), "typeInfo", row("typename", s(k, "typename"), "riskdetail", s(k, "riskdetail"),
                        "risktitle", s(k, "risktitle"), "smallimage", s(k, "smallimage")));
    }

    private boolean pending(Map<String, Object> u, Map<String, Object> k) {
        String st = s(k, "status");
        return i(u, "roleid") == 3 && List.of("0", "3", "21").contains(st)
                || "4".equals(st) && s(u, "userid").equals(s(k, "rectifyuserid"));
    }

    private boolean involves(Map<String, Object> u, Map<String, Object> k) {
        String me = s(u, "userid");
        return i(u, "roleid") == 2 || i(u, "roleid") == 3 || me.equals(s(k, "userid")) || me.equals(s(k, "rectifyuserid"));
    }

    /** The list filters: status, region, title keyword and the "last N days" date the app sends. */
    private List<Map<String, Object>> filter(Req r, Predicate<Map<String, Object>> base) {
        String st = r.g("status").isEmpty() ? r.g("riskState") : r.g("status"), qy = r.g("qyid");
        String title = r.g("riskTitle").isEmpty() ? r.g("keyword") : r.g("riskTitle");
        String since = List.of(r.g("riskAddDayEnd"), r.g("endDate"), r.g("riskAddDayStart"), r.g("beginDate")).stream()
                .filter(x -> !x.isEmpty()).findFirst().orElse("");
        LocalDate from = since.isEmpty() ? null : LocalDate.parse(since.split(" ")[0], DateTimeFormatter.ofPattern("y-M-d"));
        return where(risks, k -> base.test(k) && (st.isEmpty() || st.equals(s(k, "status"))) && (qy.isEmpty() || qy.equals(s(k, "qyid")))
                && s(k, "risktitle").contains(title)
                && (from == null || !LocalDate.parse(s(k, "riskaddday").substring(0, 10)).isBefore(from)));
    }

    /** Ranking of the school's units by items reported up to a time: unit id -> place (1-based). */
    private Map<String, Integer> places(String until) {
        Map<String, Long> count = new HashMap<>();
        for (Map<String, Object> un : units) count.put(s(un, "id"), 0L);
        for (Map<String, Object> k : risks) {
            if (s(k, "riskaddday").compareTo(until) <= 0) count.merge(s(user(s(k, "userid")), "unitId"), 1L, Long::sum);
        }
        List<String> order = units.stream().map(un -> s(un, "id"))
                .sorted(Comparator.comparing((String id) -> -count.get(id)).thenComparing(id -> Integer.parseInt(id))).collect(Collectors.toList());
        Map<String, Integer> m = new HashMap<>();
        for (int n = 0; n < order.size(); n++) m.put(order.get(n), n + 1);
        count.forEach((id, c) -> m.put("#" + id, c.intValue()));
        return m;
    }

    @SuppressWarnings("unchecked")
    private void routesRisks() {
        on("/aqyh/android/yhcj/save", r -> {
            Map<String, Object> u = me(r);
            r.need("qyid", "请选择区域");
            if (r.files("files").isEmpty()) throw new Fail("请至少上传一张图片");
            Map<String, Object> k = newRisk(u, "1", r);
            if (!r.g("riskAddDay").isEmpty()) k.put("riskaddday", r.g("riskAddDay") + now().substring(10));
            images(k, keepAll(r.files("files")));
            status(k, "0");
            return ok("巡查提交成功");
        });
        on("/aqyh/android/yhcj/dailyTask", r -> {
            String me = s(me(r), "userid");
            LocalDate day = LocalDate.parse(r.need("month", "请选择月份") + "-01"), today = LocalDate.now();
            List<Object> rows = new ArrayList<>();
            for (; day.getMonthValue() == LocalDate.parse(r.g("month") + "-01").getMonthValue() && !day.isAfter(today); day = day.plusDays(1)) {
                String d = day.toString();
                boolean done = !where(risks, k -> "1".equals(s(k, "type")) && me.equals(s(k, "userid")) && s(k, "riskaddday").startsWith(d)).isEmpty();
                rows.add(row("date", d, "state", done ? "0" : "1"));
            }
            return ok("查询成功", "dataList", rows);
        });
        on("/aqyh/android/yhcj/update", r -> {
            Map<String, Object> u = me(r), k = risk(r.need("riskid", "缺少巡查编号"));
            if (!s(u, "userid").equals(s(k, "userid")) || !"0".equals(s(k, "status"))) throw new Fail("该巡查已处理，不能修改");
            Map<String, Object> area = find(areas, "ID", r.need("qyid", "请选择区域"));
            k.put("risktitle", r.need("riskTitle", "请输入标题"));
            k.put("riskdetail", r.need("riskDetail", "请输入描述"));
            k.put("qyid", r.g("qyid"));
            k.put("qymc", s(area, "QYMC"));
            if (!r.files("files").isEmpty()) images(k, keepAll(r.files("files")));
            k.put("updated", now());
            return ok("修改成功");
        });
        on("/aqyh/android/yhcj/delete", r -> {
            Map<String, Object> u = me(r), k = risk(r.need("riskid", "缺少巡查编号"));
            if (!s(u, "userid").equals(s(k, "userid")) || !"0".equals(s(k, "status"))) throw new Fail("该巡查已处理，不能删除");
            risks.remove(k);
            return ok("删除成功");
        });
        on("/aqyh/android/yhcj/patrol", r -> {
            String me = s(me(r), "userid");
            return page(r, "datalist", filter(r, k -> "1".equals(s(k, "type")) && me.equals(s(k, "userid"))).stream().map(this::xc)
                    .collect(Collectors.toList()));
        });
        on("/aqyh/android/yhcj/receivePatrol", r -> {
            Map<String, Object> u = me(r);
            return page(r, "datalist", filter(r, k -> involves(u, k)).stream().map(this::xc).collect(Collectors.toList()));
        });
        on("/aqyh/android/yhcj/list", r -> {
            String me = s(me(r), "userid");
            return page(r, "datalist", filter(r, k -> "1".equals(s(k, "type")) && me.equals(s(k, "userid"))).stream().map(Backend::view)
                    .collect(Collectors.toList()));
        });
        Function<Req, Object> info = r -> {
            me(r);
            return ok("查询成功", "datalist", view(risk(r.need("riskid", "缺少编号"))));
        };
        on("/aqyh/android/yhcj/info", info);
        on("/aqyh/android/risk/info", info);
        on("/aqyh/android/yhcj/patrolInfo", r -> {
            me(r);
            Map<String, Object> k = risk(r.need("riskid", "缺少编号")), m = view(k);
            m.put("lid", Long.parseLong(s(k, "lid")));
            m.put("riskAddDay", s(k, "riskaddday"));
            m.remove("qrr"); // "qrr" here is the confirm step object, present only once confirmed
            m.putAll((Map<String, Object>) k.get("_steps"));
            return ok("查询成功", "datalist", m);
        });
        Function<Req, Object> change = r -> {
            Map<String, Object> u = me(r), k = risk(r.g("riskid").isEmpty() ? r.g("id") : r.g("riskid"));
            String st = r.need("status", "缺少状态"), cur = s(k, "status"), t = now(), me = s(u, "userid"), nm = s(u, "name");
            switch (st) {
                case "4" -> {
                    if (!List.of("0", "4").contains(cur)) throw new Fail("当前状态不能指派");
                    String who = r.g("rectifyPeople").isEmpty() ? nm : r.g("rectifyPeople");
                    String whoId = r.g("rectifyPeople").isEmpty() ? me : r.g("rectifyUserId");
                    k.putAll(row("qrxx", r.g("qrxx"), "rectifypeople", who, "rectifyuserid", whoId, "assigntime", t));
                    step(k, "assign", "assignid", me, "assignname", nm, "assigntime", t, "assignRemark", r.g("qrxx"));
                }
                case "3" -> {
                    if (!"4".equals(cur)) throw new Fail("当前状态不能整改");
                    if (r.g("rectifyRemark").isEmpty() && r.files("files").isEmpty()) throw new Fail("请填写整改说明");
                    String img = keepAll(r.files("files"));
                    k.putAll(row("rectifytime", t, "rectifyremark", r.g("rectifyRemark"), "rectifyimg", img));
                    step(k, "rectify", "rectifyuserid", me, "rectifypeople", nm, "rectifytime", t, "rectifyImg", img,
                            "rectifyRemark", r.g("rectifyRemark"));
                }
                case "1" -> {
                    if (!"0".equals(cur)) throw new Fail("当前状态不能关闭");
                    step(k, "process", "processid", me, "processname", nm, "processtime", t);
                }
                case "11" -> {
                    if (!"3".equals(cur)) throw new Fail("尚未整改，不能确认");
                    k.putAll(row("qrrid", me, "qrr", nm, "qrrname", nm, "qrrtime", t));
                    step(k, "qrr", "qrrid", me, "qrrname", nm, "qrrtime", t);
                }
                default -> throw new Fail("状态错误");
            }
            status(k, st);
            return ok("操作成功");
        };
        on("/aqyh/android/yhcl/change", change);
        on("/aqyh/android/yhcl/saferUserHandle", r -> {
            r.p.put("status", "11");
            return change.apply(r);
        });
        on("/aqyh/android/risk/save", r -> {
            Map<String, Object> u = me(r), patrol = r.g("riskid").isEmpty() ? null : risk(r.g("riskid"));
            if (patrol != null && !"0".equals(s(patrol, "status"))) throw new Fail("该巡查已处理，不能上报");
            if (patrol != null && r.g("qyid").isEmpty()) r.p.put("qyid", s(patrol, "qyid"));
            Map<String, Object> k = newRisk(u, "2", r);
            images(k, patrol != null ? s(patrol, "image") : r.g("image"));
            k.put("reportRemark", r.g("reportRemark"));
            status(k, "21");
            if (patrol != null) {
                String t = now();
                patrol.putAll(row("reportname", s(u, "name"), "reporttime", t, "reportRemark", r.g("reportRemark")));
                step(patrol, "report", "reportid", s(u, "userid"), "reportname", s(u, "name"), "reporttime", t,
                        "reportRemark", r.g("reportRemark"));
                status(patrol, "2");
            }
            return ok("隐患上报成功");
        });
        on("/aqyh/android/risk/processRisk", r -> {
            me(r);
            Map<String, Object> k = risk(r.need("id", "缺少隐患编号"));
            if (!"21".equals(s(k, "status")) || "1".equals(s(k, "abolish"))) throw new Fail("该隐患不能销号");
            k.put("riskfinishdetail", r.need("riskFinishDetail", "请填写整改情况"));
            k.put("riskfinishday", r.g("riskFinishDay").isEmpty() ? now().substring(0, 10) : r.g("riskFinishDay"));
            k.put("fileid1", keepAll(r.files("addImage")));
            status(k, "9");
            return ok("销号成功");
        });
        on("/aqyh/android/risk/abolish", r -> {
            Map<String, Object> u = me(r), k = risk(r.need("riskId", "缺少隐患编号"));
            if (!s(u, "userid").equals(s(k, "riskAddPersonId"))) throw new Fail("只有上报人可以废除");
            if (!"1".equals(s(u, "hasUKey"))) throw new Fail("请先购买U盾");
            if ("1".equals(s(k, "abolish"))) throw new Fail("该隐患已废除");
            k.put("abolish", "1");
            k.put("abolishType", "上报人废除");
            k.put("updated", now());
            return ok("废除成功");
        });
        on("/aqyh/android/risk/toRiskList", r -> {
            String me = s(me(r), "userid");
            return page(r, "riskList", filter(r, k -> "2".equals(s(k, "type")) && (!"1".equals(r.g("mineStatus"))
                    || me.equals(s(k, "riskAddPersonId")))).stream().map(k -> {
                        Map<String, Object> m = new LinkedHashMap<>();
                        view(k).forEach((x, v) -> m.put(x.toUpperCase(), v));
                        return m;
                    }).collect(Collectors.toList()));
        });
        on("/aqyh/android/message/list", r -> {
            Map<String, Object> u = me(r);
            List<Map<String, Object>> rows = where(risks, k -> "1".equals(s(k, "type")) && involves(u, k));
            rows.sort(Comparator.comparing((Map<String, Object> k) -> s(k, "updated")).reversed());
            return page(r, "dataList", rows.stream().map(k -> row("STATUS", i(k, "status"), "STATUS_CN", s(k, "status_cn"),
                    "TITLE", s(k, "risktitle"), "RECTIFYUSERID", s(k, "rectifyuserid"), "CREATETIME", s(k, "updated"),
                    "SMALLIMAGE", s(k, "smallimage"), "RISKID", Long.parseLong(s(k, "id")))).collect(Collectors.toList()));
        });
        on("/aqyh/android/login/firstPage", r -> {
            Map<String, Object> u = me(r);
            String me = s(u, "userid"), today = now().substring(0, 10);
            Map<String, Integer> pl = places(now());
            List<Map<String, Object>> mine = where(risks, k -> me.equals(s(k, "userid")));
            return ok("查询成功", "clueCount", String.valueOf(where(mine, k -> "1".equals(s(k, "type"))).size()),
                    "sort", unit(u) == null ? "" : String.valueOf(pl.get(s(u, "unitId"))),
                    "unDealed", String.valueOf(where(risks, k -> pending(u, k)).size()),
                    "isReport", where(mine, k -> s(k, "riskaddday").startsWith(today)).isEmpty() ? "0" : "1",
                    "riskCount", String.valueOf(where(mine, k -> "2".equals(s(k, "type"))).size()),
                    "pinNum", String.valueOf(where(risks, k -> "9".equals(s(k, "status"))).size()), "date", now(),
                    "riskNum", String.valueOf(where(risks, k -> "2".equals(s(k, "type"))).size()), "hasUKey", s(u, "hasUKey"));
        });
        on("/aqyh/android/yhcj/getUserCase", r -> {
            Map<String, Object> u = me(r);
            return ok("查询成功", "data", where(risks, k -> pending(u, k)).size());
        });
        on("/aqyh/android/login/getSort", r -> {
            me(r);
            Map<String, Integer> pl = places(now()), before = places(LocalDateTime.now().minusDays(7).format(TIME));
            List<Map<String, Object>> rows = units.stream().sorted(Comparator.comparing(un -> pl.get(s(un, "id"))))
                    .map(un -> {
                        int a = pl.get(s(un, "id")), b = before.get(s(un, "id"));
                        return row("id", i(un, "id"), "ud", a < b ? "3" : a > b ? "1" : "2", "riskCount",
                                String.valueOf(pl.get("#" + s(un, "id"))), "sort", String.valueOf(a), "unitName", s(un, "name"));
                    }).collect(Collectors.toList());
            return page(r, "dataList", rows);
        });
        on("/aqyh/android/yhcj/getData", r -> {
            me(r);
            List<Map<String, Object>> rs = where(risks, k -> "2".equals(s(k, "type")));
            Map<String, Long> byMonth = rs.stream().collect(Collectors.groupingBy(k -> s(k, "riskaddday").substring(0, 7),
                    java.util.TreeMap::new, Collectors.counting()));
            List<Object> countList = new ArrayList<>();
            byMonth.forEach((ym, n) -> countList.add(row("TOTAL", n, "YEAR", Integer.parseInt(ym.substring(0, 4)),
                    "MONTH", Integer.parseInt(ym.substring(5)))));
            return ok("查询成功", "datalist", row("countList", countList, "typeList", byType(rs)));
        });
        on("/aqyh/android/yhcj/getMonthData", r -> {
            me(r);
            String[] mY = r.need("month", "请选择月份").split("/");
            if (mY.length != 2) throw new Fail("月份格式错误");
            String ym = String.format("%s-%02d", mY[1], Integer.parseInt(mY[0]));
            return ok("查询成功", "datalist", byType(where(risks, k -> "2".equals(s(k, "type")) && s(k, "riskaddday").startsWith(ym))));
        });
        on("/aqyh/android/workStationStatistics/statisticsPage", r -> {
            List<List<Object>> rows = new ArrayList<>();
            rows.add(List.of("状态", "巡查", "隐患"));
            STATUS.forEach((st, nm) -> rows.add(List.of(nm, where(risks, k -> st.equals(s(k, "status")) && "1".equals(s(k, "type"))).size(),
                    where(risks, k -> st.equals(s(k, "status")) && "2".equals(s(k, "type"))).size())));
            List<List<Object>> byUnit = new ArrayList<>();
            Map<String, Integer> pl = places(now());
            for (Map<String, Object> un : units) byUnit.add(List.of(s(un, "name"), pl.get("#" + s(un, "id"))));
            return html("更多统计", table(rows) + "<h4>各部门上报数</h4>" + table(byUnit));
        });
    }

    private List<Object> byType(List<Map<String, Object>> rs) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : riskTypes) {
            long n = rs.stream().filter(k -> s(t, "id").equals(s(k, "riskfirsttype"))).count();
            if (n > 0) out.add(row("TOTAL", n, "TITLE", s(t, "title"), "RISKFIRSTTYPE", i(t, "id")));
        }
        return out;
    }

    // ---------------------------------------------------------------- news

    private void routesNews() {
        on("/aqyh/android/news/list", r -> {
            String me = s(me(r), "userid");
            return page(r, "dataList", news.stream().map(n -> {
                Map<String, Object> m = view(n);
                m.remove("daysAgo");
                m.remove("praisers");
                List<String> ps = csv(s(n, "praisers"));
                m.put("praisenum", String.valueOf(ps.size()));
                m.put("ispraise", ps.contains(me) ? 1 : 0);
                return m;
            }).collect(Collectors.toList()));
        });
        on("/aqyh/android/news/praise", r -> {
            String me = s(me(r), "userid");
            Map<String, Object> n = find(news, "id", r.need("id", "缺少编号"));
            if (n == null) throw new Fail("内容不存在");
            List<String> ps = csv(s(n, "praisers"));
            boolean had = ps.remove(me);
            if (!had) ps.add(me);
            n.put("praisers", String.join(",", ps));
            return ok(had ? "已取消点赞" : "点赞成功");
        });
        on("/aqyh/qs", r -> html("隐患大发现", table(news.stream().map(n -> List.<Object>of(s(n, "risktitle"), s(n, "qymc"),
                s(n, "othername"), s(n, "riskaddday"))).collect(Collectors.toList()))));
    }

    // ---------------------------------------------------------------- groups, members, join requests, notices

    private Map<String, Object> group(String id) {
        Map<String, Object> g = find(groups, "id", id);
        if (g == null) throw new Fail("群组不存在");
        return g;
    }

    @SuppressWarnings("unchecked")
    private static List<String> members(Map<String, Object> g) {
        return (List<String>) g.get("_members");
    }

    private static boolean owner(Map<String, Object> g, Map<String, Object> u) {
        return s(g, "creator").equals(s(u, "userid"));
    }

    private Map<String, Object> owned(Req r) {
        Map<String, Object> g = group(r.g("groupId").isEmpty() ? r.g("groupid") : r.g("groupId"));
        if (!owner(g, me(r))) throw new Fail("只有群主可以操作");
        return g;
    }

    private boolean sees(Map<String, Object> n, String me) {
        return "1".equals(s(n, "sendAll")) || s(n, "receiveIds").isEmpty() || csv(s(n, "receiveIds")).contains(me)
                || me.equals(s(n, "senderId"));
    }

    private Map<String, Object> groupView(Map<String, Object> g, Map<String, Object> u) {
        String me = s(u, "userid");
        Map<String, Object> un = find(units, "id", s(g, "unitId"));
        List<Map<String, Object>> ns = where(notices, n -> s(g, "id").equals(s(n, "groupId")));
        return row("id", s(g, "id"), "creator", name(s(g, "creator")), "groupName", s(g, "groupName"), "groupNo", s(g, "groupNo"),
                "notRead", String.valueOf(where(ns, n -> sees(n, me) && !csv(s(n, "readers")).contains(me)).size()),
                "type", s(g, "type"), "canFind", s(g, "canFind"), "avatar", s(g, "avatar"), "shareAddr", s(g, "shareAddr"),
                "isMine", owner(g, u) ? "0" : "1", "eaGroupId", s(g, "eaGroupId"), "canChat", s(g, "canChat"),
                "isBindUnit", un == null ? "0" : "1", "unitId", s(un, "id"), "unitName", s(un, "name"),
                "sendCount", String.valueOf(where(ns, n -> me.equals(s(n, "senderId"))).size()));
    }

    @SuppressWarnings("unchecked")
    private void routesGroups() {
        on("/aqyh/android/group/list", r -> {
            Map<String, Object> u = me(r);
            return ok("查询成功", "dataList", where(groups, g -> members(g).contains(s(u, "userid"))).stream()
                    .map(g -> groupView(g, u)).collect(Collectors.toList()));
        });
        on("/aqyh/android/group/addGroup", r -> {
            Map<String, Object> u = me(r);
            String name = r.need("groupName", "请输入群组名称"), id = next("group"), no = String.valueOf(100000 + Integer.parseInt(id));
            Map<String, Object> g = row("id", id, "groupNo", no, "groupName", name,
                    "creator", s(u, "userid"), "type", r.g("type").isEmpty() ? "0" : r.g("type"),
                    "canFind", r.g("canFind").isEmpty() ? "1" : r.g("canFind"), "canChat", r.g("canChat").isEmpty() ? "1" : r.g("canChat"),
                    "avatar", "", "shareAddr", "http://server.example/aqyh/page/group.html?groupNo=" + no, "eaGroupId", "ea" + no,
                    "unitId", "", "_members", new ArrayList<>(List.of(s(u, "userid"))));
            groups.add(g);
            Map<String, Object> m = ok("创建成功");
            m.putAll(groupView(g, u));
            return m;
        });
        on("/aqyh/android/group/detail", r -> {
            Map<String, Object> u = me(r), g = group(r.need("groupId", "缺少群组编号"));
            if (!members(g).contains(s(u, "userid"))) throw new Fail("您不是该群组成员");
            Map<String, Object> m = ok("查询成功");
            m.putAll(groupView(g, u));
            return m;
        });
        on("/aqyh/android/group/getGroupByNo", r -> {
            Map<String, Object> u = me(r), g = find(groups, "groupNo", r.need("groupno", "请输入群号"));
            if (g == null || !"1".equals(s(g, "canFind")) && !members(g).contains(s(u, "userid"))) throw new Fail("未找到该群组");
            Map<String, Object> v = groupView(g, u);
            return ok("查询成功", "id", v.get("id"), "creator", v.get("creator"), "groupName", v.get("groupName"),
                    "groupNo", v.get("groupNo"), "type", v.get("type"), "avatar", v.get("avatar"), "shareAddr", v.get("shareAddr"));
        });
        on("/aqyh/android/group/joinGroup", r -> {
            Map<String, Object> u = me(r), g = find(groups, "groupNo", r.need("groupno", "请输入群号"));
            String me = s(u, "userid");
            if (g == null || !"1".equals(s(g, "canFind"))) throw new Fail("未找到该群组");
            if (members(g).contains(me)) throw new Fail("您已是该群组成员");
            if ("1".equals(s(g, "type"))) {
                members(g).add(me);
                return ok("加入成功");
            }
            if (audits.stream().anyMatch(a -> s(a, "GROUPID").equals(s(g, "id")) && me.equals(s(a, "USERID")) && "0".equals(s(a, "STATUS"))))
                throw new Fail("已提交过申请，请等待群主审核");
            audits.add(0, row("STATUS", "0", "CREATETIME", now(), "GROUPNAME", s(g, "groupName"), "USERID", me, "GROUPID", s(g, "id"),
                    "OTHERNAME", s(u, "name")));
            return ok("已提交申请，请等待群主审核");
        });
        on("/aqyh/android/groupAudit/list", r -> {
            Map<String, Object> u = me(r);
            return page(r, "dataList", where(audits, a -> owner(find(groups, "id", s(a, "GROUPID")), u)));
        });
        for (String op : List.of("approval", "ignore")) {
            on("/aqyh/android/groupAudit/" + op, r -> {
                Map<String, Object> g = owned(r);
                Map<String, Object> a = audits.stream().filter(x -> s(x, "GROUPID").equals(s(g, "id"))
                        && s(x, "USERID").equals(r.g("treatedUserid")) && "0".equals(s(x, "STATUS"))).findFirst().orElse(null);
                if (a == null) throw new Fail("申请不存在或已处理");
                a.put("STATUS", "approval".equals(op) ? "1" : "3");
                if ("approval".equals(op) && !members(g).contains(s(a, "USERID"))) members(g).add(s(a, "USERID"));
                return ok("approval".equals(op) ? "已同意" : "已忽略");
            });
        }
        on("/aqyh/android/group/addMember", r -> {
            Map<String, Object> g = owned(r);
            List<String> add = where(csv(r.need("userids", "请选择成员")), id -> user(id) != null && !members(g).contains(id));
            members(g).addAll(add);
            return ok("已添加" + add.size() + "位成员");
        });
        on("/aqyh/android/group/delMember", r -> {
            Map<String, Object> g = owned(r);
            List<String> del = csv(r.need("userids", "请选择成员"));
            if (del.contains(s(g, "creator"))) throw new Fail("不能删除群主");
            members(g).removeAll(del);
            return ok("删除成功");
        });
        on("/aqyh/android/group/groupMember", r -> {
            me(r);
            Map<String, Object> g = group(r.need("groupId", "缺少群组编号"));
            return ok("查询成功", "dataList", members(g).stream().map(this::user).map(m -> row("othername", s(m, "name"),
                    "type", s(g, "creator").equals(s(m, "userid")) ? 0 : i(m, "roleid") == 4 ? 4 : 1, "userid", s(m, "userid")))
                    .collect(Collectors.toList()));
        });
        on("/aqyh/android/group/editGroup", r -> {
            Map<String, Object> g = owned(r);
            g.put("groupName", r.need("groupName", "请输入群组名称"));
            for (String k : List.of("type", "canFind", "canChat")) if (!r.g(k).isEmpty()) g.put(k, r.g(k));
            return ok("保存成功");
        });
        on("/aqyh/android/group/quit", r -> {
            Map<String, Object> u = me(r), g = group(r.need("groupId", "缺少群组编号"));
            if (owner(g, u)) throw new Fail("群主不能退出，请解散群组");
            if (!members(g).remove(s(u, "userid"))) throw new Fail("您不是该群组成员");
            return ok("已退出群组");
        });
        on("/aqyh/android/group/dismiss", r -> {
            Map<String, Object> g = owned(r);
            groups.remove(g);
            notices.removeIf(n -> s(g, "id").equals(s(n, "groupId")));
            return ok("群组已解散");
        });
        on("/aqyh/android/group/getSchool", r -> {
            me(r);
            Map<String, Object> un = find(units, "id", s(group(r.need("groupId", "缺少群组编号")), "unitId"));
            return ok("查询成功", "unitId", s(un, "id"), "unitName", s(un, "name"));
        });
        on("/aqyh/android/group/joinSchool", r -> {
            Map<String, Object> g = owned(r), un = find(units, "id", r.need("unitId", "请选择机构"));
            if (un == null) throw new Fail("机构不存在");
            g.put("unitId", s(un, "id"));
            return ok("绑定成功");
        });
        on("/aqyh/android/group/unBindSchool", r -> {
            Map<String, Object> g = owned(r);
            if (s(g, "unitId").isEmpty()) throw new Fail("尚未绑定机构");
            g.put("unitId", "");
            return ok("已解除绑定");
        });
        on("/aqyh/android/group/uploadFaceImage", r -> {
            Map<String, Object> g = group(r.need("groupid", "缺少群组编号"));
            if (r.files("image").isEmpty()) throw new Fail("请选择图片");
            g.put("avatar", "/aqyh/" + keep(r.files("image").get(0)));
            return ok("上传成功", "imagePath", s(g, "avatar"));
        });
        on("/aqyh/page/group.html", r -> {
            Map<String, Object> g = find(groups, "groupNo", r.g("groupNo"));
            return html("邀请加入群组", g == null ? "群组不存在" : "群组：" + s(g, "groupName") + "<br>群号：" + s(g, "groupNo")
                    + "<br>在“安全助手”中搜索群号即可加入。");
        });

        on("/aqyh/android/msg/msgTag", r -> ok("查询成功", "dataList", tags));
        on("/aqyh/android/msg/save", r -> {
            Map<String, Object> u = me(r), g = group(r.need("groupId", "缺少群组编号"));
            if (!members(g).contains(s(u, "userid"))) throw new Fail("您不是该群组成员");
            String content = r.need("content", "请输入通知内容"), tag = r.need("tagName", "请选择标签"), img = keepAll(r.files("images"));
            java.util.regex.Matcher kw = java.util.regex.Pattern.compile("#([^#]+)#").matcher(content);
            String keyword = kw.find() ? kw.group(1) : "";
            notices.add(0, row("msgId", next("notice"), "groupId", s(g, "id"), "senderId", s(u, "userid"), "content", content,
                    "tagId", r.g("tagId"), "tagName", tag, "style", r.g("style"),
                    "receiveIds", r.g("receiveIds"), "sendAll", r.g("sendAll"), "images", img, "createtime", now(),
                    "keyword", keyword, "url", keyword.isEmpty() ? "" : "http://server.example/aqyh/page/keyword.html?keyword="
                            + java.net.URLEncoder.encode(keyword, StandardCharsets.UTF_8),
                    "readers", s(u, "userid"), "_confirms", new LinkedHashMap<String, String>(), "_replies", new ArrayList<Object>()));
            return ok("发布成功");
        });
        on("/aqyh/android/msg/list", r -> {
            Map<String, Object> u = me(r);
            String me = s(u, "userid");
            Map<String, Object> g = find(groups, "id", r.g("groupId"));
            if (g == null) throw new Fail("群组不存在", "sendCount", "0");
            String tagId = r.g("tagId"), tagName = r.g("tagName"), sender = r.g("senderId"), key = r.g("keyword");
            List<Map<String, Object>> ns = where(notices, n -> s(g, "id").equals(s(n, "groupId")) && sees(n, me)
                    && (tagId.isEmpty() || "0".equals(tagId) ? tagName.isEmpty() || tagName.equals(s(n, "tagName")) : tagId.equals(s(n, "tagId")))
                    && (sender.isEmpty() || sender.equals(s(n, "senderId"))) && s(n, "content").contains(key));
            Map<String, Object> out = page(r, "dataList", ns, "sendCount", groupView(g, u).get("sendCount"));
            out.put("dataList", ((List<Map<String, Object>>) out.get("dataList")).stream().map(n -> {
                Map<String, String> confirms = (Map<String, String>) n.get("_confirms");
                List<Object> replies = (List<Object>) n.get("_replies");
                List<String> readers = csv(s(n, "readers"));
                Map<String, Object> sender2 = user(s(n, "senderId"));
                Map<String, Object> m = row("msgId", s(n, "msgId"), "createtime", s(n, "createtime"), "content", s(n, "content"),
                        "senderName", s(sender2, "name"), "senderId", s(n, "senderId"), "senderImage", s(sender2, "faceImagePath"),
                        "replys", replies.isEmpty() ? "" : GSON.toJson(replies), "imageUrl", s(n, "images"), "oriimageUrl", s(n, "images"),
                        "tagId", s(n, "tagId"), "tagName", s(n, "tagName"), "style", s(n, "style"),
                        "affType", me.equals(s(n, "senderId")) ? "0" : "1", "isRead", readers.contains(me) ? 1 : 0,
                        "confirmNum", confirms.size(), "isConfirm", confirms.containsKey(me) ? 1 : 0,
                        "keyword", s(n, "keyword"), "url", s(n, "url"));
                if (!readers.contains(me)) readers.add(me);
                n.put("readers", String.join(",", readers));
                return m;
            }).collect(Collectors.toList()));
            return out;
        });
        on("/aqyh/android/msg/confirm", r -> {
            String me = s(me(r), "userid");
            Map<String, Object> n = notice(r, me);
            Map<String, String> confirms = (Map<String, String>) n.get("_confirms");
            if (confirms.containsKey(me)) throw new Fail("您已确认过");
            confirms.put(me, now());
            return ok("确认成功");
        });
        on("/aqyh/android/msg/delete", r -> {
            Map<String, Object> u = me(r), n = notice(r, s(u, "userid"));
            if (!s(u, "userid").equals(s(n, "senderId")) && !owner(group(s(n, "groupId")), u)) throw new Fail("只能删除自己发布的通知");
            notices.remove(n);
            return ok("删除成功");
        });
        on("/aqyh/android/msg/reply", r -> {
            Map<String, Object> u = me(r), n = notice(r, s(u, "userid"));
            ((List<Object>) n.get("_replies")).add(row("replyName", r.g("othername").isEmpty() ? s(u, "name") : r.g("othername"),
                    "content", r.need("content", "请输入回复内容"), "userid", s(u, "userid"), "time", now()));
            return ok("回复成功");
        });
        on("/aqyh/android/msg/confirmList", r -> {
            Map<String, Object> n = notice(r, s(me(r), "userid"));
            return ok("查询成功", "dataList", ((Map<String, String>) n.get("_confirms")).entrySet().stream()
                    .map(e -> row("userid", e.getKey(), "othername", name(e.getKey()), "confirmTime", e.getValue()))
                    .collect(Collectors.toList()));
        });
        on("/aqyh/page/keyword.html", r -> html(r.g("keyword"), table(where(notices, n -> r.g("keyword").equals(s(n, "keyword")))
                .stream().map(n -> List.<Object>of(name(s(n, "senderId")), s(n, "content"), s(n, "createtime"))).collect(Collectors.toList()))));
    }

    private Map<String, Object> notice(Req r, String me) {
        Map<String, Object> n = find(notices, "msgId", r.need("msgId", "缺少通知编号"));
        if (n == null || !sees(n, me)) throw new Fail("通知不存在或已删除");
        return n;
    }

    // ---------------------------------------------------------------- duty cards and attendance

    private Map<String, Object> myCard(Req r, Map<String, Object> u) {
        Map<String, Object> c = find(cards, "id", r.need("id", "缺少值班卡编号"));
        if (c == null || !s(u, "userid").equals(s(c, "userid"))) throw new Fail("值班卡不存在");
        return c;
    }

    private void fillCard(Req r, Map<String, Object> c) {
        String stu = r.need("stuName", "请输入学生姓名"), no = r.need("cardId", "请输入卡号");
        Map<String, Object> other = find(cards, "cardId", no);
        if (other != null && other != c) throw new Fail("该卡号已被绑定");
        if (!r.g("groupId").isEmpty()) group(r.g("groupId"));
        c.putAll(row("cardId", no, "stuName", stu, "groupId", r.g("groupId"), "type", r.g("type").isEmpty() ? "1" : r.g("type")));
    }

    private void routesDuty() {
        on("/aqyh/android/card/list", r -> {
            String me = s(me(r), "userid");
            return ok("查询成功", "dataList", where(cards, c -> me.equals(s(c, "userid"))).stream().map(c -> {
                Map<String, Object> m = new LinkedHashMap<>(c);
                m.put("groupName", s(find(groups, "id", s(c, "groupId")), "groupName"));
                return m;
            }).collect(Collectors.toList()));
        });
        on("/aqyh/android/card/save", r -> {
            Map<String, Object> u = me(r), c = row("userid", s(u, "userid"));
            fillCard(r, c);
            c.put("id", next("card"));
            cards.add(c);
            return ok("添加成功");
        });
        on("/aqyh/android/card/update", r -> {
            Map<String, Object> u = me(r);
            fillCard(r, myCard(r, u));
            return ok("修改成功");
        });
        on("/aqyh/android/card/delete", r -> {
            cards.remove(myCard(r, me(r)));
            return ok("删除成功");
        });
        on("/aqyh/android/duty/stuDutyList", r -> {
            me(r);
            String no = r.need("cardId", "缺少卡号");
            if (find(cards, "cardId", no) == null) throw new Fail("值班卡不存在");
            List<Map<String, Object>> rows = where(attendance, a -> no.equals(s(a, "cardId")));
            rows.sort(Comparator.comparing((Map<String, Object> a) -> s(a, "startTime")).reversed());
            return page(r, "dataList", rows.stream().map(a -> row("id", s(a, "id"), "cardId", no, "content", s(a, "content"),
                    "deviceId", s(a, "deviceId"), "optType", s(a, "optType"), "startTime", s(a, "startTime"))).collect(Collectors.toList()));
        });
        on("/aqyh/android/duty/teaDutyList", r -> {
            me(r);
            Map<String, Object> g = find(groups, "id", r.g("groupId"));
            if (g == null) throw new Fail("群组不存在", "dutyPct", "");
            String day = r.g("dutyDate").isEmpty() ? now().substring(0, 10) : r.g("dutyDate");
            List<Map<String, Object>> gc = where(cards, c -> s(g, "id").equals(s(c, "groupId")));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> a : attendance) {
                Map<String, Object> c = find(gc, "cardId", s(a, "cardId"));
                if (c != null && s(a, "startTime").startsWith(day)) rows.add(row("optType", s(a, "optType"), "startTime", s(a, "startTime"),
                        "cardId", s(c, "cardId"), "userid", s(c, "userid"), "stuName", s(c, "stuName")));
            }
            rows.sort(Comparator.comparing(a -> s(a, "startTime")));
            long in = gc.stream().filter(c -> rows.stream().anyMatch(a -> s(a, "cardId").equals(s(c, "cardId")) && "1".equals(s(a, "optType")))).count();
            return ok("查询成功", "dutyPct", gc.isEmpty() ? "0%" : (100 * in / gc.size()) + "%", "dataList", rows);
        });
    }

    // ---------------------------------------------------------------- shop: goods and orders (orders stay unpaid)

    private Map<String, Object> good(String id) {
        Map<String, Object> g = find(goods, "id", id);
        if (g == null) throw new Fail("商品不存在");
        return g;
    }

    private static Object goodView(Map<String, Object> g) {
        return row("id", s(g, "id"), "name", s(g, "name"), "introduce", s(g, "introduce"), "picture", s(g, "picture"),
                "price", s(g, "price"), "goodsType", s(g, "goodsType"));
    }

    private void routesShop() {
        on("/aqyh/android/pay/goodsList", r -> page(r, "dataList", goods.stream().map(Backend::goodView).collect(Collectors.toList())));
        on("/aqyh/android/pay/goodsDetail", r -> ok("查询成功", "goods", goodView(good(r.need("goodsId", "缺少商品编号")))));
        on("/aqyh/android/pay/addOrder", r -> {
            Map<String, Object> u = me(r), g = good(r.need("goodsId", "缺少商品编号"));
            int count = r.g("count").matches("\\d+") ? Integer.parseInt(r.g("count")) : 0;
            if (count < 1) throw new Fail("请填写购买数量");
            String man = r.need("linkman", "请完善收货信息"), phone = r.need("linkphone", "请完善收货信息"), addr = r.need("address", "请完善收货信息");
            if ("1".equals(r.g("hasInvoice")) && (r.g("unitName").isEmpty() || r.g("dutyParagraph").isEmpty())) throw new Fail("请完善发票信息");
            String id = next("order");
            Map<String, Object> o = row("ID", id, "SUBJECT", s(g, "name"), "ADD_TIME", now(), "STATUS", "1",
                    "OUT_TRADE_NO", now().replaceAll("\\D", "") + id, "NOTIFY_URL", "http://service.example/aqyh/android/pay/notify",
                    "TOTAL_FEE", String.format("%.2f", Double.parseDouble(s(g, "price")) * count), "BODY", s(g, "name") + " x" + count,
                    "COUNT", String.valueOf(count), "BINDACCOUNT", r.g("bindAccount"), "HASINVOICE", r.g("hasInvoice").isEmpty() ? "0" : r.g("hasInvoice"),
                    "GOODSID", s(g, "id"), "GOODSTYPE", s(g, "goodsType"), "INTRODUCE", s(g, "introduce"), "PICTURE", s(g, "picture"),
                    "PRICE", s(g, "price"), "UNITNAME", r.g("unitName"), "DUTYPARAGRAPH", r.g("dutyParagraph"), "ADDRESS", addr,
                    "LINKMAN", man, "LINKPHONE", phone, "LINKUNIT", r.g("linkunit"), "_userid", s(u, "userid"));
            orders.add(0, o);
            return ok("下单成功", "order", view(o));
        });
        on("/aqyh/android/pay/orderHistory", r -> {
            String me = s(me(r), "userid");
            return page(r, "dataList", where(orders, o -> me.equals(s(o, "_userid"))).stream().map(Backend::view).collect(Collectors.toList()));
        });
        on("/aqyh/android/pay/cancel", r -> {
            String me = s(me(r), "userid");
            Map<String, Object> o = find(orders, "ID", r.need("orderId", "缺少订单编号"));
            if (o == null || !me.equals(s(o, "_userid"))) throw new Fail("订单不存在");
            if (!"1".equals(s(o, "STATUS"))) throw new Fail("该订单不能取消");
            o.put("STATUS", "5");
            return ok("订单已取消");
        });
    }

    // ---------------------------------------------------------------- alarms, cameras

    private boolean alarmRole(String key, Map<String, Object> u) {
        return csv(s(alarmRoles, key)).contains(s(u, "roleid"));
    }

    private void routesAlarms() {
        on("/oka_center/alarmApi/reciveAlarm", r -> {
            Map<String, Object> u = me(r);
            List<Upload> all = r.files("files");
            if (r.g("msg").isEmpty() && all.isEmpty()) throw new Fail("请填写报警内容");
            List<String> img = new ArrayList<>(), sound = new ArrayList<>(), video = new ArrayList<>();
            for (Upload up : all) {
                String url = "http://server.example/aqyh/" + keep(up), f = up.filename().toLowerCase();
                (f.matches(".*\\.(jpe?g|png)") ? img : f.endsWith(".mp4") ? video : sound).add(url);
            }
            alarms.add(0, row("id", next("alarm"), "msgtime", now(), "msg", r.g("msg"), "imgpath", String.join(",", img),
                    "videopath", String.join(",", video), "soundpath", String.join(",", sound), "_userid", s(u, "userid"),
                    "_lon", r.g("lon"), "_lat", r.g("lat"), "_state", r.g("state")));
            return ok("报警已发送");
        });
        on("/oka_center/alarmApi/listAppAlarm", r -> {
            String me = s(me(r), "userid");
            return page(r, "dataList", where(alarms, a -> me.equals(s(a, "_userid"))).stream().map(Backend::view).collect(Collectors.toList()));
        });
        on("/oka_center/alarmAuthApi/canSendAlarm", r -> row("result", alarmRole("send", me(r)) ? "yes" : "no", "msg", ""));
        on("/oka_center/alarmAuthApi/canViewAlarmNotice", r -> row("result", alarmRole("view", me(r)) ? "yes" : "no", "msg", ""));
        Function<Req, Object> alarmPage = r -> html("报警信息", table(alarms.stream().map(a -> List.<Object>of(s(a, "msgtime"),
                name(s(a, "_userid")), s(a, "msg"), s(a, "_state"))).collect(Collectors.toList())));
        on("/oka_center/alarmApi/listAlarmPage", alarmPage);
        on("/oka_center/alarmNoticeApi/listNoticePage", alarmPage);
        on("/oka_center/alarmApi/getDeviceList", r -> {
            List<Object> data = where(cameras, c -> s(c, "schoolid").equals(r.g("schoolid"))).stream().map(c -> row("c_ip", s(c, "c_ip"),
                    "i_port", s(c, "i_port"), "c_user_name", s(c, "c_user_name"),
                    "c_user_pwd", Base64.getEncoder().encodeToString(s(c, "password").getBytes(StandardCharsets.UTF_8)),
                    "a_channels", c.get("a_channels"))).collect(Collectors.toList());
            return ok(data.isEmpty() ? "暂无视频设备" : "查询成功", "data", data);
        });
        on("/aqyh/equipment/qredit", r -> {
            Map<String, Object> c = find(cameras, "id", r.g("id"));
            return html("设备信息", c == null ? "设备不存在" : table(List.of(List.of("地址", s(c, "c_ip") + ":" + s(c, "i_port")),
                    List.of("通道", ((List<?>) c.get("a_channels")).size()))));
        });
    }

    // ---------------------------------------------------------------- campus Wi-Fi portal

    private void routesWifi() {
        on("/PortalServer/AppPortalAuth", r -> {
            String type = r.g("messageType");
            if ("authRequest".equals(type)) {
                Map<String, Object> u = find(users, "loginName", r.g("userName"));
                if (u == null || s(u, "schoolid").isEmpty() || !s(wifi, "password").equals(r.g("password")))
                    return row("resultCode", 1, "statusCode", 1001, "message", "用户名或密码错误");
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, now());
                return row("resultCode", 0, "statusCode", 1000, "sessionId", sid, "userName", r.g("userName"), "ip", r.g("clientIp"),
                        "pwdRemainDays", 90, "pwdexpiredTime", "", "accountRemainDays", i(wifi, "accountDays"), "accountexpiredTime", "",
                        "loginDate", now(), "isPortalAuth", "1", "webPortalOvertimePeriod", i(wifi, "overtimeMs"),
                        "webHeartbeatPeriod", i(wifi, "heartbeatMs"), "message", "认证成功");
            }
            String login = sessions.get(r.g("sessionId"));
            if (login == null || !List.of("syncPortalAuthResultRequest", "heartBeatRequest").contains(type))
                return row("resultCode", 1, "loginDate", "", "portalAuthStatus", 0, "portalErrorCode", 1);
            return row("resultCode", 0, "loginDate", login, "portalAuthStatus", 1, "portalErrorCode", 0);
        });
        on("/wx.html", r -> {
            String href = r.g("href"), text;
            try {
                byte[] b = new byte[href.length() / 2];
                for (int k = 0; k < b.length; k++) b[k] = (byte) Integer.parseInt(href.substring(2 * k, 2 * k + 2), 16);
                text = new String(b, StandardCharsets.UTF_8);
            } catch (NumberFormatException e) {
                throw new Fail("参数错误");
            }
            String login = text.startsWith("n=") ? text.substring(2).split("&")[0] : "";
            if (find(users, "loginName", login) == null) throw new Fail("用户不存在");
            return ok("认证成功");
        });
    }

    // ---------------------------------------------------------------- plain pages

    private Raw page(String path) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/aqyh/page/goods/(\\d+)\\.html").matcher(path);
        if (m.matches()) {
            Map<String, Object> g = find(goods, "id", m.group(1));
            return g == null ? null : html(s(g, "name"), "<p>" + s(g, "intro") + "</p><p>价格：￥" + s(g, "price") + "</p>");
        }
        String text = s(pages, path);
        return text.isEmpty() ? null : html("安全助手", "<p>" + text + "</p>");
    }

    private void routes() {
        routesUsers();
        routesSchool();
        routesRisks();
        routesNews();
        routesGroups();
        routesDuty();
        routesShop();
        routesAlarms();
        routesWifi();
    }
}
