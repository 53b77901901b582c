package app.exif2;

import android.graphics.Matrix;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class MatrixUtils {

    // Maps coordinates in the range -1000..1000 onto a view of the given size.
    public static void applyTransform(Matrix matrix, boolean flip, int rotate, int width, int height) {
        matrix.setScale(flip ? -1 : 1, 1);
        matrix.postRotate(rotate);
        // Scale before translating: with width 1000, x -1000 becomes -500 then 0, and 1000 becomes
        // 1000.
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
    }

}
