package app.modules.common.base.event;

/**
 * Posted after a growth album's pages change (quick copy, template switch, history restore, page
 * edits); the album home and the single-album screen reload on it. Has no fields.
 */
public class RefreshAlbumEvent {
}
