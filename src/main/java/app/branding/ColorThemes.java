/*
 * Keeps a fixed set of theme names, each mapped to a preview drawable and a color resource, plus
 * the name currently selected. Both maps share keys in insertion order, so iterating getColorNames
 * lists themes from Default to Yellow; name lookups are case-sensitive.
 */
package app.branding;

import com.sydera.multilineforintune.R;

import java.util.LinkedHashMap;

public class ColorThemes {

    /**
     * Not validated when set; getSelectedColorId falls back for unknown names.
     */
    private static String selectedColor = "Default";
    private static LinkedHashMap<String, Integer> colorNames = new LinkedHashMap<>();

    static {
        colorNames.put("Default", R.drawable.theme_default);
        colorNames.put("Blue", R.drawable.theme_blue);
        colorNames.put("Brown", R.drawable.theme_brown);
        colorNames.put("Cyan", R.drawable.theme_cyan);
        colorNames.put("Orange", R.drawable.theme_orange);
        colorNames.put("Purple", R.drawable.theme_purple);
        colorNames.put("Yellow", R.drawable.theme_yellow);
    }

    private static LinkedHashMap<String, Integer> colorIds = new LinkedHashMap<>();

    static {
        colorIds.put("Default", R.color.theme_default);
        colorIds.put("Blue", R.color.theme_blue);
        colorIds.put("Brown", R.color.theme_brown);
        colorIds.put("Cyan", R.color.theme_cyan);
        colorIds.put("Orange", R.color.theme_orange);
        colorIds.put("Purple", R.color.theme_purple);
        colorIds.put("Yellow", R.color.theme_yellow);
    }

    public static String getSelectedColor() {
        return selectedColor;
    }

    /**
     * Returns the live map, so a caller's changes show up for every later caller.
     */
    public static LinkedHashMap<String, Integer> getColorNames() {
        return colorNames;
    }

    public static void setSelectedColor(String color) {
        selectedColor = color;
    }

    /**
     * Unknown or null names fall back to theme_default: Green and blue both give theme_default,
     * while Blue gives theme_blue.
     */
    public static int getColorId(String colorName) {
        Integer colorId = colorIds.get(colorName);
        return colorId != null ? colorId : R.color.theme_default;
    }

    public static int getSelectedColorId() {
        return getColorId(getSelectedColor());
    }

    public static boolean isValidColor(String color) {
        return colorIds.containsKey(color);
    }
}
