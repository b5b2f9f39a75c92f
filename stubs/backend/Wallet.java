/*
 * Part of the backend stand-in (see Backend): the wallet. A user's balance (assets) and the income
 * from sales not yet withdrawn live on Accounts.User; here are the pay password (as the app sends
 * it), the bank card, the withdrawals (to the balance at once, to the card as a record pending
 * audit), the income records of sales (recordSale, called by the order calls), the invite code and
 * the clock's day of the month, which the system property dnapp.backend.day may set.
 */
package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Wallet {

    public static class Card {
        public final String name;
        public final String bankCard;
        public final String bankName;
        public final String telephone;

        Card(String name, String bankCard, String bankName, String telephone) {
            this.name = name;
            this.bankCard = bankCard;
            this.bankName = bankName;
            this.telephone = telephone;
        }
    }

    /** A withdrawal, in the fields of the app's record list. */
    public static class Withdrawal {
        public final String userID;
        public final String withdrawType;
        public final String prices;
        public final String bankName;
        public final String bankCardNumber;
        public String auditStatus;
        public String status;
        public final String date;
        public final String time;

        Withdrawal(String userID, String withdrawType, double amount, Card card, LocalDateTime at) {
            this.userID = userID;
            this.withdrawType = withdrawType;
            this.prices = String.format(Locale.ROOT, "%.2f", amount);
            this.bankName = card == null ? "" : card.bankName;
            this.bankCardNumber = card == null ? "" : card.bankCard;
            this.date = at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            this.time = at.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
    }

    /** A sale of the seller's course or topic to the buyer: one row of the seller's income. */
    public static class Sale {
        public final String sellerID;
        public final String userID;
        public final String subject;
        public final double price;
        public final LocalDateTime at;

        public Sale(String sellerID, String buyerID, String subject, double price, LocalDateTime at) {
            this.sellerID = sellerID;
            this.userID = buyerID;
            this.subject = subject;
            this.price = price;
            this.at = at;
        }
    }

    private static Wallet instance;
    private final Backend backend;
    /** userID → the pay password as the app sends it. */
    private final Map<String, String> payPasswords = new ConcurrentHashMap<>();
    public final Map<String, Card> cards = new ConcurrentHashMap<>();
    public final List<Withdrawal> withdrawals = Collections.synchronizedList(new ArrayList<Withdrawal>());
    public final List<Sale> sales = Collections.synchronizedList(new ArrayList<Sale>());

    Wallet(Backend backend) {
        this.backend = backend;
        instance = this;
        backend.signedIn("/2/xddDN/getMyWallet", this::getMyWallet);
        backend.signedIn("/2/xddDN/getMyAvailableWithdrawal", this::availableWithdrawal);
        backend.signedIn("/2/xddDN/postPayPwd", this::postPayPwd);
        backend.signedIn("/2/xddDN/postValidatePayPwd", this::validatePayPwd);
        backend.signedIn("/2/xddDN/resetPayPassword", this::resetPayPassword);
        backend.signedIn("/2/xddDN/postBankCard", this::postBankCard);
        backend.signedIn("/2/xddDN/postWithdrawal", this::postWithdrawal);
        backend.signedIn("/2/xddDN/getWithdrawalRecord", this::withdrawalRecord);
        backend.signedIn("/2/xddDN/billBillRecord", this::billRecord);
        backend.signedIn("/2/xddCoin/getMyInviteCode", this::inviteCode);
    }

    /** The running backend's Wallet. */
    public static Wallet get() {
        return instance;
    }

    /**
     * Records a sale as a row of the seller's income. It moves no money: the caller (walletPay)
     * moves the price from the buyer's balance to the seller's income.
     */
    public void recordSale(String sellerID, String buyerID, String item, double price) {
        sales.add(new Sale(sellerID, buyerID, item, price, now()));
    }

    /** The stand-in's clock: now, on the day of the month that dnapp.backend.day gives, if set. */
    static LocalDateTime now() {
        LocalDateTime now = LocalDateTime.now();
        String day = System.getProperty("dnapp.backend.day", "");
        return day.isEmpty() ? now : now.withDayOfMonth(Math.min(Integer.parseInt(day), now.toLocalDate().lengthOfMonth()));
    }

    private Object getMyWallet(Backend.Call call) {
        Map<String, Object> reply = Backend.success();
        reply.put("assets", call.user.balance);
        return reply;
    }

    private Object availableWithdrawal(Backend.Call call) {
        Card card = cards.get(call.user.userID);
        Map<String, Object> reply = Backend.success();
        reply.put("prices", call.user.income);
        reply.put("currentDay", String.valueOf(now().getDayOfMonth()));
        reply.put("ifPayPwd", String.valueOf(payPasswords.containsKey(call.user.userID)));
        reply.put("ifBankCard", String.valueOf(card != null));
        reply.put("name", card == null ? "" : card.name);
        reply.put("bankCard", card == null ? "" : card.bankCard);
        reply.put("bankName", card == null ? "" : card.bankName);
        reply.put("telephone", card == null ? "" : card.telephone);
        return reply;
    }

    /** Sets the first pay password; a set one changes only with an SMS code (resetPayPassword). */
    private Object postPayPwd(Backend.Call call) {
        if (call.param("payPwd").isEmpty()) {
            return Backend.fail("请输入支付密码");
        }
        if (payPasswords.putIfAbsent(call.user.userID, call.param("payPwd")) != null) {
            return Backend.fail("已设置支付密码");
        }
        return Backend.success();
    }

    private Object validatePayPwd(Backend.Call call) {
        return call.param("payPwd").equals(payPasswords.get(call.user.userID)) ? Backend.success() : Backend.fail("密码错误");
    }

    private Object resetPayPassword(Backend.Call call) {
        if (!call.param("telephone").equals(call.user.telephone)
                || !backend.accounts.useCode(call.user.telephone, call.param("validCode"), "payPwd")) {
            return Backend.fail("验证码错误");
        }
        if (call.param("payPwd").isEmpty()) {
            return Backend.fail("请输入支付密码");
        }
        payPasswords.put(call.user.userID, call.param("payPwd"));
        return Backend.success();
    }

    private Object postBankCard(Backend.Call call) {
        if (call.param("name").isEmpty() || call.param("bankName").isEmpty() || !call.param("telephone").matches("1[0-9]{10}")) {
            return Backend.fail("请填写完整的银行卡信息");
        }
        if (!call.param("bankCard").matches("[0-9]{12,19}")) {
            return Backend.fail("银行卡号不正确");
        }
        cards.put(call.user.userID, new Card(call.param("name"), call.param("bankCard"), call.param("bankName"), call.param("telephone")));
        return Backend.success();
    }

    /**
     * Takes the amount from the income: to the balance at once; to the bank card (at least 50, on
     * the 10th, to the card on file) as a record pending audit.
     */
    private synchronized Object postWithdrawal(Backend.Call call) {
        Accounts.User user = call.user;
        double amount;
        try {
            amount = Double.parseDouble(call.param("prices"));
        } catch (NumberFormatException e) {
            return Backend.fail("请填写提现金额");
        }
        if (!(amount > 0) || amount > user.income) {
            return Backend.fail("可提现金额不足");
        }
        Withdrawal withdrawal;
        if (call.param("withdrawType").equals("balance")) {
            withdrawal = new Withdrawal(user.userID, "balance", amount, null, now());
            withdrawal.auditStatus = "auditSuccess";
            withdrawal.status = "remittanceSuccess";
            user.balance += amount;
        } else if (call.param("withdrawType").equals("bank")) {
            Card card = cards.get(user.userID);
            if (card == null || !card.bankCard.equals(call.param("bankCardNumber"))) {
                return Backend.fail("请先添加银行卡");
            }
            if (amount < 50 || now().getDayOfMonth() != 10) {
                return Backend.fail("提现时间为每个自然月的10号，最低提现金额为50元");
            }
            withdrawal = new Withdrawal(user.userID, "bank", amount, card, now());
            withdrawal.auditStatus = "auditNo";
            withdrawal.status = "remittanceNo";
        } else {
            return Backend.fail("withdrawType不正确");
        }
        user.income -= amount;
        withdrawals.add(withdrawal);
        return Backend.success();
    }

    /** The user's withdrawals, newest first. */
    private Object withdrawalRecord(Backend.Call call) {
        List<Withdrawal> list = new ArrayList<>();
        synchronized (withdrawals) {
            for (Withdrawal withdrawal : withdrawals) {
                if (withdrawal.userID.equals(call.user.userID)) {
                    list.add(0, withdrawal);
                }
            }
        }
        Map<String, Object> reply = Backend.success();
        reply.put("list", list);
        return reply;
    }

    /** The seller's sales in the given year and month. */
    private Object billRecord(Backend.Call call) {
        int year = call.intParam("year", 0);
        int month = call.intParam("month", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (sales) {
            for (Sale sale : sales) {
                if (sale.sellerID.equals(call.user.userID) && sale.at.getYear() == year && sale.at.getMonthValue() == month) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("price", sale.price);
                    row.put("subject", sale.subject);
                    row.put("createAt", sale.at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                    row.put("userID", sale.userID);
                    list.add(row);
                }
            }
        }
        Map<String, Object> reply = Backend.success();
        reply.put("list", list);
        return reply;
    }

    private Object inviteCode(Backend.Call call) {
        Map<String, Object> reply = Backend.success();
        reply.put("inviteCode", call.user.inviteCode);
        return reply;
    }
}
