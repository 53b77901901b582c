/*
 * Lists view ids as static final int fields, each copied from the R.id entry of the same name, for
 * lookups such as findViewById. An id finds a view only inside a layout that declares it, so the
 * inflated layout and the id used must match. Names that differ only by case or separator are
 * distinct ids.
 */
package app.resource2;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class IdRes {

    public static final int album_name = R.id.album_name;
    /**
     * avatar, tv_invite and tv_title share their R.id entries with the same-named fields in
     * app.modules.resources.ViewIds, so both classes yield equal values.
     */
    public static final int avatar = R.id.avatar;
    /**
     * bottomDivider reads R.id.bottomDivider, which is not the R.id.bottom_divider behind
     * app.modules.album.ViewIds.bottom_divider. The two ids are distinct.
     */
    public static final int bottomDivider = R.id.bottomDivider;
    public static final int choose = R.id.choose;
    public static final int choose_tip = R.id.choose_tip;
    public static final int cl_line = R.id.cl_line;
    public static final int countIcon = R.id.countIcon;
    public static final int cover = R.id.cover;
    public static final int edit_entry = R.id.edit_entry;
    public static final int group = R.id.group;
    public static final int ivProgress = R.id.ivProgress;
    public static final int iv_avatar = R.id.iv_avatar;
    public static final int iv_bg = R.id.iv_bg;
    public static final int iv_check = R.id.iv_check;
    public static final int iv_photo = R.id.iv_photo;
    public static final int iv_preview_close = R.id.iv_preview_close;
    public static final int iv_select = R.id.iv_select;
    public static final int llNoData = R.id.llNoData;
    public static final int name = R.id.name;
    public static final int page_count = R.id.page_count;
    public static final int progress = R.id.progress;
    /**
     * recyclerView and recycler_view are separate ids. If a lookup uses the one that the inflated
     * layout lacks, findViewById returns null.
     */
    public static final int recyclerView = R.id.recyclerView;
    public static final int recycler_view = R.id.recycler_view;
    public static final int rvAlbum = R.id.rvAlbum;
    public static final int rvApply = R.id.rvApply;
    public static final int rvPage = R.id.rvPage;
    public static final int rv_tag_one = R.id.rv_tag_one;
    public static final int rv_tag_three = R.id.rv_tag_three;
    public static final int rv_tag_two = R.id.rv_tag_two;
    public static final int select = R.id.select;
    public static final int selectView = R.id.selectView;
    public static final int selectedIndicator = R.id.selectedIndicator;
    public static final int sv = R.id.sv;
    /**
     * tabLayout is R.id.tabLayout, distinct from R.id.tab_layout. Likewise, tvAddress and tvBuy
     * below differ from tv_address and tv_buy in app.modules.album.ViewIds.
     */
    public static final int tabLayout = R.id.tabLayout;
    public static final int tagText = R.id.tagText;
    public static final int titleText = R.id.titleText;
    public static final int tvAdd = R.id.tvAdd;
    public static final int tvAddress = R.id.tvAddress;
    public static final int tvAlbum = R.id.tvAlbum;
    public static final int tvBuy = R.id.tvBuy;
    public static final int tvDesc = R.id.tvDesc;
    /**
     * tvSelect and tv_select are two different ids.
     */
    public static final int tvSelect = R.id.tvSelect;
    public static final int tv_album_name = R.id.tv_album_name;
    public static final int tv_bottom = R.id.tv_bottom;
    public static final int tv_cancel = R.id.tv_cancel;
    public static final int tv_day = R.id.tv_day;
    public static final int tv_fine_tuning = R.id.tv_fine_tuning;
    public static final int tv_invite = R.id.tv_invite;
    public static final int tv_look = R.id.tv_look;
    public static final int tv_name = R.id.tv_name;
    public static final int tv_remove = R.id.tv_remove;
    public static final int tv_select = R.id.tv_select;
    public static final int tv_time = R.id.tv_time;
    public static final int tv_tip = R.id.tv_tip;
    /**
     * tv_title here is R.id.tv_title, which differs from R.id.tvTitle behind
     * app.resource3.IdRes.tvTitle.
     */
    public static final int tv_title = R.id.tv_title;
    public static final int tv_week = R.id.tv_week;
    public static final int tv_year_and_month = R.id.tv_year_and_month;
    /**
     * viewPager reads R.id.viewPager, distinct from R.id.view_pager in app.modules.album.ViewIds.
     */
    public static final int viewPager = R.id.viewPager;

    /**
     * The constructor is private, so the class is used only for its static fields.
     */
    private IdRes() {
    }
}
