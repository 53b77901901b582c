/*
 * Defines a holder of int identifiers with two independent groups of fields. The first group is
 * 157 names whose values are fixed numbers assigned in a static initializer block. Because those
 * fields get their values there and not at their declaration, they are not constant variables in
 * the Java sense. So they cannot be used as switch case labels, and any class that reads one
 * triggers this class's initialization first. The second group gives callers short names that take
 * their values from the R.id field of the same name, assigned after the block because Java
 * initializes statics in textual order. There are no methods, and callers only read the fields.
 */
package app.resources.ids;

import com.soldelix.memory.R;

/**
 * Declared final, so it cannot be subclassed, and it holds no instance state: every member is a
 * static int read straight from the class.
 */
public final class ResourceIdsPrimary {

    /**
     * Blank final with no initializer, so Java requires the static block below to assign it
     * exactly once. The same rule binds every field down to resourceIdLowerZ1, so dropping or
     * duplicating one of those assignments stops the class from compiling.
     */
    public static final int resourceIdUpperA;
    public static final int resourceIdUpperA0;
    public static final int resourceIdUpperA1;
    public static final int resourceIdUpperB;
    public static final int resourceIdUpperB0;
    public static final int resourceIdUpperB1;
    public static final int resourceIdUpperC;
    public static final int resourceIdUpperC0;
    public static final int resourceIdUpperC1;
    public static final int resourceIdUpperD;
    public static final int resourceIdUpperD0;
    public static final int resourceIdUpperD1;
    public static final int resourceIdUpperE;
    public static final int resourceIdUpperE0;
    public static final int resourceIdUpperE1;
    public static final int resourceIdUpperF;
    public static final int resourceIdUpperF0;
    public static final int resourceIdUpperF1;
    public static final int resourceIdUpperG;
    public static final int resourceIdUpperG0;
    public static final int resourceIdUpperG1;
    public static final int resourceIdUpperH;
    public static final int resourceIdUpperH0;
    public static final int resourceIdUpperH1;
    public static final int resourceIdUpperI;
    public static final int resourceIdUpperI0;
    public static final int resourceIdUpperI1;
    public static final int resourceIdUpperJ;
    public static final int resourceIdUpperJ0;
    public static final int resourceIdUpperJ1;
    public static final int resourceIdUpperK;
    public static final int resourceIdUpperK0;
    public static final int resourceIdUpperK1;
    public static final int resourceIdUpperL;
    public static final int resourceIdUpperL0;
    public static final int resourceIdUpperL1;
    public static final int resourceIdUpperM;
    public static final int resourceIdUpperM0;
    public static final int resourceIdUpperM1;
    public static final int resourceIdUpperN;
    public static final int resourceIdUpperN0;
    public static final int resourceIdUpperN1;
    public static final int resourceIdUpperO;
    public static final int resourceIdUpperO0;
    public static final int resourceIdUpperO1;
    public static final int resourceIdUpperP;
    public static final int resourceIdUpperP0;
    public static final int resourceIdUpperP1;
    public static final int resourceIdUpperQ;
    public static final int resourceIdUpperQ0;
    public static final int resourceIdUpperQ1;
    public static final int resourceIdUpperR;
    public static final int resourceIdUpperR0;
    public static final int resourceIdUpperR1;
    public static final int resourceIdUpperS;
    public static final int resourceIdUpperS0;
    public static final int resourceIdUpperS1;
    public static final int resourceIdUpperT;
    public static final int resourceIdUpperT0;
    public static final int resourceIdUpperT1;
    public static final int resourceIdUpperU;
    public static final int resourceIdUpperU0;
    public static final int resourceIdUpperU1;
    public static final int resourceIdUpperV;
    public static final int resourceIdUpperV0;
    public static final int resourceIdUpperV1;
    public static final int resourceIdUpperW;
    public static final int resourceIdUpperW0;
    public static final int resourceIdUpperW1;
    public static final int resourceIdUpperX;
    public static final int resourceIdUpperX0;
    public static final int resourceIdUpperX1;
    public static final int resourceIdUpperY;
    public static final int resourceIdUpperY0;
    public static final int resourceIdUpperY1;
    public static final int resourceIdUpperZ;
    public static final int resourceIdUpperZ0;
    public static final int resourceIdUpperZ1;
    /**
     * The lower-case series starts here and follows the same pattern as the upper-case one, a bare
     * name, a 0 and a 1 per letter. That pattern gives the upper-case side 26 times 3, or 78,
     * names.
     */
    public static final int resourceIdLowerA;
    public static final int resourceIdLowerA0;
    public static final int resourceIdLowerA1;
    /**
     * Only lower-case a has a 2 entry, which brings the lower-case names to 79 and the block's
     * total to 157; no other letter, upper or lower, goes past 1.
     */
    public static final int resourceIdLowerA2;
    public static final int resourceIdLowerB;
    public static final int resourceIdLowerB0;
    public static final int resourceIdLowerB1;
    public static final int resourceIdLowerC;
    public static final int resourceIdLowerC0;
    public static final int resourceIdLowerC1;
    public static final int resourceIdLowerD;
    public static final int resourceIdLowerD0;
    public static final int resourceIdLowerD1;
    public static final int resourceIdLowerE;
    public static final int resourceIdLowerE0;
    public static final int resourceIdLowerE1;
    public static final int resourceIdLowerF;
    public static final int resourceIdLowerF0;
    public static final int resourceIdLowerF1;
    public static final int resourceIdLowerG;
    public static final int resourceIdLowerG0;
    public static final int resourceIdLowerG1;
    public static final int resourceIdLowerH;
    public static final int resourceIdLowerH0;
    public static final int resourceIdLowerH1;
    public static final int resourceIdLowerI;
    public static final int resourceIdLowerI0;
    public static final int resourceIdLowerI1;
    public static final int resourceIdLowerJ;
    public static final int resourceIdLowerJ0;
    public static final int resourceIdLowerJ1;
    public static final int resourceIdLowerK;
    public static final int resourceIdLowerK0;
    public static final int resourceIdLowerK1;
    public static final int resourceIdLowerL;
    public static final int resourceIdLowerL0;
    public static final int resourceIdLowerL1;
    public static final int resourceIdLowerM;
    public static final int resourceIdLowerM0;
    public static final int resourceIdLowerM1;
    public static final int resourceIdLowerN;
    public static final int resourceIdLowerN0;
    public static final int resourceIdLowerN1;
    public static final int resourceIdLowerO;
    public static final int resourceIdLowerO0;
    public static final int resourceIdLowerO1;
    public static final int resourceIdLowerP;
    public static final int resourceIdLowerP0;
    public static final int resourceIdLowerP1;
    public static final int resourceIdLowerQ;
    public static final int resourceIdLowerQ0;
    public static final int resourceIdLowerQ1;
    public static final int resourceIdLowerR;
    public static final int resourceIdLowerR0;
    public static final int resourceIdLowerR1;
    public static final int resourceIdLowerS;
    public static final int resourceIdLowerS0;
    public static final int resourceIdLowerS1;
    public static final int resourceIdLowerT;
    public static final int resourceIdLowerT0;
    public static final int resourceIdLowerT1;
    public static final int resourceIdLowerU;
    public static final int resourceIdLowerU0;
    public static final int resourceIdLowerU1;
    public static final int resourceIdLowerV;
    public static final int resourceIdLowerV0;
    public static final int resourceIdLowerV1;
    public static final int resourceIdLowerW;
    public static final int resourceIdLowerW0;
    public static final int resourceIdLowerW1;
    public static final int resourceIdLowerX;
    public static final int resourceIdLowerX0;
    public static final int resourceIdLowerX1;
    public static final int resourceIdLowerY;
    public static final int resourceIdLowerY0;
    public static final int resourceIdLowerY1;
    public static final int resourceIdLowerZ;
    public static final int resourceIdLowerZ0;
    /**
     * Last of the blank finals; the declarations run upper-case A to Z, then lower-case a to z,
     * the same order in which the static block assigns them.
     */
    public static final int resourceIdLowerZ1;

    static {
        // Runs once, during class initialization, before the R-based fields further down get their
        // values. Within each series the numbers climb as the letter advances: resourceIdUpperA is
        // 2131296607 and resourceIdUpperB is 2131296608, one apart, while resourceIdUpperQ jumps
        // to 2131296867 from resourceIdUpperP's 2131296788.
        resourceIdUpperA = 2131296607;
        // The upper-case 0 series stays between 2131297286 and 2131297385. That is below every 1
        // entry, upper or lower, the smallest of which is resourceIdLowerA1 at 2131297388.
        resourceIdUpperA0 = 2131297286;
        resourceIdUpperA1 = 2131297517;
        resourceIdUpperB = 2131296608;
        resourceIdUpperB0 = 2131297287;
        resourceIdUpperB1 = 2131297522;
        resourceIdUpperC = 2131296640;
        resourceIdUpperC0 = 2131297288;
        resourceIdUpperC1 = 2131297526;
        resourceIdUpperD = 2131296675;
        resourceIdUpperD0 = 2131297289;
        resourceIdUpperD1 = 2131297533;
        resourceIdUpperE = 2131296676;
        resourceIdUpperE0 = 2131297293;
        resourceIdUpperE1 = 2131297536;
        resourceIdUpperF = 2131296690;
        resourceIdUpperF0 = 2131297295;
        resourceIdUpperF1 = 2131297540;
        resourceIdUpperG = 2131296697;
        resourceIdUpperG0 = 2131297318;
        resourceIdUpperG1 = 2131297545;
        resourceIdUpperH = 2131296716;
        resourceIdUpperH0 = 2131297323;
        resourceIdUpperH1 = 2131297561;
        resourceIdUpperI = 2131296724;
        resourceIdUpperI0 = 2131297325;
        resourceIdUpperI1 = 2131297564;
        resourceIdUpperJ = 2131296728;
        resourceIdUpperJ0 = 2131297329;
        resourceIdUpperJ1 = 2131297566;
        resourceIdUpperK = 2131296733;
        resourceIdUpperK0 = 2131297335;
        resourceIdUpperK1 = 2131297576;
        resourceIdUpperL = 2131296763;
        resourceIdUpperL0 = 2131297337;
        resourceIdUpperL1 = 2131297581;
        resourceIdUpperM = 2131296765;
        resourceIdUpperM0 = 2131297338;
        // resourceIdUpperM1 at 2131297622 is 41 above resourceIdUpperL1's 2131297581, while
        // resourceIdUpperN1 sits only 2 higher at 2131297624. The steps are uneven, so no value
        // here can be worked out from its letter or its neighbours.
        resourceIdUpperM1 = 2131297622;
        resourceIdUpperN = 2131296779;
        resourceIdUpperN0 = 2131297343;
        resourceIdUpperN1 = 2131297624;
        resourceIdUpperO = 2131296781;
        resourceIdUpperO0 = 2131297346;
        resourceIdUpperO1 = 2131297628;
        resourceIdUpperP = 2131296788;
        resourceIdUpperP0 = 2131297349;
        resourceIdUpperP1 = 2131297632;
        resourceIdUpperQ = 2131296867;
        resourceIdUpperQ0 = 2131297353;
        resourceIdUpperQ1 = 2131297636;
        resourceIdUpperR = 2131296875;
        resourceIdUpperR0 = 2131297359;
        resourceIdUpperR1 = 2131297638;
        resourceIdUpperS = 2131296878;
        resourceIdUpperS0 = 2131297365;
        resourceIdUpperS1 = 2131297643;
        resourceIdUpperT = 2131296881;
        resourceIdUpperT0 = 2131297370;
        resourceIdUpperT1 = 2131297648;
        resourceIdUpperU = 2131296902;
        resourceIdUpperU0 = 2131297371;
        resourceIdUpperU1 = 2131297649;
        resourceIdUpperV = 2131296903;
        resourceIdUpperV0 = 2131297374;
        resourceIdUpperV1 = 2131297657;
        resourceIdUpperW = 2131296911;
        resourceIdUpperW0 = 2131297376;
        resourceIdUpperW1 = 2131297662;
        resourceIdUpperX = 2131296914;
        resourceIdUpperX0 = 2131297377;
        resourceIdUpperX1 = 2131297714;
        resourceIdUpperY = 2131296953;
        resourceIdUpperY0 = 2131297378;
        resourceIdUpperY1 = 2131297734;
        resourceIdUpperZ = 2131296955;
        resourceIdUpperZ0 = 2131297385;
        resourceIdUpperZ1 = 2131297756;
        // The bare lower-case series runs from 2131296335 here to 2131296600 for z. That whole
        // range lies below resourceIdUpperA's 2131296607, so every bare lower-case value is
        // smaller than every upper-case one.
        resourceIdLowerA = 2131296335;
        // The lower-case 0 series spans 2131296980 to 2131297280. It sits between the bare
        // upper-case range, which ends at 2131296955, and the upper-case 0 range, which starts at
        // 2131297286.
        resourceIdLowerA0 = 2131296980;
        resourceIdLowerA1 = 2131297388;
        // Largest number in the block at 2131297792, above the upper-case maximum,
        // resourceIdUpperZ1 at 2131297756. Because each series keeps to its own range, all 157
        // values are distinct, so a caller matching an id against these fields finds at most one.
        resourceIdLowerA2 = 2131297792;
        resourceIdLowerB = 2131296338;
        resourceIdLowerB0 = 2131296989;
        resourceIdLowerB1 = 2131297396;
        resourceIdLowerC = 2131296345;
        resourceIdLowerC0 = 2131297000;
        resourceIdLowerC1 = 2131297420;
        resourceIdLowerD = 2131296353;
        resourceIdLowerD0 = 2131297004;
        resourceIdLowerD1 = 2131297421;
        resourceIdLowerE = 2131296363;
        resourceIdLowerE0 = 2131297009;
        resourceIdLowerE1 = 2131297428;
        resourceIdLowerF = 2131296365;
        resourceIdLowerF0 = 2131297010;
        resourceIdLowerF1 = 2131297429;
        resourceIdLowerG = 2131296366;
        resourceIdLowerG0 = 2131297028;
        resourceIdLowerG1 = 2131297441;
        resourceIdLowerH = 2131296399;
        resourceIdLowerH0 = 2131297049;
        resourceIdLowerH1 = 2131297443;
        resourceIdLowerI = 2131296401;
        resourceIdLowerI0 = 2131297050;
        resourceIdLowerI1 = 2131297446;
        resourceIdLowerJ = 2131296419;
        resourceIdLowerJ0 = 2131297052;
        resourceIdLowerJ1 = 2131297447;
        resourceIdLowerK = 2131296433;
        resourceIdLowerK0 = 2131297067;
        resourceIdLowerK1 = 2131297448;
        resourceIdLowerL = 2131296434;
        // resourceIdLowerL0 at 2131297114 is 47 above resourceIdLowerK0's 2131297067, another
        // uneven step, so each value must be read from its own line.
        resourceIdLowerL0 = 2131297114;
        resourceIdLowerL1 = 2131297449;
        resourceIdLowerM = 2131296438;
        resourceIdLowerM0 = 2131297118;
        resourceIdLowerM1 = 2131297451;
        resourceIdLowerN = 2131296441;
        resourceIdLowerN0 = 2131297121;
        resourceIdLowerN1 = 2131297455;
        resourceIdLowerO = 2131296447;
        resourceIdLowerO0 = 2131297129;
        resourceIdLowerO1 = 2131297456;
        resourceIdLowerP = 2131296457;
        resourceIdLowerP0 = 2131297139;
        resourceIdLowerP1 = 2131297464;
        resourceIdLowerQ = 2131296461;
        resourceIdLowerQ0 = 2131297159;
        resourceIdLowerQ1 = 2131297466;
        resourceIdLowerR = 2131296488;
        resourceIdLowerR0 = 2131297175;
        resourceIdLowerR1 = 2131297472;
        resourceIdLowerS = 2131296499;
        resourceIdLowerS0 = 2131297176;
        resourceIdLowerS1 = 2131297479;
        resourceIdLowerT = 2131296510;
        resourceIdLowerT0 = 2131297181;
        resourceIdLowerT1 = 2131297483;
        resourceIdLowerU = 2131296512;
        resourceIdLowerU0 = 2131297197;
        resourceIdLowerU1 = 2131297489;
        resourceIdLowerV = 2131296514;
        resourceIdLowerV0 = 2131297211;
        resourceIdLowerV1 = 2131297494;
        resourceIdLowerW = 2131296515;
        resourceIdLowerW0 = 2131297228;
        resourceIdLowerW1 = 2131297503;
        resourceIdLowerX = 2131296528;
        resourceIdLowerX0 = 2131297232;
        resourceIdLowerX1 = 2131297505;
        resourceIdLowerY = 2131296581;
        resourceIdLowerY0 = 2131297243;
        resourceIdLowerY1 = 2131297513;
        resourceIdLowerZ = 2131296600;
        resourceIdLowerZ0 = 2131297280;
        // Final assignment of the block. An int static field read during initialization before its
        // assignment would still hold Java's default 0, but nothing in this class reads these
        // fields, so the order of assignments inside the block carries no dependency.
        resourceIdLowerZ1 = 2131297515;
    }

    // Names the callers use, each the app resource of that name.
    public static final int album_name = R.id.album_name;
    /**
     * Each line takes its value from the R.id field of the same name when this class is
     * initialized. If that field is removed or renamed in R, this line no longer compiles, so the
     * two must change together.
     */
    public static final int album_title = R.id.album_title;
    public static final int all = R.id.all;
    public static final int avatar = R.id.avatar;
    public static final int cancel_button = R.id.cancel_button;
    public static final int choose = R.id.choose;
    public static final int choose_tip = R.id.choose_tip;
    public static final int cl_line = R.id.cl_line;
    public static final int click_commit = R.id.click_commit;
    public static final int click_make = R.id.click_make;
    public static final int close_button = R.id.close_button;
    public static final int cover = R.id.cover;
    public static final int cv_bg = R.id.cv_bg;
    public static final int date_text = R.id.date_text;
    public static final int dismiss_area = R.id.dismiss_area;
    public static final int edit_text = R.id.edit_text;
    public static final int empty_text = R.id.empty_text;
    /**
     * Names keep R's spelling exactly, mixing camel case such as etDesc with underscores such as
     * edit_text, since each must match its R.id field character for character.
     */
    public static final int etDesc = R.id.etDesc;
    public static final int fl_bg = R.id.fl_bg;
    public static final int image = R.id.image;
    public static final int iv_avatar = R.id.iv_avatar;
    public static final int iv_bg = R.id.iv_bg;
    public static final int iv_check = R.id.iv_check;
    public static final int iv_close = R.id.iv_close;
    public static final int iv_look = R.id.iv_look;
    public static final int iv_preview_close = R.id.iv_preview_close;
    public static final int iv_progress = R.id.iv_progress;
    public static final int iv_select = R.id.iv_select;
    public static final int ll_desc = R.id.ll_desc;
    public static final int ll_no_data = R.id.ll_no_data;
    public static final int location_title = R.id.location_title;
    /**
     * name and nameText are separate fields bound to separate R.id entries, as are progress,
     * iv_progress and tv_progress further down. A caller must use the exact name of the id it
     * needs.
     */
    public static final int name = R.id.name;
    public static final int nameText = R.id.nameText;
    public static final int page_count = R.id.page_count;
    /**
     * The list is sorted by character code rather than by plain alphabet. photoCountText precedes
     * photo_list because 'C' sorts before '_', and selectedMark follows select_photo because '_'
     * sorts before 'e'.
     */
    public static final int photoCountText = R.id.photoCountText;
    public static final int photo_list = R.id.photo_list;
    public static final int progress = R.id.progress;
    public static final int recycler_view = R.id.recycler_view;
    public static final int rv_album = R.id.rv_album;
    public static final int rv_apply = R.id.rv_apply;
    public static final int rv_page = R.id.rv_page;
    public static final int select = R.id.select;
    public static final int select_photo = R.id.select_photo;
    public static final int selectedMark = R.id.selectedMark;
    public static final int side_bar = R.id.side_bar;
    public static final int sv = R.id.sv;
    public static final int textCountText = R.id.textCountText;
    public static final int themeNameText = R.id.themeNameText;
    public static final int tvAdd = R.id.tvAdd;
    public static final int tv_album = R.id.tv_album;
    public static final int tv_album_name = R.id.tv_album_name;
    public static final int tv_bottom = R.id.tv_bottom;
    public static final int tv_cancel = R.id.tv_cancel;
    public static final int tv_child_name = R.id.tv_child_name;
    public static final int tv_class_name = R.id.tv_class_name;
    public static final int tv_close = R.id.tv_close;
    public static final int tv_commit_pro = R.id.tv_commit_pro;
    public static final int tv_confirm = R.id.tv_confirm;
    public static final int tv_count = R.id.tv_count;
    public static final int tv_current_progress = R.id.tv_current_progress;
    public static final int tv_date = R.id.tv_date;
    public static final int tv_desc = R.id.tv_desc;
    public static final int tv_distinct = R.id.tv_distinct;
    public static final int tv_done = R.id.tv_done;
    /**
     * tv_empty, tv_empty_photo and tv_empty_text are three separate entries, distinct also from
     * empty_text above; each reads only its own R.id field.
     */
    public static final int tv_empty = R.id.tv_empty;
    public static final int tv_empty_photo = R.id.tv_empty_photo;
    public static final int tv_empty_text = R.id.tv_empty_text;
    public static final int tv_fine_tuning = R.id.tv_fine_tuning;
    public static final int tv_invite = R.id.tv_invite;
    public static final int tv_invite_edit = R.id.tv_invite_edit;
    public static final int tv_last = R.id.tv_last;
    public static final int tv_letter = R.id.tv_letter;
    public static final int tv_look = R.id.tv_look;
    public static final int tv_make_pro = R.id.tv_make_pro;
    public static final int tv_make_time = R.id.tv_make_time;
    public static final int tv_name = R.id.tv_name;
    public static final int tv_next = R.id.tv_next;
    public static final int tv_ok = R.id.tv_ok;
    public static final int tv_photo = R.id.tv_photo;
    public static final int tv_preview = R.id.tv_preview;
    public static final int tv_progress = R.id.tv_progress;
    public static final int tv_refresh = R.id.tv_refresh;
    public static final int tv_select = R.id.tv_select;
    public static final int tv_select_date = R.id.tv_select_date;
    public static final int tv_smart = R.id.tv_smart;
    public static final int tv_text = R.id.tv_text;
    public static final int tv_theme = R.id.tv_theme;
    public static final int tv_time = R.id.tv_time;
    public static final int tv_tip = R.id.tv_tip;
    public static final int tv_tips = R.id.tv_tips;
    public static final int tv_title = R.id.tv_title;
    public static final int tv_update = R.id.tv_update;
    /**
     * Last entry. Like every field in this group it is public, static and final, so callers can
     * read it but never reassign it, and it holds no number of its own beyond what R supplies.
     */
    public static final int tv_used = R.id.tv_used;
}
