/*
 * Shows a book's sentences, each with a button to play the original audio and, when one exists, a
 * button to play the user's recording of it. After the sentences come extra recordings that are
 * not tied to any sentence. Positions below dataList.size() are sentences, and higher positions
 * index recordRandomList. Three position fields drive the highlights: lastPositionPlay,
 * lastPositionRecord and lastPositionClick, each -1 when unset. Every refresh passes
 * lastPositionClick to the hosting activity through resetFootView. Audio uses two players: player
 * for per-sentence files and web recordings, bookPlayer for the whole-book audio, which
 * AutoContinueHandler stops at the end of a sentence. Deletes post to the server on a worker
 * thread, and MyHandler either reloads the records or shows a toast. The context must be a
 * BookRecordActivity.
 */
package com.talneza.molishuwu.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.BookRecordActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.model.BookRecord;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.SortUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BookRecordAdapter extends BaseAdapter {
	private ViewHolder viewHolder;
	private Context context;
	private String dirStr;
	/**
	 * isDelete turns the recording button into a delete button. isNew keeps the play highlight
	 * when player finishes.
	 */
	private boolean isDelete, isNew;
	private LayoutInflater inflater;
	private Book book = new Book();
	private List<BookContentMore> dataList = new ArrayList<BookContentMore>();
	/**
	 * recordList holds recordings matched to sentences by sentence ID. recordRandomList holds
	 * recordings whose ID contains "-", sorted by date and shown after the sentences.
	 */
	private List<BookRecord> recordList = new ArrayList<BookRecord>(), recordRandomList = new ArrayList<BookRecord>();
	private BookUtil bookUtil;
	private MusicPlayer player = new MusicPlayer(), bookPlayer = new MusicPlayer();
	private SortUtil sortUtil = new SortUtil();
	private MyHandler handler;
	private AutoContinueHandler autoContinueHandler;
	/**
	 * lastPositionPlay is the row whose original audio is playing. lastPositionClick is the
	 * selected row. lastPositionRecord is the row whose recording is playing. -1 means none for
	 * each.
	 */
	private int lastPositionPlay = -1, lastPositionClick = 0, lastPositionRecord = -1;
	private AnimationDrawable animationDrawable;
	/**
	 * Used by getFileName to build a timestamp name when no row is selected.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
	
	public BookRecordAdapter(Context context, Book book, List<BookContentMore> dataList, ArrayList<BookRecord> recordList, String dirStr) {
		super();
		this.context = context;
		this.book = book;
		this.dataList = dataList;
		// Kept by reference; replaceRecordList clears and refills this same list, so the caller's
		// list changes too.
		this.recordList = recordList;
		this.dirStr = dirStr;
		this.inflater = LayoutInflater.from(context);
		this.bookUtil = new BookUtil(context);
		// Both handlers bind to the constructing thread's Looper, so the adapter must be created
		// on a thread that has one.
		this.handler = new MyHandler(Looper.myLooper());
		this.autoContinueHandler = new AutoContinueHandler(Looper.myLooper());
		this.animationDrawable = new AnimationDrawable();
		
		player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Only recordings and per-sentence audio play on player, so its completion clears
				// the recording highlight. It clears the play highlight too unless isNew is set.
				if (!isNew) lastPositionPlay = -1;
				lastPositionRecord = -1;
				notifyDataSetChanged();
			}
		});
		
		bookPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				lastPositionPlay = -1;
				lastPositionRecord = -1;
				notifyDataSetChanged();
			}
		});
		
		// Prepares the whole-book audio once up front, so later seekTo calls on sentence taps have
		// a loaded source.
		bookPlayer.prepareAudio(dirStr + bookUtil.getResourceName(book.getAudioPath()));
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_book_record_adapter, new ListView(context), false);
			viewHolder.moreText = (TextView)convertView.findViewById(R.id.moreText);
			viewHolder.playLayout1 = (LinearLayout)convertView.findViewById(R.id.playLayout1);
			viewHolder.playLayout2 = (LinearLayout)convertView.findViewById(R.id.playLayout2);
			viewHolder.playImg1 = (ImageView)convertView.findViewById(R.id.playImg1);
			viewHolder.playImg2 = (ImageView)convertView.findViewById(R.id.playImg2);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		if (position < dataList.size()) {
			viewHolder.playLayout1.setVisibility(View.VISIBLE);
			viewHolder.moreText.setText(dataList.get(position).getOriginal());
			// Only one AnimationDrawable is tracked. The old one is stopped before the drawable
			// from this row's new background is taken and started, so a recycled row never keeps
			// animating.
			if (lastPositionPlay == position) {
				animationDrawable.stop();
				viewHolder.playImg1.setBackgroundResource(R.drawable.animation_play);
				animationDrawable = (AnimationDrawable) viewHolder.playImg1.getBackground();
				animationDrawable.start();
			} else {
				viewHolder.playImg1.setBackgroundResource(R.drawable.icon_play3);
			}
			boolean hasRecord = false;
			String recordID = null, path = null, id = dataList.get(position).getId();
			// Linear search. Only the first recording whose sentence ID equals this sentence's id
			// is used.
			for (BookRecord record : recordList) {
				if (id.equals(record.getSentenceID())) {
					hasRecord = true;
					recordID = record.getId();
					path = record.getAudio();
					break;
				}
			}
			if (hasRecord) {
				if (isDelete) {
					final String recordIDFinal = recordID;
					viewHolder.playImg2.setImageResource(R.drawable.book_record_delete);
					viewHolder.playLayout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final AlertDialog alertDialog1 = new AlertDialog.Builder(context).create();
							alertDialog1.setCanceledOnTouchOutside(true);
							alertDialog1.show();
							Window window1 = alertDialog1.getWindow();
							window1.setContentView(R.layout.alert_dialog);
							TextView titleText1 = (TextView)window1.findViewById(R.id.titleText);
							titleText1.setText(R.string.bookRecorDeleteTitle);
							Button okBtn1 = (Button)window1.findViewById(R.id.okBtn);
							okBtn1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The network call runs off the main thread. A state of 0
									// makes MyHandler reload the records, any other state shows a
									// failure toast, and an exception sends 9999, which also gives
									// the toast.
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												Map<String, Object> requestMap = new HashMap<String, Object>();
												requestMap.put("recordID", recordIDFinal);
												String result = new MainService().post(context, "/data/moli/deleteUserRecord", requestMap);
												int state = new JSONObject(result).getInt("state");
												handler.sendEmptyMessage(state);
												((BookRecordActivity)context).notifyProgressBar();
											} catch (Exception e) {
												e.printStackTrace();
												handler.sendEmptyMessage(9999);
											}
										}
									}).start();
									alertDialog1.dismiss();
								}
							});
							Button noBtn1 = (Button)window1.findViewById(R.id.noBtn);
							noBtn1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog1.dismiss();
								}
							});
						}
					});
				} else {
					final String pathFinal = path;
					if (lastPositionRecord == position) {
						viewHolder.playImg2.setImageResource(R.drawable.btn_pause);
					} else {
						viewHolder.playImg2.setImageResource(R.drawable.btn_play);
					}
					viewHolder.playLayout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Pauses both players first, so at most one audio source plays after
							// any tap.
							player.pausePlay();
							bookPlayer.pausePlay();
							// A second tap on the row already playing its recording only stops
							// playback and clears the highlight.
							if (lastPositionRecord == position) {
								lastPositionRecord = -1;
								player.pausePlay();
								bookPlayer.pausePlay();
								notifyDataSetChanged();
							} else {
								lastPositionPlay = -1;
								lastPositionClick = position;
								lastPositionRecord = position;
								player.playWebAudio(context, pathFinal);
								notifyDataSetChanged();
							}
						}
					});
				}
				viewHolder.playLayout2.setVisibility(View.VISIBLE);
			} else {
				viewHolder.playLayout2.setVisibility(View.GONE);
			}
			viewHolder.playLayout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					player.pausePlay();
					bookPlayer.pausePlay();
					if (lastPositionPlay == position) {
						lastPositionPlay = -1;
						player.pausePlay();
						bookPlayer.pausePlay();
						notifyDataSetChanged();
					} else {
						lastPositionPlay = position;
						lastPositionClick = position;
						lastPositionRecord = -1;
						// A sentence with its own audio file plays that file. Otherwise it plays
						// the book audio from the sentence's start time.
						if (dataList.get(position).getAudio() != null && !dataList.get(position).getAudio().equals("")) {
							player.playAudio(dirStr + bookUtil.getResourceName(dataList.get(position).getAudio()));
						} else {
							// No separate sentence audio: play the book audio from the sentence start
							bookPlayer.getMediaPlayer().seekTo(dataList.get(position).getStartTime());
							// The message's what value starts as the sentence start time and gains
							// 10 on each poll. The stop decision uses only the player's real
							// position.
							autoContinueHandler.sendEmptyMessage(dataList.get(position).getStartTime());
							if (!bookPlayer.isPlaying()) bookPlayer.startPlay();
						}
						notifyDataSetChanged();
					}
				}
			});
		} else {
			// Maps the list position into recordRandomList. For example, with 5 sentences,
			// position 7 gives index 2.
			final int positionRandom = position - dataList.size();
			viewHolder.playLayout1.setVisibility(View.INVISIBLE);
			viewHolder.playLayout2.setVisibility(View.VISIBLE);
			// These recordings have no sentence text, so their ID is shown as the label.
			viewHolder.moreText.setText(recordRandomList.get(positionRandom).getSentenceID());
			if (isDelete) {
				viewHolder.playImg2.setImageResource(R.drawable.book_record_delete);
				viewHolder.playLayout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final AlertDialog alertDialog1 = new AlertDialog.Builder(context).create();
						alertDialog1.setCanceledOnTouchOutside(true);
						alertDialog1.show();
						Window window1 = alertDialog1.getWindow();
						window1.setContentView(R.layout.alert_dialog);
						TextView titleText1 = (TextView)window1.findViewById(R.id.titleText);
						titleText1.setText(R.string.bookRecorDeleteTitle);
						Button okBtn1 = (Button)window1.findViewById(R.id.okBtn);
						okBtn1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Map<String, Object> requestMap = new HashMap<String, Object>();
											// Reads the record when the delete runs, not when the
											// row was bound, so the index must still be valid at
											// that time.
											requestMap.put("recordID", recordRandomList.get(positionRandom).getId());
											String result = new MainService().post(context, "/data/moli/deleteUserRecord", requestMap);
											int state = new JSONObject(result).getInt("state");
											handler.sendEmptyMessage(state);
											((BookRecordActivity)context).notifyProgressBar();
										} catch (Exception e) {
											e.printStackTrace();
											handler.sendEmptyMessage(9999);
										}
									}
								}).start();
								alertDialog1.dismiss();
							}
						});
						Button noBtn1 = (Button)window1.findViewById(R.id.noBtn);
						noBtn1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog1.dismiss();
							}
						});
					}
				});
			} else {
				// lastPositionRecord holds the absolute list position, the same value this row's
				// click handler stores.
				if (lastPositionRecord == position) {
					viewHolder.playImg2.setImageResource(R.drawable.btn_pause);
				} else {
					viewHolder.playImg2.setImageResource(R.drawable.btn_play);
				}
				viewHolder.playLayout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						player.pausePlay();
						bookPlayer.pausePlay();
						if (lastPositionRecord == position) {
							lastPositionRecord = -1;
							player.pausePlay();
							bookPlayer.pausePlay();
							notifyDataSetChanged();
						} else {
							lastPositionPlay = -1;
							lastPositionClick = position;
							lastPositionRecord = position;
							player.playWebAudio(context, recordRandomList.get(positionRandom).getAudio());
							notifyDataSetChanged();
						}
					}
				});
			}
		}
		
		// Marks the selected row with a grey background; every other row gets white, since views
		// are recycled.
		if (lastPositionClick == position) {
			convertView.setBackgroundResource(R.color.e7e7e7);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}
		
		// Tapping anywhere on the row only selects it; playback is started only by the two
		// buttons.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastPositionClick = position;
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	@Override
	public int getCount() {
		// Counts the sentences plus the unattached recordings, matching the split in getView.
		return dataList.size() + recordRandomList.size();
	}

	// Polls the book player and pauses once the current sentence's end time is passed
	public class AutoContinueHandler extends Handler {
		public AutoContinueHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Polls every 10 ms while a sentence plays. The chain ends when lastPositionPlay
			// becomes -1, for example after pausePlay, which also removes pending messages.
			if (lastPositionPlay != -1) {
				int nowTime = bookPlayer.getMediaPlayer().getCurrentPosition();
				// For example, with an end time of 5200 and a current position of 5210, the book
				// audio pauses and both highlights clear.
				if (nowTime > dataList.get(lastPositionPlay).getEndTime()) {
					bookPlayer.pausePlay();
					lastPositionPlay = -1;
					lastPositionRecord = -1;
					notifyDataSetChanged();
				} else {
					autoContinueHandler.sendEmptyMessageDelayed(msg.what + 10, 10);
				}
			}
		}
	}
	
	public void add(List<BookContentMore> onceDateList) {
		this.dataList.addAll(onceDateList);
		notifyDataSetChanged();
	}
	
	public void replace(List<BookContentMore> onceDateList, Boolean isGotoFirst, Boolean isNew) {
		this.dataList = onceDateList;
		this.isNew = isNew;
		// When isGotoFirst is set, the first row is selected, or -1 if the new list is empty.
		if (isGotoFirst) {
			if (dataList.size() <= 0) {
				lastPositionClick = -1;
			} else {
				lastPositionClick = 0;
			}
		}
		notifyDataSetChanged();
	}
	
	public void replaceRecordList(List<BookRecord> recordTempList, Boolean isGotoFirst) {
		this.recordRandomList.clear();
		this.recordList.clear();
		// A sentence ID containing "-" marks a date-named recording, which goes to
		// recordRandomList; all others are matched to sentences.
		for (BookRecord record : recordTempList) {
			// Date-named recordings (containing "-") are not tied to a sentence
			if (record.getSentenceID().contains("-")) {
				recordRandomList.add(record);
			} else {
				recordList.add(record);
			}
		}
		sortUtil.sortDateList(recordRandomList);
		// Reselects only when nothing is selected. getCount now includes the unattached
		// recordings, so a book with no sentences can still select row 0.
		if (isGotoFirst && lastPositionClick == -1) {
			if (getCount() <= 0) {
				lastPositionClick = -1;
			} else {
				lastPositionClick = 0;
			}
		}
		notifyDataSetChanged();
	}
	
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<BookContentMore> getDataList() {
		return dataList;
	}
	
	@Override
	public BookContentMore getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public boolean isDelete() {
		return isDelete;
	}
	
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
		notifyDataSetChanged();
	}
	
	public int getLastPositionClick() {
		return lastPositionClick;
	}
	
	/**
	 * Gives the name for a new recording. With no selection it is a timestamp in dateFormat's
	 * pattern. For an unattached recording it is that recording's ID up to its last ".", which
	 * must be present. For a sentence it is the sentence id.
	 */
	public String getFileName() {
		String fileName;
		if (lastPositionClick == -1) {
			fileName = dateFormat.format(new Date());
		} else if (lastPositionClick >= dataList.size()) {
			String tempFileName = recordRandomList.get(lastPositionClick - dataList.size()).getSentenceID();
			fileName = tempFileName.substring(0, tempFileName.lastIndexOf("."));
		} else {
			fileName = dataList.get(lastPositionClick).getId();
		}
		return fileName;
	}

	public void setLastPositionClick(int lastPositionClick) {
		this.lastPositionClick = lastPositionClick;
		notifyDataSetChanged();
	}

	public int getNowDuration() {
		// Gives the recording time limit in milliseconds. With no selection, or an unattached
		// recording selected, it is 15000. With sentence audio it is that file's length plus 1000.
		// Otherwise it is the segment length plus 3000; for example, start 2000 and end 6500 give
		// 7500.
		if (lastPositionClick == -1 || lastPositionClick >= dataList.size()) {
			return 15000;
		} else if (dataList.get(lastPositionClick).getAudio() != null && !dataList.get(lastPositionClick).getAudio().equals("")) {
			return player.getDuration(dirStr + bookUtil.getResourceName(dataList.get(lastPositionClick).getAudio())) + 1000;
		} else {
			return dataList.get(lastPositionClick).getEndTime() - dataList.get(lastPositionClick).getStartTime() + 3000;
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		((BookRecordActivity)context).resetFootView(lastPositionClick);
		super.notifyDataSetChanged();
	}
	
	public void pausePlay() {
		// Clears both highlights and drops pending polls, so AutoContinueHandler cannot pause a
		// later playback.
		lastPositionPlay = -1;
		lastPositionRecord = -1;
		player.pausePlay();
		bookPlayer.pausePlay();
		autoContinueHandler.removeCallbacksAndMessages(null);
		notifyDataSetChanged();
	}
	
	/**
	 * Stops both players but leaves the highlight fields unchanged.
	 */
	public void stopPlay() {
		player.stopPlay();
		bookPlayer.stopPlay();
	}
	
	public final class ViewHolder {
		public TextView moreText;
		public LinearLayout playLayout1, playLayout2;
		public ImageView playImg1, playImg2;
	}
	
	public class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A state of 0 means the delete succeeded, so the activity reloads the record data;
			// any other code, including 9999, shows the failure toast.
			if (msg.what == 0) {
				((BookRecordActivity)context).getRecordData();
			} else {
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
