/*
 * Holds a response code and its list of ResAds entries, both null until set, with fluent methods
 * and plain setters writing the same fields. equals, hashCode and toString cover both fields, and
 * each ResAds in the list supplies its own equality and text.
 */
package shark.sdk.utils.ViewDateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RespContent {
    private Integer code = null;

    private List<ResAds> ads = null;

    /**
     * Adds a new ads to this RespContent instance.
     *
     * @param adsItem New ads to add
     * @return instance of RespContent with new ads added
     */
    public RespContent addAdsItem(ResAds adsItem) {
        if (this.ads == null) {
            // The list is created on the first add; after ads(List) or setAds, the caller's list
            // is appended to, so it must be mutable.
            this.ads = new ArrayList<>();
        }
        this.ads.add(adsItem);
        return this;
    }

    public RespContent ads(List<ResAds> ads) {
        this.ads = ads;
        return this;
    }

    /**
     * Response code
     *
     * @param code 响应代码
     * @return RespContent
     **/
    public RespContent code(Integer code) {
        this.code = code;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison keeps a subclass instance from ever equaling a RespContent.
        if (o == null || RespContent.class != o.getClass()) {
            return false;
        }
        RespContent respContent = (RespContent) o;
        // Lists are compared element by element, so equality depends on ResAds.equals and on
        // order.
        return Objects.equals(this.code, respContent.code)
                && Objects.equals(this.ads, respContent.ads);
    }

    public List<ResAds> getAds() {
        return ads;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal responses hash alike.
        return Objects.hash(code, ads);
    }

    public void setAds(List<ResAds> ads) {
        this.ads = ads;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // The ads list prints through its own toString, and the line breaks inside each ResAds
        // gain four spaces of indentation.
        return "class RespContent {\n"
                + "    code: " + toIndentedString(code) + "\n"
                + "    ads: " + toIndentedString(ads) + "\n"
                + "}";
    }

    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }


}
