/*
 * Thins a list of faces so that the kept ones spread across head poses. Each face goes into a grid
 * cell chosen by its yaw and pitch, each cell is ordered by quality, and only the best few per
 * cell survive. Grid size, angle ranges and cell capacity are static and shared through setters,
 * so a change affects every later call. The list is rewritten in place, and if fewer than four
 * faces remain, earlier entries are added back in their original order until there are four.
 */
package app.face.group;

import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceFeature;

import java.util.ArrayList;
import java.util.List;

public class FaceGrouping {
    /**
     * Yaw spans [-yawLimit, yawLimitMax) and pitch spans [-pitchLimit, pitchLimitMax); with the
     * defaults each yaw band is 180/18 = 10 degrees and each pitch band is 80/8 = 10 degrees.
     */
    private static float yawLimit = 90f;
    private static float yawLimitMax = 90f;
    private static float pitchLimit = 40f;
    private static float pitchLimitMax = 40f;
    private static int yawBins = 18;
    private static int pitchBins = 8;
    //每个分区承载的数量
    private static int perBinCap = 1;

    /**
     * Works in place on a list of FaceFeature or FaceAttributes items; lists of five or fewer are left
     * untouched.
     */
    public static void groupAndFilter(List list) {
        if (list.size() <= 5) {
            // do nothing
            return;
        }
        float yawRowBandWidth = (yawLimit + yawLimitMax) / yawBins;
        float pitchColumnBandWidth = (pitchLimit + pitchLimitMax) / pitchBins;

        final Object[][] bins = new Object[yawBins][pitchBins];
        for (Object o : list) {
            boolean isFaceFeature = o instanceof FaceFeature;
            float quality = 0f;
            float yaw = 0f;
            float pitch = 0f;
            if (isFaceFeature) {
                FaceFeature face = (FaceFeature) o;
                quality = face.getQuality();
                FaceInfo faceInfo = face.getFaceInfo();
                if (faceInfo != null) {
                    pitch = faceInfo.pitch;
                    yaw = faceInfo.yaw;
                }
            } else if (o instanceof FaceAttributes) {
                FaceAttributes face = (FaceAttributes) o;
                //这些照片也过滤
                if (!face.isValid()) {
                    continue;
                }
                quality = face.getQuality2();
                yaw = face.getYaw();
                pitch = face.getPitch();
            }
            // An item with yaw, pitch and quality all zero is dropped; this covers a FaceFeature
            // with no FaceInfo and zero quality, and any object that is neither type.
            if ((yaw == 0) && (pitch == 0) && (quality == 0)) {
                continue;
            }

            //根据yaw角度计算在哪个分区
            //范围为[-yawLimit,yawLimitMax]，超出范围时放入第0个分区
            int yawRow = 0;
            boolean yawFound = false;
            // With the defaults, yaw -35 walks 10-degree bands from -90 and stops at [-40,-30),
            // which is row 5. Yaw of 90 or more, or below -90, matches no band and goes to row 0.
            for (float i = -yawLimit; i < yawLimitMax; i += yawRowBandWidth, yawRow++) {
                if (yaw >= i && yaw < i + yawRowBandWidth) {
                    yawFound = true;
                    break;
                }
            }
            if (!yawFound) {
                yawRow = 0;
            }
            // If the float steps yield one band more than yawBins, a match in that band is clamped
            // into the last row.
            if (yawRow > yawBins - 1) {
                yawRow = yawBins - 1;
            }
            //根据pitch角度计算在哪个分区
            //范围为[-pitchLimit,pitchLimitMax]，超出范围时放入第0个分区
            int pitchColumn = 0;
            boolean pitchFound = false;
            // The same search for pitch: with the defaults, pitch 12 falls in [10,20), which is
            // column 5, and out-of-range pitch goes to column 0.
            for (float i = -pitchLimit; i < pitchLimitMax; i += pitchColumnBandWidth, pitchColumn++) {
                if (pitch >= i && pitch < i + pitchColumnBandWidth) {
                    pitchFound = true;
                    break;
                }
            }
            if (!pitchFound) {
                pitchColumn = 0;
            }
            if (pitchColumn > pitchBins - 1) {
                pitchColumn = pitchBins - 1;
            }

            List listBin = (List) bins[yawRow][pitchColumn];
            if (listBin == null) {
                listBin = new ArrayList();
                listBin.add(o);
                bins[yawRow][pitchColumn] = listBin;
            } else {
                //按质量从高到低插入
                boolean insert = false;
                // Inserts before the first item of equal or lower quality, so among equal
                // qualities the newest comes first; e.g. a bin [0.9, 0.5] plus a new 0.5 becomes
                // [0.9, new 0.5, 0.5].
                for (int i = 0; i < listBin.size(); i++) {
                    if (isFaceFeature) {
                        FaceFeature binFaceFeature = (FaceFeature) listBin.get(i);
                        if (quality >= binFaceFeature.getQuality()) {
                            listBin.add(i, o);
                            insert = true;
                            break;
                        }
                    } else if (o instanceof FaceAttributes) {
                        FaceAttributes binFaceFeature = (FaceAttributes) listBin.get(i);
                        if (quality >= binFaceFeature.getQuality2()) {
                            listBin.add(i, o);
                            insert = true;
                            break;
                        }
                    }
                }
                if (!insert) {
                    listBin.add(o);
                }
            }
        }

        // A copy of the input taken before clearing; it is used only to refill the list when too
        // few faces survive.
        List temp = new ArrayList(list);
        list.clear();
        for (int i = 0; i < yawBins; i++) {
            for (int j = 0; j < pitchBins; j++) {
                if (bins[i][j] != null) {
                    List item = (List) bins[i][j];
                    // A bin larger than perBinCap keeps its best perBinCap faces. If at most two
                    // of its four direct neighbours are non-empty, it also adds its lowest
                    // perBinCap faces that were not already taken. E.g. with a cap of 1, the bin
                    // [0.9, 0.6, 0.4] with one neighbour yields 0.9 and 0.4.
                    if (item.size() <= perBinCap) {
                        list.addAll(item);
                    } else {
                        //每个区域只取前面质量高的
                        List firstFaces = item.subList(0, perBinCap);
                        list.addAll(firstFaces);
                        // 相邻的非空分区不超过2个时，再取靠后的照片
                        int neighbors = countNeighbors(i, j, bins, yawBins, pitchBins);
                        if (neighbors <= 2) {
                            List listLast = item.subList(item.size() - perBinCap, item.size());
                            for (Object face : listLast) {
                                if (!firstFaces.contains(face)) {
                                    list.add(face);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Refills in the original order and skips items already kept; items dropped as invalid or
        // all-zero can come back here.
        if (list.size() < 4) {
            for (Object o : temp) {
                if (list.size() >= 4) {
                    break;
                }
                if (!list.contains(o)) {
                    list.add(o);
                }
            }
        }
    }

    /**
     * Counts the non-empty cells above, below, left and right, so the result is 0 to 4; diagonals
     * and cells off the grid are not counted.
     */
    private static int countNeighbors(int row, int col, Object[][] bins, int yawBins, int pitchBins) {
        int n = 0;
        if (row - 1 >= 0 && bins[row - 1][col] != null)
            n++;
        if (col - 1 >= 0 && bins[row][col - 1] != null)
            n++;
        if (row + 1 < yawBins && bins[row + 1][col] != null)
            n++;
        if (col + 1 < pitchBins && bins[row][col + 1] != null)
            n++;
        return n;
    }

    public static float getPitchLimitMax() {
        return pitchLimitMax;
    }

    public static float getYawLimitMax() {
        return yawLimitMax;
    }

    public static int getPitchBins() {
        return pitchBins;
    }

    public static float getPitchLimit() {
        return pitchLimit;
    }

    public static float getYawLimit() {
        return yawLimit;
    }

    public static int getPerBinCap() {
        return perBinCap;
    }

    public static int getYawBins() {
        return yawBins;
    }

    /**
     * These setters change shared static state without checks; the bin counts must stay positive,
     * because the band widths divide by them and the grid is sized by them.
     */
    public static void setPitchLimitMax(float pitchLimitMax) {
        FaceGrouping.pitchLimitMax = pitchLimitMax;
    }

    public static void setYawLimitMax(float yawLimitMax) {
        FaceGrouping.yawLimitMax = yawLimitMax;
    }

    public static void setPitchBins(int pitchBins) {
        FaceGrouping.pitchBins = pitchBins;
    }

    public static void setPitchLimit(float pitchLimit) {
        FaceGrouping.pitchLimit = pitchLimit;
    }

    public static void setYawLimit(float yawLimit) {
        FaceGrouping.yawLimit = yawLimit;
    }

    public static void setPerBinCap(int perBinCap) {
        FaceGrouping.perBinCap = perBinCap;
    }

    public static void setYawBins(int yawBins) {
        FaceGrouping.yawBins = yawBins;
    }

    /**
     * A second input type for groupAndFilter; items whose isValid is false are skipped before
     * binning.
     */
    public interface FaceAttributes {
        boolean isValid();

        float getQuality2();

        float getYaw();

        float getPitch();
    }
}
