package kioskstub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the catalogue part of the kiosk server: category tree, cover lists (by category,
 * branded app, showroom, a title's issues, titles with their latest issues, sub-categories with
 * their titles, one issue), list sizes, languages, title search, and the articles of an issue
 * with their share links. Every list is computed from KioskData for the session's app and App.ID
 * and filtered by the "languages" parameter.
 */
final class CatalogHandler implements KioskServer.Handler {

    private static final String[] COVER_SIZES = { "xsmall", "small", "medium", "large", "xlarge" };
    private static final Comparator<KioskData.Magazine> NEWEST_FIRST = new Comparator<KioskData.Magazine>() {
        @Override
        public int compare(KioskData.Magazine m1, KioskData.Magazine m2) {
            return m2.published.compareTo(m1.published);
        }
    };

    private final KioskData mData;

    CatalogHandler(KioskData data) {
        mData = data;
    }

    @Override
    public boolean handle(KioskServer.Call call) throws IOException {
        if (!call.path.startsWith("/clientapi/v1/") || call.segments.length < 3) {
            return false;
        }
        String area = call.segments[2];
        if (!Arrays.asList("categories", "magazines", "groups", "articles").contains(area)) {
            return false;
        }
        String[] session = call.requireSession(mData);
        if (session == null) {
            return true;
        }
        if (call.is("GET", "clientapi", "v1", "categories", "tree")) {
            categoryTree(call);
        } else if (call.is("GET", "clientapi", "v1", "categories", "*", "sub_categories_with_titles")) {
            subCategoriesWithTitles(call, session, toInt(call.segments[3]));
        } else if (call.is("GET", "clientapi", "v1", "magazines", "keosk_app")) {
            int categoryId = call.intParam("category_id", -1);
            Collection<KioskData.Group> groups = categoryId == -1 ? mData.groups.values() : groupsInCategory(categoryId);
            call.json(200, page(call, covers(call, latestIssues(call, groups))));
        } else if (call.is("GET", "clientapi", "v1", "magazines", "branded_app")) {
            call.json(200, page(call, covers(call, brandedIssues(call, session))));
        } else if (call.is("GET", "clientapi", "v1", "magazines", "branded_app", "list_size")) {
            call.text(200, "text/plain", String.valueOf(brandedIssues(call, session).size()));
        } else if (call.is("GET", "clientapi", "v1", "magazines", "available_languages")) {
            availableLanguages(call, session);
        } else if (call.is("GET", "clientapi", "v1", "magazines", "*", "info")) {
            KioskData.Magazine magazine = mData.magazines.get(call.segments[3]);
            if (magazine == null) {
                call.error(404, "unknown magazine");
            } else {
                call.json(200, covers(call, Collections.singletonList(magazine)));
            }
        } else if (call.is("GET", "clientapi", "v1", "magazines", "*", "articles")) {
            articleList(call, mData.magazines.get(call.segments[3]));
        } else if (call.is("GET", "clientapi", "v1", "articles", "*")) {
            article(call, mData.articles.get(call.segments[3]));
        } else if (call.is("GET", "clientapi", "v1", "articles", "*", "share_links")) {
            KioskData.Article article = mData.articles.get(call.segments[3]);
            if (article == null) {
                call.error(404, "unknown article");
            } else {
                Map<String, Object> answer = object();
                answer.put("cover_image_url", articleImageUrl(call, article, "cover"));
                answer.put("article_url", call.base() + "/share/articles/" + article.externalId);
                call.json(200, answer);
            }
        } else if (call.is("GET", "clientapi", "v1", "groups", "showroom", "magazines")) {
            KioskData.Showroom showroom = showroom(call);
            if (showroom == null) {
                call.error(401, "Unknown showroom customer or wrong key.");
            } else {
                call.json(200, page(call, covers(call, allIssues(call, showroom.groups))));
            }
        } else if (call.is("GET", "clientapi", "v1", "groups", "showroom", "magazines", "list_size")) {
            KioskData.Showroom showroom = showroom(call);
            if (showroom == null) {
                call.error(401, "Unknown showroom customer or wrong key.");
            } else {
                call.text(200, "text/plain", String.valueOf(allIssues(call, showroom.groups).size()));
            }
        } else if (call.is("GET", "clientapi", "v1", "groups", "with_latest_issues")) {
            groupsWithLatestIssues(call, session);
        } else if (call.is("GET", "clientapi", "v1", "groups", "search")) {
            search(call);
        } else if (call.is("GET", "clientapi", "v1", "groups", "*", "keosk_magazines")
                || call.is("GET", "clientapi", "v1", "groups", "*", "magazines")) {
            KioskData.Group group = mData.groups.get(call.segments[3]);
            if (group == null) {
                call.error(404, "unknown group");
            } else {
                call.json(200, covers(call, allIssues(call, Collections.singletonList(group))));
            }
        } else {
            call.error(404, "not found: " + call.path);
        }
        return true;
    }

    private static Map<String, Object> object() {
        return new LinkedHashMap<String, Object>();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    // ---------------------------------------------------------------- lists

    private boolean inLanguages(KioskServer.Call call, KioskData.Group group) {
        String languages = call.param("languages");
        if (languages == null || languages.trim().length() == 0) {
            return true;
        }
        for (String language : languages.split(",")) {
            if (language.trim().equalsIgnoreCase(group.language)) {
                return true;
            }
        }
        return false;
    }

    private boolean inCategory(int categoryId, int ancestorId) {
        KioskData.Category category = mData.categories.get(categoryId);
        while (category != null) {
            if (category.id == ancestorId) {
                return true;
            }
            category = mData.categories.get(category.parentId);
        }
        return false;
    }

    private List<KioskData.Group> groupsInCategory(int categoryId) {
        List<KioskData.Group> result = new ArrayList<KioskData.Group>();
        for (KioskData.Group group : mData.groups.values()) {
            if (inCategory(group.categoryId, categoryId)) {
                result.add(group);
            }
        }
        return result;
    }

    // the kiosk shows the newest issue of each title; the others are its earlier issues
    private List<KioskData.Magazine> latestIssues(KioskServer.Call call, Collection<KioskData.Group> groups) {
        List<KioskData.Magazine> result = new ArrayList<KioskData.Magazine>();
        for (KioskData.Group group : groups) {
            if (inLanguages(call, group) && !group.issues.isEmpty()) {
                List<KioskData.Magazine> issues = new ArrayList<KioskData.Magazine>(group.issues);
                Collections.sort(issues, NEWEST_FIRST);
                result.add(issues.get(0));
            }
        }
        Collections.sort(result, NEWEST_FIRST);
        return result;
    }

    private List<KioskData.Magazine> allIssues(KioskServer.Call call, Collection<KioskData.Group> groups) {
        List<KioskData.Magazine> result = new ArrayList<KioskData.Magazine>();
        for (KioskData.Group group : groups) {
            if (inLanguages(call, group)) {
                result.addAll(group.issues);
            }
        }
        Collections.sort(result, NEWEST_FIRST);
        return result;
    }

    // a branded app shows every issue of its publisher's titles
    private List<KioskData.Magazine> brandedIssues(KioskServer.Call call, String[] session) {
        int ownerId = mData.appTokens.get(session[1]).ownerId;
        List<KioskData.Group> groups = new ArrayList<KioskData.Group>();
        for (KioskData.Group group : mData.groups.values()) {
            if (group.ownerId == ownerId) {
                groups.add(group);
            }
        }
        return allIssues(call, groups);
    }

    private KioskData.Showroom showroom(KioskServer.Call call) {
        for (KioskData.Showroom showroom : mData.showrooms) {
            if (showroom.customer.equals(call.param("customer")) && showroom.key.equals(call.param("key"))) {
                return showroom;
            }
        }
        return null;
    }

    // page_start is the index of the first item, page_length the number of items (0 = all)
    private static List<Object> page(KioskServer.Call call, List<Object> items) {
        int start = Math.max(0, call.intParam("page_start", 0));
        int length = call.intParam("page_length", 0);
        if (start >= items.size()) {
            return new ArrayList<Object>();
        }
        int end = length > 0 ? Math.min(items.size(), start + length) : items.size();
        return new ArrayList<Object>(items.subList(start, end));
    }

    private List<Object> covers(KioskServer.Call call, List<KioskData.Magazine> magazines) {
        List<Object> result = new ArrayList<Object>();
        String appId = mData.appIdOf(call.sessionId);
        for (KioskData.Magazine magazine : magazines) {
            result.add(cover(call, magazine, appId));
        }
        return result;
    }

    static String coverUrl(KioskServer.Call call, KioskData.Magazine magazine, String size) {
        return call.base() + "/images/covers/" + magazine.group.ownerId + "/" + magazine.id + "/" + size + ".jpg";
    }

    private Map<String, Object> cover(KioskServer.Call call, KioskData.Magazine magazine, String appId) {
        int galleries = 0;
        int links = 0;
        for (KioskData.PageObject object : magazine.objects) {
            galleries += "gallery".equals(object.type) ? 1 : 0;
            links += object.link != null ? 1 : 0;
        }
        Map<String, Object> cover = object();
        cover.put("magazine_id", String.valueOf(magazine.id));
        cover.put("magazine_external_id", magazine.externalId);
        cover.put("magazine_title", magazine.title());
        cover.put("owner_id", magazine.group.ownerId);
        cover.put("group_id", magazine.group.id);
        cover.put("group_title", magazine.group.title);
        cover.put("group_external_id", magazine.group.externalId);
        cover.put("description", magazine.group.description);
        cover.put("publish_timestamp", magazine.publishSeconds());
        cover.put("page_count", magazine.pageCount);
        cover.put("content_size", ContentHandler.contentSize(magazine));
        cover.put("for_sale", !mData.mayRead(appId, magazine));
        cover.put("has_index", magazine.hasIndex);
        cover.put("has_other_issues", magazine.group.issues.size() > 1);
        cover.put("articles_enabled", !magazine.articles.isEmpty());
        cover.put("article_count", magazine.articles.size());
        for (String size : COVER_SIZES) {
            cover.put(size + "_cover_img_url", coverUrl(call, magazine, size));
        }
        cover.put("rating", 0);
        cover.put("rating_count", 0);
        cover.put("video_count", 0);
        cover.put("audio_count", 0);
        cover.put("download_count", 0);
        cover.put("gallery_count", galleries);
        cover.put("link_count", links);
        return cover;
    }

    // the short form of a cover in the grids (titles with their latest issues)
    private Map<String, Object> title(KioskServer.Call call, KioskData.Magazine magazine) {
        Map<String, Object> title = object();
        title.put("magazine_id", magazine.id);
        title.put("magazine_external_id", magazine.externalId);
        title.put("owner_id", magazine.group.ownerId);
        title.put("magazine_title", magazine.title());
        for (String size : COVER_SIZES) {
            title.put(size + "_cover_img_url", coverUrl(call, magazine, size));
        }
        return title;
    }

    // ---------------------------------------------------------------- categories and groups

    private void categoryTree(KioskServer.Call call) throws IOException {
        boolean german = "de".equalsIgnoreCase(call.param("_LOCALE_"));
        Map<String, Object> answer = object();
        answer.put("categories", categoryNodes(call, 0, german));
        call.json(200, answer);
    }

    private List<Object> categoryNodes(KioskServer.Call call, int parentId, boolean german) {
        List<Object> nodes = new ArrayList<Object>();
        for (KioskData.Category category : mData.categories.values()) {
            if (category.parentId != parentId) {
                continue;
            }
            int count = latestIssues(call, groupsInCategory(category.id)).size();
            if (count == 0 && call.hasParam("remove_empty_categories")) {
                continue;
            }
            Map<String, Object> node = object();
            node.put("category_id", category.id);
            node.put("name", german ? category.nameDe : category.nameEn);
            node.put("magazine_count", count);
            node.put("parent_categorie_id", category.parentId);
            List<Object> subCategories = categoryNodes(call, category.id, german);
            if (!subCategories.isEmpty()) {
                node.put("sub_categories", subCategories);
            }
            nodes.add(node);
        }
        return nodes;
    }

    private void subCategoriesWithTitles(KioskServer.Call call, String[] session, int categoryId) throws IOException {
        if (!mData.categories.containsKey(categoryId)) {
            call.error(404, "unknown category");
            return;
        }
        boolean german = "de".equals(session[2]);
        int titles = call.intParam("titles_pro_category", 3);
        List<Object> answer = new ArrayList<Object>();
        for (KioskData.Category category : mData.categories.values()) {
            if (category.parentId != categoryId) {
                continue;
            }
            List<KioskData.Magazine> issues = latestIssues(call, groupsInCategory(category.id));
            if (issues.isEmpty() && call.hasParam("remove_empty_groups")) {
                continue;
            }
            boolean hasSubCategories = false;
            for (KioskData.Category other : mData.categories.values()) {
                hasSubCategories |= other.parentId == category.id;
            }
            Map<String, Object> subCategory = object();
            subCategory.put("category_id", category.id);
            subCategory.put("has_sub_categories", hasSubCategories);
            subCategory.put("name", german ? category.nameDe : category.nameEn);
            List<Object> topTitles = new ArrayList<Object>();
            for (KioskData.Magazine magazine : issues.subList(0, Math.min(titles, issues.size()))) {
                topTitles.add(title(call, magazine));
            }
            Map<String, Object> item = object();
            item.put("sub_category", subCategory);
            item.put("top_titles", topTitles);
            answer.add(item);
        }
        call.json(200, answer);
    }

    private void groupsWithLatestIssues(KioskServer.Call call, String[] session) throws IOException {
        int ownerId = mData.appTokens.get(session[1]).ownerId;
        int perGroup = call.intParam("issues_pro_group", 3);
        List<Object> answer = new ArrayList<Object>();
        for (KioskData.Group group : mData.groups.values()) {
            if (group.ownerId != ownerId || !inLanguages(call, group)) {
                continue;
            }
            List<KioskData.Magazine> issues = allIssues(call, Collections.singletonList(group));
            if (issues.isEmpty() && call.hasParam("remove_empty_groups")) {
                continue;
            }
            List<Object> latest = new ArrayList<Object>();
            for (KioskData.Magazine magazine : issues.subList(0, Math.min(perGroup, issues.size()))) {
                latest.add(title(call, magazine));
            }
            Map<String, Object> groupObject = object();
            groupObject.put("external_id", group.externalId);
            groupObject.put("title", group.title);
            Map<String, Object> item = object();
            item.put("group", groupObject);
            item.put("latest_issues", latest);
            answer.add(item);
        }
        call.json(200, answer);
    }

    private void availableLanguages(KioskServer.Call call, String[] session) throws IOException {
        int nameIndex = "de".equals(session[2]) ? 1 : 0;
        List<Object> answer = new ArrayList<Object>();
        for (Map.Entry<String, String[]> language : mData.languageNames.entrySet()) {
            boolean used = false;
            for (KioskData.Group group : mData.groups.values()) {
                used |= group.language.equals(language.getKey()) && !group.issues.isEmpty();
            }
            if (used) {
                Map<String, Object> item = object();
                item.put("iso_code", language.getKey());
                item.put("translation", language.getValue()[nameIndex]);
                answer.add(item);
            }
        }
        call.json(200, answer);
    }

    private void search(KioskServer.Call call) throws IOException {
        String term = call.param("search_term");
        if (term == null || term.trim().length() < 2) {
            call.error(400, "search_term needs at least 2 characters");
            return;
        }
        term = term.trim().toLowerCase(Locale.ROOT);
        List<Object> answer = new ArrayList<Object>();
        for (KioskData.Group group : mData.groups.values()) {
            boolean found = group.title.toLowerCase(Locale.ROOT).contains(term)
                    || group.description.toLowerCase(Locale.ROOT).contains(term);
            if (found && inLanguages(call, group)) {
                Map<String, Object> item = object();
                item.put("external_id", group.externalId);
                item.put("title", group.title);
                answer.add(item);
            }
        }
        call.json(200, answer);
    }

    // ---------------------------------------------------------------- articles

    static String articleImageUrl(KioskServer.Call call, KioskData.Article article, String name) {
        return call.base() + "/images/articles/" + article.externalId + "/" + name + ".jpg";
    }

    // an article is read in full if it is free or the App.ID may read its issue
    private Map<String, Object> articleFields(KioskServer.Call call, KioskData.Article article) {
        boolean full = article.free || mData.mayRead(mData.appIdOf(call.sessionId), article.magazine);
        Map<String, Object> imageInfo = object();
        imageInfo.put("width", KioskData.PAGE_WIDTH);
        imageInfo.put("height", KioskData.PAGE_WIDTH * 2 / 3);
        imageInfo.put("focusX", 0.5f);
        imageInfo.put("focusY", 0.5f);
        Map<String, Object> fields = object();
        fields.put("external_id", article.externalId);
        fields.put("title", article.title);
        fields.put("cover_image_url", articleImageUrl(call, article, "cover"));
        fields.put("cover_image_info", imageInfo);
        fields.put("last_update_timestamp", article.magazine.publishSeconds());
        fields.put("image_count", 2);
        fields.put("video_count", 0);
        fields.put("from_page", article.fromPage);
        fields.put("to_page", article.toPage);
        fields.put("featured", article.featured);
        fields.put("is_free", article.free);
        fields.put("is_ad", article.ad);
        fields.put("access_type", full ? "full" : "teaser");
        return fields;
    }

    private void articleList(KioskServer.Call call, KioskData.Magazine magazine) throws IOException {
        if (magazine == null) {
            call.error(404, "unknown magazine");
            return;
        }
        List<Object> summaries = new ArrayList<Object>();
        for (KioskData.Article article : magazine.articles) {
            if (article.ad ? call.hasParam("include_ads") : call.hasParam("include_editorial")) {
                Map<String, Object> summary = articleFields(call, article);
                summary.put("teaser", article.teaser);
                summaries.add(summary);
            }
        }
        Map<String, Object> answer = object();
        answer.put("articles", summaries);
        answer.put("external_id", magazine.externalId);
        answer.put("title", magazine.title());
        answer.put("description", magazine.group.description);
        answer.put("publish_timestamp", magazine.publishSeconds());
        answer.put("page_count", magazine.pageCount);
        answer.put("article_count", summaries.size());
        answer.put("articles_enabled", !magazine.articles.isEmpty());
        answer.put("rating", 0);
        answer.put("rating_count", 0);
        answer.put("video_count", 0);
        answer.put("audio_count", 0);
        answer.put("gallery_count", 0);
        answer.put("cover_image_url", coverUrl(call, magazine, "large"));
        call.json(200, answer);
    }

    private void article(KioskServer.Call call, KioskData.Article article) throws IOException {
        if (article == null) {
            call.error(404, "unknown article");
            return;
        }
        Map<String, Object> content = articleFields(call, article);
        List<Object> sections = new ArrayList<Object>();
        if ("full".equals(content.get("access_type"))) {
            for (int i = 0; i < article.paragraphs.length; i++) {
                sections.add(textSection(article.paragraphs[i]));
                if (i == 0) {
                    Map<String, Object> attributes = object();
                    attributes.put("width", KioskData.PAGE_WIDTH);
                    attributes.put("height", KioskData.PAGE_WIDTH * 2 / 3);
                    attributes.put("focusX", 0.5f);
                    attributes.put("focusY", 0.5f);
                    Map<String, Object> image = object();
                    image.put("type_id", 2);
                    image.put("image_url", articleImageUrl(call, article, "section_1"));
                    image.put("attributes", attributes);
                    sections.add(image);
                }
            }
        } else {
            sections.add(textSection(article.teaser));
        }
        List<Object> sectionLists = new ArrayList<Object>();
        sectionLists.add(sections);
        content.put("sections", sectionLists);
        call.json(200, content);
    }

    private static Map<String, Object> textSection(String text) {
        Map<String, Object> attributes = object();
        attributes.put("size", 16);
        attributes.put("bold", false);
        attributes.put("italic", false);
        attributes.put("underline", false);
        Map<String, Object> section = object();
        section.put("type_id", 1);
        section.put("text", text);
        section.put("attributes", attributes);
        return section;
    }
}
