/*
 * Signs in against the test backend, then checks three things about AlbumPackManager: it turns a
 * template id into an AlbumItem, it records that item as a ResourceInfo in the group store, and it
 * answers the repeat lookup from its cache. setUp completes the login and stores the account in
 * DataCenter before any manager call is made.
 */
package app.album.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import app.data.local.AccountInfo;
import app.data.local.ResourceInfo;
import app.util.AppProperties;

/** Album templates asked of the backend are kept as resources and cached for the next lookup. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPackManagerTest {

    @Before
    public void setUp() {
        // Obtained first so the backend instance exists before the login request below goes out
        // through the Retrofit client.
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-album-pack";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
    }

    @Test
    public void queriedTemplateIsSavedAndThenServedFromCache() {
        // The template is registered with version 3, the same version the saved ResourceInfo is
        // checked for further down.
        TestBackend.get().addAlbumTemplate("tpl-spring", 5, "Spring Days", new byte[]{1, 2, 3}, 3, "");

        List<AlbumItem> albums = AlbumPackManager.getInstance().getAlbums(Collections.singleton("tpl-spring"));

        assertEquals(1, albums.size());
        AlbumItem item = albums.get(0);
        assertEquals("Spring Days", item.getName());
        // The unpack path must end with the item's md5, so the folder the template was written to
        // is named by its checksum.
        assertTrue(item.getUnZipPath().endsWith(item.getMd5()));
        ResourceInfo saved = DataCenter.getGroupStore().findById("tpl-spring");
        assertEquals(3, saved.getVersion());
        // The stored resource path must be the same string the item reports, so the store and the
        // returned item point at one folder.
        assertEquals(item.getUnZipPath(), saved.getPath());
        // the second lookup is answered from the cache, same object
        assertTrue(AlbumPackManager.getInstance().getCachedAlbums().contains(item));
        // assertSame rather than assertEquals: a fresh fetch would build a new item, so identity
        // shows the cache answered.
        assertSame(item, AlbumPackManager.getInstance().getAlbums(Collections.singleton("tpl-spring")).get(0));
    }
}
