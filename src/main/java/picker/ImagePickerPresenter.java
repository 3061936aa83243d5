package picker;

/**
 * What the picker screen (SelectImageActivity) asks of its controller (ImagePickerController).
 */
public interface ImagePickerPresenter {
    void showPicker();

    void reloadImages();

    void hideMediaPicker();

    void requestMediaPermission();

    void openAppSettings();

    void onUpgradeClicked();

    void onBackTextClicked();

    void onActionLayoutClicked();

    void onCloseClicked();

    void onBackPressed();

    void onResume();

    void onDestroy();
}
