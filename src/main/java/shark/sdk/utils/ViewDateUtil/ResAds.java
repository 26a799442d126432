/*
 * Holds one advertisement entry of a response: identifiers, name, target type, download details,
 * tag and a list of materials, all null until set. Each field can be written by a fluent method
 * that returns this for chaining or by a plain setter, and both write the same field. equals and
 * hashCode cover all nine fields, and toString prints them one per line, indenting nested
 * multi-line text.
 */
package shark.sdk.utils.ViewDateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ResAds {
    private String adsInfoId = null;

    private String name = null;

    private Integer targetType = null;

    private String adsStrategyId = null;

    private String downloadUrl = null;

    private Integer packageSize = null;

    private String packageName = null;

    private String adsTag = null;

    /**
     * The list is created lazily by addAdsInfoMaterialItem; adsInfoMaterial(List) and
     * setAdsInfoMaterial store the caller's list reference itself.
     */
    private List<ResAdsMaterial> adsInfoMaterial = null;

    /**
     * Adds a new AdsInfoMaterial to this ResAds instance.
     *
     * @param adsInfoMaterial New Adsinfomaterial to add
     * @return instance of ResAds with new AdsInfoMaterial added
     */
    public ResAds addAdsInfoMaterialItem(ResAdsMaterial adsInfoMaterial) {
        // The list is created on the first add; after adsInfoMaterial(List) the caller's list is
        // appended to, so it must be mutable.
        if (this.adsInfoMaterial == null) {
            this.adsInfoMaterial = new ArrayList<>();
        }
        this.adsInfoMaterial.add(adsInfoMaterial);
        // Returning this allows chains such as new
        // ResAds().addAdsInfoMaterialItem(a).addAdsInfoMaterialItem(b), which leave a two-element
        // list.
        return this;
    }

    /**
     * Promotion ID
     *
     * @param adsInfoId 推广 ID
     * @return ResAds
     **/
    public ResAds adsInfoId(String adsInfoId) {
        this.adsInfoId = adsInfoId;
        return this;
    }

    /**
     * Advertising materials
     *
     * @param adsInfoMaterial 广告材料
     * @return ResAds
     **/
    public ResAds adsInfoMaterial(List<ResAdsMaterial> adsInfoMaterial) {
        this.adsInfoMaterial = adsInfoMaterial;
        return this;
    }

    /**
     * Promotion strategy ID
     *
     * @param adsStrategyId 推广策略 ID
     * @return ResAds
     **/
    public ResAds adsStrategyId(String adsStrategyId) {
        this.adsStrategyId = adsStrategyId;
        return this;
    }

    /**
     * Promotion tag
     *
     * @param adsTag 推广标识
     * @return ResAds
     **/
    public ResAds adsTag(String adsTag) {
        this.adsTag = adsTag;
        return this;
    }

    /**
     * Download URL
     *
     * @param downloadUrl 下载地址
     * @return ResAds
     **/
    public ResAds downloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a ResAds, which keeps equals symmetric.
        if (o == null || ResAds.class != o.getClass()) {
            return false;
        }
        ResAds resAds = (ResAds) o;
        // Objects.equals treats two nulls as equal, so two freshly built instances compare equal,
        // and the material lists are compared by the List's own element-wise equality.
        return Objects.equals(this.adsInfoId, resAds.adsInfoId)
                && Objects.equals(this.name, resAds.name)
                && Objects.equals(this.targetType, resAds.targetType)
                && Objects.equals(this.adsStrategyId, resAds.adsStrategyId)
                && Objects.equals(this.downloadUrl, resAds.downloadUrl)
                && Objects.equals(this.packageSize, resAds.packageSize)
                && Objects.equals(this.packageName, resAds.packageName)
                && Objects.equals(this.adsTag, resAds.adsTag)
                && Objects.equals(this.adsInfoMaterial, resAds.adsInfoMaterial);
    }

    public String getAdsInfoId() {
        return adsInfoId;
    }

    public List<ResAdsMaterial> getAdsInfoMaterial() {
        // Returns the stored list itself, so changes made through it alter this object's equals
        // and hashCode results.
        return adsInfoMaterial;
    }

    public String getAdsStrategyId() {
        return adsStrategyId;
    }

    public String getAdsTag() {
        return adsTag;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getPackageSize() {
        return packageSize;
    }

    public Integer getTargetType() {
        return targetType;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal objects get equal hash codes;
        // a null field contributes 0.
        return Objects.hash(
                adsInfoId, name, targetType, adsStrategyId, downloadUrl, packageSize, packageName, adsTag, adsInfoMaterial);
    }

    /**
     * Promotion name
     *
     * @param name 广告名称
     * @return ResAds
     **/
    public ResAds name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Package name
     *
     * @param packageName 包名
     * @return ResAds
     **/
    public ResAds packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * Package size
     *
     * @param packageSize 包大小
     * @return ResAds
     **/
    public ResAds packageSize(Integer packageSize) {
        this.packageSize = packageSize;
        return this;
    }

    public void setAdsInfoId(String adsInfoId) {
        this.adsInfoId = adsInfoId;
    }

    public void setAdsInfoMaterial(List<ResAdsMaterial> adsInfoMaterial) {
        this.adsInfoMaterial = adsInfoMaterial;
    }

    public void setAdsStrategyId(String adsStrategyId) {
        this.adsStrategyId = adsStrategyId;
    }

    public void setAdsTag(String adsTag) {
        this.adsTag = adsTag;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageSize(Integer packageSize) {
        this.packageSize = packageSize;
    }

    public void setTargetType(Integer targetType) {
        this.targetType = targetType;
    }

    /**
     * Target type
     *
     * @param targetType 目标类型
     * @return ResAds
     **/
    public ResAds targetType(Integer targetType) {
        this.targetType = targetType;
        return this;
    }

    @Override
    public String toString() {
        // Each value goes through toIndentedString, so a nested object's extra lines stay indented
        // under its field name.
        return "class ResAds {\n"
                + "    adsInfoId: " + toIndentedString(adsInfoId) + "\n"
                + "    name: " + toIndentedString(name) + "\n"
                + "    targetType: " + toIndentedString(targetType) + "\n"
                + "    adsStrategyId: " + toIndentedString(adsStrategyId) + "\n"
                + "    downloadUrl: " + toIndentedString(downloadUrl) + "\n"
                + "    packageSize: " + toIndentedString(packageSize) + "\n"
                + "    packageName: " + toIndentedString(packageName) + "\n"
                + "    adsTag: " + toIndentedString(adsTag) + "\n"
                + "    adsInfoMaterial: " + toIndentedString(adsInfoMaterial) + "\n"
                + "}";
    }

    private String toIndentedString(Object o) {
        // Null fields print as the word null instead of throwing.
        if (o == null) {
            return "null";
        }
        // Each line break gains four spaces; for example "a\nb" becomes "a\n    b".
        return o.toString().replace("\n", "\n    ");
    }


}
