package com.dalrivia.mcarex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

// The RFCOMM link to the car: connects in a thread of its own, starts BluetoothController's send
// loop once connected and writes its frames. It tells the controller through its handler.
public class BluetoothService {

	private static final String TAG = "BluetoothService";

	// Serial port profile, which the car's module speaks
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0; // not started
	public static final int STATE_READY = 1; // started, not connected
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket = null;
	private OutputStream mOutStream = null;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	// Closes any connection or attempt. The car never calls the phone, so nothing listens.
	public synchronized void start() {
		close();
		mState = STATE_READY;
	}

	public synchronized void stop() {
		close();
		mState = STATE_NONE;
	}

	public synchronized void connect(final BluetoothDevice device, boolean secure) {
		close();
		mState = STATE_CONNECTING;
		try {
			mSocket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			failed(null, "기기에 연결할 수 없습니다");
			return;
		}
		final BluetoothSocket socket = mSocket;
		new Thread() {
			@Override
			public void run() {
				try {
					socket.connect();
					connected(socket, device);
				} catch (IOException e) {
					failed(socket, "기기에 연결할 수 없습니다");
				}
			}
		}.start();
	}

	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) throws IOException {
		if (socket != mSocket)
			return; // closed meanwhile
		mOutStream = socket.getOutputStream();
		mState = STATE_CONNECTED;
		tell(BluetoothController.MESSAGE_DEVICE_NAME,
				BluetoothController.DEVICE_NAME, device.getName());
		// Start the controller's send loop, on the UI thread as AsyncTask wants
		BluetoothController.conn = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothController.myWork.execute();
			}
		});
	}

	// Sends the bytes while connected; a failed write means the link is lost.
	public void write(byte[] out) {
		BluetoothSocket socket;
		OutputStream stream;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			socket = mSocket;
			stream = mOutStream;
		}
		try {
			stream.write(out);
		} catch (IOException e) {
			failed(socket, "기기와의 연결이 끊어졌습니다");
		}
	}

	// Drops a failed or lost link and tells the user, unless it was closed already.
	private synchronized void failed(BluetoothSocket socket, String text) {
		if (socket != mSocket)
			return;
		close();
		mState = STATE_READY;
		tell(BluetoothController.MESSAGE_TOAST, BluetoothController.TOAST, text);
	}

	private void tell(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of socket failed", e);
			}
		}
		mSocket = null;
		mOutStream = null;
	}
}
