/*
 * Runs Bluetooth LE scans through the one shared instance, with callbackHolder as the current
 * scan. Each holder's ScanCallback posts results to the holder's Handler, where add keeps one
 * Device per address. Every interval the report runnable hands the collected devices to callback
 * and clears them, and the end runnable delivers a last batch, stops and reports STOPPED. Anything
 * posted by a holder that is no longer callbackHolder is dropped.
 */
package app.mobileid.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.lansaria.bluetooth.Transport;

/**
 * Shared LE scanner. While a scan runs, the devices seen are handed to the callback every
 * interval; when the window of the CallbackHolder ends the scan stops and the callback hears
 * STOPPED.
 */
public class BleScanner {
    /**
     * Advertised transmit power assumed when a device advertises none (dBm at one metre).
     */
    public static final int DEFAULT_TX_POWER = -59;

    public enum Mode {
        /**
         * Each device is reported once per interval, with its latest advertisement.
         */
        ADAPTIVE_RESULTS
    }

    public enum State {
        SCANNING, STOPPED
    }

    public interface Callback {
        void onDeviceFound(Device device);

        void onScanStateChanged(State state);

        void onError(Transport.Fault error);
    }

    public static class Holder {
        public static final BleScanner INSTANCE = new BleScanner();
    }

    public static class Device {
        private final String name;
        private final String address;
        private final double distance;

        /**
         * The advertised name wins over the device's cached name, and both being null gives an
         * empty name, so getName never returns null.
         */
        public Device(ScanResult result) {
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            String advertised = record == null ? null : record.getDeviceName();
            String name = advertised != null ? advertised : device.getName();
            this.name = name == null ? "" : name;
            this.address = device.getAddress();
            this.distance = distance(result);
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public double getDistance() {
            return distance;
        }
    }

    /**
     * Scan callback of one scan; handler null means the main looper.
     */
    public static class CallbackHolder {
        public final int interval;
        public final int window;
        public final Handler handler;
        /**
         * The runnables capture this holder so report and end can compare it with callbackHolder
         * and ignore a scan that was stopped or replaced.
         */
        public final Runnable report = () -> Holder.INSTANCE.report(this);
        public final Runnable end = () -> Holder.INSTANCE.end(this);
        public final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The Device is built on the scan thread, but adding it is posted, so results is
                // changed on the holder's handler thread.
                CallbackHolder.this.handler.post(() -> Holder.INSTANCE.add(CallbackHolder.this, new Device(result)));
            }

            @Override
            public void onScanFailed(int errorCode) {
                CallbackHolder.this.handler.post(() -> Holder.INSTANCE.fail(CallbackHolder.this, errorCode));
            }
        };

        public CallbackHolder(int interval, int window, Handler handler) {
            this.interval = interval;
            this.window = window;
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }
    }

    public long startTime;
    public Mode mode;
    public final List<Device> results = new ArrayList<>();
    /**
     * Delay of the first report after refresh; later reports use the holder's own interval.
     */
    public int interval;
    public Callback callback;
    public CallbackHolder callbackHolder;
    public ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

    /**
     * Distance in metres from the signal strength and the advertised transmit power.
     */
    public static double distance(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // getTxPowerLevel gives Integer.MIN_VALUE when the advertisement carries no power level,
        // which falls back to DEFAULT_TX_POWER.
        int txPower = record == null || record.getTxPowerLevel() == Integer.MIN_VALUE
                ? DEFAULT_TX_POWER : record.getTxPowerLevel();
        // Path-loss estimate with exponent 2: txPower -59 and rssi -79 give 10^(20/20) = 10
        // metres; rssi equal to txPower gives 1 metre.
        return Math.pow(10d, (txPower - result.getRssi()) / 20d);
    }

    /**
     * Stops the running scan, if any, and drops its results. The callback is not told.
     */
    public void stop() {
        CallbackHolder holder = callbackHolder;
        if (holder != null) {
            holder.handler.removeCallbacks(holder.report);
            holder.handler.removeCallbacks(holder.end);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(holder.scanCallback);
            }
            // With callbackHolder null, add, report, end and fail ignore anything this holder
            // still has posted.
            callbackHolder = null;
        }
        results.clear();
    }

    /**
     * Starts the report interval and the scan window again from now.
     */
    public void refresh() {
        CallbackHolder holder = callbackHolder;
        if (holder != null) {
            holder.handler.removeCallbacks(holder.report);
            holder.handler.removeCallbacks(holder.end);
            // Both timers restart from now: with interval 1000 and window 10000, the next report
            // comes after one second and the scan ends ten seconds after this call.
            holder.handler.postDelayed(holder.report, interval);
            holder.handler.postDelayed(holder.end, holder.window);
        }
    }

    private void add(CallbackHolder holder, Device device) {
        if (holder != callbackHolder) return;
        for (int i = 0; i < results.size(); i++) {
            // Devices match by address; a newer sighting replaces the older entry, so each report
            // carries the latest advertisement per device.
            if (results.get(i).getAddress().equals(device.getAddress())) {
                results.set(i, device);
                return;
            }
        }
        results.add(device);
    }

    private void deliver() {
        // Iterating a copy lets a callback that calls stop clear results without breaking this
        // loop.
        List<Device> found = new ArrayList<>(results);
        results.clear();
        for (Device device : found) {
            if (callback != null) callback.onDeviceFound(device);
        }
    }

    private void report(CallbackHolder holder) {
        if (holder != callbackHolder) return;
        deliver();
        // Reposting keeps reports coming every holder interval until end, stop or fail removes it.
        holder.handler.postDelayed(holder.report, holder.interval);
    }

    private void end(CallbackHolder holder) {
        if (holder != callbackHolder) return;
        deliver();
        stop();
        // STOPPED is sent after stop, so callbackHolder is already null when the callback runs.
        if (callback != null) callback.onScanStateChanged(State.STOPPED);
    }

    private void fail(CallbackHolder holder, int errorCode) {
        if (holder != callbackHolder) return;
        // Unreported results are discarded; the callback gets fault 4 with the platform error code
        // and no STOPPED.
        stop();
        if (callback != null) callback.onError(new Transport.Fault(4, "Scan failed: " + errorCode));
    }
}
