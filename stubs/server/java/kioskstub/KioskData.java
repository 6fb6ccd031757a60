package kioskstub;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The data of the kiosk server stand-in: its catalogue (categories, titles = groups, issues =
 * magazines with their pages, page objects, zoom scenes, articles and index, app tokens, print
 * subscription providers, a showroom), written here in code, and its state (sessions, devices
 * and their App.IDs, what each App.ID may read, codes and receipts registered by tests, push
 * settings, visits, mails).
 *
 * The state is kept in JDK maps in the system properties, so that every class loader of a test run
 * (Robolectric loads the tests once per sandbox) sees the same server and the same registrations.
 */
final class KioskData {

    private static final String STATE_KEY = "kioskstub.state";
    static final int PAGE_WIDTH = 768;
    static final int PAGE_HEIGHT = 1024;
    static final int WARNING_DAYS = 30;

    static final class Category {
        int id;
        int parentId;
        String nameEn;
        String nameDe;
    }

    static final class Group {
        int id;
        String externalId;
        String title;
        String language;
        int categoryId;
        int ownerId;
        String description;
        String issuePrice;
        // price id of the group's store subscription, 0 = none
        int subscriptionPriceId;
        Provider provider;
        boolean promo;
        final List<Magazine> issues = new ArrayList<Magazine>();
    }

    static final class Magazine {
        int id;
        String externalId;
        Group group;
        String issue;
        LocalDate published;
        int pageCount;
        boolean forSale;
        int previewPages;
        boolean hasIndex;
        int color;
        final List<PageObject> objects = new ArrayList<PageObject>();
        // the zoom scenes of the pages: page, x, y, width, height
        final List<int[]> scenes = new ArrayList<int[]>();
        final List<Article> articles = new ArrayList<Article>();
        final List<IndexEntry> index = new ArrayList<IndexEntry>();

        String title() {
            return group.title + " " + issue;
        }

        long publishSeconds() {
            return published.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        }

        // the page image of every page plus the extra objects
        List<PageObject> pageObjects(int page) {
            List<PageObject> result = new ArrayList<PageObject>();
            PageObject pageImage = new PageObject();
            pageImage.page = page;
            pageImage.type = "image";
            pageImage.width = PAGE_WIDTH;
            pageImage.height = PAGE_HEIGHT;
            pageImage.file = "page_" + page + ".pdf";
            result.add(pageImage);
            for (PageObject object : objects) {
                if (object.page == page) {
                    result.add(object);
                }
            }
            return result;
        }
    }

    static final class PageObject {
        int page;
        String type;
        int x;
        int y;
        int width;
        int height;
        String file;
        String link;
        String[] gallery;
        // the networks a recommend box offers
        String[] networks;
    }

    static final class Article {
        String externalId;
        Magazine magazine;
        String title;
        int fromPage;
        int toPage;
        boolean free;
        boolean ad;
        boolean featured;
        String teaser;
        String[] paragraphs;
    }

    static final class IndexEntry {
        int from;
        int to;
        String section;
        String headline;
        String description;
    }

    static final class AppToken {
        String token;
        LocalDate expires;
        int ownerId;
        String shareFunction;
        String projectNumber;
        String link;
    }

    static final class Provider {
        String id;
        String name;
        String codeName;
        String codeParamName;
    }

    static final class Showroom {
        String customer;
        String key;
        List<Group> groups = new ArrayList<Group>();
    }

    private static KioskData sInstance;

    final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    final Map<String, Magazine> magazines = new LinkedHashMap<String, Magazine>();
    final Map<String, Article> articles = new LinkedHashMap<String, Article>();
    final Map<String, AppToken> appTokens = new LinkedHashMap<String, AppToken>();
    final Map<String, Provider> providers = new LinkedHashMap<String, Provider>();
    final List<Showroom> showrooms = new ArrayList<Showroom>();
    final Map<String, String[]> languageNames = new LinkedHashMap<String, String[]>();

    static synchronized KioskData get() {
        if (sInstance == null) {
            sInstance = new KioskData();
        }
        return sInstance;
    }

    private KioskData() {
        category(1, 0, "News", "Nachrichten");
        category(11, 1, "Politics", "Politik");
        category(12, 1, "Business", "Wirtschaft");
        category(2, 0, "Lifestyle", "Lifestyle");
        category(21, 2, "Travel", "Reisen");
        category(22, 2, "Food", "Essen");

        // iso code -> name in English, name in German
        languageNames.put("de", new String[] { "German", "Deutsch" });
        languageNames.put("en", new String[] { "English", "Englisch" });

        Provider press = provider("prov-press", "Press Subscriptions", "Subscriber number", "Postcode");
        Provider wanderlust = provider("prov-wanderlust", "Wanderlust Abo", "Abo number", null);

        Group courier = group(70, "grp-courier", "Daily Courier", "de", 11, 7,
                "Die Tageszeitung für Stadt und Land.", null, 0, null, false);
        magazine(courier, 1001, "01/2024", "2024-01-05", 4, false, 0x1f4e79, false);
        magazine(courier, 1002, "02/2024", "2024-02-05", 4, false, 0x2e75b6, false);
        Magazine courier3 = magazine(courier, 1003, "03/2024", "2024-03-05", 6, false, 0x4a90c8, true);
        pageObject(courier3, 2, "gallery", 84, 600, 600, 320, "gallery_2.jpg", null,
                new String[] { "gallery_2_1.jpg", "gallery_2_2.jpg", "gallery_2_3.jpg" });
        pageObject(courier3, 3, "link", 84, 840, 600, 120, null, "https://kiosk-server.example/courier/stadtfest", null);
        indexEntry(courier3, 1, 1, "Titel", "Die Woche im Überblick", "Was die Stadt bewegt hat.");
        indexEntry(courier3, 2, 3, "Politik", "Neuer Rat gewählt", "Bilder und Stimmen zur Wahl.");
        indexEntry(courier3, 4, 6, "Lokales", "Stadtfest am Fluss", "Programm und Karte zum Fest.");

        Group money = group(71, "grp-money", "Money Weekly", "en", 12, 7,
                "Markets, money and the economy every week.", "2.99 EUR", 501, press, true);
        Magazine money10 = magazine(money, 2001, "Week 10", "2024-03-08", 6, true, 0x548235, false);
        pageObject(money10, 6, "image", 0, 0, PAGE_WIDTH, PAGE_HEIGHT, "ad_6.jpg", "https://kiosk-server.example/demo-bank", null);
        article(money10, "art-2001-1", "Markets rally into spring", 2, 3, true, false, true,
                "Shares climbed for a fifth week as inflation eased.",
                new String[] { "Shares climbed for a fifth week in a row as inflation eased across the euro area.",
                        "Analysts expect the central bank to hold rates until the summer, while bond yields fell." });
        article(money10, "art-2001-2", "The new rules of saving", 4, 5, false, false, false,
                "Why the savings account is back and what it pays.",
                new String[] { "Savings accounts pay interest again, and banks compete for deposits with fixed terms.",
                        "We compare twelve offers and explain how deposit insurance protects savers." });
        article(money10, "art-2001-3", "Demo Bank: your money, your way", 6, 6, true, true, false, "",
                new String[] { "Advertisement. Open an account with Demo Bank in five minutes." });

        Group travel = group(80, "grp-travel", "Travel Journal", "en", 21, 8,
                "Journeys, places and the people you meet on the way.", "4.99 EUR", 601, wanderlust, true);
        Magazine spring = magazine(travel, 3001, "Spring 2024", "2024-03-20", 5, true, 0xc55a11, true);
        indexEntry(spring, 1, 1, "Cover", "Spring on the coast", "Where to go when the days get longer.");
        indexEntry(spring, 2, 3, "Destinations", "Lisbon in three days", "Trams, tiles and the river.");
        indexEntry(spring, 4, 5, "Guide", "Packing light", "Ten things you do not need.");

        Group reise = group(81, "grp-reise", "Reisezeit", "de", 21, 8,
                "Reiseziele in Europa, erzählt von Reisenden.", null, 0, null, false);
        Magazine reise1 = magazine(reise, 4001, "1/2024", "2024-02-15", 4, false, 0xbf9000, false);
        reise1.scenes.add(new int[] { 1, 0, 0, 512, 384 });
        reise1.scenes.add(new int[] { 1, 384, 512, 384, 512 });
        pageObject(reise1, 2, "recommend", 84, 900, 600, 80, null, null, null).networks = new String[] { "facebook", "twitter" };

        appToken("demo-app-token", "2099-12-31", 7, "HTML5", "100200300400");
        appToken("expired-app-token", "2020-01-01", 8, "APPSTORE", "");
        // expires within the warning period, whatever the day
        appToken("expiring-app-token", LocalDate.now(ZoneOffset.UTC).plusDays(WARNING_DAYS / 3).toString(), 7, "HTML5", "100200300400");

        Showroom showroom = new Showroom();
        showroom.customer = "demo-showroom";
        showroom.key = "showroom-pass";
        showroom.groups.add(money);
        showroom.groups.add(travel);
        showrooms.add(showroom);
    }

    private void category(int id, int parentId, String nameEn, String nameDe) {
        Category category = new Category();
        category.id = id;
        category.parentId = parentId;
        category.nameEn = nameEn;
        category.nameDe = nameDe;
        categories.put(id, category);
    }

    private Provider provider(String id, String name, String codeName, String codeParamName) {
        Provider provider = new Provider();
        provider.id = id;
        provider.name = name;
        provider.codeName = codeName;
        provider.codeParamName = codeParamName;
        providers.put(id, provider);
        return provider;
    }

    private Group group(int id, String externalId, String title, String language, int categoryId, int ownerId,
                        String description, String issuePrice, int subscriptionPriceId, Provider provider, boolean promo) {
        Group group = new Group();
        group.id = id;
        group.externalId = externalId;
        group.title = title;
        group.language = language;
        group.categoryId = categoryId;
        group.ownerId = ownerId;
        group.description = description;
        group.issuePrice = issuePrice;
        group.subscriptionPriceId = subscriptionPriceId;
        group.provider = provider;
        group.promo = promo;
        groups.put(externalId, group);
        return group;
    }

    private Magazine magazine(Group group, int id, String issue, String published, int pageCount, boolean forSale,
                              int color, boolean hasIndex) {
        Magazine magazine = new Magazine();
        magazine.id = id;
        magazine.externalId = "mag-" + id;
        magazine.group = group;
        magazine.issue = issue;
        magazine.published = LocalDate.parse(published);
        magazine.pageCount = pageCount;
        magazine.forSale = forSale;
        magazine.previewPages = forSale ? 2 : pageCount;
        magazine.color = color;
        magazine.hasIndex = hasIndex;
        group.issues.add(magazine);
        magazines.put(magazine.externalId, magazine);
        return magazine;
    }

    private PageObject pageObject(Magazine magazine, int page, String type, int x, int y, int width, int height, String file,
                                  String link, String[] gallery) {
        PageObject object = new PageObject();
        object.page = page;
        object.type = type;
        object.x = x;
        object.y = y;
        object.width = width;
        object.height = height;
        object.file = file;
        object.link = link;
        object.gallery = gallery;
        magazine.objects.add(object);
        return object;
    }

    private void article(Magazine magazine, String externalId, String title, int fromPage, int toPage, boolean free,
                         boolean ad, boolean featured, String teaser, String[] paragraphs) {
        Article article = new Article();
        article.externalId = externalId;
        article.magazine = magazine;
        article.title = title;
        article.fromPage = fromPage;
        article.toPage = toPage;
        article.free = free;
        article.ad = ad;
        article.featured = featured;
        article.teaser = teaser;
        article.paragraphs = paragraphs;
        magazine.articles.add(article);
        articles.put(externalId, article);
    }

    private void indexEntry(Magazine magazine, int from, int to, String section, String headline, String description) {
        IndexEntry entry = new IndexEntry();
        entry.from = from;
        entry.to = to;
        entry.section = section;
        entry.headline = headline;
        entry.description = description;
        magazine.index.add(entry);
    }

    private void appToken(String token, String expires, int ownerId, String shareFunction, String projectNumber) {
        AppToken appToken = new AppToken();
        appToken.token = token;
        appToken.expires = LocalDate.parse(expires);
        appToken.ownerId = ownerId;
        appToken.shareFunction = shareFunction;
        appToken.projectNumber = projectNumber;
        appToken.link = "https://kiosk-server.example/apps/" + token;
        appTokens.put(token, appToken);
    }

    Magazine magazineById(int id) {
        for (Magazine magazine : magazines.values()) {
            if (magazine.id == id) {
                return magazine;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- state

    static Map<String, Object> sharedState() {
        synchronized (System.class) {
            Object state = System.getProperties().get(STATE_KEY);
            if (state == null) {
                state = new ConcurrentHashMap<String, Object>();
                System.getProperties().put(STATE_KEY, state);
            }
            return cast(state);
        }
    }

    /**
     * A named map of the shared state: "sessions" (session id -> {udid, app token, language}),
     * "devices" (udid -> App.ID), "appIds" (App.ID -> ""), "grants" (App.ID|n -> see grants()),
     * "receipts", "receiptOwners", "promoCodes", "promoReaders", "printCodes", "printCodeOwners",
     * "pushTokens", "pushSettings", "visits", "mails".
     */
    static Map<String, Object> map(String name) {
        Map<String, Object> state = sharedState();
        Object map = state.get("map." + name);
        if (map == null) {
            ((ConcurrentHashMap<String, Object>) state).putIfAbsent("map." + name, new ConcurrentHashMap<String, Object>());
            map = state.get("map." + name);
        }
        return cast(map);
    }

    static long nextNumber() {
        Map<String, Object> state = sharedState();
        ((ConcurrentHashMap<String, Object>) state).putIfAbsent("counter", new AtomicLong(1000));
        return ((AtomicLong) state.get("counter")).incrementAndGet();
    }

    static void clearState() {
        Map<String, Object> state = sharedState();
        for (String key : new ArrayList<String>(state.keySet())) {
            if (key.startsWith("map.")) {
                state.remove(key);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * The session of the session cookie: {udid, app token, language}, or null.
     */
    String[] session(String sessionId) {
        return sessionId == null ? null : (String[]) map("sessions").get(sessionId);
    }

    AppToken appTokenOf(String sessionId) {
        String[] session = session(sessionId);
        return session == null ? null : appTokens.get(session[1]);
    }

    /**
     * The App.ID of the device of the session, or null.
     */
    String appIdOf(String sessionId) {
        String[] session = session(sessionId);
        return session == null ? null : (String) map("devices").get(session[0]);
    }

    String newAppId() {
        String appId;
        do {
            appId = Long.toString(Math.abs(new java.security.SecureRandom().nextLong()), 36).toUpperCase();
            appId = (appId + "00000000").substring(0, 8);
        } while (map("appIds").putIfAbsent(appId, "") != null);
        return appId;
    }

    void grant(String appId, String kind, String target, int priceId, String transactionId, String price) {
        long number = nextNumber();
        map("grants").put(appId + "|" + number, new String[] { kind, target, String.valueOf(priceId), transactionId,
                price == null ? "" : price, String.valueOf(number) });
    }

    /**
     * What an App.ID got: {kind (issue, promo, subscription, extsub), target (magazine id or group
     * external id), price id, transaction id, price, number}.
     */
    List<String[]> grants(String appId) {
        List<String[]> result = new ArrayList<String[]>();
        if (appId != null) {
            for (Map.Entry<String, Object> entry : map("grants").entrySet()) {
                if (entry.getKey().startsWith(appId + "|")) {
                    result.add((String[]) entry.getValue());
                }
            }
        }
        return result;
    }

    void removeGrants(String appId, String kind, String target) {
        for (Map.Entry<String, Object> entry : map("grants").entrySet()) {
            String[] grant = (String[]) entry.getValue();
            if (entry.getKey().startsWith(appId + "|") && grant[0].equals(kind) && grant[1].equals(target)) {
                map("grants").remove(entry.getKey());
            }
        }
    }

    /**
     * Free issues are open to all; issues for sale to App.IDs that bought them (or their group's
     * subscription), redeemed a promo code for them or hold a print subscription of their group.
     */
    boolean mayRead(String appId, Magazine magazine) {
        if (!magazine.forSale) {
            return true;
        }
        for (String[] grant : grants(appId)) {
            boolean issueGrant = Arrays.asList("issue", "promo").contains(grant[0]) && grant[1].equals(String.valueOf(magazine.id));
            boolean groupGrant = Arrays.asList("subscription", "extsub").contains(grant[0]) && grant[1].equals(magazine.group.externalId);
            if (issueGrant || groupGrant) {
                return true;
            }
        }
        return false;
    }

    boolean mayReadPage(String appId, Magazine magazine, int page) {
        return page >= 1 && page <= magazine.pageCount && (page <= magazine.previewPages || mayRead(appId, magazine));
    }
}
