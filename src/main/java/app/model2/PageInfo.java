package app.model2;

/**
 * Event with the gallery state: a count (page index) and whether more is pending.
 */
public class PageInfo {
    private final int pageIndex;
    private final boolean hasMore;

    public PageInfo(int pageIndex, boolean hasMore) {
        this.pageIndex = pageIndex;
        this.hasMore = hasMore;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
