/*
 * Lists nearby Bluetooth devices and links to the one the user taps, then opens the control screen
 * that the subclass passed to the constructor. The scan button clears the list and restarts
 * discovery, and ACTION_FOUND broadcasts add devices to the list. A tap stops discovery and asks a
 * fresh BluetoothChatService for a secure link. That service reports back through mLinkHandler,
 * which opens the control screen once the state reaches 3 (connected) and shows the text of a
 * failed or lost link as a toast. Each onCreateView builds a new link and hands it to
 * setChatService before any scan can run.
 */
package com.fenmedor.cardview;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.hs.ble.LeDeviceListAdapter;
import com.hs.color.lamp.BluetoothChatService;

/**
 * A card's panel that finds a device, links to it over SPP and, once the link is up, opens the
 * card's control screen. Subclasses name the screen and keep the link where that screen reads it.
 */
public abstract class DeviceLinkFragment extends TestFragment {

	private Context context;
	private final Class<? extends Activity> controlActivity;
	private BluetoothAdapter mAdapter;
	private LeDeviceListAdapter mDeviceListAdapter;
	private BluetoothChatService mLink;

	protected DeviceLinkFragment(Class<? extends Activity> controlActivity) {
		this.controlActivity = controlActivity;
	}

	/** Keeps the new link where the control screen reads it. */
	protected abstract void setChatService(BluetoothChatService chatService);

	@Override
	protected int getLayoutId() {
		return R.layout.device_link_frag_layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because the receiver is registered and unregistered on it and the
		// handler starts activities and toasts with it.
		context = getActivity();
		View root = super.onCreateView(inflater, container, savedInstanceState);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// The handler passed here is the only way this panel learns of state changes, so it must
		// exist before the link does.
		mLink = new BluetoothChatService(context, mLinkHandler);
		setChatService(mLink);
		mDeviceListAdapter = new LeDeviceListAdapter((Activity) context);
		ListView list = root.findViewById(R.id.list_device);
		list.setAdapter(mDeviceListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position indexes the adapter's ScanResult list, which holds only
				// devices added by the found receiver.
				BluetoothDevice device = mDeviceListAdapter.getDevice(position).getDevice();
				// Discovery is stopped before dialing because it slows an RFCOMM connection down.
				mAdapter.cancelDiscovery();
				mLink.connect(device, true);
				mDeviceListAdapter.clear();
				mDeviceListAdapter.notifyDataSetChanged();
			}
		});
		root.findViewById(R.id.scanBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeviceListAdapter.clear();
				mDeviceListAdapter.notifyDataSetChanged();
				// Cancelling first makes a second press restart a scan that is still running.
				mAdapter.cancelDiscovery();
				mAdapter.startDiscovery();
			}
		});
		// Paired with the unregister in onDestroyView; both use the same activity context.
		context.registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		context.unregisterReceiver(mFoundReceiver);
	}

	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Repeated broadcasts for one device are harmless because addDevice skips a device
			// that is already listed.
			mDeviceListAdapter.addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			mDeviceListAdapter.notifyDataSetChanged();
		}
	};

	private final Handler mLinkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An arg1 of 3 is the service's connected state; other states are ignored here.
			if (msg.what == SPPOTAFragment.MESSAGE_STATE_CHANGE && msg.arg1 == 3) {
				startActivity(new Intent(context, controlActivity));
			} else if (msg.what == SPPOTAFragment.MESSAGE_TOAST_CONN_LOST) {
				// Both "Unable to connect device" and "Device connection was lost" arrive under
				// the TOAST key.
				Toast.makeText(context, msg.getData().getString(SPPOTAFragment.TOAST),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
