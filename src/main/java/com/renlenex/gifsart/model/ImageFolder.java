/*
 * Summarizes groups of images as folders, each with a name, a cover path and an image count.
 */
package com.renlenex.gifsart.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageFolder {
  private String folderName;
  private String coverPath;
  private int imageCount;

  /**
   * Builds one folder per map key. The first image's display name becomes the cover path and the
   * list size becomes the count; e.g. "Camera" → [a, b, c] gives cover a and count 3. The output
   * order follows the map's key iteration.
   */
  public static List<ImageFolder> groupByFolder(Map<String, List<ImageData>> imageData) {
    List<ImageFolder> folders = new ArrayList<>();
    for (String folderName : imageData.keySet()) {
      folders.add(new ImageFolder(folderName,
              imageData.get(folderName).get(0).getDisplayName(),
              imageData.get(folderName).size()));
    }
    return folders;
  }

  public ImageFolder(String folderName, String coverPath, int imageCount) {
    this.folderName = folderName;
    this.coverPath = coverPath;
    this.imageCount = imageCount;
  }

  public String getFolderName() {
    return folderName;
  }

  public String getCoverPath() {
    return coverPath;
  }

  public int getImageCount() {
    return imageCount;
  }
}
