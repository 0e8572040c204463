/*
 * Mutable holder for one parameter's identifiers: parameter, unit, actual device and channel,
 * query and data source, each nullable and set or read through plain accessors with no validation.
 * The class and its accessors are final, so no subclass can change how a field is stored or
 * returned, and toString gives a one-line summary of some of the fields.
 */
package com.dorsaza.app.digistatmobile.modules.online.webservices.dto;

public final class Type {
    private Integer parameterID;
    private String parameterName;
    private String unitName;
    private Integer unitID;
    private Integer actualDeviceId;
    private String actualDeviceChannel;
    private Integer queryID;
    private Integer dataSource;

    public final Integer getDataSource() {
        return dataSource;
    }

    public final void setDataSource(Integer dataSource) {
        this.dataSource = dataSource;
    }

    public final Integer getQueryID() {
        return queryID;
    }

    public final void setQueryID(Integer queryID) {
        this.queryID = queryID;
    }

    public final Integer getParameterID() {
        return parameterID;
    }

    public final void setParameterID(Integer parameterID) {
        this.parameterID = parameterID;
    }

    public final String getParameterName() {
        return parameterName;
    }

    public final void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public final String getUnitName() {
        return unitName;
    }

    public final void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public final Integer getUnitID() {
        return unitID;
    }

    public final void setUnitID(Integer unitID) {
        this.unitID = unitID;
    }

    public final Integer getActualDeviceId() {
        return actualDeviceId;
    }

    public final void setActualDeviceId(Integer actualDeviceId) {
        this.actualDeviceId = actualDeviceId;
    }

    public final String getActualDeviceChannel() {
        return actualDeviceChannel;
    }

    public final void setActualDeviceChannel(String actualDeviceChannel) {
        this.actualDeviceChannel = actualDeviceChannel;
    }

    @Override
    public String toString() {
        // Only five fields are printed, in a fixed order, comma-separated with no trailing comma;
        // parameterName, unitName and dataSource never appear.
        StringBuilder sb = new StringBuilder();
        // The conditional mixes a String and an Integer, so its type is Object and append(Object)
        // is used; a null field prints as the word null. Example: parameterID 7, unitID null,
        // actualDeviceId 3, channel "A", queryID 12 gives
        // parameterID:7,unitID:null,actualDeviceId:3,actualDeviceChannel:A,queryID:12.
        sb.append("parameterID:").append((Object) parameterID == null ? "null" : parameterID).append(",");
        sb.append("unitID:").append((Object) unitID == null ? "null" : unitID).append(",");
        sb.append("actualDeviceId:").append((Object) actualDeviceId == null ? "null" : actualDeviceId).append(",");
        sb.append("actualDeviceChannel:").append(actualDeviceChannel == null ? "null" : actualDeviceChannel).append(",");
        sb.append("queryID:").append((Object) queryID == null ? "null" : queryID);
        return sb.toString();
    }
}
