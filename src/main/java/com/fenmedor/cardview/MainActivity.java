/*
 * Shows the app's features as an endless carousel of cards and opens a matching panel fragment
 * over the content area when a card is clicked. onCreate fills the subtitle map, then initUI
 * builds the title list, the adapter and all five fragments that onCardClick later uses. Each
 * fragment is added to R.id.contentView on its first click and is then asked to show itself from
 * the clicked card. onCreate also seeds a default flash-layout properties file under external
 * storage, and when Utils.systemVersionJudgment is true it calls Utils.requestPermissions.
 */
package com.fenmedor.cardview;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fenmedor.cardview.view.CardAdapter;
import com.fenmedor.cardview.view.CardView;
import com.hs.ble.BluetoothLeService;
import com.hs.color.lamp.ColorCntrlFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class MainActivity extends AppCompatActivity implements
		CardView.OnCardClickListener {
	
	private TestFragment frag;
	private OTAFragment ota_frag;
	private ColorLampFragment color_lamp_frag;
	private FMFragment fm_frag;
	private SPPOTAFragment spp_ota_frag;
	List<String> list;
	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothLeService mBLE;
	/**
	 * Folder and file names under the external storage root that init_hstools_flash_data joins
	 * into the config file path.
	 */
	public static String HSTOOLSDIR = "HSTools";
	public static String HSFLASHCONTENT = "FlashContent";
	public static String HS6620_flash_manager_file = "HS6620_flash_manager.dat";
	private FragmentTransaction frangmenttrans;
	/**
	 * Maps a card title to the subtitle text shown under it; init_data fills it and MyCardAdapter
	 * reads it.
	 */
	private HashMap<String,String> card_subtitles = new HashMap<>();
	private String tag = "MainActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		init_data();
		// initUI sets list and the fragments, which onCardClick and the adapter dereference, so it
		// has to run before any card can be clicked.
		initUI();
		init_hstools_flash_data();
		if (Utils.systemVersionJudgment()){
			//如果版本6.0及以上
			Log.e("tarn", "当前系统 > 6.0");
			Utils.requestPermissions(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops a connected lamp SPP session; other keys, such as volume, leave it. The event
		// still goes to super, so default key handling is kept.
		if (keyCode == KeyEvent.KEYCODE_BACK && ColorCntrlFragment.mChatService != null) {
			int mstate = ColorCntrlFragment.mChatService.getState();
			// 3: connected
			if (mstate == 3){
				ColorCntrlFragment.mChatService.stop();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initUI() {
		 CardView cardView=this.findViewById(R.id.cardView1);
		 cardView.setOnCardClickListener(this);
		 // The 20 dp spacing is converted to pixels so the gap is the same physical size on any
		 // screen density.
		 cardView.setItemSpace(Utils.convertDpToPixelInt(this, 20));
		 MyCardAdapter adapter=new MyCardAdapter(this);
		 adapter.addAll(initData());
		 cardView.setAdapter(adapter);

		 FragmentManager fragment_man = getSupportFragmentManager();
		 frag = new TestFragment();
		 ota_frag = new OTAFragment(this);
		 color_lamp_frag = new ColorLampFragment(this);
		 fm_frag = new FMFragment(this);
		 spp_ota_frag = new SPPOTAFragment(this);
		 frangmenttrans = fragment_man.beginTransaction();
	}

	@Override
	public void onCardClick(View view, int position) {
		Bundle b = new Bundle();
		// The adapter reports Integer.MAX_VALUE items, so positions grow without bound and are
		// folded back with modulo; with four titles, position 6 gives 6 % 4 = 2, which is
		// "ColorLamp".
		b.putString("text", list.get(position % list.size()));
		if ("OTA".equals(list.get(position % list.size()))) {
			// Adding a fragment that is already added throws, so each panel is added only on its
			// first click; the commit runs later, so show may be called before the fragment's view
			// exists.
			if (ota_frag.isAdded() == false) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.contentView, ota_frag).commit();
			}
			ota_frag.show(view, b);
		}else if ("SPP_OTA".equals(list.get(position % list.size()))) {
			if (spp_ota_frag.isAdded() == false) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.contentView, spp_ota_frag).commit();
			}
			spp_ota_frag.show(view, b);
		}else if("ColorLamp".equals(list.get(position % list.size()))){
			if (color_lamp_frag.isAdded() == false) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.contentView, color_lamp_frag).commit();
			}
			color_lamp_frag.show(view, b);
		} else if("FM Music".equals(list.get(position % list.size()))){
			if (fm_frag.isAdded() == false) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.contentView, fm_frag).commit();
			}
			fm_frag.show(view, b);
		} else {
			if (frag.isAdded() == false) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.contentView, frag).commit();
			}
			frag.show(view, b);
		}
	}

	private List<String> initData(){
		list = new ArrayList<String>();
		list.add("OTA");
		list.add("SPP_OTA");
		list.add("ColorLamp");
		// The FM card is left out when the LED-only flag is set, giving three titles instead of
		// four, which changes the modulo in onCardClick and getCardView.
		if(!Utils.UI_ONLY_SURPPORT_LED){
			list.add("FM Music");
		}
		return list;
	}

	public class MyCardAdapter extends CardAdapter<String> {

		public MyCardAdapter(Context context) {
			super(context);
		}

		@Override
		public int getCount() {
			// Reports an effectively endless count so the carousel can keep scrolling; the real
			// item is picked by position modulo the title count.
			return Integer.MAX_VALUE;
		}

		@Override
		protected View getCardView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.item_layout, parent, false);
			}
			TextView tv = convertView.findViewById(R.id.textView1);
			String title = getItem(position % list.size());
			tv.setText(title);
			// Titles without an entry in card_subtitles leave textView2 as it is.
			if (card_subtitles.containsKey(title)){
				tv = convertView.findViewById(R.id.textView2);
				tv.setText(card_subtitles.get(title));
			}
			return convertView;
		}
	}

	private void init_data(){
		card_subtitles.put("OTA","通过这个service，可以将准备好的application、configuration、patch 进行空中升级！");
		card_subtitles.put("SPP_OTA","通过SPP对HS6600系列芯片进行空升级 ！");
		card_subtitles.put("ColorLamp","蓝牙音响灯demo，通过spp协议控制led灯，通过avrcp控制音量，通过a2dp播放音乐！");
		card_subtitles.put("FM Music","车载蓝牙，手机通过蓝牙传输音乐，车载FM接收蓝牙音乐");
	}

	private void init_hstools_flash_data(){
		/* 提供升级配置文件的默认内容，如果已经有配置文件了，不影响原有的内容
		*/
		File SDCardDir = Environment.getExternalStorageDirectory();
		// The folder is the external storage root plus /HSTools; if it is absent and mkdir fails,
		// nothing is written and the method returns.
		String hstools_flash_dir= SDCardDir.getPath() + "/" + HSTOOLSDIR;
		File dir = new File(hstools_flash_dir);
		if ((!dir.exists()) && (!dir.mkdir())) {
			Log.i(tag, "init failed");
			return ;
		}
		hstools_flash_dir = hstools_flash_dir + "/" + HS6620_flash_manager_file;
		File hs6620_flash_file = new File(hstools_flash_dir);
		// The values below are hex strings stored as text, and they are passed with the full file
		// path to Utils.saveConfig.
		if (!hs6620_flash_file.exists()){
			Properties prop = new Properties();
			prop.put("magic_number","0x36363230");
			prop.put("boot_info_data","0x31323334");
			prop.put("app_offset","0x1000");
			prop.put("app_load_addr","0x20000000");
			prop.put("app_exe_addr","0x00000000");
			prop.put("profile_offset","0x5000");
			prop.put("cfg_len","0x010000");
			prop.put("size","0x200000");
			prop.put("align","0x1000");
			prop.put("boot_size","0x1000");
			prop.put("patch_size_reserve","0x000000");
			prop.put("cfg_default_size","0x010000");

			Utils.saveConfig(this,hstools_flash_dir,prop);

			try {
				dir.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
