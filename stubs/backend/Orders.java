/*
 * Part of the backend stand-in (see Backend): orders and purchases. walletPayOrder records an
 * order for a video or topic at the price the buyer pays now, and walletPay pays it from the
 * buyer's balance into the seller's income and records the purchase. wxPay records an unpaid
 * WeChat order (a purchase, or a top-up of the balance); no WeChat exists here, so /wxPay/queryOrder
 * answers unpaid until the operator call markPaid (WeChat confirming the payment) pays it.
 */
package backend;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Orders {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public static class Order {
        public final String outTradeId = "o" + System.currentTimeMillis() + NEXT_ID.incrementAndGet();
        public final String userID;
        /** "video" or "project" for a purchase, "" for a top-up. */
        public final String goodsType;
        public final String goodsID;
        /** "topUpBuy" (paid from the balance), "buy" (WeChat) or "topUp" (WeChat, into the balance). */
        public final String payType;
        public final double amount;
        public final String subject;
        public final String createAt = Catalog.now();
        public String nonce_str = "";
        public boolean paid;

        Order(String userID, String goodsType, String goodsID, String payType, double amount, String subject) {
            this.userID = userID;
            this.goodsType = goodsType;
            this.goodsID = goodsID;
            this.payType = payType;
            this.amount = amount;
            this.subject = subject;
        }
    }

    private static Orders instance;
    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** userID → the ids of the videos and topics the user bought, in the order bought. */
    private final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();

    Orders(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.signedIn("/2/xddDN/walletPayOrder", call -> order(call, "topUpBuy"));
        backend.signedIn("/2/xddDN/walletPay", this::walletPay);
        backend.signedIn("/2/xddDN/wxPay", this::wxPay);
        backend.signedIn("/wxPay/queryOrder", this::queryOrder);
    }

    /** The running backend's Orders. */
    public static Orders get() {
        return instance;
    }

    public boolean bought(String userID, String goodsID) {
        return purchases(userID).contains(goodsID);
    }

    public List<String> purchases(String userID) {
        Set<String> set = purchases.get(userID);
        if (set == null) {
            return new ArrayList<>();
        }
        synchronized (set) {
            return new ArrayList<>(set);
        }
    }

    /** An unpaid order for the goods at the price this user pays for them now, or a fail reply. */
    private Object order(Backend.Call call, String payType) {
        String me = call.user.userID;
        String id = call.param("goodsID");
        double amount;
        String seller;
        if (payType.equals("topUp")) {
            amount = call.param("amount").matches("[0-9]+(\\.[0-9]+)?") ? Course.cents(Double.parseDouble(call.param("amount"))) : 0;
            seller = null;
            if (amount <= 0) {
                return Backend.fail("请输入充值金额");
            }
        } else if (call.param("goodsType").equals("video") && Course.video(id) != null) {
            Catalog.Video video = Course.video(id);
            if (Course.get().canWatch(me, video)) {
                return Backend.fail("此视频您已购买");
            }
            amount = Course.get().price(me, video);
            seller = video.userID;
        } else if (call.param("goodsType").equals("project") && Course.topic(id) != null) {
            Catalog.Topic topic = Course.topic(id);
            if (topic.userID.equals(me) || bought(me, id)) {
                return Backend.fail("此专题您已购买");
            }
            amount = Double.parseDouble(topic.discountAfterPrice);
            seller = topic.userID;
        } else {
            return Backend.fail("商品不存在");
        }
        Order order = new Order(me, seller == null ? "" : call.param("goodsType"), id, payType, amount, call.param("subject"));
        orders.put(order.outTradeId, order);
        Map<String, Object> reply = Backend.success();
        reply.put("outTradeId", order.outTradeId);
        reply.put("amount", order.amount);
        reply.put("goodsType", order.goodsType);
        reply.put("goodsID", order.goodsID);
        return reply;
    }

    /** Pays the order that walletPayOrder answered (its reply is the JSON body) from the balance. */
    private Object walletPay(Backend.Call call) {
        JsonObject json = call.json;
        Order order = json == null || !json.has("outTradeId") ? null : orders.get(json.get("outTradeId").getAsString());
        if (order == null || !order.userID.equals(call.user.userID) || !order.payType.equals("topUpBuy")) {
            return Backend.fail("订单不存在");
        }
        synchronized (this) {
            if (order.paid) {
                return Backend.fail("订单已支付");
            }
            if (call.user.balance < order.amount) {
                return Backend.fail("您的余额不足");
            }
            call.user.balance = Course.cents(call.user.balance - order.amount);
            pay(order);
        }
        return Backend.success();
    }

    /** Marks the order paid: a top-up raises the balance; a purchase pays the seller and is recorded. */
    private void pay(Order order) {
        order.paid = true;
        if (order.goodsType.isEmpty()) {
            Accounts.User user = backend.accounts.user(order.userID);
            user.balance = Course.cents(user.balance + order.amount);
            return;
        }
        Accounts.User seller;
        String title;
        if (order.goodsType.equals("video")) {
            Catalog.Video video = Course.video(order.goodsID);
            video.peopleBuy++;
            seller = backend.accounts.user(video.userID);
            title = video.title;
        } else {
            Catalog.Topic topic = Course.topic(order.goodsID);
            topic.buyNumber++;
            seller = backend.accounts.user(topic.userID);
            title = topic.projectTitle;
        }
        seller.income = Course.cents(seller.income + order.amount);
        Wallet.get().recordSale(seller.userID, order.userID, title, order.amount);
        purchases.computeIfAbsent(order.userID, k -> Collections.synchronizedSet(new LinkedHashSet<String>())).add(order.goodsID);
    }

    /** A WeChat order (payType buy or topUp), recorded unpaid, with what the app hands to WeChat. */
    private Object wxPay(Backend.Call call) {
        String payType = call.param("payType");
        if (!payType.equals("buy") && !payType.equals("topUp")) {
            return Backend.fail("payType不正确");
        }
        Object reply = order(call, payType);
        if (!((Map<?, ?>) reply).containsKey("outTradeId")) {
            return reply;
        }
        Order order = orders.get((String) ((Map<?, ?>) reply).get("outTradeId"));
        order.nonce_str = new BigInteger(64, random).toString(16);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("appId", "wx-stand-in");
        result.put("partnerId", "stand-in");
        result.put("prepayId", "prepay" + order.outTradeId);
        result.put("package_value", "Sign=WXPay");
        result.put("nonce_str", order.nonce_str);
        result.put("time_stamp", (int) (System.currentTimeMillis() / 1000));
        result.put("outTradeId", order.outTradeId);
        // The sign here is an uppercase MD5 of this map's toString text, which includes outTradeId
        // and uses no merchant key. WeChat Pay instead signs the app parameters sorted by name as
        // key=value pairs joined by &, with the merchant API key appended, so a real WeChat client
        // would not accept this sign.
        result.put("sign", md5(result.toString()));
        Map<String, Object> wx = Backend.success();
        wx.put("result", result);
        return wx;
    }

    /** The WeChat order's state: return_code SUCCESS once paid, NOTPAY before. */
    private Object queryOrder(Backend.Call call) {
        Order order = orders.get(call.param("out_trade_no"));
        if (order == null || !order.userID.equals(call.user.userID) || !order.nonce_str.equals(call.param("nonce_str"))) {
            return Backend.fail("订单不存在");
        }
        Map<String, Object> reply = Backend.success();
        reply.put("return_code", order.paid ? "SUCCESS" : "NOTPAY");
        reply.put("outTradeId", order.outTradeId);
        reply.put("total_fee", order.amount);
        reply.put("time", order.createAt);
        return reply;
    }

    /** Operator call: WeChat confirms that the WeChat order was paid. False when it can't be. */
    public synchronized boolean markPaid(String outTradeId) {
        Order order = orders.get(outTradeId);
        if (order == null || order.paid || order.payType.equals("topUpBuy")) {
            return false;
        }
        pay(order);
        return true;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
