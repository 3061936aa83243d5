package com.dalsarix.photoresizer.crop;

import android.graphics.Rect;

/**
 * A {@link HandleHelper} for the center handle of a crop window that handles the movement and
 * bounds snap; the target aspect ratio is ignored.
 */
class CenterHandleHelper extends HandleHelper {

  /**
   * No edges are passed, because the center handle moves all four edges together.
   */
  CenterHandleHelper() {
    super(null, null);
  }

  @Override
  void updateCropWindow(
          float x,
          float y,
          Rect imageRect,
          float snapMargin) {

    float left = Edge.LEFT.getCoordinate();
    float top = Edge.TOP.getCoordinate();
    float right = Edge.RIGHT.getCoordinate();
    float bottom = Edge.BOTTOM.getCoordinate();

    // Calculate the offset from the current center (before translating).
    float offsetX = x - (left + right) / 2;
    float offsetY = y - (top + bottom) / 2;

    // Translate to the current position.
    Edge.LEFT.offset(offsetX);
    Edge.TOP.offset(offsetY);
    Edge.RIGHT.offset(offsetX);
    Edge.BOTTOM.offset(offsetY);

    // Check left and right bounds (e.g. off-screen to the left)
    if (Edge.LEFT.isOutsideMargin(imageRect, snapMargin)) {
      float offset = Edge.LEFT.snapToRect(imageRect);
      Edge.RIGHT.offset(offset);
    } else if (Edge.RIGHT.isOutsideMargin(imageRect, snapMargin)) {
      float offset = Edge.RIGHT.snapToRect(imageRect);
      Edge.LEFT.offset(offset);
    }

    // Check top and bottom bounds (e.g. off-screen to the top)
    if (Edge.TOP.isOutsideMargin(imageRect, snapMargin)) {
      float offset = Edge.TOP.snapToRect(imageRect);
      Edge.BOTTOM.offset(offset);
    } else if (Edge.BOTTOM.isOutsideMargin(imageRect, snapMargin)) {
      float offset = Edge.BOTTOM.snapToRect(imageRect);
      Edge.TOP.offset(offset);
    }
  }

  @Override
  void updateCropWindow(
          float x,
          float y,
          float targetAspectRatio,
          Rect imageRect,
          float snapMargin) {
    // Translation keeps the width and height unchanged, so the aspect ratio needs no handling.
    updateCropWindow(x, y, imageRect, snapMargin);
  }
}
