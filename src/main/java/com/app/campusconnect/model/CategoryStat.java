/*
 * Pairs a category name with its count from the category and count keys; the count reads 0 when
 * absent.
 */
package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

public class CategoryStat {
    @SerializedName("category")
    private String category;

    @SerializedName("count")
    private int count;

    public String getCategory() { return category; }
    public int getCount() { return count; }
}
