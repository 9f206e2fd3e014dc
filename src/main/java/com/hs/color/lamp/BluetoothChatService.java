/*
 * Keeps one RFCOMM link on the serial-port UUID, using three worker threads. AcceptThread waits
 * for incoming sockets, ConnectThread dials out, and ConnectedThread reads until the socket fails.
 * Every change to the thread fields and mState happens while holding the service's monitor. Worker
 * threads that have been replaced or cancelled are told apart by identity, so their closing errors
 * raise no report.
 */
package com.hs.color.lamp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenmedor.cardview.SPPOTAFragment;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The SPP link to one device over RFCOMM. States: 0 none, 1 listening, 2 connecting, 3 connected.
 * It reports to its handler with SPPOTAFragment's message numbers: state changes (arg1 = new
 * state), bytes read (arg1 = count, obj = a fresh array), bytes written, the device name, and a
 * failed or lost link (a text under SPPOTAFragment.TOAST).
 */
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";
	/**
	 * The well-known Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private int mState = 0;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(SPPOTAFragment.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any link and listens for an incoming one. */
	public synchronized void start() {
		cancelLinks();
		// A listener that is already running is kept, not restarted.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(1);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// The accept thread is left running, so an incoming socket can still win while the state
		// is 2.
		cancelLinks();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(2);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Runs on the accept or connect thread, which holds the monitor. Any other dial or link is
		// closed and listening stops, so only one link exists at a time.
		cancelLinks();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The device name is sent before the state change to 3.
		mHandler.obtainMessage(SPPOTAFragment.MESSAGE_DEVICE_NAME, device.getName()).sendToTarget();
		setState(3);
	}

	public synchronized void stop() {
		cancelLinks();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(0);
	}

	/** Sends the bytes when connected; otherwise does nothing. */
	public void write(byte[] out) {
		ConnectedThread link;
		synchronized (this) {
			if (mState != 3) {
				return;
			}
			// The thread is copied out under the lock and written to outside it, so a slow write
			// does not block state changes. If the link closes in between, the write fails and is
			// only logged.
			link = mConnectedThread;
		}
		link.write(out);
	}

	private void cancelLinks() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** A failed or lost link, unless the thread that saw it was already replaced or stopped. */
	private synchronized void linkDown(Thread thread, String text) {
		// Example: connect to B while linked to A. cancelLinks closes A's socket and A's read then
		// fails, but A is no longer mConnectedThread, so no toast appears.
		if (thread != mConnectThread && thread != mConnectedThread) {
			return;
		}
		mConnectThread = null;
		mConnectedThread = null;
		Message msg = mHandler.obtainMessage(SPPOTAFragment.MESSAGE_TOAST_CONN_LOST);
		Bundle bundle = new Bundle();
		bundle.putString(SPPOTAFragment.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// Ends in state 0; listening is not resumed.
		setState(0);
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		public void run() {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
				while (true) {
					// Blocks until a socket arrives; cancel closes the server socket, which ends
					// the loop through the IOException.
					BluetoothSocket socket = mServerSocket.accept();
					synchronized (BluetoothChatService.this) {
						// Sockets are taken only while listening or dialing; any other arrival is
						// closed.
						if (mState == 1 || mState == 2) {
							connected(socket, socket.getRemoteDevice());
							return;
						}
						close(socket);
					}
				}
			} catch (IOException e) {
				Log.i(TAG, "listening ended: " + e.getMessage());
			}
		}

		void cancel() {
			close(mServerSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			mSecure = secure;
		}

		public void run() {
			mAdapter.cancelDiscovery();
			try {
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
			} catch (IOException e) {
				// mSocket is null if creating the socket failed; close skips null.
				close(mSocket);
				linkDown(this, "Unable to connect device");
				return;
			}
			synchronized (BluetoothChatService.this) {
				// If connect or stop replaced or cleared this thread during the dial, the new
				// socket is closed instead of being kept.
				if (mConnectThread != this) {
					close(mSocket);
					return;
				}
				// Cleared before connected runs, so its cancelLinks does not close the socket it
				// is about to use.
				mConnectThread = null;
				connected(mSocket, mDevice);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mInput;
		private OutputStream mOutput;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mInput = socket.getInputStream();
				mOutput = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "no socket streams", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int bytes = mInput.read(buffer);
					// A return of -1 (end of stream) is reported as a lost link.
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					// The bytes are copied because buffer is overwritten by the next read.
					mHandler.obtainMessage(SPPOTAFragment.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				linkDown(this, "Device connection was lost");
			}
		}

		void write(byte[] buffer) {
			try {
				mOutput.write(buffer);
				mOutput.flush();
				// The caller's own array goes out as obj, not a copy.
				mHandler.obtainMessage(SPPOTAFragment.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}
}
