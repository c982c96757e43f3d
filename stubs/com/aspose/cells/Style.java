// Stand-in for the spreadsheet library the code is written for (not served): only the members the
// code calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;

public class Style {

    final CellStyle poi;

    Style(CellStyle poi) {
        this.poi = poi;
    }

    public Color getForegroundColor() {
        for (IndexedColors color : IndexedColors.values()) {
            if (color.getIndex() == poi.getFillForegroundColor()) {
                return new Color(color);
            }
        }
        return new Color(IndexedColors.AUTOMATIC);
    }

    public void setForegroundColor(Color color) {
        poi.setFillForegroundColor(color.indexed.getIndex());
    }

    /** 1: solid fill. */
    public void setPattern(int pattern) {
        poi.setFillPattern(pattern == 1 ? FillPatternType.SOLID_FOREGROUND : FillPatternType.NO_FILL);
    }
}
