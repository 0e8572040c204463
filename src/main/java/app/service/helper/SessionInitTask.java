package app.service.helper;

import android.os.Looper;

import com.dorsaza.app.digistatmobile.service.DGMService;

import settings.QuareriaSettings;

import socket.pool.ConnectionDesc;

// Connects the service to the DAS server with the current settings, then quits the looper.
public final class SessionInitTask implements Runnable {

    public final int mode;
    public final DGMService service;
    public final Looper looper;

    public SessionInitTask(DGMService service, Looper looper, int mode) {
        this.mode = mode;
        this.service = service;
        this.looper = looper;
    }

    @Override
    public final void run() {
        // Both branches run identical steps, so mode does not change behaviour.
        switch (mode) {

            case 0: {
                // Runs before the new descriptor is built and connected, and resets the session as a
                // lost connection does, so that the new connection bootstraps again.
                service.onDisconnected(null);

                // Settings are fetched through getInstance on each access. The port, serverIp and
                // getServerAddress() go to createWithFallback in that order.
                String address = QuareriaSettings.getInstance(service).serverIp;
                service.connectionState = ConnectionDesc.createWithFallback(
                        QuareriaSettings.getInstance(service).serverPort,
                        address,
                        QuareriaSettings.getInstance(service).getServerAddress());
                // Stored before connecting, so deviceId is in place when connectToDASServer runs.
                service.deviceId = QuareriaSettings.getInstance(service).deviceId;
                service.connectToDASServer(service.connectionState);

                // Looper.quit ends the loop and discards messages still queued on it. It is not
                // reached if connectToDASServer throws.
                looper.quit();
                break;
            }

            default: {
                service.onDisconnected(null);

                String address = QuareriaSettings.getInstance(service).serverIp;
                service.connectionState = ConnectionDesc.createWithFallback(
                        QuareriaSettings.getInstance(service).serverPort,
                        address,
                        QuareriaSettings.getInstance(service).getServerAddress());
                service.deviceId = QuareriaSettings.getInstance(service).deviceId;
                service.connectToDASServer(service.connectionState);

                looper.quit();
                break;
            }
        }
    }
}
