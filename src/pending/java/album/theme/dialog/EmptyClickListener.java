package album.theme.dialog;

import android.view.View;

import d.b.a.i.a;

/**
 * Stateless no-op, shared as one instance for the custom picker layout.
 */
final class EmptyClickListener implements a {
    public static final EmptyClickListener INSTANCE = new EmptyClickListener();

    EmptyClickListener() {
    }

    @Override
    public final void a(View view) {
    }
}
