/*
 * Carries a serial byte stream over Bluetooth LE GATT: outgoing bytes are written to one
 * characteristic, and incoming notifications on another are queued for reading. initialize gets
 * the adapter. connect blocks until the GATT callbacks report a connection and the UART service's
 * characteristics, and the stream adapters then go through send and receiveBuffer. The caller's
 * thread and the callback thread share rx, tx, the connected flag, the queue and a one-permit
 * semaphore that allows one GATT write at a time. close tears this down and leaves a single free
 * permit.
 */
package pl.pw.btool.interf;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleUart {
  private static final String TAG = "BleUart";
  public static UUID UART_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
  public static UUID RX_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
  public static UUID TX_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
  /**
   * Descriptor written on rx to turn its notifications on in onServicesDiscovered and off in
   * close.
   */
  public static UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


  private BluetoothGatt bluetoothGatt;
  private BluetoothGattCharacteristic rx, tx;

  private BluetoothAdapter bluetoothAdapter;

  /**
   * Holds one entry per notification payload; a partial read pushes the leftover bytes back to the
   * front.
   */
  private final LinkedBlockingDeque<byte[]> receiveBuffer = new LinkedBlockingDeque<>();

  private boolean gattConnected;

  /**
   * GATT runs one operation at a time: a write takes this turn and its callback gives it back.
   */
  private final Semaphore gattTurn = new Semaphore(1);

  public boolean initialize() {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
      return false;
    }
    return true;
  }

  public void close() {
    Log.d(TAG, "Closing bluetoothGatt");
    if (bluetoothGatt != null) {
      if (rx != null) {
        try {
          bluetoothGatt.setCharacteristicNotification(rx, false);
          BluetoothGattDescriptor childDescriptor = rx.getDescriptor(BleUart.CLIENT_UUID);
          if (childDescriptor != null) {
            childDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(childDescriptor);
          }
        } catch (Exception ignored) {
          Log.w(TAG, "Error disabling notifications", ignored);
        }
      }
      try {
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
      } catch (Exception ignored) {
        Log.w(TAG, "Error while closing GATT", ignored);
      } finally {
        rx = null;
        tx = null;
        bluetoothGatt = null;
        gattConnected = false;
        receiveBuffer.clear();
        // Draining and then releasing leaves exactly one permit, whatever writes were still
        // pending, so the next connection starts with a free turn.
        gattTurn.drainPermits();
        gattTurn.release();
      }
    }
  }

  public boolean connect(Context context, String address) {
    Log.d(TAG, "Connecting bluetoothGatt");
    if (bluetoothAdapter == null || address == null) {
      Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }
    try {
      // getRemoteDevice throws IllegalArgumentException for a malformed address, which is reported
      // as false.
      return connect(context, bluetoothAdapter.getRemoteDevice(address));
    } catch (IllegalArgumentException exception) {
      Log.w(TAG, "Device not found with provided address.");
      return false;
    }
  }

  @SuppressLint("MissingPermission")
  public boolean connect(Context context, BluetoothDevice device) {
    Log.d(TAG, "Connecting bluetoothGatt");

    if (bluetoothAdapter == null || device == null) {
      Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }


    try {
          // autoConnect false asks for a direct connection. Progress arrives on
          // bluetoothGattCallback, which may run on another thread.
          bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
          long startTime = System.currentTimeMillis();
          // wait until connected and the UART characteristics are discovered, at most 3 s
          synchronized (this) {
            while ((bluetoothGatt == null || !gattConnected || rx== null || tx == null) && System.currentTimeMillis() - startTime < 3000L) {
              try {
                // The 200 ms wait is cut short by notifyAll in onServicesDiscovered, and the loop
                // then re-checks, so a failed discovery still waits out the 3 s.
                wait(200);
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
              }
            }
          }
      // The result depends only on both characteristics being found, not on the connected flag.
      if( tx == null) return false;
      if( rx == null) return false;
    } catch (IllegalArgumentException exception) {
      Log.w(TAG, "Cannot connect selected device");
      return false;
    }
    return true;
  }

  @SuppressLint("MissingPermission")
  private void send(byte[] data) {
    if (tx == null || data == null || data.length == 0) {
      return;
    }
    // The logged text decodes the bytes with the platform default charset.
    Log.w(TAG, "BLE >> " + new String(data));
    // Waits for the previous write; a turn not given back within 1 s is taken over.
    boolean turn = false;
    try {
      turn = gattTurn.tryAcquire(1000, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    tx.setValue(data);
    // A refused write produces no write callback, so the turn is given back here, but only if it
    // was taken.
    if (!bluetoothGatt.writeCharacteristic(tx) && turn) {
      gattTurn.release();
    }
  }

  @SuppressLint("MissingPermission")
  public void send(String data) {
    if (data != null && !data.isEmpty()) {
      // Strings go out as UTF-8 bytes in a single write.
      send(data.getBytes(Charset.forName("UTF-8")));
    }
  }

  private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      Log.i(TAG, "onConnectionStateChange");
      if( newState == BluetoothProfile.STATE_CONNECTED ) {
        gattConnected = true;
        // Discovery finishes in onServicesDiscovered. A disconnect only clears the flag and keeps
        // rx and tx.
        bluetoothGatt.discoverServices();
      } else if( newState == BluetoothProfile.STATE_DISCONNECTED){
        gattConnected = false;
      }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      Log.i(TAG, "onServicesDiscovered");
      if (status == BluetoothGatt.GATT_SUCCESS) {
        Log.i(TAG, "onServicesDiscovered received: GATT_SUCCESS");
        // Without the UART service rx and tx stay null, and connect gives up after its wait.
        BluetoothGattService uart = gatt.getService(UART_UUID);
        tx = uart == null ? null : uart.getCharacteristic(TX_UUID);
        rx = uart == null ? null : uart.getCharacteristic(RX_UUID);
        BluetoothGattDescriptor childDescriptor = rx == null ? null : rx.getDescriptor(BleUart.CLIENT_UUID);
        if (childDescriptor != null) {
          gatt.setCharacteristicNotification(rx, true);
          childDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          // The descriptor write takes the turn too, so a first send waits for it.
          boolean turn = gattTurn.tryAcquire();
          if (!gatt.writeDescriptor(childDescriptor) && turn) {
            gattTurn.release();
          }
        }
      } else {
        Log.w(TAG, "onServicesDiscovered received status code: " + status);
      }
      // Wakes connect on every outcome, including a failed discovery and a missing service.
      synchronized (BleUart.this) {
        BleUart.this.notifyAll();
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      super.onCharacteristicChanged(gatt, characteristic);
      Log.d(TAG, "onCharacteristicChanged");
      // Compared by identity with the discovered rx, and each payload is queued as its own array.
      if( characteristic == BleUart.this.rx) {
        final byte[] value = BleUart.this.rx.getValue();
        receiveBuffer.add(value);
        Log.i(TAG, "BLE << " + new String(value));
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // Both write callbacks give the turn back whatever the status.
      gattTurn.release();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      gattTurn.release();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicRead(gatt, characteristic, status);
      Log.d(TAG, "onCharacteristicRead");
    }
  };

  public InputStream getInputStream() {
    return new InputStream(){

      @Override
      public int read() throws IOException {
        throw new UnsupportedOperationException("read() not supported");
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        // Only offset 0 is accepted, so data always lands at the start of b.
        if( off > 0 ){
          throw new IllegalArgumentException("offset not supported");
        }

        // poll does not wait, so an empty queue returns 0 rather than -1 and callers must retry.
        // Example: a 20-byte notification read with len 8 returns 8 and queues the other 12 bytes
        // first.
        byte[] temp = receiveBuffer.poll();

        if( temp != null && temp.length > 0 ) {
          int r = Math.min(temp.length, len );
          System.arraycopy(temp, 0, b, 0, r);
          // keep the bytes that did not fit for the next read
          if( temp.length > len ){
            byte[] remaining = new byte[temp.length - len];
            System.arraycopy(temp, len, remaining, 0, remaining.length);
            receiveBuffer.addFirst(remaining);
          }
          return r;
        } else {
          return 0;
        }
      }

      @Override
      public int available() {
        // Counts queued notifications, not bytes: two 20-byte payloads give 2.
        return receiveBuffer.size();
      }
    };
  }

  public OutputStream getOutputStream() {
    return new OutputStream(){
      @Override
      public void write(int b) throws IOException {
        // Each single byte goes out as its own GATT write. write(byte[], int, int) is inherited
        // from OutputStream and calls this once per byte.
        send(new byte[]{(byte )b});
      }

      @Override
      public void write(byte[] bytes) throws IOException {
        send(bytes);
      }
    };
  }

}
