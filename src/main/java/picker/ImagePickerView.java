package picker;

import android.view.View;

/**
 * What the controller (ImagePickerController) asks of the picker screen (SelectImageActivity).
 */
public interface ImagePickerView {
    void setDisplayMediaPickerView(View view);

    /** Dismisses the screen's dialog; true if one was showing. */
    boolean dismissDialog();

    void onMediaPickerShown();

    void onMediaLoading();

    void showProgressDialog(String headerText, String messageText);

    void showMessageDialog(String title, String message);

    void showErrorView();

    void showGalleryLayout();

    /** Hides the gallery guide; true if it was showing. */
    boolean hideGalleryLayout();

    void openPremiumScreen();

    void defaultBackPressed();
}
