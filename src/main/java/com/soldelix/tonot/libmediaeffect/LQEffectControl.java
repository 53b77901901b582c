/*
 * Abstract front end that turns scene load, unload and export requests into events for an
 * LQEffectRenderer and reports each result to an EffectListener on the main thread. Subclasses
 * supply the two threading hooks: postEvent runs work where the renderer lives, and
 * runOnMainThread delivers results. mRenderer must be set before any posted task runs, because
 * each task reads it only when it executes. loadScene links the scene back to this control through
 * a weak reference, and unLoadScene clears that link.
 */
package com.soldelix.tonot.libmediaeffect;

import androidx.core.util.Consumer;

import java.lang.ref.WeakReference;

public abstract class LQEffectControl {
    /**
     * Set by subclasses and read only inside posted tasks, so it must be non-null by the time
     * those tasks run.
     */
    protected LQEffectRenderer mRenderer = null;

    /**
     * Hook for returning results; every listener call in this class goes through it.
     */
    abstract protected void runOnMainThread(Runnable r);

    /**
     * Hook for renderer work; this class calls the renderer only from runnables passed here.
     */
    abstract protected void postEvent(Runnable e);

    @Deprecated
    public void loadEffect(final LQEffectScene scene, final EffectListener l) {
        postEvent(new Runnable() {
            @Override
            public void run() {
                final boolean ret = mRenderer.loadScenes(scene);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onLoad(ret);
                    }
                });
            }
        });
    }

    @Deprecated
    public void unLoadEffect(final EffectListener l) {
        postEvent(new Runnable() {
            @Override
            public void run() {
                final boolean ret = mRenderer.unLoadScenes();
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onUnload(ret);
                    }
                });
            }
        });
    }

    public void loadScene(final LQEffectScene scene, final EffectListener l) {
        // The weak reference lets the scene reach this control without keeping it alive. It is set
        // before posting, so the link exists while the load is still queued.
        scene.mControl = new WeakReference<>(this);
        postEvent(new Runnable() {
            @Override
            public void run() {
                boolean ret = mRenderer.loadScenes(scene);
                // sceneDidLoad runs only after a successful native load and gets the effect's
                // native context; a failed load passes false straight through. Example: loadScenes
                // true and sceneDidLoad false gives the listener false.
                final boolean fret = ret ? scene.sceneDidLoad(mRenderer.getEffect().getContext()) : ret;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onLoad(fret);
                    }
                });
            }
        });
    }

    public void unLoadScene(final LQEffectScene scene, final EffectListener l) {
        scene.mControl = null;
        postEvent(new Runnable() {
            @Override
            public void run() {
                final boolean ret = mRenderer.unLoadScenes();
                // The scene's unload hook runs whatever unLoadScenes returned, and its own result
                // is dropped; the listener gets only the renderer's result.
                scene.sceneDidUnload(mRenderer.getEffect().getContext());
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        l.onUnload(ret);
                    }
                });
            }
        });
    }

    @Deprecated
    public void export(final String absPath, final EffectListener l) {
        postEvent(new Runnable() {
            @Override
            public void run() {
                // Both export callbacks are posted on to the main thread before they reach the
                // listener.
                mRenderer.exportMedia(absPath, new LQMediaEffect.OnExportListener() {
                    @Override
                    public void onBegin() {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                l.onExportBegin();
                            }
                        });
                    }

                    @Override
                    public void onEnd(final int ret) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                l.onExportEnd(ret);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs the action as an event, passing the effect's native context as read when the event
     * runs, not when it is posted.
     */
    public void postEvent(final Consumer<Long> action) {
        postEvent(new Runnable() {
            @Override
            public void run() {
                action.accept(mRenderer.getEffect().getContext());
            }
        });
    }

    /**
     * Called on the main thread; the two export methods are reached only through the deprecated
     * export path.
     */
    public interface EffectListener {
        void onLoad(boolean b);

        void onUnload(boolean b);

        @Deprecated
        void onExportBegin();

        @Deprecated
        void onExportEnd(int ret);
    }
}
