/*
 * Checks ExcelNavigator on a workbook from the test resources, reusing the mapping builder and
 * value flattener of TextNavigatorTest. Origins name a sheet, by name or by number in angle
 * brackets, followed by a cell, and the paths move or search from there. The tests cover single
 * key values, a column of data ended by a search, and sheets that do not exist, which must raise
 * ConfigurationException.
 */
package com.ec.ecdm.is.advancedexcel.sourcemapping.filenavigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ec.ecdm.is.advancedexcel.sourcemapping.model.SourceMapping;
import com.ec.frmw.is.dc.core.exception.ConfigurationException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class ExcelNavigatorTest {

    static InputStream workbook() throws Exception {
        return new FileInputStream("src/test/resources/import/PROD_XLS_202601.xlsx");
    }

    /**
     * Passes a null navigation method and column size 0, since neither is set for workbooks.
     */
    static SourceMapping mapping(String origin, String valueType, String... paths) {
        return TextNavigatorTest.mapping(null, origin, valueType, 0, paths);
    }

    @Test
    void movesFromTheOriginOnANamedOrNumberedSheet() throws Exception {
        // Move:1:1 goes one column right and one row down from A1, landing on B2.
        assertEquals(10.5, new ExcelNavigator(new HashSet<String>()).getKeyValue(workbook(),
                mapping("Production.A1", "NUMBER", "UPPER_LEFT:Move:1:1")).getNumber());
        // <1> picks the sheet by number, and Move:0:2 goes two rows down to A3.
        assertEquals("W2", new ExcelNavigator(new HashSet<String>()).getKeyValue(workbook(),
                mapping("<1>.A1", "STRING", "UPPER_LEFT:Move:0:2")).getString());
        assertEquals("2026-01-31T00:00:00", new ExcelNavigator(new HashSet<String>()).getKeyValue(workbook(),
                mapping("Header.A1", "DATE", "UPPER_LEFT:Move:1:0")).getValueAsString());
    }

    @Test
    void findsDownAndAcross() throws Exception {
        // The lower edge searches down column B for 30.5 and stops at the cell before it, so only
        // 10.5 and 20.0 are read.
        assertEquals(Arrays.asList(10.5, 20.0), TextNavigatorTest.values(new ExcelNavigator(new HashSet<String>()).getData(workbook(),
                mapping("Production.B2", "NUMBER", "UPPER_LEFT:Move:0:0", "LOWER_RIGHT:FindVertical:30.5:CELL_BEFORE")).getRows()));
        assertEquals("normal", new ExcelNavigator(new HashSet<String>()).getKeyValue(workbook(),
                mapping("Production.A3", "STRING", "UPPER_LEFT:FindHorizontal:normal")).getString());
    }

    @Test
    void unknownSheetIsAConfigurationError() {
        // Both a missing sheet name and a sheet number of 7 are rejected the same way.
        assertThrows(ConfigurationException.class, () -> new ExcelNavigator(new HashSet<String>()).getKeyValue(workbook(),
                mapping("Nowhere.A1", "STRING", "UPPER_LEFT:Move:0:0")));
        assertThrows(ConfigurationException.class, () -> new ExcelNavigator(new HashSet<String>()).getKeyValue(workbook(),
                mapping("<7>.A1", "STRING", "UPPER_LEFT:Move:0:0")));
    }
}
