/*
 * Declares a group of tags that share one int source interval. addTag takes a function code, a tag
 * id, an Integer next read and a Date end read. The group is read back as a tag list, a
 * String-to-Date map and an Integer-keyed map of String-to-Integer maps.
 */
package com.ec.frmw.is.engine.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface I_SourceIntervalGroup {

    public void addTag(Integer function, String tagId, Integer nextRead, Date endRead);
    public Map<String, Date> getNextReadMap();
    public Map<Integer, Map<String, Integer>> getFunctionMap();
    public List<String> getTags();
    
    public int getSourceInterval();
}
