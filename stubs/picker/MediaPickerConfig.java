// Stand-in for the media picker library's configuration builder. The small stand-in picker uses
// the file extensions, image grid, spacing and the header and
// selection colours; the library's album grid, panel, camera, drawables and fonts are accepted
// and not drawn.
package picker;

import android.content.Context;
import android.graphics.Color;

import config.AspectRatio;
import config.PickerConfig;
import style.ItemStyle;

public class MediaPickerConfig {

    public enum MediaType {
        IMAGE
    }

    public enum CounterStyle {
        SELECTED_NUMBER_OUT_OF_MAX_ALLOWED
    }

    final Context context;
    final MediaPicker.Listener listener;
    String[] fileExtensions = new String[0];
    int headerColor = Color.WHITE;
    int headerTextColor = Color.BLACK;
    int headerTextSize = 20;
    int selectionColor = Color.BLUE;
    int imageColumns = 3;
    AspectRatio imageRatio = new AspectRatio(1f, 1f);
    int gridSpacing;
    ItemStyle.Builder placeholderStyle;

    private MediaPickerConfig(Context context, MediaPicker.Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static MediaPickerConfig create(Context context, MediaPicker.Listener listener) {
        return new MediaPickerConfig(context, listener);
    }

    public MediaPicker build() {
        return new MediaPicker(this);
    }

    /** The stand-in lists images only (MediaStore.Images). */
    public MediaPickerConfig setMediaType(MediaType type) { return this; }
    /** Extensions without the dot. */
    public MediaPickerConfig setFileExtensions(String[] extensions) { fileExtensions = extensions; return this; }
    public MediaPickerConfig setHeaderColor(int color) { headerColor = color; return this; }
    public MediaPickerConfig setHeaderTextColor(int color) { headerTextColor = color; return this; }
    public MediaPickerConfig setHeaderTextSize(int size) { headerTextSize = size; return this; }
    public MediaPickerConfig setSelectionColor(int color) { selectionColor = color; return this; }
    public MediaPickerConfig setImageGrid(int columns, AspectRatio ratio) { imageColumns = columns; imageRatio = ratio; return this; }
    public MediaPickerConfig setGridSpacing(int spacing) { gridSpacing = spacing; return this; }
    public MediaPickerConfig setSelectionMode(PickerConfig.SelectionMode mode, boolean showCounter) { return this; }
    /** The image cells take this style's scale type. */
    public MediaPickerConfig setPlaceholderStyle(ItemStyle.Builder style) { placeholderStyle = style; return this; }

    public MediaPickerConfig setHeaderIcons(String backIcon, String doneIcon, int width, int height, int padding) { return this; }
    public MediaPickerConfig setHeaderFont(String fontName) { return this; }
    public MediaPickerConfig setPanelType(int type) { return this; }
    public MediaPickerConfig setPanelColor(int color) { return this; }
    public MediaPickerConfig setPanelBackground(String drawableName) { return this; }
    public MediaPickerConfig setPanelPressedColor(int color) { return this; }
    public MediaPickerConfig setPanelEnabled(boolean enabled) { return this; }
    public MediaPickerConfig setCounterStyle(CounterStyle style) { return this; }
    public MediaPickerConfig setCardBackground(String drawableName) { return this; }
    public MediaPickerConfig setAlbumGrid(int columns, AspectRatio ratio) { return this; }
    public MediaPickerConfig setSelectedStyle(ItemStyle.Builder style) { return this; }
    public MediaPickerConfig setCameraStyle(ItemStyle.Builder style) { return this; }
    public MediaPickerConfig setCheckBoxStyle(ItemStyle.Builder style) { return this; }
    public MediaPickerConfig setPreviewStyle(ItemStyle.Builder style) { return this; }
    public MediaPickerConfig setCameraEnabled(boolean enabled) { return this; }
    public MediaPickerConfig setCustomFont(boolean enabled, String fontName) { return this; }
}
