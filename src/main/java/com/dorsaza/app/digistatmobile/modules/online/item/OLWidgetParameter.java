/*
 * Holds one widget parameter's configuration: source identifiers together with display settings
 * that have defaults, such as gray fill and border, red warning and alarm colors, a linear scale
 * of 1.0, and visible set to true. toDto copies only the identifying and layout fields into a
 * ParameterDTO. Labels, colors, modes and alarm type stay on this object.
 */
package com.dorsaza.app.digistatmobile.modules.online.item;

import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ParameterDTO;

import app.diary.model.Alignment;
import app.diary.model.DisplayMode;
import app.diary.model.LineInterpolationType;
import app.diary.model.LineStyleType;
import model.AlarmType;

public final class OLWidgetParameter
{
    //-----------------------------------------------------------------------------------------------
    //                                      C L A S S    F I E L D S
    //-----------------------------------------------------------------------------------------------
    public int         unitId;
    public int         parameterId;
    public int         actualDeviceId;
    /**
     * Channel and driver default to empty strings, so toDto passes a non-null value unless one is
     * assigned.
     */
    public String      actualDeviceChannel = "";
    public String      driverId = "";
    public int         queryId;
    public String      title = "";
    public Alignment   alignment = Alignment.LEFT;
    public String      minLabel = "";
    public String      maxLabel = "";
    public String      unitLabel = "";
    public DisplayMode minMode = DisplayMode.NONE;
    public DisplayMode maxMode = DisplayMode.NONE;
    public DisplayMode valueMode = DisplayMode.NONE;
    public LineInterpolationType scaleType = LineInterpolationType.LINEAR;
    public float       scale = 1.0f;
    public LineStyleType updateMode = LineStyleType.CONTINUOUS;
    public String      fillColor = "#dddddd";   // gray color
    public String      borderColor = "#dddddd"; // gray color
    public String      warnColor = "#ff0000";   // red color
    public String      alarmColor = "#ff0000";  // red color
    public String      label = "";
    public AlarmType   alarmType = AlarmType.ALARM_NONE;
    public boolean     visible = true;
    /**
     * Boxed, so maxDecimals and position may be null; toDto hands them to the setters unchanged.
     */
    public Integer     maxDecimals;
    public Integer     position;
    /**
     * Defaults to false, unlike visible, which starts true.
     */
    public boolean     enabled;

    public OLWidgetParameter()
    {
        super();
    }

    //-----------------------------------------------------------------------------------------------
    //                                           M E T H O D S
    //-----------------------------------------------------------------------------------------------
    public final ParameterDTO toDto()
    {
        // Only unit, parameter, device, channel, query, driver, decimals and position are copied
        // here.
        ParameterDTO itemDTO = new ParameterDTO();
        itemDTO.setUnitID(unitId);
        itemDTO.setParameterID(parameterId);
        itemDTO.setActualDeviceID(actualDeviceId);
        itemDTO.setActualDeviceChannel(actualDeviceChannel);
        itemDTO.setQueryID(queryId);
        itemDTO.setDriverID(driverId);

        itemDTO.setMaxDecimals(maxDecimals);
        itemDTO.setPosition(position);
        return itemDTO;
    }

    /**
     * Summarises only the id, label and query id, for logs.
     */
    @Override
    public final String toString()
    {
        return String.format("parameterId: %d, label: %s, queryId: %d",
                     parameterId, label, queryId);
    }
}
