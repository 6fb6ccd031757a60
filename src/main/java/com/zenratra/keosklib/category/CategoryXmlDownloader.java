/*
 * Parses the downloaded category document as JSON. The top-level categories array and each nested
 * sub_categories array become CategoryItem trees, built recursively. Downloading and caching are
 * left to AbstractXmlDownloader, configured here with a 300-second maximum cache age.
 */
package com.zenratra.keosklib.category;

import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the category tree (Util.getCategoryXmlUrl()) and turns it into the list of root
 * categories with their sub categories.
 */
public class CategoryXmlDownloader extends AbstractXmlDownloader<List<CategoryItem>> {

    // maximum age of the cached category tree in seconds
    private static final int CATEGORY_XML_MAX_CACHE_FILE_AGE = 300;

    public CategoryXmlDownloader(File cacheDirectory) {
        super(cacheDirectory, CATEGORY_XML_MAX_CACHE_FILE_AGE, false);
    }

    @Override
    protected List<CategoryItem> deserializeFromInputStream(InputStream inputStream) throws Exception {
        // Reads the whole stream into memory and decodes it as UTF-8. A missing categories array
        // makes getJSONArray throw, and the method passes that on as its Exception.
        JSONObject tree = new JSONObject(new String(Util.readBytes(inputStream), "UTF-8"));
        JSONArray categories = tree.getJSONArray("categories");
        List<CategoryItem> rootCategories = new ArrayList<CategoryItem>();
        for (int i = 0; i < categories.length(); i++) {
            rootCategories.add(parseCategorie(categories.getJSONObject(i)));
        }
        return rootCategories;
    }

    private CategoryItem parseCategorie(JSONObject obj) throws Exception {
        CategoryItem category = new CategoryItem();
        // optInt yields 0 for a missing or non-numeric field. optString with a null default leaves
        // the name null when absent.
        category.setCategoryId(obj.optInt("category_id"));
        category.setName(obj.optString("name", null));
        category.setMagazineCount(obj.optInt("magazine_count"));
        category.setParentCategorieId(obj.optInt("parent_categorie_id"));
        JSONArray subCategories = obj.optJSONArray("sub_categories");
        // Leaf categories may omit sub_categories; recursion goes as deep as the document's
        // nesting.
        if (subCategories != null) {
            for (int i = 0; i < subCategories.length(); i++) {
                category.addSubcategorie(parseCategorie(subCategories.getJSONObject(i)));
            }
        }
        return category;
    }
}
