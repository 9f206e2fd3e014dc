package com.hs.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The type of MainActivity.mBLE; nothing binds it yet.
 */
public class BluetoothLeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
