// Stand-in for the ads SDK's native-ad style (colours and asset fonts of the ad's texts).
package ads;

public class BannerStyle {

    public static class Builder {
        public int titleColor;
        public String titleFont;
        public int subtitleColor;
        public String subtitleFont;
        public int bodyColor;
    }
}
