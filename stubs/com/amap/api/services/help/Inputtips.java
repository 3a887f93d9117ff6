package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap search SDK's input tips: on a worker thread, the places in places.txt
 * (beside this class, "name<TAB>district" a line) whose name contains the keyword, answered with
 * code 0 on the main thread. The city is not used.
 */
public class Inputtips {
	private final InputtipsListener listener;

	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tipList, int rCode);
	}

	public Inputtips(Context context, InputtipsListener listener) {
		this.listener = listener;
	}

	public void requestInputtips(final String keyword, String city) throws AMapException {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Tip> tips = new ArrayList<Tip>();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							Inputtips.class.getResourceAsStream("places.txt"), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						String[] place = line.split("\t");
						if (place.length == 2 && place[0].contains(keyword)) {
							tips.add(new Tip(place[0], place[1]));
						}
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onGetInputtips(tips, 0);
					}
				});
			}
		}).start();
	}
}
