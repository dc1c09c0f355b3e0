/*
 * Shows alarms as a paged, pull-to-refresh list. Each row has its text, a friendly time, a grid of
 * image thumbnails that open a gallery, and an optional sound clip that can be played. onCreate
 * builds the views and loads page 1. Pull-to-refresh resets the page to 1 and clears the list, and
 * load-more moves to the next page; both go through loadAlarms, whose callback appends the results
 * and stops the list's loading indicators. The adapter holds the same list object as the activity,
 * and all rows share one MediaPlayer and one playing flag.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.user.callback.DataResultCallback;
import com.alreto.ycsafehelper.domain.Alarm;
import com.alreto.ycsafehelper.domain.DataResult;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.widget.MyGridView;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlarmListActivity extends BaseActivity implements XListView.XListViewListener {

	ImageView backButton;
	Button rightButton;
	TextView titleView;
	XListView listView;
	/**
	 * This is the same list instance given to AlarmAdapter. It is cleared on refresh and appended
	 * to by loadAlarms but never replaced, so the adapter keeps seeing every change.
	 */
	List<Alarm> alarms = new ArrayList<Alarm>();
	AlarmAdapter adapter;

	/**
	 * 1-based page number sent to the server. onRefresh resets it to 1 and onLoadMore increments
	 * it.
	 */
	int page = 1;

	private MediaPlayer mediaPlayer = null;
	/**
	 * A single flag for the whole activity, not one per row. getView reads it to choose the icon
	 * for every row it binds, and the sound area's click listener toggles it.
	 */
	private boolean soundPlaying;

	/**
	 * Creates a new player only when there is none or the current one has stopped playing, so a
	 * call made while a clip is playing does nothing. Playback starts once the asynchronous
	 * prepare finishes; on completion the player is released and the given icon is reset.
	 */
	private void playSound(String soundUrl, final ImageView imageView) {
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			mediaPlayer = new MediaPlayer();

			try {
				mediaPlayer.setDataSource(soundUrl);
				// prepareAsync keeps the UI thread free while the URL is loaded, which is why
				// start is called from onPrepared rather than here.
				mediaPlayer.prepareAsync();

				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								releaseMediaPlayer();
								imageView.setImageDrawable(getResources()
										.getDrawable(R.drawable.sound_stop));
								soundPlaying = false;
							}
						});
			} catch (IOException e) {
			}

			// Resets the icon and the flag and shows a toast. Returning true marks the error as
			// handled, so MediaPlayer does not go on to call the completion listener.
			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							imageView.setImageDrawable(getResources()
									.getDrawable(R.drawable.sound_stop));
							soundPlaying = false;
							Toast.makeText(getApplicationContext(), "播放出现错误！", Toast.LENGTH_SHORT).show();
							return true;
						}
					});
		}
	}
	
	/**
	 * Sets up the title bar, the spinner dialog and the list. Load-more starts disabled and is
	 * enabled only by loadAlarms once a full page arrives.
	 */
	private void initViews() {
		progressDialog = new ProgressDialog(
				context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		titleView = (TextView) findViewById(R.id.titleNameTV);
		titleView.setText("我的报警");
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton = (Button)findViewById(R.id.titleRightBtn);
		listView = (XListView)findViewById(R.id.xListView);
		adapter = new AlarmAdapter(context, alarms);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
	}

	/**
	 * Called after every load, whether it succeeded or failed, to hide the refresh header and
	 * load-more footer and stamp the refresh time.
	 */
	private void refreshList() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}
	
	
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onRefresh() {
		page = 1;
		// The list is cleared and the adapter notified before the request goes out, so stale rows
		// disappear at once instead of being appended to.
		alarms.clear();
		adapter.notifyDataSetChanged();
		loadAlarms(String.valueOf(page));
	}

	@Override
	public void onLoadMore() {
		page++;
		loadAlarms(String.valueOf(page));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlistview_layout1);
		initViews();
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		loadAlarms(String.valueOf(page));
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Parses the response as DataResult<Alarm> through the TypeToken. When the result is "ok" the
	 * page's items are appended, and a page of fewer than 10 is taken as the last one. For
	 * example, 10 items enable load-more and 7 disable it. A non-ok result leaves the list as it
	 * was, but the dialog and indicators are still cleared.
	 */
	public void loadAlarms(String page) {
		DataResultCallback<Alarm> call = new DataResultCallback<Alarm>(
				new TypeToken<DataResult<Alarm>>() {
				}.getType()) {
			@Override
			public void onDataResult(DataResult<Alarm> res) {
				if ("ok".equals(res.result)) {
					alarms.addAll(res.dataList);

					if (res.dataList.size() < 10) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}

					adapter.notifyDataSetChanged();
				}
				progressDialog.dismiss();
				refreshList();

			}

			@Override
			public void onError(Exception e) {
				// Without these calls the spinner and the pull indicators would stay up after a
				// failed request.
				super.onError(e);
				progressDialog.dismiss();
				refreshList();
			}
		};
		AppApi.getInstance(context).listAlarms(page, call);
	}

	/**
	 * An inner class so that rows can reach playSound, soundPlaying, releaseMediaPlayer and
	 * startActivity on the activity.
	 */
	class AlarmAdapter extends BaseAdapter {

		Context context;
		List<Alarm> alarms;

		
		public AlarmAdapter(Context context, List<Alarm> alarms) {
			this.context = context;
			this.alarms = alarms;
		}

		public Alarm getAlarm(int position) {
			return alarms.get(position);
		}

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return getAlarm(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id; no id is taken from the Alarm.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so the view lookups run
			// only when a row is first inflated.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm, null);
				holder = new ViewHolder();
				holder.msgView = (TextView)convertView.findViewById(R.id.msg);
				holder.timeView = (TextView)convertView.findViewById(R.id.time);
				holder.imageGrid = (MyGridView) convertView.findViewById(R.id.imgGridView);
				holder.soundArea = (LinearLayout)convertView.findViewById(R.id.soundArea);
				holder.soundIcon = (ImageView)convertView.findViewById(R.id.soundImg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Alarm alarm = alarms.get(position);
			holder.msgView.setText(alarm.getMsg());
			holder.timeView.setText(CommonUtils.friendlyTime(alarm.getMsgtime()));
			
			// imgpath holds comma-separated URLs, so "a.jpg,b.jpg" gives two entries. An empty
			// value gives an empty list and an empty grid.
			final ArrayList<String> imageUrls = new ArrayList<String>();
			if (!CommonUtils.isEmpty(alarm.getImgpath())) {
				String[] images = alarm.getImgpath().split(",");
				for (int i = 0; i < images.length; i++) {
					imageUrls.add(images[i]);
				}
			}

			// Screen width read from preferences, falling back to 720 when it is not stored.
			int gridWidth = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W",
					720);

			// side of one cell in a four-column grid, after margins and spacing
			int itemSide = (gridWidth
					- CommonUtils.dp2px(context, 20)
					- CommonUtils.dp2px(context, 2)
					* 5) / 4;

			// For example, with a width of 720 and dp2px returning 40 for 20 and 4 for 2, the side
			// is (720 - 40 - 4*5) / 4 = 165.
			ImageUrlAdapter imageAdapter = new ImageUrlAdapter(context, imageUrls,
					itemSide);
			holder.imageGrid.setAdapter(imageAdapter);

			// The tapped thumbnail's position is passed as "ID" together with this row's full URL
			// list, so the gallery opens on that image.
			holder.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long arg3) {
					Intent intent = new Intent(context, GalleryActivity.class);
					intent.putExtra("ID", position);
					intent.putExtra("isDo", false);
					intent.putExtra("type", 1);
					intent.putExtra("titleName", "图片");
					intent.putExtra("imgPaths", imageUrls);
					startActivity(intent);
				}
			});			
			
			final String soundPath = alarm.getSoundpath();
			
			// The sound area is hidden for alarms without a sound path, so only rows with a clip
			// can start playback.
			if(!CommonUtils.isEmpty(soundPath)) {
				holder.soundArea.setVisibility(View.VISIBLE);
			} else {
				holder.soundArea.setVisibility(View.GONE);
			}
			
			if(soundPlaying) {
				holder.soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.sound_open));
			} else {
				holder.soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.sound_stop));
			}
			
			// A final copy lets the click listener update this row's icon.
			final ViewHolder currentHolder = holder;
			holder.soundArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {				
					// Tapping any row while something is playing stops and releases the player,
					// whichever row started it.
					if (soundPlaying) {
						soundPlaying = false;
						releaseMediaPlayer();
						currentHolder.soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.sound_stop));
					} else {
						soundPlaying = true;
						currentHolder.soundIcon.setImageDrawable(getResources().getDrawable(R.drawable.sound_open));
						playSound(soundPath, currentHolder.soundIcon);
					}
				}
			});
			
			return convertView;
		}
	}

	/**
	 * Holds the child views of one row, stored as that row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView msgView;
		TextView timeView;
		MyGridView imageGrid;
		LinearLayout soundArea;
		ImageView soundIcon;
	}
}
