/*
 * Reads one source system's setup. The constructor looks up the configuration id in the adapter
 * file once and copies its adapter class, library, parameters and attributes, while the EC system
 * comes from the context's user. Source and target tags are queried from the DAOs anew on every
 * call, so changes there show up without a new instance. Tuning flags go through setting(), which
 * looks in the parameters before the attributes. Read positions go back through sourceTimes(),
 * which turns each source tag's next read into ISO text for the DAO.
 */
package com.ec.frmw.is.engine.config.service;

import com.ec.eccore.util.JmxHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.frmw.is.engine.adapter.AdapterManager;
import com.ec.frmw.is.engine.adapter.I_AdapterInfo;
import com.ec.frmw.is.engine.config.I_ConfigChangeListener;
import com.ec.frmw.is.engine.config.I_ConfigService;
import com.ec.frmw.is.engine.data.ClassInfoDAO;
import com.ec.frmw.is.engine.data.TagCollectorDAO;
import com.ec.frmw.is.engine.data.TimeZoneDAO;
import com.ec.frmw.is.engine.exception.ConfigurationException;
import com.ec.frmw.is.engine.exception.SystemException;
import com.ec.frmw.is.engine.model.I_SourceTag;
import com.ec.frmw.is.engine.model.I_TCSource;
import com.ec.frmw.is.engine.model.I_TCSourceTime;
import com.ec.frmw.is.engine.model.I_TCTarget;
import com.ec.frmw.is.engine.model.I_TargetTag;
import com.ec.frmw.is.engine.model.impl.DataTransferObjectContext;
import com.ec.frmw.is.engine.model.impl.SourceTag;
import com.ec.frmw.is.engine.model.impl.TCSourceTime;
import com.ec.frmw.is.engine.model.impl.TargetTag;
import com.ec.frmw.is.engine.util.DateHelper;
import com.ec.frmw.is.engine.util.ECISConstants;
import com.ec.frmw.is.engine.util.I_DSTInfo;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The configuration of one source system (configuration id): its adapter from the adapter
 * configurations file (ecisadapters.xml in the server's conf folder, as the adapter browser writes
 * it), its source and target tags from the tag views of the EC system the user works in.
 * The adapter parameters EC_SEQUENTIAL_SAMPLE (default true), EC_MERGE_DTOs, EC_USE_JMS (default
 * true), EC_MAX_REQUEST_INTERVAL, EC_RECAPTURE_RANGE and EC_MAX_ROWS_IN_DTO (seconds, minutes and
 * rows; -1 when not set) tune the transfer.
 */
public class ConfigService implements I_ConfigService, I_ConfigChangeListener {

    private static final long serialVersionUID = 1L;

    /** The adapter configurations file in the server's conf folder. */
    public static final String ADAPTERS_FILE = "ecisadapters.xml";

    private final DataTransferObjectContext context;
    private final String configId;
    private final String ecSystem;
    private String adapterClass;
    private String library;
    /**
     * Sorted by name. The getter hands out this live map and setSourceSystemParameters() replaces
     * it, so setting() reads whichever map is held when it is called.
     */
    private Map<String, Object> parameters = new TreeMap<String, Object>();
    private Map<String, Object> attributes = new TreeMap<String, Object>();

    /**
     * A new AdapterManager is built over the adapter file on every construction, and an id that
     * file does not name fails here rather than on the first read. The maps are copied entry by
     * entry, so later changes to the info's own maps do not reach this instance.
     */
    public ConfigService(DataTransferObjectContext context, String configId) throws ConfigurationException {
        this.context = context;
        this.configId = configId;
        this.ecSystem = ECSessionContext.getSystemName(context.getUserName());
        I_AdapterInfo info = new AdapterManager(adaptersFile()).getAdapters().get(configId);
        if (info == null) {
            throw new ConfigurationException("No adapter is configured for " + configId);
        }
        adapterClass = info.getAdapterClass();
        library = info.getAdapterLibrary();
        parameters.putAll(info.getAdapterParameters());
        attributes.putAll(info.getAdapterAttributes());
    }

    /**
     * The folder is the file part of the URL that the server configuration MBean reports, with the
     * adapter file name joined to it; a JMX failure becomes a ConfigurationException.
     */
    private static File adaptersFile() throws ConfigurationException {
        try {
            URL conf = (URL) JmxHelper.getAttribute("jboss.system:type=ServerConfig", "ServerConfigURL");
            return new File(conf.getFile(), ADAPTERS_FILE);
        } catch (javax.management.JMException e) {
            throw new ConfigurationException("The server's conf folder is not known", e);
        }
    }

    public String getJobId() {
        return context.getJobId();
    }

    /**
     * One SourceTag is built per source row. Integer.parseInt throws NumberFormatException on null
     * or non-numeric text, so a missing or bad interval, a bad delay or correction, or an
     * unparseable time fails the whole list with one ConfigurationException naming the
     * configuration. A missing delay is read as 0, a missing time correction is not set on the tag
     * at all, and missing start, from and to times stay null.
     */
    public List<I_SourceTag> getSourceTagList() throws ConfigurationException, SystemException {
        List<I_SourceTag> tags = new ArrayList<I_SourceTag>();
        try {
            for (I_TCSource source : TagCollectorDAO.getTCSources(configId, ecSystem)) {
                SourceTag tag = new SourceTag();
                tag.setTagId(source.getTagId());
                tag.setSourceInterval(Integer.parseInt(source.getSourceInterval()));
                tag.setDataType(valueType(source.getDataType()));
                tag.setFunction(source.getSourceFunction());
                tag.setTargetFunction(source.getTargetFunction());
                tag.setNextRead(date(source.getStartTime()));
                // without an end the tag is read up to now
                java.util.Date end = date(source.getEndTime());
                tag.setEndRead(end != null ? end : new java.util.Date());
                tag.setSourceDelay(source.getSourceDelay() == null ? 0 : Integer.parseInt(source.getSourceDelay()));
                tag.setDSTRegion(source.getDSTRegion());
                if (source.getTargetTimeCorrection() != null) {
                    tag.setTargetTimeCorrection(Integer.parseInt(source.getTargetTimeCorrection()));
                }
                tag.setShiftTimeToPeriodStart(source.getShiftTimeToPeriodStart());
                tag.setFromTime(date(source.getFromTime()));
                tag.setToTime(date(source.getToTime()));
                tags.add(tag);
            }
        } catch (NumberFormatException | ParseException e) {
            throw new ConfigurationException("The source tags of " + configId + " are not valid", e);
        }
        return tags;
    }

    /** SOURCE_DATATYPE as a value type: Date, String, else numeric. */
    private static int valueType(String dataType) {
        if (ECISConstants.CONSTANT_DATATYPE_DATE.equalsIgnoreCase(dataType)) {
            return ECISConstants.VALUE_TYPE_DATE;
        }
        return ECISConstants.CONSTANT_DATATYPE_STRING.equalsIgnoreCase(dataType)
                ? ECISConstants.VALUE_TYPE_STRING : ECISConstants.VALUE_TYPE_NUMERIC;
    }

    /**
     * Null passes through as null; any other text must match the DateHelper format or a
     * ParseException is thrown.
     */
    private static java.util.Date date(String iso) throws ParseException {
        return iso == null ? null : DateHelper.getSimpleDateFormater().parse(iso);
    }

    /**
     * Source intervals are gathered first by tag id, and a repeated tag id keeps the last row's
     * interval. Then each target row becomes a TargetTag whose data type is looked up by class and
     * attribute in the EC system. Number parsing here is not wrapped, so bad interval text comes
     * out as NumberFormatException.
     */
    public List<I_TargetTag> getTargetTagList() throws ConfigurationException, SystemException {
        List<I_TargetTag> tags = new ArrayList<I_TargetTag>();
        Map<String, String> sourceIntervals = new TreeMap<String, String>();
        for (I_TCSource source : TagCollectorDAO.getTCSources(configId, ecSystem)) {
            sourceIntervals.put(source.getTagId(), source.getSourceInterval());
        }
        for (I_TCTarget target : TagCollectorDAO.getTCTargets(configId, ecSystem)) {
            TargetTag tag = new TargetTag();
            tag.setTagId(target.getTagId());
            tag.setTargetTagId(target.getTargetTagId());
            tag.setDataClass(target.getDataClass());
            tag.setAttribute(target.getAttribute());
            tag.setTimeCorrection(target.getTimeCorrection());
            tag.setTargetInterval(target.getTargetInterval());
            tag.setTargetFunction(target.getTargetFunction());
            tag.setTargetDayTime(target.getTargetDayTime());
            tag.setTargetDatetime(target.getTargetDayTime());
            tag.setSummerTimeUsage(target.getSummerTime());
            tag.setLastTransfer(target.getLastTransferDate());
            tag.setMinimumSamples(target.getMinimumSamples());
            tag.setFromUnit(target.getFromUnit());
            tag.setToUnit(target.getToUnit());
            tag.setPKValues(target.getPkVales());
            tag.setDSTRegion(target.getDSTRegion());
            tag.setTargetTruncate(target.getTargetTruncate());
            tag.setDataType(ClassInfoDAO.getDataType(target.getDataClass(), target.getAttribute(), ecSystem));
            // a period expects one sample per source interval
            String sourceInterval = sourceIntervals.get(target.getTagId());
            // Expected samples per target period are the target interval divided by the source
            // interval in whole numbers, with the divisor raised to at least 1. So 3600 over 60
            // gives 60, 90 over 60 gives 1, and a source interval of 0 gives the target interval
            // itself. A target with no source row falls back to its minimum samples.
            tag.setExpectedValue(sourceInterval == null ? target.getMinimumSamples() : String.valueOf(
                    Integer.parseInt(target.getTargetInterval()) / Math.max(1, Integer.parseInt(sourceInterval))));
            tags.add(tag);
        }
        return tags;
    }

    public I_DSTInfo getDSTInfo() throws ConfigurationException, SystemException {
        return TimeZoneDAO.getDSTInfo(ecSystem);
    }

    public String getSourceSystemConfigId() {
        return configId;
    }

    public String getSourceSystemAdapterClassName() {
        return adapterClass;
    }

    public String getSourceSystemLibrary() {
        return library;
    }

    public Map<String, Object> getSourceSystemParameters() {
        return parameters;
    }

    /**
     * Replaces the map rather than merging into it, so a setting held only in the old parameters
     * is then looked up in the attributes.
     */
    public void setSourceSystemParameters(Map parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getSourceSystemAttributes() {
        return attributes;
    }

    public String getEcSystem() {
        return ecSystem;
    }

    /** There is no degraded form of a configuration here. */
    public boolean degradeConfiguration() {
        return false;
    }

    public void resetDegrade() {
    }

    /**
     * A name present in the parameters wins even when its value is null; the attributes are then
     * not consulted and null is returned. Values are turned to text and trimmed, so an Integer 30
     * reads as "30".
     */
    private String setting(String name) {
        Object value = parameters.containsKey(name) ? parameters.get(name) : attributes.get(name);
        return value == null ? null : value.toString().trim();
    }

    /**
     * Null or blank text gives -1, which callers see as an unset limit. " 30 " gives 30, while
     * "30s" throws a ConfigurationException carrying the name and the text.
     */
    private int number(String name) throws ConfigurationException {
        String value = setting(name);
        try {
            return value == null || value.isEmpty() ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(name + " is not a number: " + value, e);
        }
    }

    public boolean isSamplesSequential() {
        // Only FALSE, in any case, turns this off; an absent value or other text such as "no"
        // keeps it on.
        return !"FALSE".equalsIgnoreCase(setting("EC_SEQUENTIAL_SAMPLE"));
    }

    public boolean isDTOMergingEnabled() {
        // Unlike the two flags beside it, this one stays off unless the value is TRUE in any case.
        return "TRUE".equalsIgnoreCase(setting("EC_MERGE_DTOs"));
    }

    public boolean getUseJMS() {
        return !"FALSE".equalsIgnoreCase(setting("EC_USE_JMS"));
    }

    public int getMaxRequestInterval() throws ConfigurationException {
        return number("EC_MAX_REQUEST_INTERVAL");
    }

    public int getRecaptureRange() throws ConfigurationException {
        return number("EC_RECAPTURE_RANGE");
    }

    public int getMaxRowsInDTO() throws ConfigurationException {
        return number("EC_MAX_ROWS_IN_DTO");
    }

    public void changeNextRead(Map<String, I_SourceTag> sourceTags) throws ConfigurationException, SystemException {
        TagCollectorDAO.updateNextRead(sourceTimes(sourceTags), ecSystem, configId);
    }

    public void clearFromAndToTime(Map<String, I_SourceTag> sourceTags) throws ConfigurationException, SystemException {
        TagCollectorDAO.clearFromAndToTime(sourceTimes(sourceTags), ecSystem, configId);
    }

    /**
     * Only the map's values are used and its keys are ignored. A next read is formatted with the
     * same DateHelper format that date() parses, and a null next read stays null.
     */
    private List<I_TCSourceTime> sourceTimes(Map<String, I_SourceTag> sourceTags) {
        List<I_TCSourceTime> times = new ArrayList<I_TCSourceTime>();
        for (I_SourceTag tag : sourceTags.values()) {
            TCSourceTime time = new TCSourceTime();
            time.setSourceId(configId);
            time.setTagId(tag.getTagId());
            time.setNextRead(tag.getNextRead() == null ? null : DateHelper.getSimpleDateFormater().format(tag.getNextRead()));
            times.add(time);
        }
        return times;
    }

    /** Tags are read anew on every request, so nothing is kept to change. */
    public void sourceTagChanged(I_SourceTag sourceTag) {
    }

    public void targetTagChanged(I_TargetTag targetTag) {
    }
}
