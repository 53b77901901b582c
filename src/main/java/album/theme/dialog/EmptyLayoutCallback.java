/*
 * Supplies one shared picker layout callback whose customLayout does nothing, so a custom layout
 * keeps its inflated views as they are.
 */
package album.theme.dialog;

import android.view.View;

import com.bigkoo.pickerview.listener.CustomListener;

final class EmptyLayoutCallback implements CustomListener
{
    public static final EmptyLayoutCallback INSTANCE = new EmptyLayoutCallback();

    @Override
    public final void customLayout(View view) {
    }
}
