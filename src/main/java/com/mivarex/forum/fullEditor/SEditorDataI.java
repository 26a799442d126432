package com.mivarex.forum.fullEditor;

import java.util.List;

/**
 * this interface to introduce the methods we need.
 */
public interface SEditorDataI {
    /**
     * Builds the editor's current content as an ordered list of SEditorData items.
     */
    List<SEditorData> generateOutputDataOfEditor();

    void addImage(String imageFilePath);

    void addImageList(List<String> imageFilePathList);

    void addImageArray(String[] imageFilePathArray);

    String getTitleData();

    boolean isContentEmpty(int size);

    /**
     * @return current image count.
     */
    int getImageCount();
}
