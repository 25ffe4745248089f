// Stands in for the app's backend: the account, loyalty and connect services, the store list, the ProDriver
// balance lookup and the Posterize posters and bundles, all worked out on an in-memory store loaded from
// stubs/standin/data (loyalty.json, stations.json, prodrivers.json, posters.json).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class Backend {
    private static final String TX_DATE = "MM/dd/yyyy hh:mm:ss a";
    private final SecureRandom random = new SecureRandom();
    /**
     * Accounts and every change to them live only in memory: each start reloads the data files,
     * and nothing is written back.
     */
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> rewards = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> challenges = new LinkedHashMap<>();
    private final List<Map<String, Object>> deals;
    private final List<Map<String, Object>> messages;
    private final Map<String, Object> newAccount;
    private final int storeRadius;
    private final List<Object> stations;
    private final Map<String, List<Map<String, Object>>> proDrivers;
    private final List<Map<String, Object>> posters;
    private final Map<String, Object> bundles;
    final Map<String, String> codes = new LinkedHashMap<>();
    final List<Map<String, Object>> feedback = Collections.synchronizedList(new ArrayList<>());
    private long requestIds;

    @SuppressWarnings("unchecked")
    Backend(File dir) throws IOException {
        Map<String, Object> loyalty = StandInServer.JSON.readValue(new File(dir, "loyalty.json"), Map.class);
        for (Map<String, Object> r : list(loyalty.get("rewards"))) {
            rewards.put((String) r.get("id"), r);
        }
        for (Map<String, Object> c : list(loyalty.get("challenges"))) {
            challenges.put((String) c.get("id"), c);
        }
        deals = list(loyalty.get("deals"));
        messages = list(loyalty.get("messages"));
        newAccount = (Map<String, Object>) loyalty.get("newAccount");
        storeRadius = ((Number) loyalty.get("storeRadiusMeters")).intValue();
        for (Map<String, Object> a : list(loyalty.get("accounts"))) {
            a.put("rewards", copies(rewards, a.get("rewards")));
            a.put("challenges", copies(challenges, a.get("challenges")));
            accounts.put((String) a.get("id"), a);
        }
        stations = StandInServer.JSON.readValue(new File(dir, "stations.json"), List.class);
        proDrivers = StandInServer.JSON.readValue(new File(dir, "prodrivers.json"), Map.class);
        Map<String, Object> p = StandInServer.JSON.readValue(new File(dir, "posters.json"), Map.class);
        posters = list(p.get("posters"));
        bundles = (Map<String, Object>) p.get("bundles");
    }

    /** Answers one service operation (the last path segment) for the posted body; null for an unknown one. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> call(String op, Map<String, Object> in) throws ParseException {
        switch (op) {
        case "confirmphonenumber": {
            String phone = str(in.get("phonenumber"));
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(phone, code);
            // No text message is sent; the code only goes to the server log, where a tester reads
            // it.
            StandInServer.log("text to " + phone + ": your confirmation code is " + code);
            return reply("SUCCESS", "A confirmation code was sent to " + phone + ".", null);
        }
        case "registerwh": {
            String phone = str(in.get("phonenumber"));
            if (accounts.containsKey(phone)) {
                return reply("ERROR", "An account already exists for this phone number.", null);
            }
            if (codes.get(phone) == null || !codes.get(phone).equals(str(in.get("confirmationcode")))) {
                return reply("ERROR", "The confirmation code is incorrect.", null);
            }
            codes.remove(phone);
            return signedIn(create(phone, in, new ArrayList<>()));
        }
        case "registersocialwh": {
            String type = str(in.get("socialtype"));
            String id = str(in.get("social_id"));
            Map<String, Object> known = bySocialId(type, id);
            if (known != null) {
                return signedIn(known);
            }
            String phone = str(in.get("phonenumber"));
            List<Object> social = new ArrayList<>();
            social.add(map("socialtype", type, "social_id", id));
            return signedIn(create("0".equals(phone) ? type.charAt(0) + id : phone, in, social));
        }
        case "loginwh": {
            Map<String, Object> a = accounts.get(str(in.get("phonenumber")));
            if (a == null || !a.get("pin").equals(str(in.get("pin")))) {
                return reply("ERROR", "The phone number or PIN is incorrect.", null);
            }
            return signedIn(a);
        }
        case "forgotpinwh": {
            Map<String, Object> a = accounts.get(str(in.get("phonenumber")));
            if (a == null) {
                return reply("ERROR", "No account uses this phone number.", null);
            }
            a.put("pin", String.format("%04d", random.nextInt(10000)));
            // The new PIN likewise only reaches the server log, not the phone.
            StandInServer.log("text to " + a.get("id") + ": your new PIN is " + a.get("pin"));
            return reply("SUCCESS", "A new PIN was sent by text message.", null);
        }
        case "getregistrationrewardwh":
            return reply("SUCCESS", null, copies(rewards, newAccount.get("rewards")));
        case "connectappwh": {
            Map<String, Object> form = new LinkedHashMap<>(in);
            form.put("received", new Date().toString());
            feedback.add(form);
            StandInServer.log("feedback from " + in.get("email") + ": " + in.get("subject"));
            return reply("SUCCESS", "Thank you for your feedback.", null);
        }
        }
        Map<String, Object> session = in.get("session") instanceof Map ? (Map<String, Object>) in.get("session") : Map.of();
        Map<String, Object> a = accounts.get(str(session.get("phonenumber")));
        if (a == null || a.get("session") == null || !a.get("session").equals(session.get("sessiondata"))) {
            return reply("ERROR", "Your session has expired. Please log in again.", null);
        }
        switch (op) {
        case "getmywalletwh":
            return reply("SUCCESS", (String) a.get("session"), wallet(a));
        case "changepinwh":
            if (!a.get("pin").equals(str(in.get("currentPIN")))) {
                return reply("ERROR", "The current PIN is incorrect.", null);
            }
            a.put("pin", str(in.get("updatedPIN")));
            return reply("SUCCESS", (String) a.get("session"), wallet(a));
        case "updateaccountwh":
            profile(a, in);
            return reply("SUCCESS", (String) a.get("session"), wallet(a));
        case "redeemwh":
            return redeem(a, in);
        case "performactionwh":
            return perform(a, in);
        case "getmessageswh": {
            List<Map<String, Object>> all = new ArrayList<>(messages);
            all.addAll(list(a.get("messages")));
            all.sort((x, y) -> str(y.get("date")).compareTo(str(x.get("date"))));
            // The friends (by the given social type) who have an account here.
            List<String> active = new ArrayList<>();
            for (Object id : in.get("social_ids") instanceof List ? (List<?>) in.get("social_ids") : List.of()) {
                if (bySocialId(str(in.get("social_type")), str(id)) != null) {
                    active.add(str(id));
                }
            }
            return reply("SUCCESS", null, Arrays.asList(all, active));
        }
        }
        return null;
    }

    private Map<String, Object> redeem(Map<String, Object> a, Map<String, Object> in) {
        Map<String, Object> r = byId(list(a.get("rewards")), in.get("coupon_id"));
        if (r == null) {
            return reply("ACTIONERROR", "This reward is no longer in your wallet.", null);
        }
        if (!"0".equals(r.get("alloweduses"))) {
            int left = Integer.parseInt(str(r.get("redemptionsRemaining"))) - 1;
            r.put("redemptionsRemaining", "" + left);
            if (left <= 0) {
                list(a.get("rewards")).remove(r);
            }
        }
        list(a.get("transactions")).add(map("headline", r.get("headline"), "averageretailvalue", Double.parseDouble(str(in.get("savings"))),
                "action_date", now(TX_DATE, "GMT"), "coupon_id", r.get("id"), "storeidentifier", in.get("storeidentifier")));
        return reply("SUCCESS", (String) a.get("session"), wallet(a));
    }

    private Map<String, Object> perform(Map<String, Object> a, Map<String, Object> in) throws ParseException {
        Map<String, Object> c = byId(list(a.get("challenges")), in.get("challenge_id"));
        if (c == null) {
            return reply("ACTIONERROR", "This challenge is no longer available.", null);
        }
        List<?> friends = in.get("social_ids") instanceof List ? (List<?>) in.get("social_ids") : List.of();
        String hours = str(c.get("hoursbetweenactions"));
        SimpleDateFormat f = format("M/d/yyyy hh:mm:ss a", "UTC");
        if (hours != null && c.get("lastActionDate") != null
                && f.parse(str(c.get("lastActionDate"))).getTime() + Long.parseLong(hours) * 3600000L > System.currentTimeMillis()) {
            return reply("ACTIONERROR", "You may only do this once every " + hours + " hours.", null);
        }
        String request = str(in.get("challenge_request_id"));
        int r = slot(c, "CR_ID", request);
        if (r < 5 && c.get("CR_ID" + r) != null) {
            // Joins the group of the friend who sent the request: their challenge lists this user, the others asked see who joined.
            String type = str(c.get("CR_SOCIALTYPE" + r));
            Map<String, Object> owner = bySocialId(type, str(c.get("CR_SOCIALID" + r)));
            Map<String, Object> group = byId(list(owner.get("challenges")), c.get("id"));
            if (group == null) {
                return reply("ACTIONERROR", "This group is already complete.", null);
            }
            int j = slot(group, "CA_ID", null);
            group.putAll(map("CA_ID" + j, request, "CA_SOCIALID" + j, socialId(a, type), "CA_SOCIALTYPE" + j, type));
            c.putAll(map("iAccept", "1", "acceptedFromType", type, "acceptedFromID", c.get("CR_SOCIALID" + r)));
            for (Map<String, Object> x : accounts.values()) {
                Map<String, Object> cx = x == a ? null : byId(list(x.get("challenges")), c.get("id"));
                int i = cx == null ? 5 : slot(cx, "CR_ID", request);
                if (i < 5 && cx.get("CR_ID" + i) != null) {
                    cx.putIfAbsent("CR_OTHERSOCIALID" + i, socialId(a, type));
                }
            }
            if (j + 2 >= Integer.parseInt(str(c.get("groupsize")))) {
                // The group is full: the challenge completes for the sender and everyone who joined.
                for (int k = 0; k <= j; k++) {
                    Map<String, Object> m = bySocialId(str(group.get("CA_SOCIALTYPE" + k)), str(group.get("CA_SOCIALID" + k)));
                    complete(m, byId(list(m.get("challenges")), c.get("id")));
                }
                complete(owner, group);
            }
        }
        int count = Integer.parseInt(str(c.getOrDefault("actionCount", "0"))) + 1;
        c.put("actionCount", "" + count);
        c.put("lastActionDate", f.format(new Date()));
        if (!friends.isEmpty()) {
            // The action of a group challenge asks friends to join: requests counted by network.
            String key = "facebook".equals(in.get("social_type")) ? "requestFBCount" : "requestTWCount";
            c.put(key, "" + (Integer.parseInt(str(c.getOrDefault(key, "0"))) + friends.size()));
            // Each friend linked here by that network id who has this challenge receives this user's request (one id per group).
            String type = str(in.get("social_type"));
            Object requestId = c.computeIfAbsent("requestId", k -> "" + ++requestIds);
            for (Object id : friends) {
                Map<String, Object> b = bySocialId(type, str(id));
                Map<String, Object> cb = b == null ? null : byId(list(b.get("challenges")), c.get("id"));
                int i = cb == null ? 5 : slot(cb, "CR_ID", requestId);
                if (i < 5) {
                    cb.putAll(map("CR_ID" + i, requestId, "CR_SOCIALID" + i, socialId(a, type), "CR_FN" + i, a.get("firstname"),
                            "CR_LN" + i, a.get("lastname"), "CR_SOCIALTYPE" + i, type));
                    if (c.get("CA_SOCIALID0") != null) {
                        cb.put("CR_OTHERSOCIALID" + i, c.get("CA_SOCIALID0"));
                    }
                }
            }
        }
        if (count >= Integer.parseInt(str(c.get("actionsrequired"))) && Integer.parseInt(str(c.getOrDefault("groupsize", "1"))) <= 1) {
            complete(a, c);
        }
        return reply("SUCCESS", (String) a.get("session"), wallet(a));
    }

    /** The challenge is done for the account: removed, counted, its prize given and a message left. */
    private void complete(Map<String, Object> a, Map<String, Object> c) {
        list(a.get("challenges")).remove(c);
        a.put("challengesCompleted", ((Number) a.get("challengesCompleted")).intValue() + 1);
        if (rewards.containsKey(c.get("prize"))) {
            list(a.get("rewards")).addAll(copies(rewards, List.of(c.get("prize"))));
        }
        message(a, "You completed \"" + c.get("title") + "\" and won " + c.get("couponheadline") + ".");
    }

    /** The index of the group entry (key CR_ID or CA_ID) with that id, else of the first free one; 5 when all are taken. */
    private static int slot(Map<String, Object> c, String key, Object id) {
        int i = 0;
        while (i < 5 && c.get(key + i) != null && !c.get(key + i).equals(id)) {
            i++;
        }
        return i;
    }

    /** The account's id on that network, or null. */
    private static Object socialId(Map<String, Object> a, String type) {
        for (Map<String, Object> s : list(a.get("SocialAccounts"))) {
            if (s.get("socialtype").equals(type)) {
                return s.get("social_id");
            }
        }
        return null;
    }

    /** The wallet payload: [0] savings, [1] requests, [2] challenges, [3] rewards, [4] deals, [5] account, [6] month savings, [7] coupons redeemed, [8] challenges completed, [9] recent transactions, [10] store radius. */
    private List<Object> wallet(Map<String, Object> a) {
        List<Map<String, Object>> tx = list(a.get("transactions"));
        String month = now("MM/yyyy", "GMT");
        double total = 0;
        double monthTotal = 0;
        for (Map<String, Object> t : tx) {
            double value = ((Number) t.get("averageretailvalue")).doubleValue();
            String date = str(t.get("action_date"));
            total += value;
            monthTotal += (date.substring(0, 3) + date.substring(6, 10)).equals(month) ? value : 0;
        }
        List<Map<String, Object>> recent = new ArrayList<>(tx.subList(Math.max(0, tx.size() - 10), tx.size()));
        Collections.reverse(recent);
        return Arrays.asList(total, new ArrayList<>(), a.get("challenges"), a.get("rewards"), deals, account(a), monthTotal, tx.size(),
                a.get("challengesCompleted"), recent, storeRadius);
    }

    private Map<String, Object> create(String id, Map<String, Object> in, List<Object> social) {
        Map<String, Object> a = map("id", id, "pin", str(in.get("pin")), "SocialAccounts", social, "challengesCompleted", 0,
                "rewards", copies(rewards, newAccount.get("rewards")), "challenges", copies(challenges, newAccount.get("challenges")),
                "transactions", new ArrayList<>(), "messages", new ArrayList<>());
        profile(a, in);
        message(a, "Welcome! Your registration reward is waiting in your wallet.");
        accounts.put(id, a);
        return a;
    }

    private Map<String, Object> signedIn(Map<String, Object> a) {
        a.put("session", UUID.randomUUID().toString());
        return reply("SUCCESS", (String) a.get("session"), wallet(a));
    }

    private static void profile(Map<String, Object> a, Map<String, Object> in) {
        a.put("firstname", in.get("first"));
        a.put("lastname", in.get("last"));
        a.put("email", in.get("email"));
        a.put("gender", in.get("gender"));
        a.put("zip", in.get("preferredzip"));
        a.put("sendpushnotifications", Boolean.parseBoolean(str(in.get("sendpushnotifications"))) ? 1 : 0);
        if (in.get("pushToken") != null) {
            a.put("pushToken", in.get("pushToken"));
        }
        if (in.get("dob") != null) {
            long millis = Long.parseLong(str(in.get("dob")).replaceAll("[^0-9-]", ""));
            a.put("birthdate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis)));
        }
    }

    private static Map<String, Object> account(Map<String, Object> a) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[] { "id", "firstname", "lastname", "email", "gender", "birthdate", "zip", "sendpushnotifications", "SocialAccounts" }) {
            out.put(key, a.get(key));
        }
        return out;
    }

    private Map<String, Object> bySocialId(String type, String id) {
        for (Map<String, Object> a : accounts.values()) {
            for (Map<String, Object> s : list(a.get("SocialAccounts"))) {
                if (type != null && type.equals(s.get("socialtype")) && str(s.get("social_id")).equals(id)) {
                    return a;
                }
            }
        }
        return null;
    }

    private static void message(Map<String, Object> a, String text) {
        list(a.get("messages")).add(map("id", "{" + UUID.randomUUID().toString().toUpperCase() + "}", "message", text,
                "date", now("yyyyMMdd'T'HHmmss", "UTC")));
    }

    synchronized String pin(String phone) {
        return accounts.containsKey(phone) ? (String) accounts.get(phone).get("pin") : null;
    }

    synchronized Object pushToken(String phone) {
        return accounts.containsKey(phone) ? accounts.get(phone).get("pushToken") : null;
    }

    byte[] storesZip() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("AllStores.json", StandInServer.JSON.writeValueAsBytes(reply("SUCCESS", null, stations)));
        return StandInServer.zip(entries);
    }

    /** The ProDriver lookup: balances summed from the account's transactions and one page of them; no tables for an unknown account. */
    Map<String, Object> balance(String account, int page, int perPage) {
        Map<String, Object> tables = new LinkedHashMap<>();
        List<Map<String, Object>> tx = proDrivers.get(account);
        if (tx != null) {
            long points = 0;
            long showers = 0;
            for (Map<String, Object> t : tx) {
                points += Long.parseLong(str(t.get("TranPoints")));
                showers += Long.parseLong(str(t.get("TranShowers")));
            }
            tables.put("Table1", map("PointBalance", "" + points, "ShowerBalance", "" + showers));
            int from = Math.min(tx.size(), Math.max(0, (page - 1) * perPage));
            tables.put("Table2", tx.subList(from, Math.min(tx.size(), from + perPage)));
        }
        return map("DataSet", map("diffgr:diffgram", map("NewDataSet", tables)));
    }

    Map<String, Object> posters() {
        return reply("SUCCESS", null, posters);
    }

    /** The Posterize bundle of that name (the two videos and config.json), or null. */
    byte[] bundleZip(String name) throws IOException {
        if (!bundles.containsKey(name)) {
            return null;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Both video entries hold short text in place of video; only config.json carries data,
        // taken from the loaded posters file.
        entries.put("PosterizeSmall.mp4", ("placeholder video small " + name).getBytes(StandardCharsets.UTF_8));
        entries.put("Posterize.mp4", ("placeholder video large " + name).getBytes(StandardCharsets.UTF_8));
        entries.put("config.json", StandInServer.JSON.writeValueAsBytes(map("posterizeConfig", bundles.get(name))));
        return StandInServer.zip(entries);
    }

    private static Map<String, Object> reply(String status, String details, Object payload) {
        return map("status", status, "details", details, "payload", payload);
    }

    private static Map<String, Object> byId(List<Map<String, Object>> items, Object id) {
        for (Map<String, Object> item : items) {
            if (item.get("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** Fresh copies of the named templates; a reward copy starts with all its redemptions. */
    private static List<Map<String, Object>> copies(Map<String, Map<String, Object>> templates, Object ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : (List<?>) ids) {
            Map<String, Object> copy = new LinkedHashMap<>(templates.get(id));
            if (copy.containsKey("alloweduses")) {
                copy.put("redemptionsRemaining", copy.get("alloweduses"));
            }
            out.add(copy);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static SimpleDateFormat format(String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f;
    }

    private static String now(String pattern, String zone) {
        return format(pattern, zone).format(new Date());
    }
}
