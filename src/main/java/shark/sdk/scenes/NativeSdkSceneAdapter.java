/*
 * Base class that an app extends to draw native ads. NativeSdkScene attaches itself, calls
 * onRender with a ViewData, and calls onStateChanged as resources change; subclasses report
 * exposure and clicks back through that scene by resource id. ViewData holds one Res per ad, in
 * response order, and each Res sorts its materials into text, image and icon lists through
 * MaterialGroup. Ads whose target type is download-app also get a package-size text appended.
 */
package shark.sdk.scenes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import shark.sdk.utils.ViewDateUtil.ResAds;
import shark.sdk.utils.ViewDateUtil.ResAdsMaterial;
import shark.sdk.utils.ViewDateUtil.RespContent;

public abstract class NativeSdkSceneAdapter {

    /**
     * Set by attach; exposure and click dereference it, so they need attach to have run.
     */
    private NativeSdkScene sdkScene;

    /**
     * 渲染页面。
     */
    public abstract void onRender(ViewData viewData);

    /**
     * 资源状态变化回调
     */
    public abstract void onStateChanged(ViewData viewData, Res res, String state);

    public void attach(NativeSdkScene pluginInstance) {
        this.sdkScene = pluginInstance;
    }

    /**
     * Only the resource id reaches the scene, under the "exposure" tag.
     */
    public void exposure(ViewData viewData, Res res) {
        sdkScene.call("exposure", res.getId());
    }

    /**
     * 上报资源的点击事件。
     */
    public void click(ViewData viewData, Res res) {
        sdkScene.call("click", res.getId());
    }

    public static class ViewData {

        private List<Res> resources;

        private String templeteId;

        private String adsTag;

        /**
         * content.getAds() is walked once, so resource order matches the response.
         */
        public ViewData(String templeteId, RespContent content, String adsTag) {
            resources = new ArrayList<>();
            this.adsTag = adsTag;
            this.templeteId = templeteId;
            for (ResAds ads : content.getAds()) {
                resources.add(new Res(ads));
            }
        }

        public String getAdsTag() {
            return adsTag;
        }

        public List<Res> getResources() {
            return resources;
        }

        public String getTempleteId() {
            return templeteId;
        }

        /**
         * Linear search that returns the first resource whose id matches, or null when none does.
         */
        public Res find(String id) {
            for (Res res : resources) {
                if (res.id.equals(id)) {
                    return res;
                }
            }
            return null;
        }
    }

    public static class Res {

        private String id;
        private int type;
        private final int TYPE_DOWNLOAD_APP = 20;
        private MaterialGroup mMaterial;

        public Res(ResAds ads) {
            id = ads.getAdsInfoId();
            type = ads.getTargetType();
            // A size below 1000 is shown as is in K; otherwise it is divided by 1024 and given one
            // decimal in M. For example, 512 gives "512 K", 2048 gives "2.0 M", and 1000 gives
            // "1.0 M".
            if (type == TYPE_DOWNLOAD_APP) {
                int packageSize = ads.getPackageSize();
                String sizeText = "";
                if(packageSize < 1000) {
                    sizeText = packageSize + " K";
                } else {
                    sizeText = new DecimalFormat("0.0").format(packageSize / 1024f) + " M";
                }
                // The size text is added to the ad's own material list as a TEXT_TYPE item, so it
                // ends up last in textList; building another Res from the same ads adds it again.
                ads.addAdsInfoMaterialItem(new ResAdsMaterial().type(MaterialGroup.TEXT_TYPE).title(sizeText));
            }
            mMaterial = new MaterialGroup(ads.getAdsInfoMaterial());
        }

        public MaterialGroup getMaterialGroup() {
            return mMaterial;
        }

        public String getId() {
            return id;
        }

        public int getType() {
            return type;
        }
    }

    public static class MaterialGroup {
        public final static int TEXT_TYPE = 1;
        public final static int IMAGE_TYPE = 2;
        public final static int ICON_TYPE = 3;

        private List<String> textList = new ArrayList<>();
        private List<String> imageList = new ArrayList<>();
        private List<String> iconList = new ArrayList<>();

        public MaterialGroup(List<ResAdsMaterial> materials) {
            for (ResAdsMaterial material : materials) {
                // Text materials contribute their title, while image and icon materials contribute
                // their url; materials of any other type are dropped.
                if (material.getType() == TEXT_TYPE) {
                    textList.add(material.getTitle());
                } else if (material.getType() == IMAGE_TYPE) {
                    imageList.add(material.getUrl());
                }
                if (material.getType() == ICON_TYPE) {
                    iconList.add(material.getUrl());
                }
            }
        }

        /**
         * Index into the image list; an out-of-range index throws IndexOutOfBoundsException, like
         * getText and getIcon.
         */
        public String getImage(int index) {
            return imageList.get(index);
        }

        public String getText(int index) {
            return textList.get(index);
        }

        /**
         * @return 返回文本列表
         */
        public List<String> getTextList() {
            return textList;
        }

        /**
         * @return 返回图片列表
         */
        public List<String> getImageList() {
            return imageList;
        }

        /**
         * @return icon列表
         */
        public List<String> getIconList() {
            return iconList;
        }

        public String getIcon(int iconIndex) {
            return iconList.get(iconIndex);
        }
    }
}
