package com.dalsarix.photoresizer.crop;

import android.graphics.Rect;

/**
 * A {@link HandleHelper} for a corner handle that handles the move action, bounds snap, and
 * maintaining the fixed aspect ratio cases.
 */
class CornerHandleHelper extends HandleHelper {

  CornerHandleHelper(Edge verticalEdge, Edge horizontalEdge) {
    super(verticalEdge, horizontalEdge);
  }

  @Override
  void updateCropWindow(
          float x,
          float y,
          float targetAspectRatio,
          Rect imageRect,
          float snapMargin) {
    // The primary edge follows the touch, and the secondary edge is derived from the aspect ratio.
    // If the secondary edge overflows, the primary edge is recomputed after the snap.
    EdgePair activeEdges = getActiveEdges(x, y, targetAspectRatio);
    Edge primaryEdge = activeEdges.primary;
    Edge secondaryEdge = activeEdges.secondary;

    primaryEdge.adjustCoordinate(x, y, imageRect, snapMargin, targetAspectRatio);
    secondaryEdge.adjustCoordinate(targetAspectRatio);

    if (secondaryEdge.isOutsideMargin(imageRect, snapMargin)) {
      // Adjust this dimension too to retain the aspect ratio.
      secondaryEdge.snapToRect(imageRect);
      primaryEdge.adjustCoordinate(targetAspectRatio);
    }
  }
}
