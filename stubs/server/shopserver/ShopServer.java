/*
 * A stand-in written for this project for the outside services the app talks to, none of which can
 * be had here: the shop's HTTP backend (/api/...), its chat socket server, the Aliyun OSS service
 * (PutObject/GetObject, path-style) and the Tencent Youtu face service (/youtu/api/...).
 * All state is held in memory and lost on stop(); both servers listen on 127.0.0.1 (loopback) only,
 * on free ports. A new listing is put on sale at once (goods state 1), because the app has no review
 * step. Answers are computed from the request and the state; the envelope is
 * {"code":0,"msg":...,"data":...} with code 0 for success, as the app reads it.
 */
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xu.tt.dto.GTP;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopServer {
    private static final String[] USER_FIELDS = {"id", "name", "online", "phone", "state", "sex", "age", "pic",
            "roleId", "faceUrl", "isVerified", "token", "aliAccount", "totalMoney", "usableMoney"};
    private static final String[] GOODS_TEXT = {"name", "title", "area", "server", "pic", "extraInfo", "account",
            "pwd", "notePhone"};
    private static final String[] GOODS_INT = {"gameType", "saleType", "dealType", "deviceType", "accountType",
            "price", "isBindCard", "isBindPhone", "isBindEmail", "isNeedChangeaccount"};

    private HttpServer http;
    private ExecutorService httpThreads;
    private EventLoopGroup chatBoss;
    private EventLoopGroup chatWorkers;
    private Channel chatChannel;
    private KeyPair signKey;

    // All state below is guarded by this object's monitor.
    private int seq = 1000;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> goods = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> favorites = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<JSONObject> notices = new ArrayList<>();
    private final List<JSONObject> cards = new ArrayList<>();
    private final List<JSONObject> bag = new ArrayList<>();
    private final List<JSONObject> chatRecords = new ArrayList<>();
    private final JSONArray types;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, byte[]> faces = new ConcurrentHashMap<>();
    private final Map<String, Channel> chatPeers = new ConcurrentHashMap<>();

    private ShopServer() throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("/shopserver/types.json")) {
            types = JSON.parseArray(new String(readAll(in), StandardCharsets.UTF_8));
        }
        String today = now().substring(0, 10);
        String end = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 86400000L));
        addCard("新人优惠券", "交易满100元可用", 10, 100, 1, today, end);
        addCard("满减优惠券", "交易满500元可用", 50, 50, 1, today, end);
        addCard("手续费抵扣券", "抵扣一次交易手续费", 5, 20, 2, today, end);
    }

    /** Binds the HTTP server and the chat socket on free loopback ports. */
    public static ShopServer start() throws IOException {
        ShopServer server = new ShopServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.httpThreads = Executors.newCachedThreadPool(new DefaultThreadFactory("shopserver-http", true));
        server.http.setExecutor(server.httpThreads);
        server.http.createContext("/", server::handle);
        server.http.start();
        server.chatBoss = new NioEventLoopGroup(1, new DefaultThreadFactory("shopserver-chat", true));
        server.chatWorkers = new NioEventLoopGroup(0, new DefaultThreadFactory("shopserver-chat", true));
        ServerBootstrap bootstrap = new ServerBootstrap().group(server.chatBoss, server.chatWorkers)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new ProtobufVarint32FrameDecoder());
                        ch.pipeline().addLast(new ProtobufDecoder(GTP.GT.getDefaultInstance()));
                        ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender());
                        ch.pipeline().addLast(new ProtobufEncoder());
                        ch.pipeline().addLast(server.new ChatHandler());
                    }
                });
        try {
            server.chatChannel = bootstrap.bind(InetAddress.getByName("127.0.0.1"), 0).sync().channel();
        } catch (InterruptedException e) {
            server.stop();
            throw new IOException(e);
        }
        return server;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getChatPort() {
        return ((InetSocketAddress) chatChannel.localAddress()).getPort();
    }

    /** Points the app's four settings at this server. */
    public void applySettings() {
        String base = "http://127.0.0.1:" + getHttpPort();
        System.setProperty("gamestore.baseurl", base);
        System.setProperty("gamestore.chat", "127.0.0.1:" + getChatPort());
        System.setProperty("gamestore.oss.endpoint", base);
        System.setProperty("gamestore.youtu", base + "/youtu/");
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            httpThreads.shutdownNow();
        }
        if (chatChannel != null) {
            chatChannel.close();
        }
        if (chatBoss != null) {
            chatBoss.shutdownGracefully();
            chatWorkers.shutdownGracefully();
        }
    }

    /** Seeds an account as USER_ADD would; returns its id. */
    public synchronized int addUser(String phone, String password, String name) {
        JSONObject user = newUser(phone, password);
        user.put("name", name);
        return user.getIntValue("id");
    }

    /** Whether a chat connection has told the server it is [phone]'s and is still open. */
    public boolean isChatting(String phone) {
        Channel channel = chatPeers.get(phone);
        return channel != null && channel.isActive();
    }

    /** The body of an object stored by PutObject, or null. */
    public byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = start();
        server.applySettings();
        System.out.println("shop http port " + server.getHttpPort() + ", chat port " + server.getChatPort());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/api/")) {
                Map<String, String> params = form(ex.getRequestURI().getRawQuery());
                if ("POST".equals(ex.getRequestMethod())) {
                    params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                }
                JSONObject answer;
                synchronized (this) {
                    answer = api(path.substring(5), params);
                }
                send(ex, 200, "application/json;charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/youtu/api/")) {
                JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                JSONObject answer = youtu(path.substring(11), request == null ? new JSONObject() : request);
                send(ex, 200, "text/json;charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else {
                oss(ex, path.substring(1), body);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** Form or query text to a map; keys are trimmed, so "phone " from the app reads as "phone". */
    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").trim();
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    // ---------------------------------------------------------------- OSS

    /** PutObject / GetObject, path-style: the SDK addresses an IP endpoint as /<bucket>/<key>. */
    private void oss(HttpExchange ex, String bucketAndKey, byte[] body) throws Exception {
        int slash = bucketAndKey.indexOf('/');
        if (slash <= 0 || slash == bucketAndKey.length() - 1) {
            send(ex, 400, "text/plain", "bucket and key required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
        if ("PUT".equals(ex.getRequestMethod())) {
            // Only the bytes are kept, not the Content-Type sent with the upload, so a later GET
            // always answers application/octet-stream. OSS hands back the type stored at upload.
            objects.put(bucketAndKey, body);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                md5.append(String.format("%02X", b));
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            send(ex, 200, "application/xml", new byte[0]);
        } else if ("GET".equals(ex.getRequestMethod()) && objects.containsKey(bucketAndKey)) {
            // The GET answer carries the body and the request id only, without the ETag and
            // Last-Modified headers OSS also sends.
            send(ex, 200, "application/octet-stream", objects.get(bucketAndKey));
        } else {
            // The error body holds only the code; an OSS error document also carries Message,
            // RequestId and HostId.
            send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- Youtu face service

    private JSONObject youtu(String call, JSONObject request) {
        JSONObject answer = new JSONObject(true);
        String personId = request.getString("person_id");
        byte[] image = Base64.getMimeDecoder().decode(request.getString("image") == null ? "" : request.getString("image"));
        if (image.length == 0) {
            answer.put("errorcode", -1000);
            answer.put("errormsg", "SDK_IMAGE_FACEDETECT_FAILED");
        } else if ("newperson".equals(call)) {
            faces.put(personId, image);
            answer.put("errorcode", 0);
            answer.put("errormsg", "OK");
            answer.put("person_id", personId);
            synchronized (this) {
                answer.put("face_id", String.valueOf(++seq));
            }
        } else if ("faceverify".equals(call)) {
            byte[] stored = personId == null ? null : faces.get(personId);
            if (stored == null) {
                answer.put("errorcode", -1101);
                answer.put("errormsg", "ERROR_PERSON_NOT_EXISTED");
            } else {
                int confidence = confidence(stored, image);
                answer.put("errorcode", 0);
                answer.put("errormsg", "OK");
                answer.put("confidence", confidence);
                answer.put("ismatch", confidence > 89);
            }
        } else {
            answer.put("errorcode", -1);
            answer.put("errormsg", "UNKNOWN_API");
        }
        return answer;
    }

    /**
     * A plain stand-in verdict, not face recognition: both images are shrunk to 16x16 grey and
     * compared pixel by pixel (100 = identical). Bytes that do not decode as an image score 100 when
     * equal, else 0.
     */
    private static int confidence(byte[] stored, byte[] given) {
        int[] a = grey16(stored);
        int[] b = grey16(given);
        if (a == null || b == null) {
            return Arrays.equals(stored, given) ? 100 : 0;
        }
        long diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        return (int) Math.round(100 - diff / (double) a.length * 100 / 255);
    }

    private static int[] grey16(byte[] data) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
            if (source == null) {
                return null;
            }
            BufferedImage grey = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = grey.createGraphics();
            g.drawImage(source, 0, 0, 16, 16, null);
            g.dispose();
            return grey.getRaster().getPixels(0, 0, 16, 16, new int[256]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- chat socket

    /** Learns each connection's phone, answers heartbeats and relays text messages. */
    private class ChatHandler extends SimpleChannelInboundHandler<GTP.GT> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, GTP.GT gt) {
            // Type 4 receipts carry the original sender's phone, so only types 1 and 2 name this link.
            if ((gt.getType() == 1 || gt.getType() == 2) && !gt.getPhone().isEmpty()) {
                chatPeers.put(gt.getPhone(), ctx.channel());
            }
            if (gt.getType() == 1) {
                ctx.writeAndFlush(GTP.GT.newBuilder().setType(1).setPhone(gt.getPhone()).setPong(gt.getHeart().getPing()).build());
            } else if (gt.getType() == 2 && gt.getMsg().getType() == 1) {
                GTP.MSG msg = gt.getMsg();
                synchronized (ShopServer.this) {
                    JSONObject record = new JSONObject(true);
                    record.put("senderPhone", gt.getPhone());
                    record.put("receiverPhone", msg.getSendTo());
                    record.put("sendTime", now());
                    record.put("word", msg.getStr());
                    record.put("wordType", msg.getType());
                    chatRecords.add(record);
                }
                Channel peer = chatPeers.get(msg.getSendTo());
                if (peer != null && peer.isActive()) {
                    peer.writeAndFlush(GTP.GT.newBuilder().setType(2).setPhone(gt.getPhone())
                            .setMsg(GTP.MSG.newBuilder().setType(1).setSendTo(msg.getSendTo()).setStr(msg.getStr())
                                    .setPic(ByteString.EMPTY)).build());
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            chatPeers.values().removeIf(c -> c == ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    // ---------------------------------------------------------------- shop API

    private JSONObject api(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "type/list": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < types.size(); i++) {
                    JSONObject type = types.getJSONObject(i).clone();
                    type.remove("properties");
                    list.add(type);
                }
                return ok("查询成功", list);
            }
            case "type/properties": {
                for (int i = 0; i < types.size(); i++) {
                    if (types.getJSONObject(i).getIntValue("id") == num(p, "typeId")) {
                        return ok("查询成功", types.getJSONObject(i).getJSONObject("properties"));
                    }
                }
                return fail("游戏类型不存在");
            }

            // ---- users
            case "user/add": {
                String phone = text(p, "phone").isEmpty() ? text(p, "username") : text(p, "phone");
                if (phone.isEmpty() || text(p, "password").isEmpty()) {
                    return fail("手机号和密码不能为空");
                }
                if (userByPhone(phone) != null) {
                    return fail("手机号已注册");
                }
                JSONObject user = newUser(phone, text(p, "password"));
                if (!text(p, "facePicUrl").isEmpty() && !"0".equals(text(p, "facePicUrl"))) {
                    user.put("faceUrl", text(p, "facePicUrl"));
                }
                return ok("注册成功", idOnly(user.getIntValue("id")));
            }
            case "user/checkPhoneExist": {
                JSONObject user = userByPhone(text(p, "phone"));
                return ok("查询成功", idOnly(user == null ? 0 : user.getIntValue("id")));
            }
            case "user/login": {
                JSONObject user = userByPhone(text(p, "phone"));
                if (user == null || !user.getString("password").equals(text(p, "password"))) {
                    return fail("手机号或密码错误");
                }
                user.put("online", 1);
                user.put("token", UUID.randomUUID().toString().replace("-", ""));
                return ok("登录成功", userView(user));
            }
            case "user/logout": {
                JSONObject user = users.get(num(p, "userId"));
                if (user == null) {
                    return fail("用户不存在");
                }
                user.put("online", 0);
                user.put("token", "");
                return ok("退出成功", null);
            }
            case "user/update": {
                JSONObject user = users.get(num(p, "userId"));
                if (user == null) {
                    return fail("用户不存在");
                }
                for (String key : new String[]{"name", "pic"}) {
                    if (p.containsKey(key)) {
                        user.put(key, p.get(key));
                    }
                }
                for (String key : new String[]{"sex", "age"}) {
                    if (p.containsKey(key)) {
                        user.put(key, num(p, key));
                    }
                }
                return ok("更新成功", userView(user));
            }
            case "user/getUserInfo": {
                JSONObject user = users.get(num(p, "userId"));
                return user == null ? fail("用户不存在") : ok("查询成功", userView(user));
            }
            case "user/resetPwd": {
                JSONObject user = p.containsKey("userId") ? users.get(num(p, "userId"))
                        : userByPhone(text(p, "phone").isEmpty() ? text(p, "username") : text(p, "phone"));
                if (user == null) {
                    return fail("用户不存在");
                }
                if (text(p, "password").isEmpty()) {
                    return fail("密码不能为空");
                }
                user.put("password", text(p, "password"));
                return ok("操作成功", null);
            }
            case "user/changePhone": {
                JSONObject user = users.get(num(p, "userId"));
                String phone = text(p, "phone");
                if (user == null) {
                    return fail("用户不存在");
                }
                if (phone.isEmpty()) {
                    return fail("手机号不能为空");
                }
                JSONObject owner = userByPhone(phone);
                if (owner != null && owner != user) {
                    return fail("手机号已注册");
                }
                user.put("phone", phone);
                return ok("操作成功", null);
            }
            case "user/updateAliAccount": {
                JSONObject user = users.get(num(p, "userId"));
                if (user == null) {
                    return fail("用户不存在");
                }
                if (text(p, "account").isEmpty()) {
                    return fail("支付宝账号不能为空");
                }
                user.put("aliAccount", text(p, "account"));
                return ok("设置成功", null);
            }
            case "user/uploadIDCard": {
                JSONObject user = users.get(num(p, "userId"));
                if (user == null) {
                    return fail("用户不存在");
                }
                if (text(p, "front").isEmpty() || text(p, "back").isEmpty()) {
                    return fail("请上传身份证正反面照片");
                }
                user.put("idCardFront", text(p, "front"));
                user.put("idCardBack", text(p, "back"));
                user.put("isVerified", 1);
                return ok("认证成功", null);
            }

            // ---- goods
            case "goods/save":
            case "goods/update": {
                JSONObject user = users.get(num(p, "userId"));
                if (user == null) {
                    return fail("请先登录");
                }
                JSONObject g;
                if ("goods/save".equals(path)) {
                    g = new JSONObject(true);
                    g.put("id", ++seq);
                    g.put("userId", user.getIntValue("id"));
                    g.put("createTime", now());
                } else {
                    g = goods.get(num(p, "goodsId"));
                    if (g == null || g.getIntValue("userId") != user.getIntValue("id")) {
                        return fail("商品不存在");
                    }
                    if (g.getIntValue("state") == 2 || g.getIntValue("state") == 12) {
                        return fail("商品交易中，不能修改");
                    }
                }
                String error = checkGoods(p);
                if (error != null) {
                    return fail(error);
                }
                for (String key : GOODS_TEXT) {
                    g.put(key, text(p, key));
                }
                for (String key : GOODS_INT) {
                    g.put(key, num(p, key));
                }
                g.put("state", 1);
                goods.put(g.getIntValue("id"), g);
                return ok("goods/save".equals(path) ? "发布成功" : "修改成功", idOnly(g.getIntValue("id")));
            }
            case "goods/down": {
                JSONObject g = goods.get(num(p, "goodsId"));
                if (g == null || g.getIntValue("userId") != num(p, "userId")) {
                    return fail("商品不存在");
                }
                if (g.getIntValue("state") == 2 || g.getIntValue("state") == 12) {
                    return fail("商品交易中，不能下架");
                }
                // There is no "off sale" code among the app's goods states; 0 keeps the 修改 button,
                // and an edit puts the listing on sale again.
                g.put("state", 0);
                return ok("下架成功", null);
            }
            case "goods/page": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject g : newestFirst(goods.values())) {
                    if (g.getIntValue("state") == 1
                            && (text(p, "gameType").isEmpty() || g.getIntValue("gameType") == num(p, "gameType"))) {
                        list.add(goodsView(g, num(p, "userId")));
                    }
                }
                return ok("查询成功", slice(list, p));
            }
            case "goods/mypage": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject g : newestFirst(goods.values())) {
                    if (g.getIntValue("userId") == num(p, "userId") && stateMatches(g, p)) {
                        list.add(goodsView(g, num(p, "userId")));
                    }
                }
                return ok("查询成功", slice(list, p));
            }
            case "goods/detail": {
                JSONObject g = goods.get(num(p, "goodsId"));
                return g == null ? fail("商品不存在") : ok("查询成功", goodsView(g, num(p, "userId")));
            }
            case "goods/favorite": {
                JSONObject g = goods.get(num(p, "goodsId"));
                if (g == null || !users.containsKey(num(p, "userId"))) {
                    return fail("商品不存在");
                }
                Set<Integer> marks = favorites.computeIfAbsent(num(p, "userId"), k -> new LinkedHashSet<>());
                boolean mark = p.containsKey("isMark") ? num(p, "isMark") == 1 : !marks.contains(g.getIntValue("id"));
                if (mark) {
                    marks.add(g.getIntValue("id"));
                } else {
                    marks.remove(g.getIntValue("id"));
                }
                return ok(mark ? "收藏成功" : "取消成功", null);
            }
            case "goods/favoriteList": {
                List<JSONObject> list = new ArrayList<>();
                List<Integer> marks = new ArrayList<>(favorites.getOrDefault(num(p, "userId"), Collections.<Integer>emptySet()));
                Collections.reverse(marks);
                for (Integer id : marks) {
                    if (goods.containsKey(id)) {
                        list.add(goodsView(goods.get(id), num(p, "userId")));
                    }
                }
                return ok("查询成功", slice(list, p));
            }

            // ---- orders
            case "order/save": {
                JSONObject buyer = users.get(num(p, "userId"));
                JSONObject g = goods.get(num(p, "goodsId"));
                if (buyer == null) {
                    return fail("请先登录");
                }
                if (g == null || g.getIntValue("state") != 1) {
                    return fail("商品已下架或已售出");
                }
                if (g.getIntValue("userId") == buyer.getIntValue("id")) {
                    return fail("不能购买自己的商品");
                }
                JSONObject o = new JSONObject(true);
                o.put("id", ++seq);
                o.put("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + seq);
                o.put("goodsId", g.getIntValue("id"));
                o.put("buyerId", buyer.getIntValue("id"));
                o.put("sellerId", g.getIntValue("userId"));
                o.put("totalMoney", g.getIntValue("price"));
                o.put("actualMoney", 0);
                o.put("isUseCard", 0);
                o.put("refundApply", 0);
                o.put("createTime", now());
                o.put("state", 0);
                orders.put(o.getString("orderId"), o);
                g.put("state", 12);
                notice(o, g.getIntValue("userId"), "您的商品《" + g.getString("title") + "》已被下单，等待买家付款");
                JSONObject data = new JSONObject();
                data.put("orderId", o.getString("orderId"));
                return ok("下单成功", data);
            }
            case "order/getAliPayOrderInfo": {
                JSONObject o = orders.get(text(p, "orderId"));
                if (o == null || o.getIntValue("buyerId") != num(p, "userId")) {
                    return fail("订单不存在");
                }
                if (o.getIntValue("state") != 0) {
                    return fail("订单不是待付款状态");
                }
                return ok("获取成功", aliPayOrderInfo(o));
            }
            case "order/paysuccess": {
                JSONObject o = buyerOrder(p);
                if (o == null || o.getIntValue("state") != 0) {
                    return fail(o == null ? "订单不存在" : "订单不是待付款状态");
                }
                o.put("state", 10);
                o.put("actualMoney", (int) Math.round(Double.parseDouble(text(p, "actualMoney").isEmpty() ? "0" : text(p, "actualMoney"))));
                o.put("isUseCard", num(p, "isUseCard"));
                o.put("payTime", text(p, "payTime"));
                o.put("thirdOrderId", text(p, "thirdOrderId"));
                notice(o, o.getIntValue("sellerId"), "买家已付款，请尽快发货：《" + goodsTitle(o) + "》");
                return ok("支付成功", null);
            }
            case "order/send": {
                JSONObject o = null;
                for (JSONObject candidate : orders.values()) {
                    if (candidate.getIntValue("goodsId") == num(p, "goodsId") && candidate.getIntValue("sellerId") == num(p, "userId")
                            && (candidate.getIntValue("state") == 0 || candidate.getIntValue("state") == 10)) {
                        o = candidate;
                    }
                }
                if (o == null) {
                    return fail("没有待发货的订单");
                }
                if (o.getIntValue("state") == 0) {
                    return fail("买家尚未付款");
                }
                o.put("state", 11);
                notice(o, o.getIntValue("buyerId"), "卖家已发货，请查看账号并确认收货：《" + goodsTitle(o) + "》");
                return ok("发货成功", null);
            }
            case "order/receive": {
                JSONObject o = buyerOrder(p);
                if (o == null || (o.getIntValue("state") != 10 && o.getIntValue("state") != 11)) {
                    return fail(o == null ? "订单不存在" : "订单当前不能收货");
                }
                o.put("state", 1);
                goods.get(o.getIntValue("goodsId")).put("state", 2);
                addIncome(o, 1);
                notice(o, o.getIntValue("sellerId"), "买家已确认收货，交易成功：《" + goodsTitle(o) + "》");
                return ok("收货成功", null);
            }
            case "order/cancel": {
                JSONObject o = orders.get(text(p, "orderId"));
                int userId = num(p, "userId");
                if (o == null || (o.getIntValue("buyerId") != userId && o.getIntValue("sellerId") != userId)) {
                    return fail("订单不存在");
                }
                if (o.getIntValue("state") != 0 && o.getIntValue("state") != 10) {
                    return fail("订单当前不能取消");
                }
                o.put("state", 2);
                goods.get(o.getIntValue("goodsId")).put("state", 1);
                int other = o.getIntValue("buyerId") == userId ? o.getIntValue("sellerId") : o.getIntValue("buyerId");
                notice(o, other, "订单已取消：《" + goodsTitle(o) + "》");
                return ok("取消成功", null);
            }
            case "order/buyerRefundApply": {
                JSONObject o = buyerOrder(p);
                if (o == null || (o.getIntValue("state") != 1 && o.getIntValue("state") != 11)) {
                    return fail(o == null ? "订单不存在" : "订单当前不能申请退款");
                }
                o.put("refundApply", 1);
                notice(o, o.getIntValue("sellerId"), "买家申请退款：《" + goodsTitle(o) + "》");
                return ok("申请成功", null);
            }
            case "order/refund": {
                JSONObject o = sellerOrder(p);
                int state = o == null ? -1 : o.getIntValue("state");
                if (state != 1 && state != 10 && state != 11) {
                    return fail(o == null ? "订单不存在" : "订单当前不能退款");
                }
                if (state == 1) {
                    addIncome(o, -1);
                }
                o.put("state", 3);
                o.put("refundApply", 0);
                goods.get(o.getIntValue("goodsId")).put("state", 1);
                notice(o, o.getIntValue("buyerId"), "卖家已退款：《" + goodsTitle(o) + "》");
                return ok("退款成功", null);
            }
            case "order/buyerRefundRefused": {
                JSONObject o = sellerOrder(p);
                if (o == null || o.getIntValue("refundApply") != 1) {
                    return fail(o == null ? "订单不存在" : "买家未申请退款");
                }
                o.put("refundApply", 0);
                notice(o, o.getIntValue("buyerId"), "卖家驳回了退款申请：《" + goodsTitle(o) + "》");
                return ok("已驳回退款申请", null);
            }
            case "order/buyerChangebindApply": {
                JSONObject o = buyerOrder(p);
                int state = o == null ? -1 : o.getIntValue("state");
                if (state != 1 && state != 10 && state != 11) {
                    return fail(o == null ? "订单不存在" : "订单当前不能申请换绑");
                }
                notice(o, o.getIntValue("sellerId"), "买家申请换绑：《" + goodsTitle(o) + "》");
                return ok("申请成功", null);
            }
            case "order/page": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : newestFirst(orders.values())) {
                    if (o.getIntValue("buyerId") == num(p, "userId") && stateMatches(o, p)) {
                        list.add(orderView(o));
                    }
                }
                return ok("查询成功", slice(list, p));
            }

            // ---- notices
            case "msg/page": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject n : newestFirst(notices)) {
                    if (n.getIntValue("userId") == num(p, "userId") && stateMatches(n, p)) {
                        list.add(n);
                    }
                }
                return ok("查询成功", slice(list, p));
            }
            case "msg/readed": {
                for (JSONObject n : notices) {
                    if (n.getIntValue("id") == num(p, "msgId") && n.getIntValue("userId") == num(p, "userId")) {
                        n.put("state", 1);
                        n.put("updateId", num(p, "userId"));
                        n.put("updateTime", now());
                        return ok("操作成功", "success");
                    }
                }
                return fail("消息不存在");
            }
            case "msg/latestMsg": {
                boolean unread = false;
                for (JSONObject n : notices) {
                    unread |= n.getIntValue("userId") == num(p, "userId") && n.getIntValue("state") == 0;
                }
                return ok("查询成功", unread);
            }

            // ---- cards
            case "card/list":
            case "card/mybag": {
                JSONArray list = new JSONArray();
                for (JSONObject c : "card/list".equals(path) ? cards : bag) {
                    if (("card/list".equals(path) || c.getIntValue("userId") == num(p, "userId")) && stateMatches(c, p)
                            && (num(p, "type") == -1 || !p.containsKey("type") || c.getIntValue("type") == num(p, "type"))) {
                        list.add(c);
                    }
                }
                return ok("查询成功", list);
            }
            case "card/bind": {
                JSONObject card = null;
                for (JSONObject c : cards) {
                    if (c.getIntValue("id") == num(p, "cardId")) {
                        card = c;
                    }
                }
                if (card == null || !users.containsKey(num(p, "userId"))) {
                    return fail("优惠券不存在");
                }
                for (JSONObject c : bag) {
                    if (c.getIntValue("userId") == num(p, "userId") && c.getIntValue("cardId") == card.getIntValue("id")) {
                        return fail("您已领取过该优惠券");
                    }
                }
                if (card.getIntValue("num") <= 0) {
                    return fail("优惠券已领完");
                }
                card.put("num", card.getIntValue("num") - 1);
                JSONObject mine = card.clone();
                mine.put("id", ++seq);
                mine.put("cardId", card.getIntValue("id"));
                mine.put("userId", num(p, "userId"));
                mine.put("num", 1);
                mine.put("createTime", now());
                bag.add(mine);
                return ok("领取成功", null);
            }

            // ---- chat
            case "chat/record": {
                String from = text(p, "from");
                String to = text(p, "to");
                JSONArray list = new JSONArray();
                for (JSONObject r : chatRecords) {
                    String sender = r.getString("senderPhone");
                    String receiver = r.getString("receiverPhone");
                    if ((sender.equals(from) && receiver.equals(to)) || (sender.equals(to) && receiver.equals(from))) {
                        list.add(r);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("record", list);
                return ok("查询成功", data);
            }
            case "chat/contact": {
                JSONObject me = userByPhone(text(p, "phone"));
                if (me == null) {
                    return fail("用户不存在");
                }
                JSONArray list = new JSONArray();
                for (JSONObject o : newestFirst(orders.values())) {
                    if (o.getIntValue("buyerId") != me.getIntValue("id") && o.getIntValue("sellerId") != me.getIntValue("id")) {
                        continue;
                    }
                    JSONObject g = goods.get(o.getIntValue("goodsId"));
                    JSONObject contact = new JSONObject(true);
                    contact.put("busType", 1);
                    contact.put("user1", chatUser(o.getIntValue("buyerId"), "买家"));
                    contact.put("user2", chatUser(o.getIntValue("sellerId"), "卖家"));
                    JSONObject goodsInfo = new JSONObject(true);
                    goodsInfo.put("id", g.getIntValue("id"));
                    goodsInfo.put("name", g.getString("title"));
                    goodsInfo.put("picUrl", g.getString("pic"));
                    contact.put("goodsInfo", goodsInfo);
                    JSONObject orderInfo = new JSONObject(true);
                    orderInfo.put("orderId", o.getString("orderId"));
                    orderInfo.put("totalMoney", o.getIntValue("totalMoney"));
                    contact.put("orderInfo", orderInfo);
                    list.add(contact);
                }
                return ok("查询成功", list);
            }
            default:
                JSONObject unknown = fail("接口不存在");
                unknown.put("code", 404);
                return unknown;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject ok(String msg, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", 0);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject fail(String msg) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", 1);
        answer.put("msg", msg);
        return answer;
    }

    private static String text(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    /** An int parameter; absent or not a number reads as 0 (the app sends "null" for unknown ids). */
    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(text(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The "state" filter the list calls send: absent or -1 means all. */
    private static boolean stateMatches(JSONObject item, Map<String, String> p) {
        return !p.containsKey("state") || num(p, "state") == -1 || item.getIntValue("state") == num(p, "state");
    }

    private static <T> List<T> newestFirst(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(0, item);
        }
        return list;
    }

    /** One page of a list: by "start" when sent, else by "page" (from 1); "length" items. */
    private static JSONArray slice(List<JSONObject> list, Map<String, String> p) {
        int length = num(p, "length") > 0 ? num(p, "length") : list.size();
        int start = p.containsKey("start") ? num(p, "start") : (Math.max(num(p, "page"), 1) - 1) * length;
        JSONArray page = new JSONArray();
        for (int i = Math.max(start, 0); i < list.size() && i < start + length; i++) {
            page.add(list.get(i));
        }
        return page;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject idOnly(int id) {
        JSONObject data = new JSONObject();
        data.put("id", id);
        return data;
    }

    private void addCard(String name, String remark, int quota, int num, int type, String start, String end) {
        JSONObject card = new JSONObject(true);
        card.put("id", cards.size() + 1);
        card.put("name", name);
        card.put("remark", remark);
        card.put("quota", quota);
        card.put("num", num);
        card.put("type", type);
        card.put("state", 0);
        card.put("startTime", start);
        card.put("endTime", end);
        card.put("createId", "0");
        card.put("createTime", now());
        cards.add(card);
    }

    private JSONObject newUser(String phone, String password) {
        JSONObject user = new JSONObject(true);
        user.put("id", ++seq);
        user.put("name", "用户" + phone.substring(Math.max(phone.length() - 4, 0)));
        user.put("online", 0);
        user.put("phone", phone);
        user.put("state", 0);
        user.put("sex", 0);
        user.put("age", 0);
        user.put("pic", "");
        user.put("roleId", 0);
        user.put("faceUrl", "");
        user.put("isVerified", 0);
        user.put("token", "");
        user.put("aliAccount", "");
        user.put("totalMoney", 0.0);
        user.put("usableMoney", 0.0);
        user.put("password", password);
        users.put(user.getIntValue("id"), user);
        return user;
    }

    private JSONObject userByPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (user.getString("phone").equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** The user as the app reads it; money goes out as text such as "0.0". */
    private static JSONObject userView(JSONObject user) {
        JSONObject view = new JSONObject(true);
        for (String key : USER_FIELDS) {
            view.put(key, user.get(key));
        }
        view.put("totalMoney", String.valueOf(user.getDoubleValue("totalMoney")));
        view.put("usableMoney", String.valueOf(user.getDoubleValue("usableMoney")));
        return view;
    }

    private JSONObject chatUser(int id, String title) {
        JSONObject user = users.get(id);
        JSONObject view = new JSONObject(true);
        view.put("tittle", title);
        view.put("id", id);
        view.put("name", user.getString("name"));
        view.put("phone", user.getString("phone"));
        return view;
    }

    private String checkGoods(Map<String, String> p) {
        boolean knownType = false;
        for (int i = 0; i < types.size(); i++) {
            knownType |= types.getJSONObject(i).getIntValue("id") == num(p, "gameType");
        }
        if (!knownType) {
            return "游戏类型不存在";
        }
        if (text(p, "title").isEmpty()) {
            return "标题不能为空";
        }
        if (num(p, "price") <= 0) {
            return "价格不正确";
        }
        try {
            if (JSON.parseArray(text(p, "pic")).isEmpty()) {
                return "请上传图片";
            }
        } catch (RuntimeException e) {
            return "图片格式不正确";
        }
        return null;
    }

    /**
     * The listing as the app reads it, with isMark for the asking user. The game account and
     * password are shown only to the seller and to a buyer whose order has been delivered.
     */
    private JSONObject goodsView(JSONObject g, int userId) {
        JSONObject view = g.clone();
        view.put("isMark", favorites.getOrDefault(userId, Collections.<Integer>emptySet()).contains(g.getIntValue("id")) ? 1 : 0);
        if (!mayReadAccount(g, userId)) {
            view.put("account", "");
            view.put("pwd", "");
        }
        return view;
    }

    private boolean mayReadAccount(JSONObject g, int userId) {
        if (g.getIntValue("userId") == userId) {
            return true;
        }
        for (JSONObject o : orders.values()) {
            if (o.getIntValue("goodsId") == g.getIntValue("id") && o.getIntValue("buyerId") == userId
                    && (o.getIntValue("state") == 11 || o.getIntValue("state") == 1)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject orderView(JSONObject o) {
        JSONObject g = goods.get(o.getIntValue("goodsId"));
        JSONObject view = o.clone();
        view.put("id", o.getString("id"));
        view.put("stateStr", stateText(o.getIntValue("state")));
        view.put("goodsName", g.getString("title"));
        view.put("buyerName", users.get(o.getIntValue("buyerId")).getString("name"));
        view.put("sellerName", users.get(o.getIntValue("sellerId")).getString("name"));
        view.put("fee", "0");
        JSONObject simple = new JSONObject(true);
        boolean delivered = o.getIntValue("state") == 11 || o.getIntValue("state") == 1;
        for (String key : new String[]{"pic", "title", "area", "server", "account", "pwd"}) {
            simple.put(key, delivered || !(key.equals("account") || key.equals("pwd")) ? g.getString(key) : "");
        }
        view.put("goodsSimple", simple);
        return view;
    }

    private static String stateText(int state) {
        switch (state) {
            case 0: return "待付款";
            case 1: return "交易成功";
            case 2: return "已取消";
            case 3: return "已退款";
            case 10: return "待发货";
            case 11: return "待收货";
            default: return "";
        }
    }

    private JSONObject buyerOrder(Map<String, String> p) {
        JSONObject o = orders.get(text(p, "orderId"));
        return o != null && o.getIntValue("buyerId") == num(p, "userId") ? o : null;
    }

    private JSONObject sellerOrder(Map<String, String> p) {
        JSONObject o = orders.get(text(p, "orderId"));
        return o != null && o.getIntValue("sellerId") == num(p, "userId") ? o : null;
    }

    private String goodsTitle(JSONObject o) {
        return goods.get(o.getIntValue("goodsId")).getString("title");
    }

    /** Adds (sign 1) or takes back (sign -1) the order's money in the seller's total income. */
    private void addIncome(JSONObject o, int sign) {
        JSONObject seller = users.get(o.getIntValue("sellerId"));
        int money = o.getIntValue("actualMoney") > 0 ? o.getIntValue("actualMoney") : o.getIntValue("totalMoney");
        seller.put("totalMoney", seller.getDoubleValue("totalMoney") + sign * money);
    }

    private void notice(JSONObject o, int userId, String content) {
        JSONObject n = new JSONObject(true);
        n.put("id", ++seq);
        n.put("type", 1);
        n.put("state", 0);
        n.put("busType", 1);
        n.put("userId", userId);
        n.put("goodsId", o.getIntValue("goodsId"));
        n.put("content", content);
        n.put("createId", 0);
        n.put("createTime", now());
        n.put("updateId", 0);
        n.put("updateTime", now());
        notices.add(n);
    }

    /**
     * An Alipay App-Pay order-info string (sorted key=value pairs, values URL-encoded, RSA2 sign by a
     * key made on first use) whose biz_content carries the app's orderId as out_trade_no.
     */
    private String aliPayOrderInfo(JSONObject o) throws Exception {
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", o.getString("orderId"));
        biz.put("total_amount", String.format("%.2f", (double) o.getIntValue("totalMoney")));
        biz.put("subject", goodsTitle(o));
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> fields = new TreeMap<>();
        fields.put("app_id", "2021000000000000");
        fields.put("biz_content", biz.toJSONString());
        fields.put("charset", "utf-8");
        fields.put("method", "alipay.trade.app.pay");
        fields.put("sign_type", "RSA2");
        fields.put("timestamp", now());
        fields.put("version", "1.0");
        StringBuilder plain = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            encoded.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
        }
        // The key pair is made in memory and lost on stop(), so this sign matches no public key
        // registered with Alipay. A real merchant server signs with the private key whose public
        // half Alipay holds.
        if (signKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signKey = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signKey.getPrivate());
        signature.update(plain.toString().getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signature.sign());
        return encoded.append("sign=").append(URLEncoder.encode(sign, "UTF-8")).toString();
    }
}
