/*
 * Response body for the templates query. It extends BaseResponse and carries two lists of
 * LlOrBlItem (ll and bl) plus a list of FontItem. Each LlOrBlItem is a Downloadable whose
 * startDownload fetches the archive at its pp string into getZipFile() through okdownload, with
 * the item itself registered as the listener. Equality between items rests only on pm and the
 * superclass. ll and bl have setters; fontList has only a getter.
 */
package com.soldelix.growalbum.model;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.tonot.common.network.BaseResponse;
import com.liulishuo.okdownload.DownloadTask;

import java.util.List;
import java.util.Objects;

public class QueryTemplatItem extends BaseResponse {

    private List<LlOrBlItem> ll;

    private List<LlOrBlItem> bl;

    private List<FontItem> fontList;

    public List<LlOrBlItem> getBl() {
        return bl;
    }

    public List<FontItem> getFontList() {
        return fontList;
    }

    public List<LlOrBlItem> getLl() {
        return ll;
    }

    public void setBl(List<LlOrBlItem> bl) {
        this.bl = bl;
    }

    public void setLl(List<LlOrBlItem> ll) {
        this.ll = ll;
    }

    /**
     * Element type of both the ll and bl lists, and of the queryLayouts response in
     * IGrowAlbumService. It inherits download state and the zip target from Downloadable.
     */
    public static class LlOrBlItem extends Downloadable {
        /**
         * Values for the from field. This class never assigns from itself, and from defaults to 0,
         * so an item whose setFrom was never called reads as FROM_LL.
         */
        public static final int FROM_LL = 0;
        public static final int FROM_BL = 1;
        public static final int FROM_LAYOUT = 2;

        private String id;

        private int at;

        private String n;

        private String d;

        private int v;

        private String lc;

        private int position;

        private String f;

        private String t;

        private int ct;

        private int c;

        private String pp;

        private int sv;

        private String pm;

        private String cm;

        private String cp;

        private int ps;

        private List<TagItem> tg;

        private int loc;

        private boolean hasSave;

        private int from;

        private List<String> st;

        private List<String> lrp;

        public int getAt() {
            return at;
        }

        public int getC() {
            return c;
        }

        public String getCm() {
            return cm;
        }

        public String getCp() {
            return cp;
        }

        public int getCt() {
            return ct;
        }

        public String getD() {
            return d;
        }

        public String getF() {
            return f;
        }

        public int getFrom() {
            return from;
        }

        public String getId() {
            return id;
        }

        public String getLc() {
            return lc;
        }

        public int getLoc() {
            return loc;
        }

        public List<String> getLrp() {
            return lrp;
        }

        public String getN() {
            return n;
        }

        public String getPm() {
            return pm;
        }

        public int getPosition() {
            return position;
        }

        public String getPp() {
            return pp;
        }

        /**
         * Returns ps scaled down by 1024 as a float. For example, a stored 2048 gives 2.0f and a
         * stored 512 gives 0.5f. setPs stores the raw int, so only this getter does the scaling.
         */
        public float getPs() {
            return ps / 1024.0f;
        }

        public List<String> getSt() {
            return st;
        }

        public int getSv() {
            return sv;
        }

        public String getT() {
            return t;
        }

        public List<TagItem> getTg() {
            return tg;
        }

        public int getV() {
            return v;
        }

        public boolean isHasSave() {
            return hasSave;
        }

        public void setAt(int at) {
            this.at = at;
        }

        public void setC(int c) {
            this.c = c;
        }

        public void setCm(String cm) {
            this.cm = cm;
        }

        public void setCp(String cp) {
            this.cp = cp;
        }

        public void setCt(int ct) {
            this.ct = ct;
        }

        public void setD(String d) {
            this.d = d;
        }

        public void setF(String f) {
            this.f = f;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public void setHasSave(boolean hasSave) {
            this.hasSave = hasSave;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLc(String lc) {
            this.lc = lc;
        }

        public void setLoc(int loc) {
            this.loc = loc;
        }

        public void setLrp(List<String> lrp) {
            this.lrp = lrp;
        }

        public void setN(String n) {
            this.n = n;
        }

        public void setPm(String pm) {
            this.pm = pm;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setPp(String pp) {
            this.pp = pp;
        }

        public void setPs(int ps) {
            this.ps = ps;
        }

        public void setSt(List<String> st) {
            this.st = st;
        }

        public void setSv(int sv) {
            this.sv = sv;
        }

        public void setT(String t) {
            this.t = t;
        }

        public void setTg(List<TagItem> tg) {
            this.tg = tg;
        }

        public void setV(int v) {
            this.v = v;
        }

        /**
         * Items are equal only when they have the exact same runtime class, Downloadable.equals
         * accepts them, and their pm strings match (null matches null). id, v and every other
         * field are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            // Delegates the inherited state to the superclass first, so two items with equal pm
            // can still differ on whatever Downloadable compares.
            if (!super.equals(obj)) return false;
            LlOrBlItem that = (LlOrBlItem) obj;
            return Objects.equals(pm, that.pm);
        }

        /**
         * Hashes the same two inputs that equals compares. Objects.hash(h, pm) works out to 961 +
         * 31*h + pm's hash, and a null pm adds 0.
         */
        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), pm);
        }

        /**
         * Starts an asynchronous download and stores the task, so progress and completion arrive
         * through this item's own listener callbacks.
         */
        @Override
        public void startDownload() {
            // pp is the source URL and getZipFile() is the destination file. A null or malformed
            // pp fails here, before anything is enqueued.
            DownloadTask.Builder builder = new DownloadTask.Builder(pp, getZipFile());
            // Progress callbacks fire at most once every 30 ms, which keeps frequent progress
            // updates from flooding the listener.
            builder.setMinIntervalMillisCallbackProcess(30);
            // With false, okdownload fetches again even if a completed file with the same URL and
            // target already exists, instead of reporting immediate completion.
            builder.setPassIfAlreadyCompleted(false);
            DownloadTask task = builder.build();
            // Stores the task before enqueueing, so the task is already recorded on this item if
            // callbacks start firing during or right after enqueue.
            setDownloadTask(task);
            // Registers this item as the DownloadListener; enqueue returns at once and the
            // transfer runs in the background.
            task.enqueue(this);
            // Marked as processing only after the task is queued, so a failure while building the
            // task leaves the flag unset.
            setProcessing(true);
        }

        /**
         * Element of the tg list, holding a tid and a name. It has no equals override, so list
         * lookups such as contains compare TagItem instances by identity.
         */
        public static class TagItem {
            private String tid;

            private String name;

            public String getName() {
                return name;
            }

            public String getTid() {
                return tid;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setTid(String tid) {
                this.tid = tid;
            }
        }
    }
}
