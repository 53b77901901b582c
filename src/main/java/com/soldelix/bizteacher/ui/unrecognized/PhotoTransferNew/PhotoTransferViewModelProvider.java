/*
 * Supplies PhotoTransferViewModel.Companion.getInstance() as a no-argument function, so
 * CancelGroupView can hand it to LazyKt.lazy.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PhotoTransferViewModelProvider extends Lambda<PhotoTransferViewModel> implements Function0<PhotoTransferViewModel> {
    public static final PhotoTransferViewModelProvider instance = new PhotoTransferViewModelProvider();

    @Override
    public final PhotoTransferViewModel invoke() {
        return PhotoTransferViewModel.Companion.getInstance();
    }

    PhotoTransferViewModelProvider() {
        // Arity 0 matches Function0.
        super(0);
    }
}
