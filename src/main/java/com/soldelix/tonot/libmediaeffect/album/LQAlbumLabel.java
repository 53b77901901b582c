/*
 * Album-package subtype of LQPageLabel that declares no members of its own.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.soldelix.tonot.libmediaeffect.page.LQPageLabel;

public final class LQAlbumLabel extends LQPageLabel {
}
