package apiconfig;

import moduleinfo.ModuleInfo;

import java.util.ArrayList;

import xml.CommandResponse;

/**
 * The server's answer to GetApiServicesConfig_RQ: the web service address of each module.
 */
public final class ApiServicesConfigResponse extends CommandResponse {
    public ArrayList<ModuleInfo> services;
}
