// Stand-in for the media picker library's cell aspect ratio (width : height).
package config;

public class AspectRatio {
    public final float width;
    public final float height;

    public AspectRatio(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
