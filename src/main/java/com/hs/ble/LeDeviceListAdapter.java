/*
 * Holds the devices found by discovery, with no repeats, and shows each one as a row with its name
 * and its address.
 */
package com.hs.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The found devices, each once, as rows of name and address.
 */
public class LeDeviceListAdapter extends BaseAdapter {

	private final Activity activity;
	/**
	 * Each device is wrapped in a ScanResult with no scan record, an RSSI of 0 and a timestamp of
	 * 0.
	 */
	private final ArrayList<ScanResult> devices = new ArrayList<>();

	public LeDeviceListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void addDevice(BluetoothDevice device) {
		for (ScanResult item : devices) {
			// BluetoothDevice equality compares hardware addresses, so a second report of the same
			// device is dropped.
			if (item.getDevice().equals(device)) {
				return;
			}
		}
		devices.add(new ScanResult(device, null, 0, 0));
	}

	public ScanResult getDevice(int position) {
		return devices.get(position);
	}

	public void clear() {
		devices.clear();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change after clear.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Reused rows are refilled below, so recycling never shows a stale device.
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2,
					parent, false);
		}
		BluetoothDevice device = devices.get(position).getDevice();
		((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
		return convertView;
	}
}
