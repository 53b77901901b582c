/*
 * No-op layout hook for the picker's custom layout, shared as a single stateless instance.
 */
package album.theme.dialog;

import android.view.View;

import com.bigkoo.pickerview.listener.CustomListener;

final class EmptyClickListener implements CustomListener {
    public static final EmptyClickListener INSTANCE = new EmptyClickListener();

    EmptyClickListener() {
    }

    @Override
    public final void customLayout(View view) {
    }
}
