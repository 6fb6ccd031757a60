package kioskstub;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the account part of the kiosk server: authentication (session cookie, App.ID, app
 * settings), App.ID attach and detach, products of a magazine, purchases (list and store receipt
 * registration), promo codes, print subscription codes (providers and activation), push (project
 * number, registration, settings).
 */
final class AccountHandler implements KioskServer.Handler {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] PUSH_SETTINGS = { "new_issue", "special_offer" };

    private final KioskData mData;

    AccountHandler(KioskData data) {
        mData = data;
    }

    @Override
    public boolean handle(KioskServer.Call call) throws IOException {
        if (call.is("POST", "clientapi", "v2", "auth", "app")) {
            authenticate(call);
        } else if (call.is("PUT", "clientapi", "v1", "auth", "udid", "*", "key", "*")) {
            attachAppId(call, call.segments[4], call.segments[6]);
        } else if (call.is("DELETE", "clientapi", "v1", "auth", "udid", "*", "key", "*")) {
            detachAppId(call, call.segments[4], call.segments[6]);
        } else if (call.is("GET", "clientapi", "v1", "magazines", "*", "products")) {
            products(call, mData.magazines.get(call.segments[3]));
        } else if (call.is("GET", "clientapi", "v1", "purchases")) {
            purchases(call);
        } else if (call.is("POST", "clientapi", "v1", "purchases")) {
            registerPurchase(call);
        } else if (call.is("PUT", "clientapi", "v1", "promo", "magazines", "*", "code")) {
            activatePromoCode(call, call.segments[4]);
        } else if (call.is("GET", "clientapi", "v1", "extsubs", "app")) {
            printSubscriptionProviders(call);
        } else if (call.is("PUT", "clientapi", "v1", "extsub", "magazines", "*", "code")) {
            KioskData.Magazine magazine = mData.magazines.get(call.segments[4]);
            if (call.requireSession(mData) == null) {
                return true;
            }
            if (magazine == null) {
                call.error(461, "unknown magazine");
            } else if (magazine.group.provider == null) {
                call.error(463, "There is no print subscription for this magazine.");
            } else {
                activatePrintSubscription(call, magazine.group.provider);
            }
        } else if (call.is("PUT", "clientapi", "v1", "extsub", "providers", "*", "code")) {
            KioskData.Provider provider = mData.providers.get(call.segments[4]);
            if (call.requireSession(mData) == null) {
                return true;
            }
            if (provider == null) {
                call.error(404, "unknown provider");
            } else {
                activatePrintSubscription(call, provider);
            }
        } else if (call.is("GET", "clientapi", "v1", "google", "project_number")) {
            if (call.requireSession(mData) != null) {
                Map<String, Object> answer = new LinkedHashMap<String, Object>();
                answer.put("project_number", mData.appTokenOf(call.sessionId).projectNumber);
                call.json(200, answer);
            }
        } else if (call.is("PUT", "clientapi", "v1", "push", "app", "*", "udid", "*")) {
            registerPush(call, call.segments[4], call.segments[6]);
        } else if (call.is("GET", "clientapi", "v1", "push", "app", "config")) {
            pushConfig(call);
        } else if (call.is("PUT", "clientapi", "v1", "push", "app", "config")) {
            setPushConfig(call);
        } else {
            return false;
        }
        return true;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().length() == 0;
    }

    private static Map<String, Object> object() {
        return new LinkedHashMap<String, Object>();
    }

    private void authenticate(KioskServer.Call call) throws IOException {
        String token = call.param("app_token");
        String udid = call.param("udid");
        if (blank(token) || blank(udid)) {
            call.error(400, "app_token and udid are required");
            return;
        }
        KioskData.AppToken appToken = mData.appTokens.get(token);
        if (appToken == null) {
            call.error(403, "The app token is not valid.");
            return;
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Map<String, Object> answer = object();
        if (today.isAfter(appToken.expires)) {
            answer.put("error", "The app token has expired.");
            answer.put("message", "This app expired on " + appToken.expires + ".");
            answer.put("expire_date", appToken.expires.toString());
            answer.put("expired_link", appToken.link);
            call.json(410, answer);
            return;
        }
        String appId = (String) KioskData.map("devices").get(udid);
        if (appId == null) {
            appId = mData.newAppId();
            KioskData.map("devices").put(udid, appId);
        }
        String sessionId = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        String language = blank(call.param("language")) ? "en" : call.param("language").trim();
        KioskData.map("sessions").put(sessionId, new String[] { udid, token, language });
        call.setCookie(KioskServer.SESSION_COOKIE, sessionId);

        answer.put("key", appId);
        answer.put("message", "");
        if (!today.plusDays(KioskData.WARNING_DAYS).isBefore(appToken.expires)) {
            answer.put("warning_date", appToken.expires.toString());
            answer.put("warning_link", appToken.link);
            answer.put("message", "This app expires on " + appToken.expires + ".");
        }
        Map<String, Object> settings = object();
        settings.put("general_custom_share_function", appToken.shareFunction);
        answer.put("app_settings", settings);
        call.json(200, answer);
    }

    private void attachAppId(KioskServer.Call call, String udid, String appId) throws IOException {
        String[] session = call.requireSession(mData);
        if (session == null) {
            return;
        }
        if (!session[0].equals(udid)) {
            call.error(412, "The device does not match the session.");
        } else if (!KioskData.map("appIds").containsKey(appId)) {
            call.error(404, "The App.ID " + appId + " is not known.");
        } else {
            KioskData.map("devices").put(udid, appId);
            call.empty(204);
        }
    }

    private void detachAppId(KioskServer.Call call, String udid, String appId) throws IOException {
        String[] session = call.requireSession(mData);
        if (session == null) {
            return;
        }
        if (!session[0].equals(udid)) {
            call.error(412, "The device does not match the session.");
        } else if (!appId.equals(KioskData.map("devices").get(udid))) {
            call.error(400, "The App.ID " + appId + " is not attached to this device.");
        } else {
            String newAppId = mData.newAppId();
            KioskData.map("devices").put(udid, newAppId);
            Map<String, Object> answer = object();
            answer.put("udid", udid);
            answer.put("key", newAppId);
            call.json(200, answer);
        }
    }

    private void products(KioskServer.Call call, KioskData.Magazine magazine) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        if (magazine == null) {
            call.error(404, "unknown magazine");
            return;
        }
        KioskData.Group group = magazine.group;
        List<Object> products = new ArrayList<Object>();
        if (magazine.forSale) {
            Map<String, Object> issue = object();
            issue.put("product_id", "issue." + magazine.externalId);
            issue.put("type", "issue");
            issue.put("subscription_id", 0);
            issue.put("name", magazine.title());
            products.add(issue);
            if (group.subscriptionPriceId != 0) {
                Map<String, Object> subscription = object();
                subscription.put("product_id", "subscription." + group.externalId);
                subscription.put("type", "autorenewable-subscription");
                subscription.put("subscription_id", group.subscriptionPriceId);
                subscription.put("name", group.title + ", 12 months");
                products.add(subscription);
            }
        }
        Map<String, Object> answer = object();
        answer.put("products", products);
        if (magazine.forSale && group.provider != null) {
            answer.put("extsub", extsub(group.provider));
        }
        if (magazine.forSale && group.promo) {
            Map<String, Object> promo = object();
            promo.put("headline", "Have a promo code?");
            promo.put("description", "Enter your code to read " + magazine.title() + " for free.");
            promo.put("code_name", "Promo code");
            promo.put("button_label", "Redeem");
            answer.put("promo_code", promo);
        }
        call.json(200, answer);
    }

    private Map<String, Object> extsub(KioskData.Provider provider) {
        Map<String, Object> extsub = object();
        extsub.put("name", "Print subscription");
        extsub.put("headline", "Subscribed to the print edition?");
        extsub.put("description", "Read the digital edition free with your " + provider.name + " subscription.");
        extsub.put("button_label", "Activate");
        extsub.put("button_label_text", "Activate your print subscription");
        extsub.put("web_button", "Order online");
        extsub.put("web_button_label", "Subscribe");
        extsub.put("web_button_url", "https://kiosk-server.example/subscribe/" + provider.id);
        extsub.put("web_description", "No subscription yet? Order one online.");
        extsub.put("code_name", provider.codeName);
        extsub.put("code_param_name", provider.codeParamName);
        extsub.put("provider_name", provider.name);
        extsub.put("provider_id", provider.id);
        return extsub;
    }

    private void purchases(KioskServer.Call call) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        List<Object> purchases = new ArrayList<Object>();
        List<Object> subscriptions = new ArrayList<Object>();
        for (String[] grant : mData.grants(mData.appIdOf(call.sessionId))) {
            Map<String, Object> item = object();
            if ("issue".equals(grant[0]) || "promo".equals(grant[0])) {
                item.put("magazine_id", grant[1]);
                item.put("price_id", Integer.parseInt(grant[2]));
                item.put("localized_price", grant[4]);
                item.put("transaction_id", grant[3]);
                purchases.add(item);
            } else {
                item.put("id", Integer.parseInt(grant[5]));
                item.put("price_id", Integer.parseInt(grant[2]));
                item.put("quantity", 1);
                item.put("type", grant[0]);
                subscriptions.add(item);
            }
        }
        Map<String, Object> answer = object();
        answer.put("purchases", purchases);
        answer.put("subscriptions", subscriptions);
        call.json(200, answer);
    }

    private void registerPurchase(KioskServer.Call call) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        String appId = mData.appIdOf(call.sessionId);
        String transactionId = call.param("transaction_id");
        String productId = call.param("product_id");
        if (blank(transactionId) || blank(productId)) {
            call.error(400, "transaction_id and product_id are required");
            return;
        }
        if (!productId.equals(KioskData.map("receipts").get(transactionId))) {
            call.error(402, "The receipt was refused.");
            return;
        }
        Object owner = ((java.util.concurrent.ConcurrentHashMap<String, Object>) KioskData.map("receiptOwners"))
                .putIfAbsent(transactionId, appId);
        if (owner != null) {
            if (owner.equals(appId)) {
                call.empty(201);
            } else {
                call.error(402, "The receipt is registered to another App.ID.");
            }
            return;
        }
        KioskData.Magazine magazine = productId.startsWith("issue.") ? mData.magazines.get(productId.substring(6)) : null;
        KioskData.Group group = productId.startsWith("subscription.") ? mData.groups.get(productId.substring(13)) : null;
        String magazineId = call.param("magazine_id");
        if (magazine != null && magazine.forSale && (blank(magazineId) || magazineId.equals(String.valueOf(magazine.id)))) {
            mData.grant(appId, "issue", String.valueOf(magazine.id), magazine.id, transactionId, magazine.group.issuePrice);
            call.empty(201);
        } else if (group != null && group.subscriptionPriceId != 0) {
            mData.grant(appId, "subscription", group.externalId, group.subscriptionPriceId, transactionId, null);
            call.empty(201);
        } else {
            KioskData.map("receiptOwners").remove(transactionId);
            call.error(402, "The product " + productId + " does not match the receipt.");
        }
    }

    private void activatePromoCode(KioskServer.Call call, String magazineExternalId) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        String appId = mData.appIdOf(call.sessionId);
        KioskData.Magazine magazine = mData.magazines.get(magazineExternalId);
        String code = call.param("code");
        String[] promo = blank(code) ? null : (String[]) KioskData.map("promoCodes").get(code);
        if (magazine == null || promo == null || !promo[0].equals(magazineExternalId)
                || (promo[1] != null && !promo[1].equals(call.param("code_param")))) {
            call.error(404, "The code is not valid for this magazine.");
            return;
        }
        synchronized (KioskData.map("promoReaders")) {
            if (!KioskData.map("promoReaders").containsKey(code + "|" + appId)) {
                int readers = 0;
                for (String key : KioskData.map("promoReaders").keySet()) {
                    if (key.startsWith(code + "|")) {
                        readers++;
                    }
                }
                if (readers >= Integer.parseInt(promo[2])) {
                    call.error(409, "The code has reached its maximum number of readers.");
                    return;
                }
                KioskData.map("promoReaders").put(code + "|" + appId, "");
                mData.grant(appId, "promo", String.valueOf(magazine.id), 0, "promo:" + code, "");
            }
        }
        call.empty(200);
    }

    private void printSubscriptionProviders(KioskServer.Call call) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        List<Object> answer = new ArrayList<Object>();
        for (KioskData.Provider provider : mData.providers.values()) {
            answer.add(extsub(provider));
        }
        call.json(200, answer);
    }

    /**
     * A print subscription code of the provider gives its App.ID all titles of the provider.
     */
    private void activatePrintSubscription(KioskServer.Call call, KioskData.Provider provider) throws IOException {
        String appId = mData.appIdOf(call.sessionId);
        String code = call.param("code");
        String[] printCode = blank(code) ? null : (String[]) KioskData.map("printCodes").get(code);
        if (printCode == null || !printCode[0].equals(provider.id)
                || (printCode[1] != null && !printCode[1].equals(call.param("code_param")))) {
            call.error(463, "The code is not valid for this magazine.");
            return;
        }
        synchronized (KioskData.map("printCodeOwners")) {
            String owner = (String) KioskData.map("printCodeOwners").get(code);
            if (owner != null && !owner.equals(appId)) {
                if (!"true".equals(call.param("reassign_code"))) {
                    Map<String, Object> answer = object();
                    answer.put("error", "The code is already in use with another App.ID.");
                    answer.put("code_reassignment_allowed", true);
                    call.json(464, answer);
                    return;
                }
                for (KioskData.Group group : mData.groups.values()) {
                    if (group.provider == provider) {
                        mData.removeGrants(owner, "extsub", group.externalId);
                    }
                }
            }
            if (!appId.equals(owner)) {
                KioskData.map("printCodeOwners").put(code, appId);
                for (KioskData.Group group : mData.groups.values()) {
                    if (group.provider == provider) {
                        mData.grant(appId, "extsub", group.externalId, group.subscriptionPriceId, "extsub:" + code, null);
                    }
                }
            }
        }
        call.empty(204);
    }

    private void registerPush(KioskServer.Call call, String token, String udid) throws IOException {
        if (call.requireSession(mData) == null) {
            return;
        }
        if (!mData.appTokens.containsKey(token)) {
            call.error(404, "unknown app token");
        } else if (blank(udid) || "null".equals(udid) || blank(call.param("push_token"))) {
            call.error(400, "udid and push_token are required");
        } else {
            KioskData.map("pushTokens").put(token + "|" + udid, new String[] { call.param("push_token"),
                    call.param("language"), call.param("time_zone"), call.param("device_type") });
            call.empty(204);
        }
    }

    /**
     * The push settings of the device for each title of the app's publisher; all on until the
     * device turns them off.
     */
    private void pushConfig(KioskServer.Call call) throws IOException {
        String[] session = call.requireSession(mData);
        if (session == null) {
            return;
        }
        boolean german = "de".equals(session[2]);
        List<Object> answer = new ArrayList<Object>();
        for (KioskData.Group group : mData.groups.values()) {
            if (group.ownerId != mData.appTokens.get(session[1]).ownerId) {
                continue;
            }
            List<Object> settings = new ArrayList<Object>();
            for (String key : PUSH_SETTINGS) {
                Object value = KioskData.map("pushSettings").get(session[0] + "|" + group.externalId + "|" + key);
                Map<String, Object> setting = object();
                setting.put("key", key);
                setting.put("value", value == null || "true".equals(value));
                setting.put("value_type", "boolean");
                if ("new_issue".equals(key)) {
                    setting.put("key_translation", german ? "Neue Ausgabe" : "New issue");
                } else {
                    setting.put("key_translation", german ? "Angebote" : "Special offers");
                }
                settings.add(setting);
            }
            Map<String, Object> item = object();
            item.put("group_external_id", group.externalId);
            item.put("group_title", group.title);
            item.put("push_notification_settings", settings);
            answer.add(item);
        }
        call.json(200, answer);
    }

    private void setPushConfig(KioskServer.Call call) throws IOException {
        String[] session = call.requireSession(mData);
        if (session == null) {
            return;
        }
        List<Map<String, Object>> items;
        try {
            items = KioskData.cast(new Gson().fromJson(call.body, List.class));
        } catch (RuntimeException e) {
            call.error(400, "the body must be a JSON array of push settings");
            return;
        }
        if (items == null) {
            call.error(400, "the body must be a JSON array of push settings");
            return;
        }
        for (Map<String, Object> item : items) {
            Object groupId = item.get("group_external_id");
            if (!mData.groups.containsKey(groupId)) {
                call.error(400, "unknown group " + groupId);
                return;
            }
            List<Map<String, Object>> settings = KioskData.cast(item.get("push_notification_settings"));
            if (settings != null) {
                for (Map<String, Object> setting : settings) {
                    KioskData.map("pushSettings").put(session[0] + "|" + groupId + "|" + setting.get("key"),
                            String.valueOf(Boolean.TRUE.equals(setting.get("value"))));
                }
            }
        }
        call.empty(204);
    }
}
