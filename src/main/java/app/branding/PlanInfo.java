/*
 * Describes one plan as immutable public fields; the constructor is package-private, so only this
 * package creates plans, as Plans does.
 */
package app.branding;

public class PlanInfo {
    public final String title;
    public final String name;
    public final String subtitle;
    public final String description;
    public final int duration;
    public final double price;

    /**
     * Drawable resource id taken from the constructor's icon argument.
     */
    public final int iconRes;


    PlanInfo(String title, String name, String subtitle, String description,
             int duration, double price, int icon) {
        this.title = title;
        this.name = name;
        this.subtitle = subtitle;
        this.description = description;
        this.duration = duration;
        this.price = price;
        this.iconRes = icon;
    }
}
