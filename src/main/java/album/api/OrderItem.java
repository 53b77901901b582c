/*
 * Holds one order row from the queryOrders response, filled field by field by Gson through the
 * default constructor. Any key missing from the JSON leaves the strings and the map null and state
 * at 0. Getters expose the fields callers read, and diff maps a string key to a DiffItem holding
 * name, version, timestamp, pid and content. equals and hashCode cover every field, including the
 * nested map, whose DiffItem values are compared with DiffItem.equals.
 */
package album.api;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * 返回中的订单信息。
 */
public final class OrderItem {
    @SerializedName("o")
    private String orderId;

    @SerializedName("a")
    private String albumId;

    @SerializedName("an")
    private String albumName;

    @SerializedName("c")
    private String userId;

    @SerializedName("cn")
    private String userName;

    /**
     * A primitive int, so an absent s reads as 0 and cannot be told apart from an explicit 0.
     */
    @SerializedName("s")
    private int state;

    /**
     * The map is compared with Map.equals, so two orders with the same diff keys and equal
     * DiffItems are equal whatever the map's iteration order.
     */
    @SerializedName("diff")
    private Map<String, DiffItem> diff;

    public final String getAlbumId() {
        return this.albumId;
    }

    /**
     * Returns the stored map itself, not a copy; it is null when the reply had no diff key.
     */
    public final Map<String, DiffItem> getDiff() {
        return this.diff;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final int getState() {
        return this.state;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getUserName() {
        return this.userName;
    }

    /**
     * A static nested class, so it is created on its own without an enclosing OrderItem; its
     * fields come from keys n, v, t, pid and c.
     */
    public static final class DiffItem {
        public final String getContent() {
            return this.content;
        }

        public final String getName() {
            return this.name;
        }

        public final String getPid() {
            return this.pid;
        }

        public final long getTime() {
            return this.time;
        }

        public final int getVersion() {
            return this.version;
        }

        public String toString() {
            return "DiffItem(name=" + this.name + ", version=" + this.version + ", time=" + this.time + ", pid=" + this.pid + ", content=" + this.content + ")";
        }

        /**
         * Folds the long time into an int as time XOR (time >>> 32), as Long.hashCode does, so
         * time 1 and time 4294967296 both contribute 1.
         */
        public int hashCode() {
            String name = this.name;
            int i = 0;
            int hashCode = (((name != null ? name.hashCode() : 0) * 31) + this.version) * 31;
            long j = this.time;
            int i2 = hashCode + ((int) (j ^ (j >>> 32)));
            String pid = this.pid;
            int hashCode2 = ((i2 * 31) + (pid != null ? pid.hashCode() : 0)) * 31;
            String content = this.content;
            if (content != null) {
                i = content.hashCode();
            }
            return hashCode2 + i;
        }

        /**
         * version and time are compared with ==, and the strings with null-safe areEqual.
         */
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof DiffItem) {
                    DiffItem diffItem = (DiffItem) obj;
                    if (Intrinsics.areEqual(this.name, diffItem.name) && this.version == diffItem.version && this.time == diffItem.time && Intrinsics.areEqual(this.pid, diffItem.pid) && Intrinsics.areEqual(this.content, diffItem.content)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @SerializedName("n")
        private String name;
        @SerializedName("v")
        private int version;
        /**
         * Parsed as a long, so a missing t leaves 0.
         */
        @SerializedName("t")
        private long time;
        @SerializedName("pid")
        private String pid;
        @SerializedName("c")
        private String content;
    }

    public String toString() {
        return "OrderItem(orderId=" + this.orderId + ", albumId=" + this.albumId + ", albumName=" + this.albumName + ", userId=" + this.userId + ", userName=" + this.userName + ", state=" + this.state + ", diff=" + this.diff + ")";
    }

    /**
     * Runs the same 31-multiplier chain over seven fields in declaration order; state is added
     * raw, so state 3 adds 3 before the final multiply.
     */
    public int hashCode() {
        String orderId = this.orderId;
        int i = 0;
        int hashCode = (orderId != null ? orderId.hashCode() : 0) * 31;
        String albumId = this.albumId;
        int hashCode2 = (hashCode + (albumId != null ? albumId.hashCode() : 0)) * 31;
        String albumName = this.albumName;
        int hashCode3 = (hashCode2 + (albumName != null ? albumName.hashCode() : 0)) * 31;
        String userId = this.userId;
        int hashCode4 = (hashCode3 + (userId != null ? userId.hashCode() : 0)) * 31;
        String userName = this.userName;
        int hashCode5 = (((hashCode4 + (userName != null ? userName.hashCode() : 0)) * 31) + this.state) * 31;
        Map<String, DiffItem> map = this.diff;
        if (map != null) {
            i = map.hashCode();
        }
        return hashCode5 + i;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof OrderItem) {
                OrderItem orderItem = (OrderItem) obj;
                if (Intrinsics.areEqual(this.orderId, orderItem.orderId) && Intrinsics.areEqual(this.albumId, orderItem.albumId) && Intrinsics.areEqual(this.albumName, orderItem.albumName) && Intrinsics.areEqual(this.userId, orderItem.userId) && Intrinsics.areEqual(this.userName, orderItem.userName) && this.state == orderItem.state && Intrinsics.areEqual(this.diff, orderItem.diff)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
