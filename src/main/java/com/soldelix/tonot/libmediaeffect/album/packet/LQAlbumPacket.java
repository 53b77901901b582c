/*
 * Packs an album into an in-memory zip holding the album's encoded JSON as album.json and the
 * scenes.json file copied from the album directory, and returns the zip bytes or null. The steps
 * run in a fixed order: open the memory stream, write both entries, close the archive, then copy
 * the buffer before releasing the stream.
 */
package com.soldelix.tonot.libmediaeffect.album.packet;

import com.soldelix.tonot.libmediaeffect.LQMediaEffect;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.utils.LQZip;
import com.winom.olog.Log;

public final class LQAlbumPacket {

    public static byte[] pack(final LQAlbum album) {
        final String encode = album.encode();
        if (null == encode || encode.isEmpty()) {
            Log.e("LQAlbumPacket", "encode album error " + album.getPath());
            return null;
        }
        final LQZip zip = new LQZip();
        if (!zip.openMemoryStream(2048)) {
            Log.e("LQAlbumPacket", "failed to open zip memory stream " + album.getPath());
            return null;
        }
        if (!zip.writeData(encode, "album.json", LQMediaEffect.getTAG())) {
            // Each failure after the stream opens closes both the zip and the memory stream before
            // returning.
            zip.close();
            zip.closeMemoryStream();
            Log.e("LQAlbumPacket", "failed to write album");
            return null;
        }
        if (!zip.writeFile(album.getPath() + "/scenes.json", LQMediaEffect.getTAG())) {
            zip.close();
            zip.closeMemoryStream();
            Log.e("LQAlbumPacket", "failed to write scene");
            return null;
        }
        // The buffer is read only after this close succeeds, and it is copied before
        // closeMemoryStream releases it.
        if (!zip.close()) {
            zip.closeMemoryStream();
            Log.e("LQAlbumPacket", "failed to close zip");
            return null;
        }
        final byte[] buffer;
        buffer = zip.getMemoryStreamBufferCopied();
        if (null == buffer) {
            // A null buffer is only logged; the stream is still closed and null is returned.
            Log.e("LQAlbumPacket", "failed to get zip data stream");
        }
        zip.closeMemoryStream();
        return buffer;
    }
}
