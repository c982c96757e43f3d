/*
 * Builds a plain-text report from a file holding a serialized aggregation service. getContent
 * reads one object from the file and casts it, then walks its processed samples per target tag,
 * writing one line per sample period with the period bounds and value count. The class has no
 * fields, so each call stands alone.
 */
package com.ec.frmw.is.engine.util;

import com.ec.frmw.is.engine.model.I_SamplePeriod;
import com.ec.frmw.is.engine.model.I_SamplePeriodCollection;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.process.service.TagAggregationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

/**
 * This class contains utility functions that can be used for the agg service entities.
 *
 */
public class EntityContentChecker {


    public String getContent(File file) throws IOException, ClassNotFoundException {

        TagAggregationService service = null;
        FileInputStream stObjects = null;
        // The stream is opened before the try, so a failing constructor leaves nothing to close;
        // once it is open, the finally closes it even if reading or the cast fails.
        stObjects = new FileInputStream(file);
        try {
            ObjectInputStream ois = new ObjectInputStream(stObjects);
            service = (TagAggregationService)ois.readObject();
        } finally {
            if (stObjects != null) stObjects.close();
        }

        Map<I_TargetTag, I_SamplePeriodCollection> samplesProcessed = service.getSamplesProcessed();
        String content = "";
        for( I_TargetTag targetTag : samplesProcessed.keySet() ){

            content += "\nTarget Tag: " + targetTag.getTargetTagId() + "\n";
            I_SamplePeriodCollection spc = samplesProcessed.get( targetTag );

            List<I_SamplePeriod> samplePeriods = spc.getSamplePeriods();

            for( I_SamplePeriod samplePeriod : samplePeriods ) {
                // Each line reads like "    * <start> - <end>: 12 values", with both bounds in the
                // yyyy-MM-dd'T'HH:mm:ss pattern; a new formatter is made for each bound.
                String from = DateHelper.getSimpleDateFormater().format(samplePeriod.getStartPeriod());
                String to = DateHelper.getSimpleDateFormater().format(samplePeriod.getEndPeriod());
                content += "    * " + from + " - " + to + ": " + samplePeriod.getValues().size() + " values\n";
            }
        }

        return content;
    }
}
