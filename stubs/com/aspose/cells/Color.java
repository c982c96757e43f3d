// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.IndexedColors;

public class Color {

    final IndexedColors indexed;

    Color(IndexedColors indexed) {
        this.indexed = indexed;
    }

    /**
     * Each color wraps a POI indexed colour, cyan as TURQUOISE and magenta as PINK, whereas
     * Aspose.Cells colors carry exact ARGB values.
     */
    public static Color getBlue() { return new Color(IndexedColors.BLUE); }
    public static Color getCyan() { return new Color(IndexedColors.TURQUOISE); }
    public static Color getGray() { return new Color(IndexedColors.GREY_50_PERCENT); }
    public static Color getGreen() { return new Color(IndexedColors.GREEN); }
    public static Color getLime() { return new Color(IndexedColors.LIME); }
    public static Color getMagenta() { return new Color(IndexedColors.PINK); }
    public static Color getMaroon() { return new Color(IndexedColors.MAROON); }
    public static Color getNavy() { return new Color(IndexedColors.DARK_BLUE); }
    public static Color getOlive() { return new Color(IndexedColors.OLIVE_GREEN); }
    public static Color getPurple() { return new Color(IndexedColors.VIOLET); }
    public static Color getRed() { return new Color(IndexedColors.RED); }
    public static Color getSilver() { return new Color(IndexedColors.GREY_25_PERCENT); }
    public static Color getTeal() { return new Color(IndexedColors.TEAL); }
    public static Color getYellow() { return new Color(IndexedColors.YELLOW); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).indexed == indexed;
    }

    @Override
    public int hashCode() {
        return indexed.hashCode();
    }

    @Override
    public String toString() {
        return indexed.name();
    }
}
