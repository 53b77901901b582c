package app.model2;

/**
 * Asks for a teacher invitation to be shared as a webpage.
 */
public class InviteWebpage {
    private String url;
    private String title;
    private String description;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
