/*
 * Abstract base that stores a first letter and a pinyin string through setters, and requires each
 * subclass to supply the title it is sorted by.
 */
package com.soldelix.tonot.common.model;

public abstract class BaseSortItem {
    private String firstLetter;

    private String pinyin;

    public String getFirstLetter() {
        return firstLetter;
    }

    public String getPinyin() {
        return pinyin;
    }

    public abstract String getSortTitle();

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
