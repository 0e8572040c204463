package com.dorsaza.app.digistatmobile.clinicallog;

/**
 * One clinical log row that the server has not received yet: its row id and its text.
 */
public final class DGMClinicalLogItem {
    public String id;
    public String text;
}
