package app.mobileid.bluetooth;

import java.util.UUID;

import app.scan.bluetooth.ScanManager;

/**
 * Where a GattSession talks: one characteristic of the reader's service, written with the request
 * and notifying the reply.
 */
public class ConnectionConfig {
    /**
     * Client characteristic configuration descriptor, written to turn notifications on.
     */
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final UUID serviceUuid = ScanManager.ScanHandler.SERVICE_UUID;
    public final UUID characteristicUuid = UUID.fromString("6dba3e9f-f6e0-4b65-b6a8-1c259e306918");
    public final int timeoutMillis = 10000;
}
