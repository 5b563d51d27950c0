/*
 * Connects a Unity app to one Bluetooth LE peripheral on Android. It scans for a device whose name
 * starts with a wanted prefix, connects to it over GATT, records its services and passes
 * characteristic values back to Unity as text. The caller runs setContext, initialize,
 * setWantedDeviceName and scanForPeripheralsWithServices, then connectToPeripheral once a
 * DiscoveredPeripheral message arrives. The GATT callback then discovers services, reads the ID
 * characteristic and reports ConnectedPeripheral. Read, write and subscribe calls find the service
 * and characteristic from their UUID text and act on the single tracked connection, whose state
 * lives in fields shared with the scan and GATT callbacks and is reset by CleanUp.
 */
package com.cyriro.ble_hg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Tracks at most one remote device at a time, and instance() hands out one shared object. Public
 * methods and the Android scan and GATT callbacks all read and write the same fields.
 */
public class BLE_CyriRo {

    private static final String TAG = "ble_hg";

    /**
     * These are standard Bluetooth SIG UUIDs: the Device Information service, the Client
     * Characteristic Configuration descriptor that SetSubscribed writes, and the hardware,
     * firmware and model characteristics of that service.
     */
    private static final String UUID_DESC_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String UUID_UPDATE_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String UUID_HARDWARE_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String UUID_FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String UUID_MODEL_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";

    /**
     * lookupService and lookupCharacteristic compare caller text against these strings without
     * regard to case. Only values from the four characteristics of this set are sent on to Unity.
     */
    private static final String UUID_WANTED_SERVICE = "982ccc20-95e7-4cbf-9ef3-ef616a2a266f";
    private static final String UUID_CHAR_ID        = "982ccc21-95e7-4cbf-9ef3-ef616a2a266f";
    private static final String UUID_CHAR_TELEMETRY = "982ccc22-95e7-4cbf-9ef3-ef616a2a266f";
    private static final String UUID_CHAR_CMD       = "982ccc23-95e7-4cbf-9ef3-ef616a2a266f";
    private static final String UUID_CHAR_LINK      = "982ccc24-95e7-4cbf-9ef3-ef616a2a266f";

    /**
     * Values read from this second service's characteristics are only logged and are never sent to
     * Unity.
     */
    private static final String UUID2_WANTED_SERVICE = "f9a3b5a0-646c-475c-b2cb-8b5ad954c830";
    private static final String UUID2_CHAR_ACK       = "f9a3b5a3-646c-475c-b2cb-8b5ad954c830";
    private static final String UUID2_CHAR_CMD       = "f9a3b5a4-646c-475c-b2cb-8b5ad954c830";
    private static final String UUID2_CHAR_ID        = "f9a3b5a5-646c-475c-b2cb-8b5ad954c830";

    /**
     * These fields are parsed in initialize and stay null before it runs. Until then
     * lookupCharacteristic and the read callback can match nothing.
     */
    private UUID mUUIDDescService;
    private UUID mUUIDUpdateNotificationDescriptor;
    private UUID mUUIDFirmwareCharacteristic;
    private UUID mUUIDModelCharacteristic;
    private UUID mUUIDHardwareCharacteristic;

    /**
     * Set from the first UUID passed to scanForPeripheralsWithServices, not from a constant, and
     * onServicesDiscovered matches services against it.
     */
    private UUID mUUIDDroneService;
    private UUID mUUIDDroneCharacteristicId;
    private UUID mUUIDDroneCharacteristicTelemetry;
    private UUID mUUIDDroneCharacteristicCmd;
    private UUID mUUIDDroneCharacteristicLink;

    private UUID mUUIDGuestService;
    private UUID mUUIDGuestCharacteristicAck;
    private UUID mUUIDGuestCharacteristicCmd;
    private UUID mUUIDGuestCharacteristicId;

    /**
     * Created on the main looper in initialize. It carries only the scan timeout, so with no
     * handler a scan never times out by itself.
     */
    private Handler mHandler = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner scanner = null;
    private ScanCallback mScanCallback = null;
    /**
     * Set by the first scan result that passes the name check. While it is non-null, later results
     * are ignored. Only CleanUp clears it.
     */
    private BluetoothDevice mRemoteDevice = null;
    /**
     * The one connection; lookupDevice returns it for any non-null name, and disconnectPeripheral
     * sets it back to null.
     */
    private BluetoothGatt mRemoteGatt = null;

    /**
     * Filled by onServicesDiscovered, each with the first matching service found, and cleared by
     * CleanUp.
     */
    private BluetoothGattService mDescService = null;
    private BluetoothGattService mDroneService = null;
    private BluetoothGattService mGuestService = null;
    private Context mContext;

    private static final long SCAN_PERIOD = 30000; // 30 seconds before stopping scan
    /**
     * Null or an empty array means any device that reports a name is accepted.
     */
    private String[] mWantedDeviceNames = null;

    /**
     * These flags are public and can be set from outside. mBluetoothDisallowed makes scanning,
     * stopping and connecting return early.
     */
    public boolean mScanning = false;
    public boolean mDiscovering = false;
    public boolean mCleaningUp = false;
    public boolean mBluetoothDisallowed = false;
    /**
     * Becomes true only after a successful service discovery. SetSubscribed refuses to act while
     * it is false.
     */
    private boolean mSetupComplete = false;
    private boolean mConnected = false; // initial physical connection
    private boolean mConnectedFully = false; // initial read to instantiate has succeeded
    private static BLE_CyriRo sInstance;
    /**
     * One flag for the whole link, not one per characteristic.
     */
    private boolean mSubscribed = false;
    /**
     * Raw bytes from the last successful read of each Device Information characteristic; CleanUp
     * sets them back to null.
     */
    public byte[] mModelName = null;
    public byte[] mHardwareRevision = null;
    public byte[] mFirmwareRevision = null;

    /**
     * Creates the object lazily on the first call and returns the same one afterwards.
     */
    public static BLE_CyriRo instance() {
        if (sInstance == null) {
            sInstance = new BLE_CyriRo();
        }
        return sInstance;
    }

    /**
     * Any direct construction replaces the instance that instance() returns.
     */
    public BLE_CyriRo() {
        sInstance = this;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void showMessage(String message) {
        log("showMessage "+message);
        // Needs the Context from setContext; call that first.
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void sendUnityMessage(String message) {
        // Status text sent to the Unity GameObject BluetoothLEReceiver. Fields are joined by "~",
        // for example "ConnectedPeripheral~0~" followed by the device address.
        UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnBluetoothMessage", message);
    }

    public void sendUnityData(String message) {
        // Data goes to a separate Unity method from status text. Each message is a two-digit code
        // followed by Base64 text, built in onCharacteristicChanged.
        UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnBluetoothData", message);
    }

    //************************************************************************************
    public void initialize( boolean asCentral, boolean asPeripheral ){
    //************************************************************************************
        log("initialize");

        // Without this handler the scan timeout is never posted, so initialize must run before
        // scanning.
        mHandler = new Handler(Looper.getMainLooper());
        // UUIDs are parsed before the mode check, so characteristic lookups work even when
        // initialization stops early below.
        mUUIDDescService             = UUID.fromString(UUID_DESC_SERVICE);
        mUUIDUpdateNotificationDescriptor = UUID.fromString(UUID_UPDATE_NOTIFICATION_DESCRIPTOR);
        mUUIDModelCharacteristic     = UUID.fromString(UUID_MODEL_CHARACTERISTIC);
        mUUIDFirmwareCharacteristic  = UUID.fromString(UUID_FIRMWARE_CHARACTERISTIC);
        mUUIDHardwareCharacteristic  = UUID.fromString(UUID_HARDWARE_CHARACTERISTIC);

        mUUIDDroneCharacteristicId        = UUID.fromString(UUID_CHAR_ID);
        mUUIDDroneCharacteristicTelemetry = UUID.fromString(UUID_CHAR_TELEMETRY);
        mUUIDDroneCharacteristicCmd       = UUID.fromString(UUID_CHAR_CMD);
        mUUIDDroneCharacteristicLink      = UUID.fromString(UUID_CHAR_LINK);

        mUUIDGuestService           = UUID.fromString(UUID2_WANTED_SERVICE);
        mUUIDGuestCharacteristicAck = UUID.fromString(UUID2_CHAR_ACK);
        mUUIDGuestCharacteristicCmd = UUID.fromString(UUID2_CHAR_CMD);
        mUUIDGuestCharacteristicId  = UUID.fromString(UUID2_CHAR_ID);

        // Only central mode is handled. Returning here leaves mBluetoothAdapter null, so a later
        // scan logs "null adapter" and stops.
        if (asPeripheral || !asCentral) {
            log("Peripheral mode not supported");
            return;
        }

        // Uses mContext, so setContext must have been called or this line throws.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // On both early returns Unity receives no "Initialized" message; the absence of that
        // message is the only sign of failure.
        if (mBluetoothAdapter == null) {
            log("BLE not supported");
            return;
        } else if (!mBluetoothAdapter.isEnabled()) {
            log("BLE not enabled");
            return;
        }
        sendUnityMessage("Initialized");
    }

    //************************************************************************************
    public void deinitialize(){
    //************************************************************************************
        sendUnityMessage("DeInitialized");
    }

    //************************************************************************************
    public void CleanUp(){
    //************************************************************************************
        if(!mCleaningUp) {
            // Set before any other step so that a nested call to CleanUp while this one runs does
            // nothing.
            mCleaningUp = true;
            // With a null name lookupDevice returns null, so no unsubscribe or disconnect happens
            // here. The GATT callback closes the connection itself before it calls CleanUp.
            disconnectPeripheral(null);
            mModelName = null;
            mFirmwareRevision = null;
            mHardwareRevision = null;
            mConnected = false;
            mConnectedFully = false;
            // Clearing the device lets the next scan pick a new one; connectToPeripheral then
            // needs a fresh match.
            mRemoteDevice = null;
            mRemoteGatt = null;
            mDescService = null;
            mDroneService = null;
            mGuestService = null;
            // The link is gone, so the next connection starts unsubscribed. With setup marked
            // incomplete, later SetSubscribed calls do nothing until services are discovered again.
            mSubscribed = false;
            mSetupComplete = false;
            mCleaningUp = false;
        }
    }

    public void setWantedDeviceName( String deviceName ){
        log("Searching for devices {" + deviceName + "}");
        // Both "|" and "," separate names. For example "Dr|Cy" becomes {"Dr","Cy"}, and "Drone42"
        // later matches through the prefix "Dr".
        String sn = deviceName.replace("|", ",");
        // Edge cases: "," gives an empty array, which means no filter. "" gives {""}, whose only
        // entry is skipped, so no device matches. A null argument throws on replace.
        mWantedDeviceNames = sn.split(",");
    }

    //************************************************************************************
    private ScanCallback generateScanCallback(){
    //************************************************************************************
        mScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                int aRSSI = result.getRssi();
                String lDeviceAddress = device.getAddress();
                String lDeviceName = device.getName();
                // Used only in the log line; a device with no name is logged as unquoted null.
                String lDeviceNameQuoted = (lDeviceName==null) ? "null" : "'"+lDeviceName+"'";
                log("BLE5 scanning callback found device UUID='"+lDeviceAddress+"' name="+lDeviceNameQuoted+" RSSI=" + Integer.toString( aRSSI ));

                // Starts as a match so that an absent filter accepts every name. When a filter
                // exists, a name must start with one of its non-empty entries.
                boolean bMatchName = true;
                if(( mWantedDeviceNames!=null )&&( mWantedDeviceNames.length>0 )){
                    bMatchName = false;
                    if( lDeviceName!=null ){
                        for (String sWanted : mWantedDeviceNames) {
                            if ((sWanted != null) && (sWanted.length() > 0)) {
                                if (lDeviceName.startsWith(sWanted)) {
                                    bMatchName = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // These lines only log why a result is ignored; the decision is made by the
                // condition below.
                if (!mScanning) log("Not scanning");
                else if (!bMatchName) log("Name not matched");
                else if (mRemoteDevice != null) log("Remote already connected");

                // The name matches and no device is connected yet
                if (bMatchName && mScanning && (lDeviceName != null) && (mRemoteDevice == null)) {
                    // mScanning is cleared before stopScan. Any result delivered before the scan
                    // really stops then fails the condition above and cannot replace this device.
                    mRemoteDevice = device;
                    mScanning = false;
                    stopScan();
                    log("BLE5 discovered a wanted device (" + lDeviceName + ")");
                    // Format: "DiscoveredPeripheral~5~address~name~rssi". The RSSI is the signed
                    // integer from the scan result.
                    sendUnityMessage("DiscoveredPeripheral~5~" + lDeviceAddress + "~" + lDeviceName + "~" + Integer.toString( aRSSI ));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Only logged. mScanning stays true and Unity gets no message, so the timeout or
                // stopScan still has to end the scan state.
                super.onScanFailed(errorCode);
                log("BLE5 scanning callback error=" + Integer.toString(errorCode));
            }
        };
        // Kept in mScanCallback because stopScan needs the same object to end this scan.
        return(mScanCallback);
    }

    //************************************************************************************
    public void scanForPeripheralsWithServices(String serviceUUIDsString) {
    //************************************************************************************
        log("StartBluetoothScan");
        // "|" and "," separate UUIDs. A string made only of separators, such as "|", splits into
        // an empty array and is rejected below.
        String sn = serviceUUIDsString.replace("|", ",");
        String[] servicenames = sn.split(",");
        if( servicenames.length<1 ){
            log("Not enough UUIDs for scanning");
            return;
        }
        log("Searching for service {"+servicenames[0]+"} from {" + serviceUUIDsString + "}");
        // The first entry becomes the drone service UUID before the disallow check. Text that is
        // not a valid UUID makes UUID.fromString throw IllegalArgumentException.
        mUUIDDroneService = UUID.fromString(servicenames[0]);
        if( mBluetoothDisallowed ){
            log("Bluetooth disallowed by user!");
            return;
        }
        if( mHandler!=null ){
            // Posted before the adapter and scanner checks, so it is queued even if the scan never
            // starts. Each call queues another one, and all pending ones are removed when stopScan
            // runs.
            mHandler.postDelayed(new Runnable() { @Override public void run() {
                log("BLE scan timeout " + (SCAN_PERIOD / 1000) + " seconds");
                stopScan();
            }
            }, SCAN_PERIOD);
        }
        if( mBluetoothAdapter==null ){
            log("Scan failed due to null adapter");
            return;
        }
        UUID[] serviceUUIDs = new UUID[servicenames.length];
        // Every entry is parsed, so an invalid later entry also throws before the scan starts.
        for(int i =0; i< servicenames.length; i++){
            serviceUUIDs[i] = UUID.fromString(servicenames[i]);
        }

        mScanning = true;
        // May return null, for example when Bluetooth is off; that case is checked below.
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if( scanner==null ){
            log("Scan failed due to null BluetoothLeScanner");
            return;
        }
        // Scans with no filters; the callback object is created fresh on each call and saved for
        // stopScan.
        scanner.startScan(generateScanCallback());
    }

    //************************************************************************************
    public void stopScan() {
    //************************************************************************************
        log("StopBluetoothScan");
        // Returns before anything else, so with the flag set neither the scanner nor mScanning is
        // touched.
        if( mBluetoothDisallowed ){
            log("Bluetooth disallowed by user!");
            return;
        }
        if( mBluetoothAdapter==null ) return;
        // Removes every pending runnable and message on this handler, including the timeout, so an
        // early stop is not followed by a late one.
        if( mHandler!=null ) mHandler.removeCallbacksAndMessages(null);
        // Ends the scan in Android's scanner; after this, onScanResult also ignores results.
        if( (scanner!=null)&&(mScanCallback!=null) ) scanner.stopScan(mScanCallback);
        // Cleared last, so this line is skipped when the adapter is null.
        mScanning = false;
    }

    //************************************************************************************
    public void connectToPeripheral(String name) { // service discovery follows in the connection callback
    //************************************************************************************
        if( mRemoteDevice==null ){
            // mRemoteDevice must come from a scan match. The name is only used in logs and does
            // not pick the device.
            log("Trying to connect to wrong peripheral: "+name);
            return;
        }
        if( mBluetoothDisallowed ){
            return;
        }
        // Connects only once: a second call while mRemoteGatt exists does nothing. autoConnect is
        // false, so Android makes one direct connection attempt.
        if( mRemoteGatt==null ) {
            log("Connecting to '" + name + "'");
            // Returns at once. Progress arrives in mRemoteGattCallback.onConnectionStateChange.
            mRemoteGatt = mRemoteDevice.connectGatt(mContext, false, mRemoteGattCallback);
        }
    }

    //************************************************************************************
    public void disconnectPeripheral(String name) {
    //************************************************************************************
        BluetoothGatt lDevice = lookupDevice(name);
        // Any non-null name selects the tracked connection; null does nothing.
        if (lDevice != null) {
            log("Disconnecting from '" + name + "'");
            // Turns telemetry notifications off before disconnecting. SetSubscribed does nothing
            // if setup is incomplete or nothing is subscribed.
            SetSubscribed(lDevice, mDroneService, mUUIDDroneCharacteristicTelemetry, false);
            lDevice.disconnect();
            // Cleared at once, so later read, write and subscribe calls return early. The GATT
            // object is closed later, when the disconnect callback arrives.
            mRemoteGatt = null;
        }
    }

    //************************************************************************************
    private BluetoothGatt lookupDevice( String name ){
    //************************************************************************************
        // only a single connected device is tracked
        return (name==null)? null : mRemoteGatt;
    }

    //************************************************************************************
    private BluetoothGattService lookupService( String service ){
    //************************************************************************************
        BluetoothGattService lService = null;
        // Case-insensitive; for example the drone service string in upper case still returns
        // mDroneService. Unknown text returns null, and null text throws.
        if( service.equalsIgnoreCase( UUID_DESC_SERVICE ) ){
            lService = mDescService;
        } else {
            if( service.equalsIgnoreCase( UUID_WANTED_SERVICE ) ){
                // Returns the service that matched the scan UUID, even though the lookup key here
                // is the fixed constant.
                lService = mDroneService;
            } else {
                if( service.equalsIgnoreCase( UUID2_WANTED_SERVICE ) ) {
                    lService = mGuestService;
                }
            }
        }
        return(lService);
    }

    //************************************************************************************
    private UUID lookupCharacteristic(String characteristic){
    //************************************************************************************
        UUID uuid = null;
        // Every characteristic constant of this class resolves. Any other text yields null, which
        // makes read, write and subscribe return without effect.
        if( characteristic.equalsIgnoreCase( UUID_CHAR_ID ) ){
            uuid = mUUIDDroneCharacteristicId;
        } else {
            if( characteristic.equalsIgnoreCase( UUID_CHAR_TELEMETRY ) ){
                uuid = mUUIDDroneCharacteristicTelemetry;
            } else {
                if( characteristic.equalsIgnoreCase( UUID_CHAR_LINK ) ){
                    uuid = mUUIDDroneCharacteristicLink;
                } else {
                    if( characteristic.equalsIgnoreCase( UUID2_CHAR_ACK )) {
                        uuid = mUUIDGuestCharacteristicAck;
                    } else {
                        if( characteristic.equalsIgnoreCase( UUID2_CHAR_CMD )) {
                            uuid = mUUIDGuestCharacteristicCmd;
                        } else {
                            if( characteristic.equalsIgnoreCase( UUID2_CHAR_ID )) {
                                uuid = mUUIDGuestCharacteristicId;
                            } else {
                                if( characteristic.equalsIgnoreCase( UUID_MODEL_CHARACTERISTIC )) {
                                    uuid = mUUIDModelCharacteristic;
                                } else {
                                    if( characteristic.equalsIgnoreCase( UUID_FIRMWARE_CHARACTERISTIC )) {
                                        uuid = mUUIDFirmwareCharacteristic;
                                    } else {
                                        if( characteristic.equalsIgnoreCase( UUID_HARDWARE_CHARACTERISTIC )) {
                                            uuid = mUUIDHardwareCharacteristic;
                                        } else {
                                            if( characteristic.equalsIgnoreCase( UUID_CHAR_CMD )) {
                                                uuid = mUUIDDroneCharacteristicCmd;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null when the text matched nothing or when initialize has not yet parsed the UUID
        // fields.
        return(uuid);
    }

    //************************************************************************************
    public void readCharacteristic(int idchar,String name,String service,String characteristic) {
    //************************************************************************************
        BluetoothGatt lDevice = lookupDevice(name);
        BluetoothGattService lService = lookupService(service);
        UUID lId = lookupCharacteristic(characteristic);
        // Any failed lookup makes the call return silently, with no message to Unity.
        if( (lDevice==null)||(lService==null)||(lId==null)){
            return;
        }
        // A characteristic that the discovered service does not contain also gives no read and no
        // message.
        BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(lId);
        if (lCharacteristic != null) {
            lDevice.readCharacteristic(lCharacteristic);
        }
    }

    //************************************************************************************
    public void writeCharacteristic(int idchar,String name, String service, String characteristic, String strdata,int length, boolean withResponse ) {
    //************************************************************************************
        BluetoothGatt lDevice = lookupDevice(name);
        BluetoothGattService lService = lookupService(service);
        UUID lId = lookupCharacteristic(characteristic);

        if( (lDevice==null)||(lService==null)||(lId==null)){
            return;
        }
        BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(lId);
        if (lCharacteristic != null) {
            // strdata must be Base64 text; it is decoded with the package's Base64 helper.
            byte[] data = Base64.Instance.Decode(strdata);
            // Fixes the size at length bytes. If 3 bytes are decoded and length is 5, the last two
            // bytes are zero; if length is 2, the third byte is dropped. A negative length throws.
            byte[] paddedData = Arrays.copyOf(data, length);
            lCharacteristic.setValue( paddedData );
            // The write type is the characteristic's own default. Success is only logged in
            // onCharacteristicWrite.
            lDevice.writeCharacteristic(lCharacteristic);
        }
    }

    //************************************************************************************
    public void subscribeCharacteristic(int idchar,String name, String service, String characteristic ) {
    //************************************************************************************
        BluetoothGatt lDevice = lookupDevice(name);
        BluetoothGattService lService = lookupService(service);
        UUID lId = lookupCharacteristic(characteristic);
        // Failed lookups reach SetSubscribed as nulls, and it logs them and returns.
        SetSubscribed(lDevice,lService,lId,true);
    }

    //************************************************************************************
    public void unSubscribeCharacteristic(int idchar, String name, String service, String characteristic ) {
    //************************************************************************************
        BluetoothGatt lDevice = lookupDevice(name);
        BluetoothGattService lService = lookupService(service);
        UUID lId = lookupCharacteristic(characteristic);
        // Same path as subscribing, with the flag false; it acts only if the shared flag is
        // currently true.
        SetSubscribed(lDevice,lService,lId,false);
    }

    //************************************************************************************
    public void SetSubscribed( BluetoothGatt aDevice, BluetoothGattService aService, UUID aUUID, boolean aSubscribed ) {
    //************************************************************************************
        if( aUUID==null ){
            log("SetSubscribed: null UUID");
            return;
        }
        if( aService==null ){
            log("SetSubscribed: No service connected.");
            return;
        }
        // Before discovery the flag is forced back to false, so a request made too early is lost
        // rather than remembered.
        if( !mSetupComplete ){
            log("SetSubscribed: Setup incomplete. Forcing subscribed to false");
            mSubscribed = false;
            return;
        }
        // Because the flag is shared, after telemetry is subscribed a request to subscribe any
        // other characteristic returns here too.
        if( mSubscribed==aSubscribed ){
            return; // nothing to do
        }
        if( aSubscribed ) {
            log("BLE Subscribing...");
        } else {
            log("BLE UnSubscribing...");
        }
        BluetoothGattCharacteristic lCharacteristic = aService.getCharacteristic(aUUID);
        if (lCharacteristic != null) {
            log("Enabling descriptor for " + aUUID.toString());
            // This is the Client Characteristic Configuration descriptor, so writing it tells the
            // peripheral to start or stop sending notifications.
            BluetoothGattDescriptor descriptor = lCharacteristic.getDescriptor(mUUIDUpdateNotificationDescriptor);
            if (descriptor == null) {
                log("Null descriptor!!");
            } else {
                descriptor.setValue(aSubscribed ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                // Tells the remote side; the result is reported in onDescriptorWrite.
                aDevice.writeDescriptor(descriptor);
            }
            log("Setting subscription " + (aSubscribed ? "on" : "off") + " for " + aUUID.toString());

            // Turns on local delivery to onCharacteristicChanged. Both this step and the
            // descriptor write are needed to receive notifications.
            aDevice.setCharacteristicNotification(lCharacteristic, aSubscribed);
            // Updated even when the descriptor was missing and nothing was written to the device.
            mSubscribed = aSubscribed;
        } else {
            log("Unknown characteristic " + aUUID.toString());
        }
    }

    //************************************************************************************
    private final BluetoothGattCallback mRemoteGattCallback = new BluetoothGattCallback() {
    //************************************************************************************
        @Override
        public void onConnectionStateChange(BluetoothGatt aGatt, int aStatus, int aNewState) {
            // A non-success status goes to the else branch whatever the new state is.
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                log("** onConnectionStateChange received success with new state " + aNewState);
                if (aNewState == BluetoothProfile.STATE_CONNECTED) {
                    mConnected = true;
                    // Discovery is asynchronous and continues in onServicesDiscovered.
                    aGatt.discoverServices(); // kick off service discovery
                    log( "Connected to remote device "+mRemoteDevice.getAddress()
                        +", attempting to discover services");
                } else if (aNewState == BluetoothProfile.STATE_DISCONNECTED) {
                    log("Disconnected from remote device");
                    // Sent before CleanUp, because CleanUp sets mRemoteDevice to null and the
                    // address would be lost.
                    sendUnityMessage("DisconnectedPeripheral~0~" + mRemoteDevice.getAddress());
                    // Frees the GATT client before the state is reset, so the next connection
                    // starts from a new connectGatt.
                    aGatt.close();
                    CleanUp();
                }
            } else {
                log("** onConnectionStateChange received failure " + aStatus + " with new state " + aNewState);
                // On failure Unity receives no message; the state is reset without telling it.
                aGatt.close();
                CleanUp();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt aGatt, int aStatus) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                log("Services discovered");

                // remember the services we know about
                List<BluetoothGattService> lServices = aGatt.getServices();
                // Each service is checked against at most one slot, because the branches are
                // chained with else.
                for (BluetoothGattService lService : lServices) {

                    UUID lServiceUUID = lService.getUuid();
                    log("Service: "+lServiceUUID.toString() );
                    // The null check keeps the first match if the device lists a service UUID more
                    // than once.
                    if ((lServiceUUID.equals(mUUIDDescService))&&(mDescService==null)) {
                        log("  Found descriptor service");
                        mDescService = lService;
                    } else {
                        if ((lServiceUUID.equals(mUUIDDroneService))&&(mDroneService==null)) {
                            log("  Found drone service");
                            mDroneService = lService;
                        } else {
                            if ((lServiceUUID.equals(mUUIDGuestService))&&(mGuestService==null)) {
                                log("  Found guest service");
                                mGuestService = lService;
                            }
                        }
                    }

                    // Only logs the characteristic UUIDs, as a listing for debugging.
                    List<BluetoothGattCharacteristic> gattCharacteristics = lService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        log("  CHR: "+gattCharacteristic.getUuid().toString() );
                    }
                }

                log("Services ok");
                // Set even when no known service was found. SetSubscribed still returns when a
                // service reference is null.
                mSetupComplete = true;

                // the initial open command
                if (mDroneService != null) {

                    // read the ID characteristic; its result completes the connection
                    BluetoothGattCharacteristic lCharacteristic = mDroneService.getCharacteristic(mUUIDDroneCharacteristicId);
                    if (lCharacteristic != null) {
                        log("Trying to read initial ID characteristic: " + mUUIDDroneCharacteristicId.toString());
                        // The result comes back in onCharacteristicRead, which sends
                        // ConnectedPeripheral on the first ID read.
                        mRemoteGatt.readCharacteristic(lCharacteristic);
                    } else {
                        log("Unknown initial characteristic: " + mUUIDDroneCharacteristicId.toString());
                        // Without an ID characteristic the connection is reported at once, and
                        // mConnectedFully stays false.
                        sendUnityMessage("ConnectedPeripheral~0~" + mRemoteDevice.getAddress());
                    }
                }

            } else {
                // On failure mSetupComplete stays false and Unity receives no message.
                log("Error detecting services: "+aStatus);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus) {
            if( aStatus == BluetoothGatt.GATT_SUCCESS ){
                UUID lCharacteristicUUID = aCharacteristic.getUuid();
                log("BLE read: "+lCharacteristicUUID.toString());

                // Reads the value cached on the characteristic object; a null value skips both
                // storing and forwarding.
                byte[] lData = aCharacteristic.getValue();

                if( lData!=null ){
                    if (lCharacteristicUUID.equals(mUUIDModelCharacteristic)) {
                        // The raw bytes are kept. The log decodes them with the platform default
                        // charset.
                        mModelName = lData;
                        log( "Characteristic: Model=" + new String(lData) );
                    } else {
                        if (lCharacteristicUUID.equals(mUUIDFirmwareCharacteristic)) {
                            mFirmwareRevision = lData;
                            log( "Characteristic: Firmware=" + new String(lData) );
                        } else {
                            if (lCharacteristicUUID.equals(mUUIDHardwareCharacteristic)) {
                                mHardwareRevision = lData;
                                log( "Characteristic: Model=" + new String(lData) );
                            } else {
                                if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicId)) {
                                    // there does NOT seem to be any way to tell if this is the result of
                                    // our initial read, vs later reads that WE trigger
                                    // thus we just accept the 1st one
                                    if(!mConnectedFully) {
                                        // Reported once per connection, because CleanUp resets
                                        // mConnectedFully after a disconnect.
                                        log("Initial characteristic read for "+ mRemoteDevice.getAddress());
                                        sendUnityMessage("ConnectedPeripheral~0~" + mRemoteDevice.getAddress());
                                        mConnectedFully=true;
                                    }
                                } else {
                                    if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicTelemetry)) {
                                        // Values from here on are only logged. Forwarding below
                                        // reaches Unity only for the drone set.
                                        log( "Characteristic: Drone Telemetry=" + new String(lData) );
                                    } else {
                                        if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicCmd)) {
                                            log( "Characteristic: Drone Cmd=" + new String(lData) );
                                        } else {
                                            if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicLink)) {
                                                log( "Characteristic: Drone Link=" + new String(lData) );
                                            } else {
                                                if (lCharacteristicUUID.equals(mUUIDGuestCharacteristicAck)) {
                                                    log( "Characteristic: Guest Ack=" + new String(lData) );
                                                } else {
                                                    if (lCharacteristicUUID.equals(mUUIDGuestCharacteristicCmd)) {
                                                        log( "Characteristic: Guest Cmd=" + new String(lData) );
                                                    } else {
                                                        if (lCharacteristicUUID.equals(mUUIDGuestCharacteristicId)) {
                                                            log( "Characteristic: Guest Id=" + new String(lData) );
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // forward the read value as if it had changed
                    onCharacteristicChanged( aGatt, aCharacteristic );
                } // if non-null data
            } // if success
            else {
                // A failed read is not reported to Unity. For the initial ID read this means
                // ConnectedPeripheral is never sent.
                log("onCharacteristicRead Failed!");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus) {
            // Only successful writes are logged; failures are ignored.
            if( aStatus == BluetoothGatt.GATT_SUCCESS ){
                UUID lCharacteristicUUID = aCharacteristic.getUuid();
                log("BLE written: "+lCharacteristicUUID.toString());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic) {
            // Runs for notifications from Android and also for successful reads forwarded from
            // onCharacteristicRead.
            UUID lCharacteristicUUID = aCharacteristic.getUuid();
            byte[] lData = aCharacteristic.getValue();
            if( lData!=null ){
                if( lCharacteristicUUID!=null ){
                    // Encoded once, before the match. Unmatched characteristics, such as Device
                    // Information or the guest set, are encoded but never sent.
                    String str = Base64.Encode(lData);
                    // Prefix codes: 05 ID, 06 telemetry, 07 command, 08 link. For example, a
                    // telemetry notification sends "06" followed by the Base64 of its bytes.
                    if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicId)) {
                        sendUnityData("05" + str);
                    } else {
                        if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicTelemetry)) {
                            sendUnityData("06" + str);
                        } else {
                            if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicCmd)) {
                                sendUnityData("07" + str);
                            } else {
                                if (lCharacteristicUUID.equals(mUUIDDroneCharacteristicLink)) {
                                    sendUnityData("08" + str);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt aGatt, BluetoothGattDescriptor aDescriptor, int aStatus) {
            // Only logs. mSubscribed was already set in SetSubscribed, so a failed write here does
            // not change it back.
            UUID lDescriptorUUID = aDescriptor.getUuid();
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                log("Writing succeeded for descriptor " + lDescriptorUUID.toString());
            } else {
                log("Writing failed for descriptor " + lDescriptorUUID.toString() + " with error code " + aStatus);
            }
        }
    };

} // end of class
