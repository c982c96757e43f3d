/*
 * Feeds class records directly to the class job actions, without a job controller, and checks the
 * class table and the record log. record builds one well-day record with a well key, a day and an
 * oil volume in SM3 that is converted to BBL; process wraps records in a DTO and calls initialize,
 * processData and finalize in that order. Tests cover insert and later update, a connection taken
 * from settings, and the logger action writing one file per run to the given folder.
 */
package com.ec.ecdm.is.common.jobaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ec.ecdm.is.common.model.ClassAttributeUOM;
import com.ec.ecdm.is.common.model.ClassRecord;
import com.ec.ecdm.is.common.model.ECClass;
import com.ec.ecdm.is.common.model.ECClassAttribute;
import com.ec.ecdm.is.common.model.ECClassAttributeValue;
import com.ec.ecdm.is.common.model.ECClassDTOBody;
import com.ec.frmw.is.dc.core.data.DTO;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTO;
import com.ec.frmw.is.dc.core.data.impl.DefaultDTOHeader;
import com.ec.frmw.is.dc.core.job.JobActionTarget;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.ImportJob;
import testsupport.TestDatabase;

class ECClassJobActionTest {

    /**
     * Class name, type and view; the attributes below are built once and shared by every record.
     */
    static final ECClass CLASS = new ECClass("WELL_DAY_PROD", "DATA", "DV_WELL_DAY_PROD");
    static final ECClassAttribute WELL = new ECClassAttribute("OBJECT_CODE", 0, true);
    static final ECClassAttribute DAY = new ECClassAttribute("DAYTIME", 2, true);
    static final ECClassAttribute OIL = new ECClassAttribute("OIL_VOL", 1, false);

    @TempDir
    Path folder;

    @BeforeEach
    void classView() throws Exception {
        TestDatabase.reset(ImportJob.TABLES, "import/text-interfaces.sql");
    }

    static ClassRecord record(String well, double oil) {
        ClassRecord record = new ClassRecord();
        record.setEcClass(CLASS);
        record.addAttributeValue(WELL, new ECClassAttributeValue(well, null, null));
        // Calendar month 0 is January, so this gives the last day of the first month at local
        // midnight.
        record.addAttributeValue(DAY, new ECClassAttributeValue(null, null, new GregorianCalendar(2026, 0, 31).getTime()));
        record.addAttributeValue(OIL, new ECClassAttributeValue(null, oil, null));
        ClassAttributeUOM uom = new ClassAttributeUOM();
        uom.setFromUOM("SM3");
        uom.setToUOM("BBL");
        // The UOM pair makes the action convert oil from SM3 to BBL, at 6.29 BBL per SM3 according
        // to the expected values.
        record.addAttributeUOM(OIL, uom);
        return record;
    }

    /** As DefaultJobController does: build, initialize, hand the DTO on, finalize. */
    static Iterator<DTO> process(JobActionTarget action, ClassRecord... records) throws Exception {
        ECClassDTOBody body = new ECClassDTOBody();
        body.addMultipleClassRecord(Arrays.asList(records));
        action.initializeJobAction();
        // The iterator is returned only after finalize, so callers read the output after the
        // action has already been finalized.
        Iterator<DTO> out = action.processData(new DefaultDTO(new DefaultDTOHeader(), body));
        action.finalizeJobAction();
        return out;
    }

    static List<String> written() throws Exception {
        return TestDatabase.column("SELECT object_code || '|' || oil_vol FROM dv_well_day_prod ORDER BY object_code");
    }

    @Test
    void classRecordsAreInsertedConvertedAndUpdated() throws Exception {
        Iterator<DTO> out = process(new ECClassJobAction(new HashMap<String, Object>()), record("W1", 10), record("W2", 20));
        assertEquals(2, ((ECClassDTOBody) out.next().getBody()).getClassRecords().size());
        process(new ECClassJobAction(new HashMap<String, Object>()), record("W1", 30));
        // The second run updates W1 to 30 × 6.29 = 188.7, while W2 keeps 20 × 6.29 = 125.8 from
        // the first run.
        assertEquals(Arrays.asList("W1|188.7", "W2|125.8"), written());
    }

    @Test
    void directConnectionSettingsAreUsed() throws Exception {
        Map<String, Object> settings = new HashMap<String, Object>();
        // The action opens its own connection from these settings; the written row shows the URL
        // from the db.url property was used.
        settings.put("CONFIG_DB_DRIVER", "org.h2.Driver");
        settings.put("CONFIG_DB_URL", System.getProperty("db.url"));
        settings.put("CONFIG_DB_USERNAME", "");
        settings.put("CONFIG_DB_PASSWORD", "");
        process(new ECClassJobAction(settings), record("W3", 1));
        assertEquals(Arrays.asList("W3|6.29"), written());
    }

    @Test
    void recordLoggerWritesEachRecord() throws Exception {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("LOGFILE_PATH", folder.toString());
        ECClassRecordLoggerJobAction logger = new ECClassRecordLoggerJobAction(settings);
        assertTrue(logger.isValid());
        process(logger, record("W1", 10));
        // Only files named with the ECClassRecordLog_ prefix are counted, so other files in the
        // folder do not matter.
        File[] logs = folder.toFile().listFiles((dir, name) -> name.startsWith("ECClassRecordLog_"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("ClassRecord for class: WELL_DAY_PROD(DATA)"), log);
        // The logged value is the raw 10.0 before conversion, together with the pending UOM
        // change.
        assertTrue(log.contains("Attribute OIL_VOL: 10.0 (SM3 will be converted to BBL)"), log);
        // The log file is deleted at the end of the test.
        logs[0].delete();
    }
}
