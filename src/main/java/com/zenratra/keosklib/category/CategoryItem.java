/*
 * Tree node of the category hierarchy. CategoryXmlDownloader fills the fields and attaches
 * children with addSubcategorie; findCategory then searches a node and everything below it.
 */
package com.zenratra.keosklib.category;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of the category tree, with its sub categories.
 */
public class CategoryItem {

    private int mCategoryId;
    private String mName;
    private int mMagazineCount;
    /**
     * Stored as given; the tree shape comes from addSubcategorie, not from this id.
     */
    private int mParentCategorieId;
    /**
     * Starts empty and is never replaced; children keep the order in which they were added.
     */
    private final List<CategoryItem> mSubcategories = new ArrayList<CategoryItem>();

    public CategoryItem() {
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getMagazineCount() {
        return mMagazineCount;
    }

    public void setMagazineCount(int magazineCount) {
        mMagazineCount = magazineCount;
    }

    public void setParentCategorieId(int parentCategorieId) {
        mParentCategorieId = parentCategorieId;
    }

    public void addSubcategorie(CategoryItem subcategorie) {
        mSubcategories.add(subcategorie);
    }

    /**
     * Searches this category and all of its sub categories (depth first) for the given id.
     *
     * @return the category with the id, or null if there is none
     */
    public CategoryItem findCategory(int categoryId) {
        // A node is checked before its children, so it wins over a descendant with the same id.
        if (mCategoryId == categoryId) {
            return this;
        }
        for (CategoryItem subcategorie : mSubcategories) {
            // Example: root 1 has children 2 (with child 5) and 3. Searching for 5 checks 1, then
            // 2, then 5, and returns it before visiting 3.
            CategoryItem found = subcategorie.findCategory(categoryId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
