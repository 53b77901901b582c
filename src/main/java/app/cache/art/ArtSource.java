package app.cache.art;

/**
 * One source photo (or tag) of an art work, stored as JSON in the art_sources column of the art table.
 */
public class ArtSource {
    private String md5;
    private String path;
    private String title;
    private String content;

    public String getMd5() {
        return md5;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
