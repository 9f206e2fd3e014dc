package com.hs.color.lamp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenmedor.cardview.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The music page: the audio files of the shared Music folder. Tapping one plays it, stopping what
 * played before; tapping the one that plays pauses or resumes it. The sound goes wherever the
 * phone routes it (the lamp or transmitter over A2DP).
 */
public class MusicFragment extends Fragment {

	/** The one player of both control screens; it exists before anything plays. */
	public static MediaPlayer mediaPlayer = new MediaPlayer();

	private static final String[] AUDIO_ENDINGS = { ".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac" };

	private Context context;
	private File current;
	private boolean paused;

	public MusicFragment() {
	}

	public MusicFragment(Context context) {
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		final ArrayList<File> songs = new ArrayList<>();
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				for (String ending : AUDIO_ENDINGS) {
					if (file.getName().toLowerCase().endsWith(ending)) {
						songs.add(file);
					}
				}
			}
		}
		ArrayList<String> names = new ArrayList<>();
		for (File song : songs) {
			names.add(song.getName());
		}
		ListView list = (ListView) inflater.inflate(R.layout.music_frag, container, false);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(songs.get(position));
			}
		});
		return list;
	}

	private void play(File song) {
		if (song.equals(current) && (mediaPlayer.isPlaying() || paused)) {
			paused = !paused;
			if (paused) {
				mediaPlayer.pause();
			} else {
				mediaPlayer.start();
			}
			return;
		}
		paused = false;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(song.getPath());
			mediaPlayer.prepare();
			mediaPlayer.start();
			current = song;
		} catch (IOException e) {
			Log.e("MusicFragment", "cannot play " + song, e);
			current = null;
		}
	}
}
