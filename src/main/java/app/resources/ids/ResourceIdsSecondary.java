package app.resources.ids;

/**
 * Holds only static int fields, set in the static block rather than at their declarations, so none
 * is a compile-time constant. Other classes read them at run time, none can be a switch case
 * label, and the first read of any field initializes the whole class. There are 219 fields, all
 * distinct, all positive, none zero.
 */
public final class ResourceIdsSecondary {

    /**
     * Every field is a blank final, so the static block must assign each exactly once or
     * compilation fails. Adding or removing a field here means adding or removing its assignment
     * below as well.
     */
    public static final int resourceIdUpperA;
    public static final int resourceIdUpperA0;
    public static final int resourceIdUpperA1;
    public static final int resourceIdUpperA2;
    public static final int resourceIdUpperB;
    public static final int resourceIdUpperB0;
    public static final int resourceIdUpperB1;
    public static final int resourceIdUpperB2;
    public static final int resourceIdUpperC;
    public static final int resourceIdUpperC0;
    public static final int resourceIdUpperC1;
    public static final int resourceIdUpperC2;
    public static final int resourceIdUpperD;
    public static final int resourceIdUpperD0;
    public static final int resourceIdUpperD1;
    public static final int resourceIdUpperD2;
    public static final int resourceIdUpperE;
    public static final int resourceIdUpperE0;
    public static final int resourceIdUpperE1;
    public static final int resourceIdUpperE2;
    public static final int resourceIdUpperF;
    public static final int resourceIdUpperF0;
    public static final int resourceIdUpperF1;
    public static final int resourceIdUpperF2;
    public static final int resourceIdUpperG;
    public static final int resourceIdUpperG0;
    public static final int resourceIdUpperG1;
    public static final int resourceIdUpperG2;
    public static final int resourceIdUpperH;
    public static final int resourceIdUpperH0;
    public static final int resourceIdUpperH1;
    public static final int resourceIdUpperH2;
    public static final int resourceIdUpperI;
    public static final int resourceIdUpperI0;
    public static final int resourceIdUpperI1;
    public static final int resourceIdUpperI2;
    public static final int resourceIdUpperJ;
    public static final int resourceIdUpperJ0;
    public static final int resourceIdUpperJ1;
    public static final int resourceIdUpperJ2;
    public static final int resourceIdUpperK;
    public static final int resourceIdUpperK0;
    public static final int resourceIdUpperK1;
    public static final int resourceIdUpperK2;
    public static final int resourceIdUpperL;
    public static final int resourceIdUpperL0;
    public static final int resourceIdUpperL1;
    public static final int resourceIdUpperL2;
    public static final int resourceIdUpperM;
    public static final int resourceIdUpperM0;
    public static final int resourceIdUpperM1;
    public static final int resourceIdUpperM2;
    public static final int resourceIdUpperN;
    public static final int resourceIdUpperN0;
    public static final int resourceIdUpperN1;
    public static final int resourceIdUpperN2;
    public static final int resourceIdUpperO;
    public static final int resourceIdUpperO0;
    public static final int resourceIdUpperO1;
    public static final int resourceIdUpperO2;
    public static final int resourceIdUpperP;
    public static final int resourceIdUpperP0;
    public static final int resourceIdUpperP1;
    public static final int resourceIdUpperP2;
    public static final int resourceIdUpperQ;
    public static final int resourceIdUpperQ0;
    public static final int resourceIdUpperQ1;
    public static final int resourceIdUpperQ2;
    public static final int resourceIdUpperR;
    public static final int resourceIdUpperR0;
    public static final int resourceIdUpperR1;
    public static final int resourceIdUpperR2;
    public static final int resourceIdUpperS;
    public static final int resourceIdUpperS0;
    public static final int resourceIdUpperS1;
    public static final int resourceIdUpperS2;
    public static final int resourceIdUpperT;
    public static final int resourceIdUpperT0;
    public static final int resourceIdUpperT1;
    public static final int resourceIdUpperT2;
    public static final int resourceIdUpperU;
    public static final int resourceIdUpperU0;
    public static final int resourceIdUpperU1;
    public static final int resourceIdUpperU2;
    public static final int resourceIdUpperV;
    public static final int resourceIdUpperV0;
    public static final int resourceIdUpperV1;
    public static final int resourceIdUpperV2;
    public static final int resourceIdUpperW;
    public static final int resourceIdUpperW0;
    public static final int resourceIdUpperW1;
    public static final int resourceIdUpperW2;
    public static final int resourceIdUpperX;
    public static final int resourceIdUpperX0;
    public static final int resourceIdUpperX1;
    public static final int resourceIdUpperX2;
    public static final int resourceIdUpperY;
    public static final int resourceIdUpperY0;
    public static final int resourceIdUpperY1;
    public static final int resourceIdUpperY2;
    public static final int resourceIdUpperZ;
    public static final int resourceIdUpperZ0;
    public static final int resourceIdUpperZ1;
    public static final int resourceIdUpperZ2;
    /**
     * Only the lowercase letters A through K have a suffix 3 field. resourceIdLowerK3 is the last
     * one, and L through Z stop at suffix 2. Code that names resourceIdLowerL3 or later will not
     * compile.
     */
    public static final int resourceIdLowerA;
    public static final int resourceIdLowerA0;
    public static final int resourceIdLowerA1;
    public static final int resourceIdLowerA2;
    public static final int resourceIdLowerA3;
    public static final int resourceIdLowerB;
    public static final int resourceIdLowerB0;
    public static final int resourceIdLowerB1;
    public static final int resourceIdLowerB2;
    public static final int resourceIdLowerB3;
    public static final int resourceIdLowerC;
    public static final int resourceIdLowerC0;
    public static final int resourceIdLowerC1;
    public static final int resourceIdLowerC2;
    public static final int resourceIdLowerC3;
    public static final int resourceIdLowerD;
    public static final int resourceIdLowerD0;
    public static final int resourceIdLowerD1;
    public static final int resourceIdLowerD2;
    public static final int resourceIdLowerD3;
    public static final int resourceIdLowerE;
    public static final int resourceIdLowerE0;
    public static final int resourceIdLowerE1;
    public static final int resourceIdLowerE2;
    public static final int resourceIdLowerE3;
    public static final int resourceIdLowerF;
    public static final int resourceIdLowerF0;
    public static final int resourceIdLowerF1;
    public static final int resourceIdLowerF2;
    public static final int resourceIdLowerF3;
    public static final int resourceIdLowerG;
    public static final int resourceIdLowerG0;
    public static final int resourceIdLowerG1;
    public static final int resourceIdLowerG2;
    public static final int resourceIdLowerG3;
    public static final int resourceIdLowerH;
    public static final int resourceIdLowerH0;
    public static final int resourceIdLowerH1;
    public static final int resourceIdLowerH2;
    public static final int resourceIdLowerH3;
    public static final int resourceIdLowerI;
    public static final int resourceIdLowerI0;
    public static final int resourceIdLowerI1;
    public static final int resourceIdLowerI2;
    public static final int resourceIdLowerI3;
    public static final int resourceIdLowerJ;
    public static final int resourceIdLowerJ0;
    public static final int resourceIdLowerJ1;
    public static final int resourceIdLowerJ2;
    public static final int resourceIdLowerJ3;
    public static final int resourceIdLowerK;
    public static final int resourceIdLowerK0;
    public static final int resourceIdLowerK1;
    public static final int resourceIdLowerK2;
    public static final int resourceIdLowerK3;
    public static final int resourceIdLowerL;
    public static final int resourceIdLowerL0;
    public static final int resourceIdLowerL1;
    public static final int resourceIdLowerL2;
    public static final int resourceIdLowerM;
    public static final int resourceIdLowerM0;
    public static final int resourceIdLowerM1;
    public static final int resourceIdLowerM2;
    public static final int resourceIdLowerN;
    public static final int resourceIdLowerN0;
    public static final int resourceIdLowerN1;
    public static final int resourceIdLowerN2;
    public static final int resourceIdLowerO;
    public static final int resourceIdLowerO0;
    public static final int resourceIdLowerO1;
    public static final int resourceIdLowerO2;
    public static final int resourceIdLowerP;
    public static final int resourceIdLowerP0;
    public static final int resourceIdLowerP1;
    public static final int resourceIdLowerP2;
    public static final int resourceIdLowerQ;
    public static final int resourceIdLowerQ0;
    public static final int resourceIdLowerQ1;
    public static final int resourceIdLowerQ2;
    public static final int resourceIdLowerR;
    public static final int resourceIdLowerR0;
    public static final int resourceIdLowerR1;
    public static final int resourceIdLowerR2;
    public static final int resourceIdLowerS;
    public static final int resourceIdLowerS0;
    public static final int resourceIdLowerS1;
    public static final int resourceIdLowerS2;
    public static final int resourceIdLowerT;
    public static final int resourceIdLowerT0;
    public static final int resourceIdLowerT1;
    public static final int resourceIdLowerT2;
    public static final int resourceIdLowerU;
    public static final int resourceIdLowerU0;
    public static final int resourceIdLowerU1;
    public static final int resourceIdLowerU2;
    public static final int resourceIdLowerV;
    public static final int resourceIdLowerV0;
    public static final int resourceIdLowerV1;
    public static final int resourceIdLowerV2;
    public static final int resourceIdLowerW;
    public static final int resourceIdLowerW0;
    public static final int resourceIdLowerW1;
    public static final int resourceIdLowerW2;
    public static final int resourceIdLowerX;
    public static final int resourceIdLowerX0;
    public static final int resourceIdLowerX1;
    public static final int resourceIdLowerX2;
    public static final int resourceIdLowerY;
    public static final int resourceIdLowerY0;
    public static final int resourceIdLowerY1;
    public static final int resourceIdLowerY2;
    public static final int resourceIdLowerZ;
    public static final int resourceIdLowerZ0;
    public static final int resourceIdLowerZ1;
    public static final int resourceIdLowerZ2;

    static {
        // Read in the series order LowerA..LowerZ, UpperA..UpperZ, LowerA0..LowerZ0,
        // UpperA0..UpperZ0, LowerA1..LowerZ1, UpperA1..UpperZ1, LowerA2..LowerZ2,
        // UpperA2..UpperZ2, LowerA3..LowerK3, the values rise strictly, so no two fields share a
        // value. This is not the order the assignments are written in. All values lie between
        // 2131755051 and 2131757082. That range is above every value in ResourceIdsPrimary, whose
        // largest is 2131297792, and below the one value in ResourceIdsTertiary.
        resourceIdUpperA = 2131755300;
        // The suffix 0 uppercase series starts right after resourceIdLowerZ0, at 2131756385.
        // resourceIdUpperA0 through resourceIdUpperI0 run consecutively from 2131756386 to
        // 2131756394. The next value, resourceIdUpperJ0, skips to 2131756396, so adding one moves
        // to the next letter only inside such a run.
        resourceIdUpperA0 = 2131756386;
        resourceIdUpperA1 = 2131756683;
        resourceIdUpperA2 = 2131756864;
        resourceIdUpperB = 2131755301;
        resourceIdUpperB0 = 2131756387;
        resourceIdUpperB1 = 2131756684;
        resourceIdUpperB2 = 2131756865;
        resourceIdUpperC = 2131755302;
        resourceIdUpperC0 = 2131756388;
        resourceIdUpperC1 = 2131756685;
        resourceIdUpperC2 = 2131756866;
        resourceIdUpperD = 2131755303;
        resourceIdUpperD0 = 2131756389;
        resourceIdUpperD1 = 2131756686;
        resourceIdUpperD2 = 2131756867;
        resourceIdUpperE = 2131755304;
        resourceIdUpperE0 = 2131756390;
        resourceIdUpperE1 = 2131756687;
        resourceIdUpperE2 = 2131756869;
        resourceIdUpperF = 2131755305;
        resourceIdUpperF0 = 2131756391;
        resourceIdUpperF1 = 2131756716;
        resourceIdUpperF2 = 2131756873;
        resourceIdUpperG = 2131755306;
        resourceIdUpperG0 = 2131756392;
        resourceIdUpperG1 = 2131756720;
        resourceIdUpperG2 = 2131756874;
        resourceIdUpperH = 2131755307;
        resourceIdUpperH0 = 2131756393;
        resourceIdUpperH1 = 2131756721;
        resourceIdUpperH2 = 2131756888;
        // resourceIdUpperA through resourceIdUpperH run consecutively from 2131755300 to
        // 2131755307. resourceIdUpperI then jumps to 2131755337, a gap of 30. Neighbouring letters
        // cannot be assumed one apart.
        resourceIdUpperI = 2131755337;
        resourceIdUpperI0 = 2131756394;
        resourceIdUpperI1 = 2131756722;
        resourceIdUpperI2 = 2131756889;
        resourceIdUpperJ = 2131755338;
        resourceIdUpperJ0 = 2131756396;
        resourceIdUpperJ1 = 2131756724;
        resourceIdUpperJ2 = 2131756890;
        resourceIdUpperK = 2131755339;
        resourceIdUpperK0 = 2131756397;
        resourceIdUpperK1 = 2131756728;
        resourceIdUpperK2 = 2131756891;
        resourceIdUpperL = 2131755340;
        resourceIdUpperL0 = 2131756399;
        resourceIdUpperL1 = 2131756730;
        resourceIdUpperL2 = 2131756892;
        resourceIdUpperM = 2131755341;
        resourceIdUpperM0 = 2131756404;
        resourceIdUpperM1 = 2131756731;
        resourceIdUpperM2 = 2131756893;
        resourceIdUpperN = 2131755342;
        resourceIdUpperN0 = 2131756406;
        resourceIdUpperN1 = 2131756738;
        resourceIdUpperN2 = 2131756895;
        resourceIdUpperO = 2131755406;
        resourceIdUpperO0 = 2131756412;
        resourceIdUpperO1 = 2131756739;
        resourceIdUpperO2 = 2131756898;
        resourceIdUpperP = 2131755463;
        resourceIdUpperP0 = 2131756413;
        resourceIdUpperP1 = 2131756750;
        resourceIdUpperP2 = 2131756905;
        resourceIdUpperQ = 2131755526;
        resourceIdUpperQ0 = 2131756414;
        resourceIdUpperQ1 = 2131756751;
        resourceIdUpperQ2 = 2131756908;
        resourceIdUpperR = 2131755531;
        resourceIdUpperR0 = 2131756415;
        resourceIdUpperR1 = 2131756752;
        resourceIdUpperR2 = 2131756909;
        resourceIdUpperS = 2131755532;
        resourceIdUpperS0 = 2131756416;
        resourceIdUpperS1 = 2131756753;
        resourceIdUpperS2 = 2131756910;
        resourceIdUpperT = 2131755537;
        resourceIdUpperT0 = 2131756417;
        resourceIdUpperT1 = 2131756755;
        resourceIdUpperT2 = 2131756926;
        resourceIdUpperU = 2131755542;
        resourceIdUpperU0 = 2131756418;
        resourceIdUpperU1 = 2131756763;
        resourceIdUpperU2 = 2131756944;
        // The spacing widens late in the series. resourceIdUpperU is 2131755542 and
        // resourceIdUpperV is 2131755756, a difference of 214.
        resourceIdUpperV = 2131755756;
        resourceIdUpperV0 = 2131756419;
        resourceIdUpperV1 = 2131756764;
        resourceIdUpperV2 = 2131756945;
        resourceIdUpperW = 2131755858;
        resourceIdUpperW0 = 2131756420;
        resourceIdUpperW1 = 2131756802;
        resourceIdUpperW2 = 2131756946;
        resourceIdUpperX = 2131755916;
        resourceIdUpperX0 = 2131756421;
        resourceIdUpperX1 = 2131756804;
        resourceIdUpperX2 = 2131756947;
        resourceIdUpperY = 2131755949;
        resourceIdUpperY0 = 2131756425;
        resourceIdUpperY1 = 2131756805;
        resourceIdUpperY2 = 2131756950;
        resourceIdUpperZ = 2131755954;
        resourceIdUpperZ0 = 2131756429;
        resourceIdUpperZ1 = 2131756806;
        resourceIdUpperZ2 = 2131756957;
        // The lowercase block is written after the uppercase one, yet resourceIdLowerA, at
        // 2131755051, is the smallest value in the class. resourceIdLowerZ, at 2131755298, sits
        // just below resourceIdUpperA at 2131755300, so 2131755299 belongs to no field. No
        // assignment reads another field, so reordering lines inside the block changes no value.
        resourceIdLowerA = 2131755051;
        // resourceIdLowerA0, at 2131755955, directly follows resourceIdUpperZ at 2131755954. The
        // unsuffixed and suffix 0 series meet with no gap.
        resourceIdLowerA0 = 2131755955;
        // resourceIdLowerA1, at 2131756430, directly follows resourceIdUpperZ0 at 2131756429.
        resourceIdLowerA1 = 2131756430;
        // resourceIdLowerA2 through resourceIdLowerJ2 run consecutively from 2131756807 to
        // 2131756816. resourceIdLowerK2 skips to 2131756819.
        resourceIdLowerA2 = 2131756807;
        // The suffix 3 series starts at 2131756958, directly after resourceIdUpperZ2 at
        // 2131756957.
        resourceIdLowerA3 = 2131756958;
        resourceIdLowerB = 2131755052;
        resourceIdLowerB0 = 2131755998;
        resourceIdLowerB1 = 2131756431;
        resourceIdLowerB2 = 2131756808;
        resourceIdLowerB3 = 2131756959;
        resourceIdLowerC = 2131755053;
        resourceIdLowerC0 = 2131756054;
        resourceIdLowerC1 = 2131756433;
        resourceIdLowerC2 = 2131756809;
        resourceIdLowerC3 = 2131756960;
        resourceIdLowerD = 2131755054;
        resourceIdLowerD0 = 2131756130;
        resourceIdLowerD1 = 2131756434;
        resourceIdLowerD2 = 2131756810;
        resourceIdLowerD3 = 2131756963;
        resourceIdLowerE = 2131755057;
        resourceIdLowerE0 = 2131756159;
        resourceIdLowerE1 = 2131756437;
        resourceIdLowerE2 = 2131756811;
        resourceIdLowerE3 = 2131756999;
        resourceIdLowerF = 2131755060;
        resourceIdLowerF0 = 2131756177;
        resourceIdLowerF1 = 2131756441;
        resourceIdLowerF2 = 2131756812;
        resourceIdLowerF3 = 2131757000;
        resourceIdLowerG = 2131755061;
        resourceIdLowerG0 = 2131756179;
        resourceIdLowerG1 = 2131756445;
        resourceIdLowerG2 = 2131756813;
        resourceIdLowerG3 = 2131757001;
        resourceIdLowerH = 2131755062;
        resourceIdLowerH0 = 2131756180;
        resourceIdLowerH1 = 2131756447;
        resourceIdLowerH2 = 2131756814;
        resourceIdLowerH3 = 2131757002;
        resourceIdLowerI = 2131755068;
        resourceIdLowerI0 = 2131756181;
        resourceIdLowerI1 = 2131756448;
        resourceIdLowerI2 = 2131756815;
        resourceIdLowerI3 = 2131757003;
        resourceIdLowerJ = 2131755070;
        resourceIdLowerJ0 = 2131756182;
        resourceIdLowerJ1 = 2131756455;
        resourceIdLowerJ2 = 2131756816;
        resourceIdLowerJ3 = 2131757004;
        resourceIdLowerK = 2131755103;
        resourceIdLowerK0 = 2131756183;
        resourceIdLowerK1 = 2131756470;
        resourceIdLowerK2 = 2131756819;
        // At 2131757082 this is the largest value in the class, 78 above resourceIdLowerJ3 at
        // 2131757004.
        resourceIdLowerK3 = 2131757082;
        resourceIdLowerL = 2131755104;
        resourceIdLowerL0 = 2131756301;
        resourceIdLowerL1 = 2131756471;
        resourceIdLowerL2 = 2131756820;
        resourceIdLowerM = 2131755110;
        resourceIdLowerM0 = 2131756302;
        resourceIdLowerM1 = 2131756483;
        resourceIdLowerM2 = 2131756826;
        resourceIdLowerN = 2131755111;
        resourceIdLowerN0 = 2131756303;
        resourceIdLowerN1 = 2131756489;
        resourceIdLowerN2 = 2131756829;
        resourceIdLowerO = 2131755115;
        resourceIdLowerO0 = 2131756305;
        resourceIdLowerO1 = 2131756490;
        resourceIdLowerO2 = 2131756837;
        resourceIdLowerP = 2131755116;
        resourceIdLowerP0 = 2131756306;
        resourceIdLowerP1 = 2131756502;
        resourceIdLowerP2 = 2131756841;
        resourceIdLowerQ = 2131755169;
        resourceIdLowerQ0 = 2131756320;
        resourceIdLowerQ1 = 2131756504;
        resourceIdLowerQ2 = 2131756842;
        resourceIdLowerR = 2131755224;
        resourceIdLowerR0 = 2131756376;
        resourceIdLowerR1 = 2131756507;
        resourceIdLowerR2 = 2131756844;
        resourceIdLowerS = 2131755290;
        resourceIdLowerS0 = 2131756377;
        resourceIdLowerS1 = 2131756508;
        resourceIdLowerS2 = 2131756846;
        resourceIdLowerT = 2131755291;
        resourceIdLowerT0 = 2131756378;
        resourceIdLowerT1 = 2131756520;
        resourceIdLowerT2 = 2131756848;
        resourceIdLowerU = 2131755292;
        resourceIdLowerU0 = 2131756380;
        resourceIdLowerU1 = 2131756531;
        resourceIdLowerU2 = 2131756849;
        resourceIdLowerV = 2131755293;
        resourceIdLowerV0 = 2131756381;
        resourceIdLowerV1 = 2131756670;
        resourceIdLowerV2 = 2131756850;
        resourceIdLowerW = 2131755295;
        resourceIdLowerW0 = 2131756382;
        resourceIdLowerW1 = 2131756671;
        resourceIdLowerW2 = 2131756851;
        resourceIdLowerX = 2131755296;
        resourceIdLowerX0 = 2131756383;
        resourceIdLowerX1 = 2131756674;
        resourceIdLowerX2 = 2131756852;
        resourceIdLowerY = 2131755297;
        resourceIdLowerY0 = 2131756384;
        resourceIdLowerY1 = 2131756675;
        resourceIdLowerY2 = 2131756856;
        resourceIdLowerZ = 2131755298;
        resourceIdLowerZ0 = 2131756385;
        resourceIdLowerZ1 = 2131756682;
        resourceIdLowerZ2 = 2131756861;
    }

}
