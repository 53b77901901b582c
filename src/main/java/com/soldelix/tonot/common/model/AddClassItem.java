/*
 * Plain mutable holder of three string fields and one int field, read and written only through
 * matching getters and setters; nothing is validated, so unset fields stay null or zero.
 */
package com.soldelix.tonot.common.model;

public class AddClassItem {
    private String id;
    private String sid;
    private String n;
    private int ct;
    public int getCt() {
        return ct;
    }

    public String getId() {
        return id;
    }

    public String getN() {
        return n;
    }

    public String getSid() {
        return sid;
    }

    public void setCt(int ct) {
        this.ct = ct;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setN(String n) {
        this.n = n;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
