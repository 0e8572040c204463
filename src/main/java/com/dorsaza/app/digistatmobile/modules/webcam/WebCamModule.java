/*
 * Keeps two per-bed maps: camera configurations parsed from the "CameraConfig" setting, and
 * privacy statuses received from the WebCamManager server module. Changes are reported to a
 * CameraPrivacyListener. After a clean bootstrap it subscribes to the Domain, DomainStatus and
 * Permission modules and asks for every camera's privacy status, and reset undoes the
 * subscriptions. Status messages arrive through receive as holders built by WebCamParser, and
 * their listener callbacks are posted to the main thread. An action on a bed's item becomes a
 * privacy request, chosen by the override permission or by the camera's priority level.
 */
package com.dorsaza.app.digistatmobile.modules.webcam;

import app.archive.Logger2;
import app.clicks.DispatchRunnable;
import app.collections.ConfigBuffer;
import app.counters.CounterMap;
import app.error.ErrorInfo;
import xml.ParsedMessage;
import app.model7.ModuleObserver;
import app.modules2.ModuleBase;
import app.payload.DataHolder;
import app.payload.ItemListHolder;
import app.payload.PayloadHolder;
import app.payload.ResponseHolder;
import app.webcam.listener.CameraPrivacyListener;
import app.privacy.PrivacyStatusUpdateTask;
import app.settings2.PropertyEntry;
import app.ui.listener.ItemActionListener;
import core.BedInfo;
import core.DomainActions;
import core.DomainItem;
import records.CameraConfig;
import records.DataRecord;

import android.os.Handler;
import android.os.Looper;

import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule;
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebCamModule extends ModuleBase implements DomainActions, ItemActionListener, ModuleObserver {
	public final ConfigBuffer pendingConfigs;
	/**
	 * Camera configurations keyed by bedId exactly as parsed, so lookups are case-sensitive.
	 */
	public final HashMap cameraConfigs;
	/**
	 * Privacy records keyed by DataRecord.label, which WebCamParser fills from BedId.
	 */
	public final HashMap privacyStatuses;
	/**
	 * May stay null; every callback checks it first and otherwise drops the event or only logs it.
	 */
	public CameraPrivacyListener listener7;
	public final ConfigBuffer pendingStatuses;
	public final ConfigBuffer pendingCommands;
	/**
	 * Last seen value of hasPatientVideoOverridePriority, compared in onPermissionsUpdate.
	 */
	public boolean privacyEnabled;

	/**
	 * Each buffer starts as an empty list with count 0.
	 */
	public WebCamModule() {
		ConfigBuffer configs = new ConfigBuffer(0);
		configs.items = new ArrayList();
		configs.count = 0;
		pendingConfigs = configs;
		cameraConfigs = new HashMap();
		privacyStatuses = new HashMap();
		listener7 = null;
		ConfigBuffer statuses = new ConfigBuffer(0);
		statuses.count = 0;
		statuses.items = new ArrayList();
		pendingStatuses = statuses;
		ConfigBuffer commands = new ConfigBuffer(0);
		commands.items = new ArrayList();
		commands.count = 0;
		pendingCommands = commands;
		privacyEnabled = false;
	}

	@Override
	public final void onBootstrapCompleted(ErrorInfo errorInfo) {
		super.onBootstrapCompleted(errorInfo);

		// Nothing is subscribed or requested after a failed bootstrap.
		if (errorInfo != null) return;

		// [SUBSCRIBE]
		DomainModule domain = (DomainModule)serviceHolder.getModule("Domain");

		// A module that is not registered is skipped silently; only a refused subscription is
		// logged.
		if ((domain != null) &&
				(!domain.subscribe(this))) {
			Logger2.warn("WebCamModule", "subscribeToDomain: subscribe failed!");
		}

		// [SUBSCRIBE]
		DomainStatusModule domainStatus = (DomainStatusModule)serviceHolder.getModule("DomainStatus");

		if ((domainStatus != null) &&
				(!domainStatus.subscribe(this))) {
			Logger2.warn("WebCamModule", "subscribeToDomainStatus: subscribe failed!");
		}

		// [SUBSCRIBE]
		PermissionModule permission = (PermissionModule)serviceHolder.getModule("Permission");
		if ((permission != null) &&
				(!permission.subscribe(this))) {
			Logger2.warn("WebCamModule", "subscribeToPermission: subscribe failed!");
		}

		// Asks for every camera's privacy status; the GetCameraPrivacyStatus_RS reply comes back
		// to receive as an ItemListHolder and replaces privacyStatuses.
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<MobileMessage>");
		sb.append("<SourceModule>WebCam</SourceModule>");
		sb.append("<DestinationModule>WebCamManager</DestinationModule>");
		sb.append("<Command>GetCameraPrivacyStatus_RQ</Command>");
		sb.append("<Body />");
		sb.append("</MobileMessage>");

		((DGMService)serviceHolder.holder).sendMessageAsync(sb.toString());
		// This sets the baseline, so onPermissionsUpdate notifies only on a real change.
		privacyEnabled = ((DGMService)serviceHolder.holder).hasPatientVideoOverridePriority();
	}

	@Override
	public final void reset() {
		// Unsubscribes from the same three modules onBootstrapCompleted subscribed to, skipping
		// any that are absent.
		super.reset();

		// [UNSUBSCRIBE]
		DomainModule domain = (DomainModule)serviceHolder.getModule("Domain");

		if (domain != null) {
			domain.unsubscribe(this);
		}

		// [UNSUBSCRIBE]
		DomainStatusModule domainStatus = (DomainStatusModule)serviceHolder.getModule("DomainStatus");

		if (domainStatus != null) {
			domainStatus.unsubscribe(this);
		}

		// [UNSUBSCRIBE]
		PermissionModule permission = (PermissionModule)serviceHolder.getModule("Permission");
		if (permission != null) {
			permission.unsubscribe(this);
		}
	}

	@Override
	public final void onDataUpdated(PropertyEntry entry) {
		// Only the CameraConfig setting is handled, matched ignoring case; all other entries are
		// ignored.
		if(entry.name.equalsIgnoreCase("CameraConfig") == true){
			// A null or empty value removes every known camera: each is reported through
			// onConfigRemoved before the map is emptied.
			if((entry.value == null) || (entry.value.isEmpty() == true)){
				Iterator cameras = cameraConfigs.keySet().iterator();

				while(cameras.hasNext()){
					String key = (String)cameras.next();

					if(listener7 != null)
						listener7.onConfigRemoved((CameraConfig)cameraConfigs.get(key));
				}

				cameraConfigs.clear();
				Logger2.verbose("WebCamModule", "Empty sysopt: " + entry.name);

				return;
			}

			// If the XML fails part way through, newCameras holds only the configurations
			// completed before the error, and the cameras after it are treated as removed.
			ArrayList newCameras = parseCameraConfig(entry.value);

			// notify removal of the cameras missing from the new configuration
			Iterator cameras = cameraConfigs.keySet().iterator();

			// The labelled continue skips the removal notice as soon as a new camera has the same
			// bed id, compared ignoring case. Example: old keys A and B, new list B and C, so only
			// A is reported removed.
			while_0:
			while(cameras.hasNext()){
				String key = (String)cameras.next();

				for(int i = 0; i < newCameras.size(); i ++){
					String id = ((CameraConfig)newCameras.get(i)).bedId;

					if((id != null) && (id.equalsIgnoreCase(key) == true)){
						continue while_0;
					}
				}

				if(listener7 != null)
					listener7.onConfigRemoved((CameraConfig)cameraConfigs.get(key));
			}

			// The map is rebuilt from scratch, so every camera in the new list gets onConfigAdded,
			// including ones already present; in the example above that is B and C. With two
			// entries for one bed id, the later one stays in the map but both are reported.
			cameraConfigs.clear();

			for(int i = 0; i < newCameras.size(); i ++){
				CameraConfig config = (CameraConfig)newCameras.get(i);

				cameraConfigs.put(config.bedId, config);

				if(listener7 != null)
					listener7.onConfigAdded(config);
			}
		}
	}

	@Override
	public final void onNext() {
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<MobileMessage>");
		sb.append("<SourceModule>WebCam</SourceModule>");
		sb.append("<DestinationModule>WebCamManager</DestinationModule>");
		sb.append("<Command>GetCameraPrivacyStatus_RQ</Command>");
		sb.append("<Body />");
		sb.append("</MobileMessage>");

		((DGMService)serviceHolder.holder).sendMessageAsync(sb.toString());
	}

	@Override
	public final void onBack() {
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<MobileMessage>");
		sb.append("<SourceModule>WebCam</SourceModule>");
		sb.append("<DestinationModule>WebCamManager</DestinationModule>");
		sb.append("<Command>GetCameraPrivacyStatus_RQ</Command>");
		sb.append("<Body />");
		sb.append("</MobileMessage>");

		((DGMService) serviceHolder.holder).sendMessageAsync(sb.toString());
	}

	/**
	 * Returns null for a bed with no configuration.
	 */
	public final CameraConfig getCameraConfig(String bedId) {
		if(cameraConfigs.containsKey(bedId) == false)
			return null;

		return (CameraConfig)cameraConfigs.get(bedId);
	}

	private ArrayList parseCameraConfig(String xml) {
		// Each CameraConfig start tag begins a record with defaults (empty strings, proxyProtocol
		// -1, priority 0). Child tags overwrite its fields, and the end tag adds it to the list.
		// Any exception ends parsing, and the records completed so far are returned.
		ArrayList cameras = new ArrayList();

		try {
			CameraConfig config = null;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);

			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(xml));

			int current = parser.getEventType();

			while(current != XmlPullParser.END_DOCUMENT){
				String name = parser.getName();

				switch(current){
					case XmlPullParser.START_TAG:
						if(name.equalsIgnoreCase("CameraConfig") == true){
							config = new CameraConfig();

							config.bedId = "";
							config.bedName = "";
							config.homeUrl = "";
							config.detailUrl = "";
							config.mobileUrl = "";
							config.user = "";
							config.password = "";
							config.proxyProtocol = -1;
							config.priority = 0;
						} else if((name.equalsIgnoreCase("BedId") == true) && (config != null)){
							// next() steps onto the element's text. For an empty element it lands
							// on the end tag, where getText() gives null, so the field becomes
							// null instead of keeping its default.
							parser.next();
							config.bedId = parser.getText();
						} else if((name.equalsIgnoreCase("BedName") == true) && (config != null)){
							parser.next();
							config.bedName = parser.getText();
						} else if((name.equalsIgnoreCase("HomeURL") == true) && (config != null)){
							parser.next();
							config.homeUrl = parser.getText();
						} else if((name.equalsIgnoreCase("MobileURL") == true) && (config != null)){
							parser.next();
							// Only the mobile URL is trimmed and has null replaced by an empty
							// string.
							config.mobileUrl = (parser.getText() != null) ? parser.getText().trim() : "";
						} else if((name.equalsIgnoreCase("DetailURL") == true) && (config != null)){
							parser.next();
							config.detailUrl = parser.getText();
						} else if((name.equalsIgnoreCase("User") == true) && (config != null)){
							parser.next();
							config.user = parser.getText();
						} else if((name.equalsIgnoreCase("Password") == true) && (config != null)){
							parser.next();
							config.password = parser.getText();
						} else if((name.equalsIgnoreCase("MobileProxyProtocol") == true) && (config != null)){
							parser.next();
							String text = parser.getText();

							// An empty or non-numeric value keeps the default -1, and a
							// non-numeric one is also logged.
							if((text != null) && (text.isEmpty() == false)){
								try{
									config.proxyProtocol = Integer.parseInt(text);
								} catch (Exception e) {
									Logger2.error("a", "Proxy protocol format error: " + text);
								}
							}
						} else if((name.equalsIgnoreCase("CameraPriorityLevel") == true) && (config != null)){
							parser.next();
							String text = parser.getText();

							if((text != null) && (text.isEmpty() == false)){
								try{
									config.priority = Integer.parseInt(text);
								} catch (Exception e) {
									Logger2.error("a", "Priority level format error: " + text);
								}
							}
						}

						break;
					case XmlPullParser.END_TAG:
						if(name.equalsIgnoreCase("CameraConfig") == true){
							// Nothing is added for an end tag when no record is open.
							if(config != null) cameras.add(config);
						}

						break;
					default:
						break;
				}

				current = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cameras;
	}

	@Override
	public final boolean receive(ParsedMessage message){
		// Handles the four holder types WebCamParser produces and returns false for any other
		// message.
		Logger2.verbose("WebCamModule", "onCommandReceived: " + message.getClass().getSimpleName());

		if(message instanceof ItemListHolder){
			ItemListHolder command = (ItemListHolder)message;

			// A failed list reply leaves the cached statuses unchanged.
			if(command.isOk() == true){
				// The map is cleared before it is refilled, so beds absent from the reply lose
				// their status; this reply notifies no listener.
				privacyStatuses.clear();

				ArrayList payload = command.items;

				for(int i = 0; i < payload.size(); i ++){
					DataRecord data = (DataRecord)payload.get(i);

					privacyStatuses.put(data.label, data);
				}
			}

			return true;
		} else if(message instanceof PayloadHolder){
			PayloadHolder command = (PayloadHolder)message;
			DataRecord data = command.data;

			// A pushed status update is stored, then handed to the listener on the main thread.
			privacyStatuses.put(data.label, data);

			if(listener7 != null) {
				// The map is updated on the calling thread, while the listener work runs later on
				// the main looper.
				new Handler(Looper.getMainLooper()).post(new DispatchRunnable(28, this, command.data));
			} else {
				Logger2.verbose("WebCamModule", "onCommandReceived:UpdateCameraPrivacyStatusRQ: WARN: no listener attached");
			}

			return true;
		} else if(message instanceof DataHolder){
			DataHolder command = (DataHolder) message;
			ErrorInfo errorInfo = null;

			// On an error reply the map keeps its old entry, and the ErrorInfo goes to the
			// listener with the payload as parsed.
			if (command.isOk() != true) {
				errorInfo = new ErrorInfo(command);
			} else {
				DataRecord record = command.payload;
				privacyStatuses.put(record.label, record);
			}

			if (listener7 != null) {
				// The last argument is 0 here and 1 in the ResponseHolder branch, which is the
				// only difference between the two posts.
				new Handler(Looper.getMainLooper()).post(new PrivacyStatusUpdateTask(this, command.payload, errorInfo, 0));
			} else {
				Logger2.verbose("WebCamModule", "onCommandReceived:SetCameraPrivacyStatusRS: WARN: no listener attached");
			}

			return true;
		} else if(message instanceof ResponseHolder){
			ResponseHolder command = (ResponseHolder) message;
			ErrorInfo errorInfo = null;

			if (command.isOk() != true) {
				errorInfo = new ErrorInfo(command);
			} else {
				DataRecord record = command.data;
				privacyStatuses.put(record.label, record);
			}

			if (listener7 != null) {
				new Handler(Looper.getMainLooper()).post(new PrivacyStatusUpdateTask(this, command.data, errorInfo, 1));
			} else {
				Logger2.verbose("WebCamModule", "onCommandReceived:SetCameraPrivacyStatusRS: WARN: no listener attached");
			}

			return true;
		}

		return false;
	}

	@Override
	public final void onPermissionsUpdate() {
		// Notifies only on a change. Example: the baseline is false and the permission is granted,
		// so privacyEnabled becomes true and onPrivacyModeChanged(true) fires; a later update that
		// still reads true does nothing.
		if (privacyEnabled != ((DGMService)serviceHolder.holder).hasPatientVideoOverridePriority()) {
			privacyEnabled = ((DGMService)serviceHolder.holder).hasPatientVideoOverridePriority();

			if(listener7 != null) listener7.onPrivacyModeChanged(privacyEnabled);
		}
	}

	@Override
	public final boolean validate(String product) {
		// Accepts a null or empty product name, or SMARTCENTRALMOBILE in any letter case.
		return ((product == null) || (product.isEmpty())) || (product.equalsIgnoreCase("SMARTCENTRALMOBILE"));
	}

	@Override
	public final void setTitle2(String title) {

	}

	@Override
	public final void clear2() {

	}

	@Override
	public final void setBed(BedInfo bed) {
	}

	@Override
	public final void setBusy(boolean isBusy) {
	}

	@Override
	public final void onItemAction(CounterMap action, int priority) {
		// The bed id of the item acted on selects the camera.
		CameraConfig config = getCameraConfig(action.item.getBedId());

		if((listener7 == null) || (config == null)) {
            return;
        }

		// With the override permission, privacy is always requested on; otherwise it is on when
		// the camera's priority is at most the action's. Example: camera priority 2 gives true for
		// action priority 3 and false for 1, and a camera with the default priority 0 gives true
		// for any priority from 0 up.
		if (((DGMService)serviceHolder.holder).hasPatientVideoOverridePriority()) {
			listener7.setPrivacyStatus(config, true);
		} else {
			listener7.setPrivacyStatus(config, config.priority <= priority);
		}
	}

	@Override
	public final void showMessage(String message) {

	}

	/**
	 * Item updates and item displays have no effect on camera state.
	 */
	@Override
	public final void updateItem(DomainItem item) {

	}

	@Override
	public final void showItem(DomainItem item) {

	}
}
