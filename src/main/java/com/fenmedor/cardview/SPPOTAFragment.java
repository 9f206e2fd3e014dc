/*
 * Lets the user pick a classic Bluetooth device, connect to it through BluetoothChatService, and
 * send a chosen file to it or erase its configuration data over that serial link. onCreateView
 * builds the UI, registers discovery and link receivers, and creates mChatService and transSPP
 * only when Bluetooth exists and is on. mSPPHandler takes state changes and incoming bytes from
 * the service and feeds each byte into transSPP, where CommCmd, running on worker threads,
 * exchanges commands with the device. The workers report progress and results to mSppOtaHandler,
 * which updates the progress bar and turns the buttons back on. show() and the back button flip
 * this view in and out against a caller's view.
 */
package com.fenmedor.cardview;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hs.ble.LeDeviceListAdapter;
import com.hs.color.lamp.BluetoothChatService;
import com.hs.spp.ota.CommCmd;
import com.hs.spp.ota.TransOverSpp;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * A card-style fragment that flips in over another view; the buttons stay disabled until
 * mSPPHandler sees a connected state.
 */
public class SPPOTAFragment extends Fragment {

    //spp 链接上下文
    private Context context;

    //OTA相关变量
    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mSPPHandler switches on these what values; MESSAGE_READ is read with the byte count in arg1
     * and the byte buffer in obj, and MESSAGE_TOAST_CONN_LOST with its text in the Bundle under
     * TOAST.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST_CONN_LOST = 5;

    // Message types sent to mSppOtaHandler
    public static final int  MESSAGE_SPP_OTA_SUCCESS = 1;
    /**
     * Codes for mSppOtaHandler. Their values overlap the set above, so each code only has meaning
     * for the handler it is sent to.
     */
    public static final int  MESSAGE_SPP_OTA_FAILED = 2;
    public static final int  MESSAGE_PBAR_INI       = 3;
    public static final int  MESSAGE_UPDATE_PBAR    = 4;
    public static final int  MESSAGE_ERASE_SUCCESS    = 5;
    public static final int  MESSAGE_ERASE_FAILED    = 6;

    // Connected device
    public BluetoothDevice mDevice = null;

    // Member object for the services
    public static BluetoothChatService mChatService = null;
    public static boolean mClassicConnected = false;
    public static String TOAST = "toast";
    /**
     * Filled only by A2DPListener; the scan button puts these devices at the top of the list
     * before discovery adds more.
     */
    private List<BluetoothDevice> mconnectedDevices = null;

	/**
	 * Holds -1 until onCreateView stores the A2DP connection state, which A2DPListener checks
	 * again.
	 */
	private int m_isA2dpConnected = -1;
	/**
	 * Request code passed to the file chooser and matched in onActivityResult.
	 */
	private int APP_FILE_SELECT_CODE = 0;
	/**
	 * Set by onActivityResult; the download worker reports failure with code -1 while it is null.
	 */
	private Uri m_appfile_uri = null;

    private Semaphore erase_download_lock = new Semaphore(1);
	
	//A2DP服务监听变量
	private BluetoothProfile.ServiceListener A2DPListener = new BluetoothProfile.ServiceListener()
	{
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
	    	// The proxy is only requested when A2DP was connected at creation, and the state is
	    	// checked again before its connected devices are copied out.
	    	BluetoothA2dp mA2DP = (BluetoothA2dp) proxy;
			Toast.makeText(SPPOTAFragment.this.context, "A2DP service connected!", Toast.LENGTH_SHORT).show();
	    	if(m_isA2dpConnected == BluetoothProfile.STATE_CONNECTED)
	    	{
	        	mconnectedDevices = mA2DP.getConnectedDevices();
	    	}
		}
	
		@Override
		public void onServiceDisconnected(int profile)
		{
			
		}


	};

    // 网络格式变量
    public TransOverSpp transSPP = null;
    private String tag = "SPPOTAFragment";

    
    //*************系统相关变量***************************************
    private static final long SCAN_PERIOD = 10000;
    
    /**
     * Created in onCreateView and used only to post the delayed discovery cancel in scanDevice.
     */
    private Handler mHandler;
    private LeDeviceListAdapter mDeviceListAdapter;
    private Button downloadBtn;
    private Button erasedBtn;
    private Button use_eraseBtn;
    private Button appBtn;
    private ProgressBar pb;
    private TextView tv;
    private ListView lv;
    private View root;

    
    //! Bluetooth classic相关变量
    private boolean mScanning;
    private BluetoothAdapter mClassicAdapter;
    protected String mDeviceAddress;


    
    /**
     * context stays null here and is set from getActivity() in onCreateView.
     */
    public SPPOTAFragment() {
    	
    }
    
	/**
	 * onCreateView sets context again from the hosting activity, so a fragment that the system
	 * rebuilds with the no-argument constructor has one too. onCreateView casts it to Activity.
	 */
	public SPPOTAFragment(MainActivity activity) {
		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Takes the hosting activity, replacing whatever the constructor stored.
		context = getActivity();
		root = inflater.inflate(R.layout.spp_ota_frag_layout, container, false);
		initUI(root);
        //leDeviceListe相关初始化
		mDeviceListAdapter = new LeDeviceListAdapter((Activity)context);
		lv.setAdapter(mDeviceListAdapter);
        
		mHandler = new Handler();

        // 初始化bluetooth对象
		mClassicAdapter = BluetoothAdapter.getDefaultAdapter();
		// Returning here leaves mChatService and transSPP null and no receivers registered, which
		// is why onDestroyView tests transSPP before unregistering.
		if (mClassicAdapter == null) {
			Toast.makeText(context, "Bluetooth is not available.",
					Toast.LENGTH_LONG).show();
			return root;
		}
        
        if(!mClassicAdapter.isEnabled())
        {
            // Same early return when the adapter is off: the fragment shows, but scanning and
            // connecting have no service.
            Toast.makeText(context, "请打开您的蓝牙设备，然后重新打开软件！！.",
                    Toast.LENGTH_LONG).show();
            return root;
        }

		// Discovery results go to searchDevices, which fills the device list.
		context.registerReceiver(this.searchDevices, this.classicUpdateIntentFilter());

        // The service reports states and received bytes to mSPPHandler.
        mChatService = new BluetoothChatService(context, mSPPHandler);
        context.registerReceiver(DevicesState, makeDevicesStateIntentFilter());
    	// The A2DP proxy is requested only when the profile is already connected, so
    	// mconnectedDevices stays null otherwise.
    	m_isA2dpConnected = mClassicAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
    	if(m_isA2dpConnected == BluetoothProfile.STATE_CONNECTED)
    	{
        	mClassicAdapter.getProfileProxy(context, A2DPListener, BluetoothProfile.A2DP);
    	}
        // Download, erase and the read path all go through this wrapper around the same service.
        transSPP = new TransOverSpp(mChatService);
        return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// transSPP is set only once both receivers are registered.
		if (transSPP != null) {
			context.unregisterReceiver(searchDevices);
			context.unregisterReceiver(DevicesState);
			transSPP = null;
		}
	}
	
    /**
     * Link loss and discovery start and end, all handled by DevicesState.
     */
    private static IntentFilter makeDevicesStateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        
        return intentFilter;
    }

    /**
     * Only found-device broadcasts, consumed by searchDevices.
     */
    private static IntentFilter classicUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

        return intentFilter;
    }
 
	// Classic蓝牙包含的广播.
    private BroadcastReceiver DevicesState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
			// A disconnect of any device clears the connected flag and disables download and
			// erase.
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				Toast.makeText(context, " disconnect !!!", Toast.LENGTH_SHORT).show();
				mClassicConnected = false;
				downloadBtn.setEnabled(false);
				erasedBtn.setEnabled(false);
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				((Activity)context).setProgressBarIndeterminateVisibility(false);
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				((Activity)context).setProgressBarIndeterminateVisibility(true);
			}
        }
    };

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mSPPHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// State codes in arg1 are compared as plain numbers: 3 connected, 2 connecting, 1
			// listening, 0 none.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				Log.i(tag, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 3: // connected
					Toast.makeText(context, R.string.title_connected, Toast.LENGTH_SHORT).show();
					Toast.makeText(context, "spp connect success!!!", Toast.LENGTH_SHORT).show();
					// The only place that turns the three action buttons on after a connection.
					mClassicConnected = true;
					downloadBtn.setEnabled(true);
					erasedBtn.setEnabled(true);
                    use_eraseBtn.setEnabled(true);
					break;
				case 2: // connecting
					Toast.makeText(context, R.string.title_connecting, Toast.LENGTH_SHORT).show();
					break;
				case 1: // listening
					break;
				case 0: // none
					Toast.makeText(context, R.string.title_not_connected, Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				// Only the first arg1 bytes of the buffer are new data. Each byte is stored under
				// spp_recv_lock and spp_recv_cnt is released once per byte, so a read of 3 bytes
				// makes three puts and three releases.
				int data_len = msg.arg1;
				byte[] readBuf = (byte[]) msg.obj;
                if(transSPP!= null){
                    // recv data to transSPP
                    for(int i = 0; i < data_len;i++) {
                        try {
                            transSPP.spp_recv_lock.acquire(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            Log.i(tag,"recv:" + readBuf[i]);
                            transSPP.spp_recv_data.put(readBuf[i]);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The count is released only after the put, so anything waiting on
                        // spp_recv_cnt finds the byte already stored.
                        transSPP.spp_recv_cnt.release(1);
                        transSPP.spp_recv_lock.release(1);
                    }
                }
				break;
			case MESSAGE_DEVICE_NAME:
				break;
			case MESSAGE_TOAST_CONN_LOST:
				// Lost link: the connected flag is cleared and all three buttons are disabled
				// until the next connected state.
				mClassicConnected = false;
				downloadBtn.setEnabled(false);
				erasedBtn.setEnabled(false);
                use_eraseBtn.setEnabled(false);
				Toast.makeText(context, msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
    
    //SPP ota升级观察着
    private final Handler mSppOtaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Worker threads send messages here instead of touching views; each final result turns
            // the three buttons back on.
            switch (msg.what) 
            {
	            // Success hides the progress bar after the whole file is sent.
	            case MESSAGE_SPP_OTA_SUCCESS:
					downloadBtn.setEnabled(true);
					erasedBtn.setEnabled(true);
                    use_eraseBtn.setEnabled(true);
					pb.setVisibility(ProgressBar.INVISIBLE);
	        		Toast.makeText(getActivity(), "File transmit over successfully!",
								   Toast.LENGTH_SHORT).show();
	            	break;
	            	
	            case MESSAGE_SPP_OTA_FAILED:
					downloadBtn.setEnabled(true);
					erasedBtn.setEnabled(true);
                    use_eraseBtn.setEnabled(true);
					pb.setVisibility(ProgressBar.INVISIBLE);
	        		// arg1 is -1 when no file was chosen or the file could not be read, otherwise
	        		// the nonzero result of startDownload.
	        		Toast.makeText(getActivity(), "File transmit failed!\n Error Code :" + msg.arg1,
								   Toast.LENGTH_SHORT).show();
	            	break;
	            	
	            // PBAR_INI and UPDATE_PBAR are not sent from this class; startDownload receives
	            // this handler and can send them.
	            case MESSAGE_PBAR_INI:
					pb.setMax(msg.arg1);
	            	break;
	            	
	            case MESSAGE_UPDATE_PBAR:
					pb.setProgress(msg.arg1);
	            	break;

                // Erase results leave the progress bar as it is, since erasing never shows it.
                case MESSAGE_ERASE_SUCCESS:
                    downloadBtn.setEnabled(true);
                    erasedBtn.setEnabled(true);
                    use_eraseBtn.setEnabled(true);
                    Toast.makeText(getActivity(), "Erase config data successfull!",
                                   Toast.LENGTH_SHORT).show();
                    break;

                case MESSAGE_ERASE_FAILED:
                    downloadBtn.setEnabled(true);
                    erasedBtn.setEnabled(true);
                    use_eraseBtn.setEnabled(true);
                    Toast.makeText(getActivity(), "Erase config data error!\n\nError code " + msg.arg1,
                                   Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    
    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            // Every extra key and value of the broadcast is logged at error level before the
            // action is checked.
            Bundle b = intent.getExtras();
            Object[]lstName =b.keySet().toArray();

            for(int i=0;i<lstName.length;i++)
            {
              String keyName=lstName[i].toString();
              Log.e(keyName,String.valueOf(b.get(keyName)));
            }

            // Each found device is added to the list adapter, and the list is redrawn.
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
        		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	mDeviceListAdapter.addDevice(device);
				mDeviceListAdapter.notifyDataSetChanged();    
            }
        }
    };
    
    
    //***************************************************************************
	//! 自定义函数区域.
	private void scanDevice(boolean enable) 
	{
		if (enable) {
			// Each start replaces the pending cancelDiscovery with one SCAN_PERIOD later, so discovery
			// ends 10000 ms = 10 s after it begins unless it is stopped earlier.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					// Runs on mHandler after SCAN_PERIOD and clears mScanning, as a manual stop
					// does.
					mClassicAdapter.cancelDiscovery();
				}
			}, SCAN_PERIOD);

			mScanning = true;
			// A false result is only logged; mScanning stays true until the delayed cancel runs.
			boolean res = mClassicAdapter.startDiscovery();
			if(!res)
			{
				Log.i(tag,"discovery error!");
			}
		} else {
			mScanning = false;
			mClassicAdapter.cancelDiscovery();
		}

	}
	
	/**
	 * Needs mDeviceAddress, which the list click sets just before calling. A stopped service
	 * (state 0) is started first; connect is skipped when it is already connected (state 3).
	 */
	private void ConnectDevice()
	{
        if (mChatService != null) {
            if (mChatService.getState() == 0) {
              // Start the Bluetooth chat services
            	mChatService.start();
            }
            // 3: connected
            if(mChatService.getState()!=3)
            {
            	// Builds the device object from the stored address instead of reusing the one that
            	// was clicked.
            	BluetoothDevice  device = mClassicAdapter.getRemoteDevice(mDeviceAddress);
            	mChatService.connect(device,true);
            	// mDevice is recorded when connect is requested, before any connected state
            	// arrives.
            	mDevice = device;
            }
  	   } else {
            Toast.makeText(context, "mChatService is null", Toast.LENGTH_SHORT).show();
  	   }

	}
	
	private void initUI(final View root)
	{

        //阻挡root view下层的所有touch事件
        root.setClickable(true);
        // The empty listener lets the clickable root take taps so views under it get none; the
        // back button turns clickable off before hiding root.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

		pb  =  root.findViewById(R.id.progressBar);
		tv  =  root.findViewById(R.id.textView);
		lv  =  root.findViewById(R.id.list_device);
		
		downloadBtn = root.findViewById(R.id.downloadBtn);
		erasedBtn = root.findViewById(R.id.eraseBtn);
		// Download and erase stay disabled until mSPPHandler gets the connected state.
		downloadBtn.setEnabled(false);
		erasedBtn.setEnabled(false);
    	appBtn = root.findViewById(R.id.applicationBtn);

        use_eraseBtn = root.findViewById(R.id.user_erase);
        // The user erase button starts invisible; setEnabled calls elsewhere do not make it
        // visible.
        use_eraseBtn.setVisibility(View.INVISIBLE);
        use_eraseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command bytes are sent as one write through transSPP, and nothing is sent
                // when onCreateView returned early.
                byte user_erase_cmd[] = {(byte)0xbc,(byte)0xa4,(byte)0xbb,(byte)0xee,0x4f,0x54,0x41,(byte)0xc9,(byte)0xfd,(byte)0xbc,(byte)0xb6};
                if(transSPP != null){
					transSPP.hs_write(user_erase_cmd,user_erase_cmd.length);				
            	}
                try {
                    // Sleeps 100 ms on the UI thread after the write, before discovery restarts.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("MCU","user erase");
                // Discovery restarts and the buttons stay disabled until another connection
                // succeeds.
                scanDevice(true);
                downloadBtn.setEnabled(false);
                erasedBtn.setEnabled(false);
                use_eraseBtn.setEnabled(false);
            }
        });

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				
		    	// The adapter entry wraps the device, so it is unwrapped here; a null device is
		    	// ignored.
		    	final BluetoothDevice device = mDeviceListAdapter.getDevice(position).getDevice();
		        if (device == null) return;
		        
		    	// Discovery is stopped before connecting.
		    	if (mScanning) {
		    		scanDevice(false);
		    		mScanning = false;
		    	}
		    	
			    mDeviceAddress = device.getAddress();

			    // The list is cleared after the connect request, so the next scan starts empty.
			    ConnectDevice();
			    //清除设备列表.
			    mDeviceListAdapter.clear();
			    mDeviceListAdapter.notifyDataSetChanged();
			}
		});

		// Back button: root turns to -90 in 200 ms, is hidden at the end, and the view passed to
		// show() is enabled again.
		root.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //结束root view的touch事件
                root.setClickable(false);
				ViewPropertyAnimator.animate(root).rotationY(-90).setDuration(200).setListener(new AnimatorListenerAdapter(){
					@Override
					public void onAnimationEnd(Animator animation) {
						root.clearAnimation();
						root.setVisibility(View.GONE);
						if (view != null) {
							view.setEnabled(true);
						}
					}
				});
			 	if (mScanning) {
			 		scanDevice(false);
			 	}
		 		// The service is stopped only when mClassicConnected is set; a connection still in
		 		// progress is left running.
		 		if(mClassicConnected && mChatService != null){
        			mChatService.stop();
	        	}
				downloadBtn.setEnabled(false);
				erasedBtn.setEnabled(false);
                use_eraseBtn.setEnabled(false);
				//清除设备列表.
				mDeviceListAdapter.clear();
				mDeviceListAdapter.notifyDataSetChanged();
    		}
		});
		
		// Rescan: clears the list, stops a connected service, lists any A2DP devices, resets the
		// progress bar and disables the action buttons.
		root.findViewById(R.id.scanBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeviceListAdapter.clear();
				mDeviceListAdapter.notifyDataSetChanged();
				// A null service counts as state 0, so nothing is stopped.
				int state = mChatService == null ? 0 : mChatService.getState();
				// 3: connected
		        if (state == 3) {
		        	mChatService.stop();
		        }
				
		        if(mconnectedDevices!=null)
		        {
	    			for (final BluetoothDevice device : mconnectedDevices) {
	    			    mDeviceListAdapter.addDevice(device);
	    			    mDeviceListAdapter.notifyDataSetChanged();
	    			}
		        	
		        }
				pb.setProgress(0);
				pb.setVisibility(ProgressBar.INVISIBLE);
				downloadBtn.setEnabled(false);
				erasedBtn.setEnabled(false);
                use_eraseBtn.setEnabled(false);
				// Stopping first cancels any discovery already running; scanDevice(true) then also
				// replaces the pending timeout.
				scanDevice(false);
				scanDevice(true);
			}
		});

		appBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen file comes back through onActivityResult with this request code.
				showFileChooser(APP_FILE_SELECT_CODE);
			}
		});

		downloadBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Buttons are disabled before the worker starts and are enabled again only by the
				// SUCCESS or FAILED message.
				downloadBtn.setEnabled(false);
				erasedBtn.setEnabled(false);
                use_eraseBtn.setEnabled(false);
				pb.setVisibility(ProgressBar.VISIBLE);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
        		new Thread(new Runnable() {
        			@Override
        			public void run() {
        		        // The worker needs the URI chosen earlier; without it, it reports failure
        		        // with code -1 and stops.
        		        if (m_appfile_uri == null) {
        		            if(mSppOtaHandler != null)
        		            {
                	            mSppOtaHandler.obtainMessage(SPPOTAFragment.MESSAGE_SPP_OTA_FAILED, -1, -1, null).sendToTarget();
        		            }
        		            return;
        		        }
        		        // The content URI is turned into a file path, and the whole file is read
        		        // into memory.
        		        String  file_path =  GetPathFromUri4kitkat.getPath(context,m_appfile_uri);
        		        byte[]  bt_array = null;
        		        try {
        		        	bt_array = Utils.readSDFile(file_path);
        				} catch (IOException e) {
        					e.printStackTrace();
        				}
        		        // A read error leaves bt_array null. The toast goes to the UI thread, and the
        		        // failure message brings the buttons back.
        		        if(bt_array==null){
        		        	mSppOtaHandler.post(new Runnable() {
        		        		@Override
        		        		public void run() {
        		        			Toast.makeText(getActivity(), "Read the application file failed!",
        		        					Toast.LENGTH_SHORT).show();
        		        		}
        		        	});
        		        	mSppOtaHandler.obtainMessage(SPPOTAFragment.MESSAGE_SPP_OTA_FAILED, -1, -1, null).sendToTarget();
        					return ;
        				}
        		        CommCmd  hs_comm = new CommCmd(transSPP);
        		        // The download runs on this worker thread with the whole file and its
        		        // length; only a result of 0 is treated as success.
        		        int  res = hs_comm.startDownload(bt_array, bt_array.length, mSppOtaHandler);
        		        if(res==0){
        		        	if(mSppOtaHandler != null)
        		        	{
        		        		mSppOtaHandler.obtainMessage(SPPOTAFragment.MESSAGE_SPP_OTA_SUCCESS, -1, -1, null).sendToTarget();
        		        	}
        		        	// ResetMCU is called only after the success message is queued.
        		        	hs_comm.ResetMCU();
        		        } else {
        		        	if(mSppOtaHandler != null)
        		        	{
        		        		mSppOtaHandler.obtainMessage(SPPOTAFragment.MESSAGE_SPP_OTA_FAILED, res, -1, null).sendToTarget();
        		        	}
        		        }
        			}
        		}).start();

			}
		});
		
		erasedBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				erasedBtn.setEnabled(false);
				downloadBtn.setEnabled(false);
                use_eraseBtn.setEnabled(false);
				new Thread(new Runnable() {
        			@Override
        			public void run() {
        		        byte[]  tx_buf = new byte[256];
                        byte[]  rx_buf = new byte[256];
        		        // A fresh CommCmd is built over the shared transSPP for each erase, as for
        		        // each download.
        		        CommCmd  hs_comm = new CommCmd(transSPP);
        		        int  res = hs_comm.SendCmd(CommCmd.COMM_CMD_ERASE_ALLCONFIGDATA,tx_buf,(byte)1,rx_buf,(byte)4);
        		        // A result of 0 reports ERASE_SUCCESS; any other value goes out as
        		        // ERASE_FAILED with the code in arg1.
        		        if(res==0){
        		        	if(mSppOtaHandler != null)
        		        	{
        		        		mSppOtaHandler.obtainMessage(SPPOTAFragment.MESSAGE_ERASE_SUCCESS, -1, -1, null).sendToTarget();
        		        	}
        		        } else {
        		        	if(mSppOtaHandler != null)
        		        	{
        		        		mSppOtaHandler.obtainMessage(SPPOTAFragment.MESSAGE_ERASE_FAILED, res, -1, null).sendToTarget();
        		        	}
        		        }
                    }
				}).start();
			}
		});

		// Flip-in: view turns 0→90 in 300 ms while root waits 300 ms and then turns -90→0 in 200
		// ms, so root appears only once view is edge-on. Total time is 500 ms, and view is reset
		// to 0 at the end. A fragment that the system rebuilds has no view yet and shows without it.
		if (view == null) {
			return;
		}
		ViewHelper.setRotationY(view,0);
		ViewHelper.setRotationY(root, -90);
		root.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(view).rotationY(90).setDuration(300).setListener(null).setInterpolator(new AccelerateInterpolator());
		ViewPropertyAnimator.animate(root).rotationY(0).setDuration(200).setStartDelay(300).setListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewHelper.setRotationY(view, 0);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an accepted pick is handled; a cancelled chooser leaves the previous URI and text
        // as they were.
        if (resultCode == Activity.RESULT_OK) {

			Uri uri = data.getData();
			String  file_path = uri.getPath();
			// Keeps the text after the last slash for display, so a path of /docs/fw.bin shows
			// fw.bin; a path with no slash gives index -1 + 1 = 0 and is shown whole.
			file_path = file_path.substring(file_path.lastIndexOf("/")+1);

			if(requestCode == APP_FILE_SELECT_CODE)
			{
				// The URI itself is kept for the download worker; the shortened name is only shown
				// in the text box.
				m_appfile_uri = uri;
                EditText et = root.findViewById(R.id.applicationText);
                et.setText("");
                et.setText(file_path);
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showFileChooser(int REQUEST_CODE) {
        // Asks for any openable content of any type, presented through a system chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                Intent.createChooser(intent, "请选择一个要上传的文件"),
                REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            // Thrown when no app can handle the request; the user is asked to install a file
            // manager.
            Toast.makeText(getActivity(), "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }
	
	//***************************************************************************
	//! 接口函数区域.
	private View view;
	/**
	 * Disables the caller's view and keeps it for the back button. If root does not exist yet, the
	 * animation is skipped here, and initUI runs the same flip once onCreateView builds root and
	 * finds the stored view.
	 */
	public void show(final View view,final Bundle bundle) {
        view.setEnabled(false);
		this.view = view;
        //root尚未创建时不执行动画
        if(root == null){
            return;
        }
        root.setClickable(true);
		ViewHelper.setRotationY(view,0);
		ViewHelper.setRotationY(root, -90);
		root.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(view).rotationY(90).setDuration(300).setListener(null).setInterpolator(new AccelerateInterpolator());
		ViewPropertyAnimator.animate(root).rotationY(0).setDuration(200).setStartDelay(300).setListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewHelper.setRotationY(view, 0);
			}
		});
	}
}
