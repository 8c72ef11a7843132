/*
 * Opens a link to a car diagnostic adapter over USB serial, classic Bluetooth, BLE or TCP on a
 * background thread, wraps the link's streams in a CarAdapter, then identifies and initializes an
 * ECU while reporting progress to ActivityConnection. doInBackground maps each ConnectMode to an
 * ordered run of closeCommunication, setupCommunication or restoreCommunication, connectAdapter,
 * and connectMotorEcu or connectSelectedEcu. Steps signal failure by throwing
 * EcuConnectionException, whose ConnectStatus becomes the task result handed to onPostExecute.
 * Settings, open sockets and USB handles, and the per-transport connected flags are static, so
 * they outlive one task and let later tasks reuse or close them. The adapter, motor ECU and
 * selected ECU are stored in the AppContext singleton.
 */
package pl.pw.btool.config;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;

import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.UsbSerialDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import pl.pw.btool.AppContext;
import pl.pw.btool.R;
import pl.pw.btool.config.ActivityConnection.ConnectMode;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.interf.BleUart;
import pl.pw.btool.interf.UsbInputStreamAdapter;
import pl.pw.btool.interf.UsbOutputStreamAdapter;
import pl.pw.btool.lang.Consumer;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuFactory;
import pl.pw.edek.interf.ecu.EcuTimeouts;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.io.EnetGatewayFinder;
import pl.pw.edek.interf.logger.CommConsoleLogger;

public class ConnectTask extends AsyncTask<ConnectMode, ConnectTask.ConnectProgress, ConnectTask.ConnectStatus> {

	/**
	 * Minimum gap in milliseconds between closing a Bluetooth socket and opening the next one;
	 * getSelectedBtDevice waits until btSocketCloseTime is at least this far in the past.
	 */
	private static final long BT_SOCKET_RECONNECT_DELAY = 4100L; 

	private static final Logger log = Log4jHelper.getLogger(ConnectTask.class);

	/**
	 * Set when BT_REQUEST_ENABLE is returned, so a following attempt with the radio still off
	 * reports BT_OFF instead of asking again; only the BT_OFF path clears it.
	 */
	private static boolean btRequested;
	/**
	 * Time in ms of the last Bluetooth socket close, written by both closeBtSocket methods; it
	 * stays zero before any close, so the first wait in getSelectedBtDevice ends at once.
	 */
	private static long btSocketCloseTime;
	
	/**
	 * Per-transport flags, raised when a transport's streams were opened or restored from
	 * AppContext and cleared by that transport's close method; connectAdapter and connectEcu fail
	 * when all four are false.
	 */
	private static Boolean usbConnected = false;
	private static Boolean btConnected = false;
	private static Boolean bleConnected = false;
	private static Boolean netConnected = false;
	/**
	 * Defaults that apply only until the constructor overwrites them; every new task replaces all
	 * of these settings.
	 */
	private static ConnectionType connType = ConnectionType.USB;
	private static AdapterType adapterType = AdapterType.OBD_KDCAN;
	private static ProtocolType protocolType = ProtocolType.DCAN;
	/**
	 * For ENET adapters these are replaced by the discovered gateway address and port 6801; after
	 * a motor connect they are copied to AppContext.
	 */
	private static String netAdapterIp;
	private static int netAdapterPort;
	private static AdapterProperties adapterProperties;
	private static DiagnosticProtocol.PortConfig portConfig;
	
	/**
	 * Open transport handles are static so a later task can reuse them or close them from
	 * closeCommunication.
	 */
	private static BluetoothSocket btSocket;
	private static BleUart ble;
	private static Socket netSocket;
	/**
	 * FTDI forces FTDISerialDevice; any other value lets the USB serial library pick a driver.
	 */
	private static UsbDriverType usbDriverType = UsbDriverType.Auto;
	private static UsbSerialDevice usbSerialPort;
	private static UsbDeviceConnection usbConnection;
		
	/**
	 * Streams passed to CarAdapterFactory; filled by the transport that opened or copied from the
	 * current adapter, and closed at the end of closeCommunication.
	 */
	private InputStream is;
	private OutputStream os;
	
	private ActivityConnection activity;
	
	/**
	 * Checked only in the CONNECT_CAR path, after the adapter is built and before the ECU connect.
	 */
	private boolean userCancelled;
	
	/**
	 * All settings go into static fields, so they replace whatever an earlier task set.
	 * Enum.valueOf throws if the stored driver name is null or is not a UsbDriverType constant.
	 */
	public ConnectTask(ActivityConnection activity, ConnectionType connectionType, AdapterType adapterType, ProtocolType protocolType,
			DiagnosticProtocol.PortConfig portConfig, AdapterProperties adapterProperties, String netAdapterIp, int netAdapterPort) {		
		this.activity = activity;
		ConnectTask.connType = connectionType;
		ConnectTask.adapterType = adapterType;
		ConnectTask.protocolType = protocolType;
		ConnectTask.portConfig = portConfig;
		ConnectTask.adapterProperties = adapterProperties;
		ConnectTask.netAdapterIp = netAdapterIp;
		ConnectTask.netAdapterPort = netAdapterPort;
		
		ConnectTask.usbDriverType = UsbDriverType.valueOf(AppConfig.getInstance(activity).getString(ConfigKey.USB_DRIVER_TYPE_ID));
	}
	
	@Override
	protected ConnectStatus doInBackground(ConnectMode... params) {
		
		ConnectMode connectMode;
		// Only params[0] is read. For ELM327 a FAST_RECONNECT becomes FULL_RECONNECT, so the motor
		// ECU is identified and initialized again instead of being reused.
		if(ConnectMode.FAST_RECONNECT == params[0] && adapterType == AdapterType.ELM327) {
			connectMode = ConnectMode.FULL_RECONNECT; 
		} else {
			connectMode = params[0];
		}
		
		try {
			
			// CONNECT_CAR keeps a transport that is already open, because each setup method
			// returns early when its flag is set. FULL/FAST_RECONNECT, CHANGE_PROTOCOL and
			// CONNECT_ECU close everything first. RECONNECT_CAR and SWITCH_ECU keep the transport
			// when AppContext reports the car connected.
			switch (connectMode) {
			
			case CONNECT_CAR:
					setupCommunication();
					connectAdapter();
					
					// Cancelling later than this has no effect; connectMotorEcu runs to
					// completion.
					if(userCancelled) {
						closeCommunication();
						return ConnectStatus.DISCONNECTED;
					}
					
					return connectMotorEcu(false);
			
			case FULL_RECONNECT:
					closeCommunication();
					setupCommunication();
					connectAdapter();
					return connectMotorEcu(false);
			
			case FAST_RECONNECT:
					closeCommunication();
					setupCommunication();
					connectAdapter();
					// With true, connectMotorEcu can reattach the existing motor ECU to the new
					// adapter without identifying or initializing it.
					return connectMotorEcu(true);
					
			case RECONNECT_CAR:
					restoreCommunication();
					connectAdapter();
					return connectMotorEcu(false);		
					
			case SWITCH_ECU:
					restoreCommunication();
					connectAdapter();
					return connectSelectedEcu();
					
			case CHANGE_PROTOCOL:
					closeCommunication();
					setupCommunication();
					connectAdapter();
					// Stops after rebuilding the adapter with the new protocolType; no ECU is
					// contacted.
					return ConnectStatus.CONNECTION_SUCCESS;
					
			case CONNECT_ECU:
					closeCommunication();
					setupCommunication();
					connectAdapter();
					return connectSelectedEcu();
					
			case DISCONNECT:
			case QUIT:
					closeCommunication();
					return ConnectStatus.DISCONNECTED;
					
			default:
					return ConnectStatus.DISCONNECTED;
			}
			
		} catch (EcuConnectionException e) {
			// Only the motor-ECU modes tear down the link when a step fails. For SWITCH_ECU,
			// CONNECT_ECU and CHANGE_PROTOCOL, an ECU or adapter failure leaves the transport
			// open. Setup failures were already closed inside setupCommunication.
			if(connectMode == ConnectMode.CONNECT_CAR || connectMode == ConnectMode.RECONNECT_CAR || connectMode == ConnectMode.FAST_RECONNECT || connectMode == ConnectMode.FULL_RECONNECT) {
				closeCommunication();
			}
			return e.getConnectStatus();
		}	
	}

	private void restoreCommunication() throws EcuConnectionException {
		// When AppContext reports the car connected, the streams of the current adapter are reused
		// and the transport is not touched; otherwise everything is closed and opened again.
		if(appCtx().isCarConnected()) {
			restoreCommunicationFromContext();
		} else {
			closeCommunication();
			setupCommunication();
		}
	}

	private void restoreCommunicationFromContext() {
		// Raises the flag for the configured connType so that the no-transport checks in
		// connectAdapter and connectEcu pass with the restored streams.
		if(appCtx().isCarConnected()) {
			is = appCtx().getAdapter().getIs();
			os = appCtx().getAdapter().getOs();
			switch (connType) {
			case USB:
				usbConnected = true;
				break;
			case BT:
				btConnected = true;
				break;
			case BLE:
				bleConnected = true;
				break;				
			case NET:
				netConnected = true;
				break;				
			default:
				break;
			}
		}
	}
	
	protected void onProgressUpdate(ConnectProgress... progress) {
		// Runs on the UI thread. Only the first element of each batch is shown.
		ConnectProgress cp = progress[0];
		activity.publishStatus(cp.getTextResourceId(), cp.getTextResourceParams());
		activity.showProgress(cp.isShowProgress());
	}
	
	/**
	 * Package-private wrappers that build a ConnectProgress for AsyncTask's publishProgress; they
	 * can be called from the background thread.
	 */
	void publishProgress(int textResourceId) {
		publishProgress(new ConnectProgress(textResourceId));
	}	
	
	void publishProgress(int textResourceId, boolean showProgress, String... textResourceParams) {
		publishProgress(new ConnectProgress(textResourceId, showProgress, textResourceParams));
	}	
	
	/**
	 * Runs on the UI thread with the status returned by doInBackground.
	 */
	protected void onPostExecute(ConnectStatus result) {
		activity.postConnectTaskExecute(result);
	}
	
	public ConnectStatus setupCommunication() throws EcuConnectionException {
		// Each transport method returns at once when its flag is already set. An
		// EcuConnectionException closes every transport before it is rethrown. The
		// IllegalArgumentException for an unknown type is not caught here.
		publishProgress(R.string.msg_connecting, true);
		
		try {
			switch (connType) {
			case USB:
				return connectUsbSerialPort();
			case BT:
				return connectBtSerialPort();
			case BLE:
				return connectBleSerialPort();				
			case NET:
				return connectNetSerialPort();
			default:
				throw new IllegalArgumentException("Unsupported connection type: " + connType);
			}
		} catch (EcuConnectionException e) {
			closeCommunication();
			throw e;
		}
	}

	// ENET ------------------------------------------------------------------------------------
	
	private ConnectStatus connectNetSerialPort() throws EcuConnectionException {
		
		// Returns without reopening the socket or touching is/os.
		if(netConnected) {
			publishProgress(R.string.msg_adapter_connected);
			return ConnectStatus.NET_CONNECTED;
		}
		
		// ENET ignores the configured address: the gateway is searched for through the broadcast
		// address on port 6811, and a null result means no gateway answered.
		if(adapterType == AdapterType.ENET) {
			try {
				netAdapterIp = new EnetGatewayFinder("169.254.255.255", 6811).findGatewayAddress();
				netAdapterPort = 6801;
				if(netAdapterIp==null) {
					throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
				}
			} catch (UnknownHostException e) {
				throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
			}
		}
		
		try {
			netSocket = new Socket();
			// The connect waits at most 2000 ms. Any failure while connecting or getting the
			// streams clears the flag and maps to CONNECTION_FAILURE.
			netSocket.connect(new InetSocketAddress(netAdapterIp, netAdapterPort), 2000);
			is = netSocket.getInputStream();
			os = netSocket.getOutputStream();
			netConnected = true;
		} catch(Exception e) {
			netConnected = false;
			log.error("Cannot connect adapter over WiFi", e);
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}
		
		return ConnectStatus.NET_CONNECTED;
	}

	private ConnectStatus connectAdapter() throws EcuConnectionException {
		// The previous adapter is closed and removed from AppContext first, so AppContext never
		// keeps an old adapter bound to stale streams.
		closeAdapter();
		
		if(!usbConnected && !btConnected && !bleConnected && !netConnected) {
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}

		CarAdapter adapter;
		try {
			// The adapter is built over is/os with the current type, protocol and properties; any
			// factory exception becomes CONNECTION_FAILURE after a message is shown.
			adapter = CarAdapterFactory.getInstance(adapterType, protocolType, adapterProperties, is, os);
			setLogger(adapter);
			appCtx().setCarAdapter(adapter);
		} catch (Exception e) {
			log.error("Cannot instantiate adapter class: " + adapterType, e);
			publishProgress(new ConnectProgress(R.string.msg_cannot_open_adapter_file));
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}
		
		return ConnectStatus.CONNECTION_CONTINUE;
	}

	private ConnectStatus connectMotorEcu(boolean fastReconnect) throws EcuConnectionException {
		AppConfig cfg = AppConfig.getInstance(activity);
		// The engine comes from config. A null engine returns CAR_NOT_SELECTED instead of
		// throwing, so the transport stays open. AUTODETECT means identifying the ECU; any other
		// engine supplies its ECU class directly.
		CarEngine carEngine = CarEngine.ofNullable(cfg.getString(ConfigKey.CAR_ENGINE));
		
		if(carEngine == null) {
			return ConnectStatus.CAR_NOT_SELECTED;
		} 
		else if(fastReconnect && appCtx().isAdapterConnected() && appCtx().getMotor()!=null) {  
			appCtx().getAdapter().setInitialized();
			appCtx().getMotor().setAdapter(appCtx().getAdapter());
		} else {	
			try {
				Ecu motor = connectEcu(EcuType.MOTOR, carEngine == CarEngine.AUTODETECT, carEngine.getEngineClass());
				appCtx().setMotor((MotorEcu) motor);
				appCtx().setConnectedTime(System.currentTimeMillis());
				appCtx().setNetAdapterIp(netAdapterIp);
				appCtx().setNetAdapterPort(netAdapterPort);
			} catch (EcuConnectionException e) {
				// The motor and connect time are cleared on failure, so AppContext keeps no motor
				// from an earlier connect.
				appCtx().setMotor(null);
				appCtx().setConnectedTime(null);
				appCtx().setConnectedTime(null);
				throw e;
			}
		}
		
		return ConnectStatus.CONNECTION_SUCCESS;
	}
	
	private ConnectStatus connectSelectedEcu() throws EcuConnectionException {
		// The module chosen elsewhere is read from AppContext. The adapter timeout for that module
		// type is set before identification, and detection is always used because no class is
		// passed.
		EcuType ecuType = appCtx().getSelectedModule();

		try {
			appCtx().getAdapter().setTimeout(EcuTimeouts.getAdapterTimeout(ecuType));
			Ecu ecu = connectEcu(ecuType, true, null);
			appCtx().setSelectedModuleEcu(ecu);
			
			// The motor is stored in both places so that motor-based code sees the newly connected
			// ECU.
			if(ecuType == EcuType.MOTOR) {
				appCtx().setMotor((MotorEcu) ecu);
			}
		} catch (EcuConnectionException e) {
			appCtx().setSelectedModuleEcu(null);
			throw e;
		}	
		
		return ConnectStatus.CONNECTION_SUCCESS;
	}

	private Ecu connectEcu(EcuType ecuType, boolean detect, Class<? extends Ecu> ecuClass) throws EcuConnectionException {
		// Both guards give CONNECTION_FAILURE before any traffic: no transport flag is set, or no
		// adapter is stored in AppContext.
		if(!usbConnected && !btConnected && !bleConnected && !netConnected) {
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}

		
		CarAdapter adapter = appCtx().getAdapter();
		if(adapter == null) {
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}

		
		EcuIdentJobResult identJobResult;
		// Without detection an explicit ECU class is required, and a null class fails at once.
		if(!detect) {
			if(ecuClass != null) {
				identJobResult = EcuIdentJobResult.of(ecuClass);
				log.info("Selected ecu:" + ecuClass);
			} else {
				throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
			}
		} else {
			log.info("Detecting ecu");
			publishProgress(new ConnectProgress(R.string.msg_detecting_ecu, true));
			try {
				// A temporary ECU instance of the requested type runs the identification job. An
				// unsuccessful result or any exception ends in
				// CONNECTION_FAILURE_ECU_DETECTION_ERROR.
				identJobResult = ecuType.createEcuInstance(adapter).ident();
				if(!identJobResult.isSuccess()) {
					publishProgress(R.string.msg_cannot_detect_ecu, false);
					log.info("Cannot identify ECU");
					throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE_ECU_DETECTION_ERROR);
				} else {
					publishProgress(new ConnectProgress(R.string.msg_detecting_ecu, false));
				}
			} catch (Exception e) {
				publishProgress(R.string.msg_cannot_detect_ecu, false);
				log.error("Cannot identify ECU", e);
				throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE_ECU_DETECTION_ERROR);
			}
		}
		
		log.info("Connecting ecu: " + ecuType + ", " + identJobResult.getEcuClass());
		
		Ecu ecu;
		try {
			// A failure to build the identified class gives CONNECTION_FAILURE_ECU_ERROR, which
			// tells it apart from an init failure (CONNECTION_FAILURE).
			ecu = new EcuFactory().createEcuInstance(identJobResult, adapter);
		} catch (Exception e) {
			publishProgress(R.string.msg_cannot_open_ecu_file);
			log.error("Cannot instantiate ECU class: " + identJobResult.getEcuClass().getCanonicalName(), e);
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE_ECU_ERROR);
		}
		
		initEcu(ecu);
		
		return ecu;
	}
	
	private void setLogger(CarAdapter adapter) { 
		// A logger failure is only logged; the adapter is still used without a comm logger.
		AppConfig cfg = AppConfig.getInstance(activity);
		try {
			adapter.setCommLogger(new CommConsoleLogger(Log4jHelper.getLogger("COMM")));
		} catch (Exception e) {
			log.error("Cannot set comm logger", e);
		}
	}
	
	private void initEcu(Ecu ecu) throws EcuConnectionException {
		// The ECU name goes into the progress messages. An unsuccessful init result or an
		// IOException gives CONNECTION_FAILURE; other runtime exceptions pass through.
		String ecuName = ecu.getName();
		publishProgress(R.string.msg_connecting_ecu_param, true, ecuName);
		try {
			if(!ecu.init().isSuccess()) {
				log.warn("Cannot initialize ECU");
				publishProgress(R.string.msg_connection_failure, false);
				throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
			} else {
				publishProgress(R.string.msg_connected_ecu_param, false, ecuName);
			}
		} catch (IOException e) {
			log.error("Cannot initialize ECU", e);
			publishProgress(R.string.msg_cannot_connect_ecu_param, false, ecuName);
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}
	}
	
	// BLE -------------------------------------------------------------------------------------

	private ConnectStatus connectBleSerialPort() throws EcuConnectionException {
		if (bleConnected) {
			publishProgress(R.string.msg_adapter_connected);
			// BLE reports the same BT_CONNECTED status as classic Bluetooth.
			return ConnectStatus.BT_CONNECTED;
		}

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			publishProgress(R.string.msg_bt_not_present);
			log.warn("No bluetooth radio");
			throw new EcuConnectionException(ConnectStatus.BT_NO_RADIO);
		}
		// Uses the same reconnect delay, permission, radio and configured MAC checks as classic
		// Bluetooth.
		BluetoothDevice btDevice = getSelectedBtDevice(btAdapter);

		publishProgress(new ConnectProgress(R.string.msg_bt_dev_connecting, btDevice.getName()));
		
		ble = new BleUart();
		if(ble.initialize()) {
			if(ble.connect(activity, btDevice)) {
				is = ble.getInputStream();
				os = ble.getOutputStream();
				bleConnected = true;
				return ConnectStatus.BT_CONNECTED;
			} else {
				bleConnected = false;
			}
		}

		// Reached when initialize or connect fails. Nothing is thrown, so setupCommunication
		// closes nothing. connectAdapter then fails its transport check unless another flag is
		// set.
		return ConnectStatus.DISCONNECTED;
	}
	

	// BT --------------------------------------------------------------------------------------

	private ConnectStatus connectBtSerialPort() throws EcuConnectionException {
		if (btConnected) {
			publishProgress(R.string.msg_adapter_connected);
			return ConnectStatus.BT_CONNECTED;
		}

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			publishProgress(R.string.msg_bt_not_present);
			log.warn("No bluetooth radio");
			throw new EcuConnectionException(ConnectStatus.BT_NO_RADIO);
		}
		BluetoothDevice btDevice = getSelectedBtDevice(btAdapter);

		publishProgress(new ConnectProgress(R.string.msg_bt_dev_connecting, btDevice.getName()));
		
		// A static socket still connected from an earlier task is reused instead of being opened
		// again.
		if(btSocket != null && btSocket.isConnected()) {
			log.info("Bluetooth socket already connected");
		} else {
			log.info("Connecting bluetooth socket");
			btSocket = connectBtSocket(btAdapter, btDevice);
		}
		// connectBtSocket returns null when both the normal and the fallback socket fail.
		if(btSocket == null || !btSocket.isConnected()) {
			log.info("Bluetooth socket not connected");
			log.warn("Bluetooth connection failure");
			throw new EcuConnectionException(ConnectStatus.BT_SOCKET_CONNECTION_FAILURE); 
		}
		
		return openConnectedBtDevice(btSocket);
	}

	private BluetoothDevice getSelectedBtDevice(BluetoothAdapter btAdapter) throws EcuConnectionException {
		
		// The first loop runs timeout/sleep = 41 rounds of 100 ms at most. For example, with a
		// close 1000 ms ago it sleeps about 31 times, until 4100 ms have passed, then breaks.
		long timeout = 4100;
		long sleep = 100;
		
		// wait until enough time has passed since the last socket close
		for (int i=0; i < timeout / sleep; i++) {
			long since = System.currentTimeMillis() - btSocketCloseTime;
			if(since < BT_SOCKET_RECONNECT_DELAY) {
				sleep(sleep);
			} else {
				log.debug("Time elapsed since BT disconnect: " + since + "ms");
				break;
			}
		}
		
		if(!AppPermissionsHelper.isBluetoothConnectGranted(activity)) {
			log.warn("No bluetooth permissions");
			throw new EcuConnectionException(ConnectStatus.BT_NO_PERM);
		}
		
		// Waits up to 6 × 500 ms for the radio to report enabled.
		for (int i=0; i < 6; i++) {
			if(btAdapter.isEnabled()) break;
			sleep(500);
		}
		
		// The first time the radio is still off, the caller gets BT_REQUEST_ENABLE. The next time
		// it is still off, the caller gets BT_OFF and the flag is reset, so the cycle can repeat.
		if (!btAdapter.isEnabled() && !btRequested) {
			log.info("Requesting bluetooth radio");
			btRequested = true;
			throw new EcuConnectionException(ConnectStatus.BT_REQUEST_ENABLE);
		}
		
		if (!btAdapter.isEnabled()) {
			log.warn("Bluetooth turned off");
			btRequested = false;
			publishProgress(R.string.msg_bt_off);
			throw new EcuConnectionException(ConnectStatus.BT_OFF);
		}
		
		String btAdapterMac = AppConfig.getInstance(activity).getString(ConfigKey.BT_ADAPTER_MAC);
		if(btAdapterMac == null || btAdapterMac.isEmpty()) {
			log.warn("Not bluetooth device selected");
			publishProgress(R.string.msg_bt_dev_not_found);
			throw new EcuConnectionException(ConnectStatus.BT_NO_DEVICE);
		}
		
		try {
			// BluetoothAdapter.getRemoteDevice throws on a malformed MAC, which is mapped to
			// BT_NO_DEVICE.
			return btAdapter.getRemoteDevice(btAdapterMac);
		} catch (Exception e) {
			log.error("Cannot get remote device", e);
			publishProgress(R.string.msg_bt_dev_not_found);
			throw new EcuConnectionException(ConnectStatus.BT_NO_DEVICE);
		}		
	}

	private void sleep(long millis) {
		try {
			// An interrupt is only logged and the wait ends early; callers go on as if the full
			// time had passed.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			log.error(e);
		}
	}

	private BluetoothSocket connectBtSocket(BluetoothAdapter btAdapter, BluetoothDevice btDevice) {
		// A new connector is built for each attempt; it keeps its own socket field apart from the
		// static one.
		return new BTSocketConnector(btAdapter, btDevice).connect();
	}
	
	
	private ConnectStatus openConnectedBtDevice(BluetoothSocket btSocket) throws EcuConnectionException {
		log.info("Opening bluetooth device");
		try {
			// A short pause comes before the streams are taken. The socket is stored and
			// btConnected is raised only after both streams are obtained.
			Thread.sleep(100);
			is = btSocket.getInputStream();
			os = btSocket.getOutputStream();
			ConnectTask.btSocket = btSocket;
			btConnected = true;
			log.info("Bluetooth device connected");
		} catch (IOException | InterruptedException e) {
			log.error("Cannot open bluetooth device", e);
			publishProgress(R.string.msg_adapter_cannot_connect);
			is = null;
			os = null;
			closeBtPort();
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}
		
		publishProgress(R.string.msg_adapter_connected);
		return ConnectStatus.BT_CONNECTED;
	}


	public void setCancelled(boolean userCancelled) {
		// Called from the UI thread; only the check after connectAdapter in CONNECT_CAR reads the
		// value.
		this.userCancelled = userCancelled;
	}

	// USB -------------------------------------------------------------------------------------

	private ConnectStatus connectUsbSerialPort() throws EcuConnectionException {
		if(usbConnected) {
			publishProgress(R.string.msg_adapter_connected);
			return ConnectStatus.USB_CONNECTED;
		}
		
		// Tries the attached devices in map order and returns at the first one whose serial port
		// opens; if none opens, the result is CONNECTION_FAILURE.
		UsbManager usbMgr = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devices = usbMgr.getDeviceList();
		if (devices.isEmpty()) {
			publishProgress(R.string.msg_adapter_not_connected);
			throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
		}
		publishProgress(R.string.msg_found_nr_devices);
		
		for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
			UsbDevice device = entry.getValue();
			int deviceVID = device.getVendorId();
			int devicePID = device.getProductId();
			
			// Devices with vendor ID 0x1D6B and product ID 0x0001, 0x0002 or 0x0003 are skipped;
			// every other device is tried.
			if( !(deviceVID == 0x1D6B 
					&& (devicePID == 0x0001 || devicePID == 0x0002 || devicePID == 0x0003)) 
					) { 
				publishProgress(new ConnectProgress(R.string.msg_connecting_to, device.getDeviceName()));
				UsbDeviceConnection connection ;

				if (!usbMgr.hasPermission(device)) {
					final String USB_PERMISSION_ACTION = "pl.pw.btool.config.USB_PERMISSION";
					
					int flags;
					// From Android S on, a PendingIntent must declare its mutability, so
					// FLAG_IMMUTABLE is used there and FLAG_ONE_SHOT before.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						flags = PendingIntent.FLAG_IMMUTABLE;
					} else {
						flags = PendingIntent.FLAG_ONE_SHOT;
					}
					
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(USB_PERMISSION_ACTION), flags);
					usbMgr.requestPermission(device, mPermissionIntent);
					// wait up to 10 seconds for the user to grant the permission
					for(int i=0; i<10; ++i) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
						if(usbMgr.hasPermission(device)) {
							break;
						}
					}
				}
				
				// Permission is found by polling hasPermission rather than by receiving the
				// broadcast. The device is opened even if permission never came, and an open
				// failure moves on to the next device.
				try {
					connection = usbMgr.openDevice(device);
				} catch (Exception e) {
					log.error("Error while opening USB connection", e);
					closeUsbConnection();
					continue;
				}
				if (connectUsbSerialPort(device, connection)) {
					return ConnectStatus.USB_CONNECTED;
				}
			}
		}
		throw new EcuConnectionException(ConnectStatus.CONNECTION_FAILURE);
	}

	private boolean connectUsbSerialPort(UsbDevice device, UsbDeviceConnection connection) {
		// The connection is stored first, so closeUsbConnection can release it on every failure
		// path.
		ConnectTask.usbConnection = connection;

		if (device == null || connection == null) {
			closeUsbConnection();
			return usbConnected;
		}
		
    	try {
    		// Exceptions from creating a driver are only logged; a null port after this leads to
    		// the no-driver message.
    		if(UsbDriverType.FTDI == usbDriverType) {
    			log.info("Using FTDI USB driver");
    			usbSerialPort = new FTDISerialDevice(device, connection, -1);
    		} else {
    			log.info("Using automatic USB driver");
    			usbSerialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
    		}
		} catch (Exception e) {
			log.error("Usb connection failed", e);
		}
		
    	if(usbSerialPort == null) {
			closeUsbConnection();
    		publishProgress(R.string.msg_no_serial_port_driver);
    		return usbConnected;
    	}

    	log.info("USB driver: " + usbSerialPort.getClass().getSimpleName());

    	// The port is set up with baud rate and parity from portConfig, 8 data bits, 1 stop bit
    	// and no flow control. Parity is passed as its enum ordinal, so the declaration order of
    	// the parity constants sets the value the driver gets.
    	if (usbSerialPort.syncOpen()) {
			log.info("Connecting USB serial port");

			log.info("Baud-rate: " + portConfig.getBaudrate());
			usbSerialPort.setBaudRate(portConfig.getBaudrate());

			log.info("Data bits: 8");
			usbSerialPort.setDataBits(8);

			log.info("Stop bits: 1");
			usbSerialPort.setStopBits(1);

			log.info("Parity: " + portConfig.getParity());
			usbSerialPort.setParity(portConfig.getParity().ordinal());

			log.info("Flow control: 0");
			usbSerialPort.setFlowControl(0);
			
			publishProgress(R.string.msg_port_opened);
			is = new UsbInputStreamAdapter(usbSerialPort, adapterProperties.getAdapterTimeout());
			os = new UsbOutputStreamAdapter(usbSerialPort, adapterProperties.getAdapterTimeout());
			
			usbConnected = true;
			log.info("USB connected");
			publishProgress(R.string.msg_adapter_connected);
			
		} else {
			log.warn("Cannot open USB serial port");
			closeUsbConnection();
			publishProgress(R.string.msg_cant_open_port);
		}
		
		// True only when the port opened and the streams were created.
		return usbConnected;
	}
	
	
	

	public void closeUsbSerialPort() {
		// Close errors are logged. The port field is nulled even on failure, and the connection is
		// closed afterwards.
		try {
			if (usbSerialPort != null) {
				log.info("Closing USB port");
				usbSerialPort.syncClose();
			}
		} catch (Exception e) {
			log.error("Error while closing serial port", e);
		} finally {
			usbSerialPort = null;
		}
		closeUsbConnection();
	}
	
	private void closeUsbConnection() {
		try {
    		if(usbConnection != null) {
    			log.info("Closing USB connection");
    			usbConnection.close();
    		}
		} catch (Exception e) {
			log.error("Error while closing USB connection", e);
		} finally {
			// The flag and the handle are cleared even when close throws.
			usbConnected = false;
			usbConnection = null;
		}
	}

	private void closeBtPort() {
		// Does nothing unless the flag is set.
		if(!btConnected) return;
		closeBtSocket();
		btConnected = false;
	}
	
	private void closeBlePort() {
		// The flag is cleared before closing, so a failing close does not leave it raised.
		if(!bleConnected) return;
		bleConnected = false;
		if(ble != null) {
			ble.close();
			ble = null;
		}		
	}	
	
	private void closeBtSocket() {
		if(btSocket == null) return;
		try {
			log.info("Bluetooth isConnected:" + btSocket.isConnected());
			log.info("Closing Bluetooth socket(1)");
			btSocket.close();
			// Set only after a close that did not throw; it starts the reconnect delay checked by
			// getSelectedBtDevice.
			btSocketCloseTime = System.currentTimeMillis();
		} catch (Exception e1) {
			log.error("Could not close Bluetooth client socket(2)", e1);
		} finally {
			btSocket = null;
		}
	}
	
	private void closeNetPort() {
		// Does nothing unless the flag is set. The socket reference and the flag are cleared even
		// when close throws.
		if(!netConnected) return;
		try {
			if(netSocket != null && netSocket.isConnected()) {
				log.info("Closing net socket");
				netSocket.close();
			}
		} catch (Exception e) {
			log.error("Could not close net socket", e);
		} finally {
			netSocket = null;
			netConnected = false;
		}
	}
	
	private void closeAdapter() {
		try {
			// The adapter is closed only when AppContext reports it connected, and its reference
			// is always cleared afterwards.
			if (appCtx().isAdapterConnected()) {
				publishProgress(R.string.msg_closing_interface);
				appCtx().getAdapter().close();
			}
		} catch (IOException e) {
			publishProgress(R.string.msg_closing_interface_error);
		}
		appCtx().setCarAdapter(null);
	}
	
	
	public void closeCommunication() {
		// Closes the adapter first, then each transport and the streams, each in its own try so
		// one failure does not stop the rest. Every step checks its own flag or null, so the
		// method also works when nothing is open. is/os are closed but not nulled, and the call
		// ends with a 100 ms pause.
		publishProgress(R.string.msg_disconnecting);
		
		try {
			closeAdapter();
		} catch (Exception e) {
			log.error("Error while closing car adapter", e);
		}
		try {
			closeUsbSerialPort();
		} catch (Exception e) {
			log.error("Error while closing USB port", e);
		}
		try {			
			closeBtPort();
		} catch (Exception e) {
			log.error("Error while closing Bluetooth port", e);
		}
		
		try {			
			closeBlePort();
		} catch (Exception e) {
			log.error("Error while closing Bluetooth port", e);
		}
		
		try {
			closeNetPort();
		} catch (Exception e) {
			log.error("Error while closing WiFi port", e);
		}
		
		closeSilently(is, e -> log.error("Error while closing input stream"));
		closeSilently(os, e -> log.error("Error while closing output stream"));
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) { }
	}

	private void closeSilently(Closeable  c, Consumer<Exception> errCallback) {
		// Null is skipped; a close failure goes to the callback instead of being thrown.
		if(c!=null) {
			try {
				c.close();
			} catch (Exception e) {
				errCallback.accept(e);
			}
		}
	}
	
	
	private AppContext appCtx() {
		// Every step reads and writes the shared AppContext singleton.
		return AppContext.getInstance();
	}
	
	private class BTSocketConnector {
		/**
		 * Service UUID for the first socket attempt. The connector cancels discovery, creates an
		 * insecure RFCOMM socket for the device and connects; on failure it tries the reflective
		 * fallback, and returns null when both fail.
		 */
		private final UUID SSP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		
		private final BluetoothAdapter btAdapter;
		private final BluetoothDevice btDevice;
		private BluetoothSocket btSocket;
		
		public BTSocketConnector(BluetoothAdapter btAdapter, BluetoothDevice btDevice) {
			this.btAdapter = btAdapter;
			this.btDevice = btDevice;
		}
		
		public BluetoothSocket connect() {
			cancelDiscovery();
			closeBtSocket();
			
			try {
					btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(SSP_UUID);
			} catch (IOException e) {
					log.error("Cannot create bluetooth socket", e);
					return null;
			}	
				
			try {
				log.info("BTSocketConnector: Connecting Bluetooth socket");
				btSocket.connect();
				log.info("Bluetooth socket connected");
			} catch (IOException e) {
				log.error("Could not connect Bluetooth socket", e);
				try {
					log.info("BTSocketConnector: Connecting fallback Bluetooth socket");
					// The fallback is built from the failed socket's device before that socket is
					// closed and replaced.
					BluetoothSocket fallbackSocket = createFallbackSocket(btSocket);
					closeBtSocket();
					btSocket = fallbackSocket;
					btSocket.connect();
					log.info("Bluetooth fallback socket connected");
				} catch (Exception e1) {
					log.error("Could not connect Bluetooth fallback socket", e1);
					closeBtSocket();
					return null;
				}
			}
			
			return btSocket; 
		}
		
		// RFCOMM socket on channel 1 created via reflection
		private BluetoothSocket createFallbackSocket(BluetoothSocket btSocket) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
			// Reflection failures are thrown to connect(), whose catch closes the socket and
			// returns null.
			Method insecure = btSocket.getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[] { int.class });
			return (BluetoothSocket) insecure.invoke(btSocket.getRemoteDevice(), 1);
		}

		private void closeBtSocket() {
			if(btSocket == null) return;
			try {
				btSocket.close();
				// Updates the shared close time as well, so the reconnect delay also follows
				// failed attempts.
				btSocketCloseTime = System.currentTimeMillis();
				log.info("Closing Bluetooth socket(2)");
			} catch (Exception e) {
				log.error("Could not close Bluetooth client socket(2)", e);
			} finally {
				btSocket = null;
			}
		}

		private void cancelDiscovery() {
			try {
				btAdapter.cancelDiscovery();
			} catch (Exception e) {
				log.error("Failed to cancel service discovery", e);
			}
		}
	}	
	
	/**
	 * Fields not set by a constructor stay at their defaults, so the one-argument form has null
	 * params and hides the progress indicator.
	 */
	public class ConnectProgress {
		private int textResourceId;
		private String[] textResourceParams;
		private boolean showProgress;
		
		public ConnectProgress(int textResourceId) {
			this.textResourceId = textResourceId;
		}

		public ConnectProgress(int textResourceId, String... textResourceParams) {
			this.textResourceId = textResourceId;
			this.textResourceParams = textResourceParams;
		}
		
		public ConnectProgress(int textResourceId, boolean showProgress) {
			this.textResourceId = textResourceId;
			this.showProgress = showProgress;
		}
		
		public ConnectProgress(int textResourceId, boolean showProgress, String... textResourceParams) {
			this.textResourceId = textResourceId;
			this.showProgress = showProgress;
			this.textResourceParams = textResourceParams;
		}

		public int getTextResourceId() {
			return textResourceId;
		}

		public String[] getTextResourceParams() {
			return textResourceParams;
		}
		
		public boolean isShowProgress() {
			return showProgress;
		}
	}
	
	
	/**
	 * success marks results that count as a working state, including the per-transport statuses,
	 * CONNECTION_CONTINUE and DISCONNECTED.
	 */
	public enum ConnectStatus {
		DISCONNECTED(true),
		BT_REQUEST_ENABLE(false),
		BT_NO_DEVICE(false),
		BT_NO_RADIO(false),
		BT_OFF(false),
		BT_NO_PERM(false),
		BT_SOCKET_CONNECTION_FAILURE(false),
		BT_CONNECTED(true),
		NET_CONNECTED(true),
		USB_CONNECTED(true),
		CAR_NOT_SELECTED(false),
		CONNECTION_SUCCESS(true),
		CONNECTION_FAILURE(false),
		CONNECTION_FAILURE_ECU_ERROR(false),
		CONNECTION_FAILURE_ECU_DETECTION_ERROR(false),
		CONNECTION_CONTINUE(true);
		
		private boolean success;

		private ConnectStatus(boolean success) {
			this.success = success;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		public static ConnectStatus ofNullable(String s) {
			// Matches the constant name exactly and is case-sensitive; a null or unknown string
			// returns null.
			for (ConnectStatus e : ConnectStatus.values()) {
				if(e.name().equals(s)) {
					return e;
				}
			}
			return null;
		}
	}
	
}
