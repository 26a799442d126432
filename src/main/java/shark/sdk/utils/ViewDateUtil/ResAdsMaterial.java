package shark.sdk.utils.ViewDateUtil;

/**
 * One material of an ad: a text (title), an image or an icon (url), told apart by type.
 */
public class ResAdsMaterial {
    private Integer type = null;

    private String title = null;

    private String url = null;

    public ResAdsMaterial type(Integer type) {
        this.type = type;
        return this;
    }

    public ResAdsMaterial title(String title) {
        this.title = title;
        return this;
    }

    public Integer getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
