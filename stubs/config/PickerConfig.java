// Stand-in for the media picker library's selection settings.
package config;

public class PickerConfig {

    public enum SelectionMode {
        SINGLE, MULTIPLE
    }
}
