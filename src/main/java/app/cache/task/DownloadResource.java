package app.cache.task;

/**
 * One file of a download task: its remote url and the local path it is saved to. Stored as JSON in the
 * download_resource column of the task table.
 */
public class DownloadResource {
    private String url;
    private String path;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLocalPath() {
        return path;
    }
}
