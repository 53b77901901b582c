package album.theme.dialog;

import android.view.View;

import d.b.a.i.a;

/**
 * Stateless no-op callback shared through INSTANCE. The view passed in is left as it is.
 */
final class EmptyLayoutCallback implements a
{
    public static final EmptyLayoutCallback INSTANCE = new EmptyLayoutCallback();

    @Override
    public final void a(View view) {
    }
}
