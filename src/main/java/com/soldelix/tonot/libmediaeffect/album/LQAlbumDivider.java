/*
 * Splits a count of items across a number of sheets as evenly as possible.
 */
package com.soldelix.tonot.libmediaeffect.album;

public final class LQAlbumDivider {

    /**
     * The first remain sheets each get one extra; for example, 7 over 3 gives [3, 2, 2]. A count
     * of 1 fills every sheet with 1, and any other count below the sheet count returns an empty
     * array.
     */
    public static int[] divideClassmatesPage(int nCount, int nSheetCount) {
        if (1 == nCount) {
            int[] result = new int[nSheetCount];
            for (int i = 0; i < nSheetCount; i++) {
                result[i] = 1;
            }
            return result;
        }

        if (nCount < nSheetCount) {
            return new int[0];
        }
        int single = nCount / nSheetCount;
        int remain = nCount % nSheetCount;
        int[] result = new int[nSheetCount];
        for (int i = 0; i < nSheetCount; i++) {
            result[i] = single;
        }
        for (int i = 0; i < remain; i++) {
            result[i]++;
        }
        return result;
    }
}
