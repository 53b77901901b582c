/*
 * Album-package subtype of LQPageImage that declares no members of its own.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.soldelix.tonot.libmediaeffect.page.LQPageImage;

public final class LQAlbumImage extends LQPageImage {
}
