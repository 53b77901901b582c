/*
 * Matches two native feature arrays and returns the results as an int array, empty on any failure.
 * Four native matcher handles are created up front; small jobs run on the first, while large jobs
 * cut the right array into up to four chunks, match each against the whole left array on its own
 * thread and handle, and join the per-chunk results in chunk order. An optional listener is
 * wrapped so callbacks reach the main thread, and is attached to a handle only for one Match call.
 */
package com.soldelix.tonot.libmediaeffect.pictureMatcher;

import com.winom.olog.Log;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class LQPictureMatcher {
    /**
     * One native matcher per worker thread; null after release or if any creation failed.
     */
    private long[] mContext = null;
    public LQPictureMatcher(){
        mContext = new long[]{0, 0, 0, 0};
        for(int i = 0;i < mContext.length;++i){
            mContext[i] = Create();
            // A failed creation releases the handles made so far, skipping zero entries, and
            // leaves mContext null so isValid() is false.
            if(0 == mContext[i]){
                release();
                break;
            }
        }
    }

    /**
     * Cuts into at most div chunks, the first size%div of them one feature longer. Example: 10
     * features and div 4 give avg 2, left 2, chunk sizes 3,3,2,2. With fewer features than div,
     * avg is 0 and each feature becomes its own chunk.
     */
    private LQPictureFeatureArray[] divide(LQPictureFeatureArray leftFeatureArray, int div){
        int avg = leftFeatureArray.size() / div;
        int left = leftFeatureArray.size() % div;
        int dived = div;
        if(0 == avg){
            dived = leftFeatureArray.size();
        }

        LQPictureFeatureArray[] arrays = new LQPictureFeatureArray[dived];
        for(int start = 0, i = 0;i < arrays.length;++i){
            LQPictureFeatureArray featureArray = leftFeatureArray.subRange(start, avg + (0 < left ? 1 : 0));
            start += avg + (0 < left ? 1: 0);
            --left;

            // Chunks already made are released before null is returned.
            if(null == featureArray){
                for(int j = 0;j < dived;++j){
                    if(null != arrays[j]){
                        arrays[j].release();
                    }
                }
                return null;
            }

            arrays[i] = featureArray;
        }

        return arrays;
    }

    private int[] matchWithMultiThread(LQPictureFeatureArray leftFeatures, final LQPictureFeatureArray[] rightFeatures, final LQPictureMatcherListenerWrapper listener){
        final Map<Integer, int[]> results = new ConcurrentHashMap<>();
        final CountDownLatch latch = new CountDownLatch(rightFeatures.length);

        // Thread i uses handle mContext[i], so the chunk count must not exceed the handle count;
        // the left array is read by every thread.
        for(int i = 0;i < rightFeatures.length;++i){
            final int finalI = i;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(SetListener(mContext[finalI], listener)){
                        results.put(finalI, Match(mContext[finalI], leftFeatures.mContext, rightFeatures[finalI].mContext));

                        SetListener(mContext[finalI], null);
                    }else{
                        Log.error("LQPictureMatcher", "failed to set listener in multi thread");
                    }

                    latch.countDown();
                }
            }, "LQPictureMatcher thread " + i).start();
        }
        try{
            // Every worker counts down, including one whose listener setup failed.
            latch.await();
        }catch (InterruptedException e){
            e.printStackTrace();

            Log.error("LQPictureMatcher", "matchWithMultiThread failed " + e.toString());

            // Waits for the workers anyway, because match() releases the chunk arrays as soon as
            // this returns and workers may still be reading them; the interrupt flag is then
            // restored.
            awaitUninterruptibly(latch);
            Thread.currentThread().interrupt();
            return new int[0];
        }

        // A worker that could not set its listener stores no entry, which fails the whole match.
        if(results.size() != rightFeatures.length){
            return new int[0];
        }

        int resultSize = 0;
        for(int[] result : results.values()){
            if(0 >= result.length){
                return new int[0];
            }
            resultSize += result.length;
        }

        int[] result = new int[resultSize];
        int copyStart = 0;
        // Copying by index keeps the results in the order divide cut the right array.
        for(int i = 0;i < rightFeatures.length;++i){
            int[] src = results.get(i);
            System.arraycopy(src, 0, result, copyStart, src.length);
            copyStart += src.length;
        }

        return result;
    }

    private static void awaitUninterruptibly(CountDownLatch latch){
        boolean done = false;
        while(!done){
            try{
                latch.await();
                done = true;
            }catch (InterruptedException ignored){
            }
        }
    }

    public boolean isValid(){
        return null != mContext;
    }

    public int[] match(LQPictureFeatureArray leftFeatures, LQPictureFeatureArray rightFeatures, LQPictureMatcherListener listener){
        if(null != mContext){
            LQPictureMatcherListenerWrapper listenerWrapper = null;
            if(null != listener){
                listenerWrapper = new LQPictureMatcherListenerWrapper(listener);
            }

            // Threads are used only above 100 pairs with more than 10 right features: 20 left by
            // 12 right gives 240 pairs and four chunks of 3.
            if(leftFeatures.size() * rightFeatures.size() > 100 && rightFeatures.size() > 10){
                LQPictureFeatureArray[] arrays = divide(rightFeatures, mContext.length);
                if(null != arrays){
                    if(arrays.length > mContext.length){
                        Log.error("LQPictureMatcher", "invalid divided picture");

                        return new int[0];
                    }

                    int[] matchResult = matchWithMultiThread(leftFeatures, arrays, listenerWrapper);

                    // Safe to release here only because every worker has finished.
                    for(LQPictureFeatureArray wchatFeatureArray : arrays){
                        wchatFeatureArray.release();
                    }

                    return matchResult;
                }

                return new int[0];
            }else{
                // The small path uses the first handle; the listener is cleared afterwards so the
                // handle keeps no reference to it.
                if(SetListener(mContext[0], listenerWrapper)){
                    int[] result = Match(mContext[0], leftFeatures.mContext, rightFeatures.mContext);

                    SetListener(mContext[0], null);

                    return result;
                }else{
                    Log.error("LQPictureMatcher", "failed to set listener in single thread");
                }
            }
        }

        return new int[0];
    }

    public void release(){
        if(isValid()){
            for(int i = 0;i < mContext.length;++i){
                if(0 != mContext[i]){
                    Release(mContext[i]);
                }
            }

            mContext = null;
        }
    }

    private native long Create();
    private native void Release(long detector);
    private native int[] Match(long detector, long leftFeatures, long rightFeatures);
    private native boolean SetListener(long detector, LQPictureMatcherListenerWrapper listener);
}
