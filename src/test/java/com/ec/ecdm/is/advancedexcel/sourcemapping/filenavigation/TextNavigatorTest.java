/*
 * Checks TextNavigator on small delimited and fixed-width texts held in strings. The mapping
 * builder here turns compact "TYPE:Command:param1:param2" strings into source mapping paths and is
 * also used by the Excel navigator test. Origins are written as column.row, the first Move
 * parameter counts columns and the second rows. The tests cover moves, downward and sideways
 * searches, fixed-width columns and configuration errors.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.DataRow;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.Key;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.RowValue;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMappingPath;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextNavigatorTest {

    /**
     * The quoted "x;y" holds the delimiter, and row B has an empty Value field.
     */
    static final String CSV = "Name;Value;Note\nA;1;\"x;y\"\nB;;z\nTotal;3;end\n";

    /**
     * The values start at character 6 of each line and are padded to a width of 5.
     */
    static final String FIXED = "NAME  VALUE\nA     1    \nB     2    \nTotal 3    \n";

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    /**
     * The path list replaces any earlier list in one call, so each mapping holds exactly the given
     * paths.
     */
    static SourceMapping mapping(String navigation, String origin, String valueType, int columnSize, String... paths) {
        SourceMapping m = new SourceMapping();
        m.setCode("M");
        m.setEcKey("E");
        m.setNavigationMethod(navigation);
        m.setPathOrigin(origin);
        m.setValueType(valueType);
        m.setColumnSize(columnSize);
        List<SourceMappingPath> list = new ArrayList<SourceMappingPath>();
        for (String p : paths) {
            // TYPE:Command:param1:param2
            String[] parts = p.split(":", -1);
            SourceMappingPath path = new SourceMappingPath();
            path.setType(parts[0]);
            path.setPath(parts[1]);
            // An empty first parameter becomes null, but the second is passed as written, so an
            // empty string stays empty.
            path.setPathParam1(parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null);
            path.setPathParam2(parts.length > 3 ? parts[3] : null);
            list.add(path);
        }
        m.setSourceMappingPaths(list);
        return m;
    }

    static TextNavigator navigator() {
        // Dates use yyyy-MM-dd, fields are split on ";" and quoted with a double quote.
        return new TextNavigator("yyyy-MM-dd", ";", "\"", new HashSet<String>());
    }

    /**
     * Flattens all rows into one list, so row breaks are not checked.
     */
    static List<Object> values(List<DataRow> rows) {
        List<Object> values = new ArrayList<Object>();
        for (DataRow row : rows) {
            for (RowValue v : row.getValues()) {
                values.add(v.getValue());
            }
        }
        return values;
    }

    @Test
    void csvMovesAndKeepsQualifiedDelimiters() throws Exception {
        // Move:2:1 from 0.0 reaches the third field of the second line, and the quotes are removed
        // while the ";" inside stays.
        assertEquals("x;y", navigator().getKeyValue(in(CSV), mapping("CSV", "0.0", "STRING", 0, "UPPER_LEFT:Move:2:1")).getString());
        assertEquals(Arrays.asList("1", "", "3"), values(navigator().getData(in(CSV),
                mapping("CSV", "1.1", "STRING", 0, "UPPER_LEFT:Move:0:0", "LOWER_RIGHT:Move:0:2")).getRows()));
    }

    @Test
    void csvFindsDownAndAcross() throws Exception {
        List<String> keys = new ArrayList<String>();
        // Searching down for Total and stopping at the cell before leaves only the keys A and B.
        for (Key key : navigator().getKeyList(in(CSV), mapping("CSV", "0.1", "STRING", 0, "UPPER_LEFT:Move:0:0",
                "LOWER_RIGHT:FindVertical:Total:CELL_BEFORE")).getKeys()) {
            keys.add(key.getString());
        }
        assertEquals(Arrays.asList("A", "B"), keys);
        assertEquals(3.0, navigator().getKeyValue(in(CSV), mapping("CSV", "0.3", "NUMBER", 0, "UPPER_LEFT:FindHorizontal:3")).getNumber());
    }

    @Test
    void fixedWidthReadsColumnsOfTheMappingsSize() throws Exception {
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), values(navigator().getData(in(FIXED),
                mapping("FIXED_WIDTH", "6.1", "NUMBER", 5, "UPPER_LEFT:Move:0:0", "LOWER_RIGHT:Move:0:2")).getRows()));
        // The partial search text "Tot" still reaches the Total line, and its 6-character field
        // comes back as "Total".
        assertEquals("Total", navigator().getKeyValue(in(FIXED), mapping("FIXED_WIDTH", "0.0", "STRING", 6,
                "UPPER_LEFT:FindVertical:Tot")).getString());
    }

    @Test
    void badPathsAndValuesAreConfigurationErrors() {
        // "0" has no row part, "x" is not a number, and the header "Name" cannot be read as a
        // yyyy-MM-dd date.
        assertThrows(ConfigurationException.class, () -> navigator().getKeyValue(in(CSV), mapping("CSV", "0", "STRING", 0, "UPPER_LEFT:Move:0:0")));
        assertThrows(ConfigurationException.class, () -> navigator().getKeyValue(in(CSV), mapping("CSV", "0.0", "STRING", 0, "UPPER_LEFT:Move:x:0")));
        assertThrows(ConfigurationException.class, () -> navigator().getKeyValue(in(CSV), mapping("CSV", "0.0", "DATE", 0, "UPPER_LEFT:Move:0:0")));
    }
}
