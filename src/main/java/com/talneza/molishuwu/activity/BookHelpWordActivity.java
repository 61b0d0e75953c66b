/*
 * Runs a listening quiz over the help words of a downloaded book. A worker thread reads the book's
 * text file, named by its id inside the pack path without its extension, and gathers every help
 * word. If more than four are found, MyHandler calls next, which shuffles the words, shows four
 * with distinct text and auto-plays the audio of one chosen as the answer. Each answer tap plays a
 * right or wrong sound and moves to a new question, while a load or build failure shows a toast
 * and closes the screen.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.BookContentHelpWord;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.JudgeSoundPool;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.TxtUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class BookHelpWordActivity extends BaseActivity implements View.OnClickListener 
{
	private Context context;
	private MyHandler handler;
	private MusicPlayer player=new MusicPlayer();
	private Book book=new Book();
	/**
	 * Filled only by the worker thread before it sends message 1; after that it is read by next on
	 * the main thread.
	 */
	private List<BookContentHelpWord> helpWordList=new ArrayList<BookContentHelpWord>();
	private List<BookContentHelpWord> answerList=new ArrayList<BookContentHelpWord>();
	/**
	 * Answer of the previous question, kept so the same word is not asked twice in a row.
	 */
	private BookContentHelpWord lastHelpWord;
	/**
	 * Index 0 to 3 of the correct choice in answerList, matching answerText1 to answerText4.
	 */
	private int answerInt;
	
	private TextView anwserText1;
	private TextView anwserText2;
	private TextView anwserText3;
	private TextView anwserText4;
	private ImageView playImg;
	private JudgeSoundPool pool;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_book_helpword);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		TextView titleText=(TextView) findViewById(R.id.titleText);
		titleText.setText(R.string.bookHelpWord);
		findViewById(R.id.returnBtn).setOnClickListener(this);
		
		context=this;
		pool=new JudgeSoundPool(context);

		book=new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
		
		handler=new MyHandler(Looper.myLooper());
		
		playImg=(ImageView) findViewById(R.id.playImg);
		anwserText1=(TextView) findViewById(R.id.anwserText1);
		anwserText2=(TextView) findViewById(R.id.anwserText2);
		anwserText3=(TextView) findViewById(R.id.anwserText3);
		anwserText4=(TextView) findViewById(R.id.anwserText4);
		playImg.setOnClickListener(this);
		anwserText1.setOnClickListener(this);
		anwserText2.setOnClickListener(this);
		anwserText3.setOnClickListener(this);
		anwserText4.setOnClickListener(this);
		// Restores the play icon when the audio finishes.
		player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer arg0) 
			{
				playImg.setImageResource(R.drawable.btn_play);
			}
		});
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				try
				{
					// Removes the extension from the pack path; for example "a/b.zip" gives "a/b",
					// and the file read is "a/b/<book id>.txt".
					String path=book.getPack().substring(0, book.getPack().lastIndexOf("."));
					List<BookContent> dataList=new JsonToModelList().analyze(new JSONObject(new TxtUtil().readSdCardFile(context,path+File.separator+book.getId()+".txt")).getString("contentJsonList"), BookContent.class);
					for(BookContent bookContent:dataList)
					{
						for(BookContentHelpWord helpWord:bookContent.getHelpWordArr())
						{
							helpWordList.add(helpWord);
						}
					}
					
					// More than four entries are needed, though duplicates by word are not removed
					// here.
					if(helpWordList.size()>4)
					{
						handler.sendEmptyMessage(1);
						return;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				handler.sendEmptyMessage(999);
			}
		}).start();
	}
	
	private void next()
	{
		try
		{
			Collections.shuffle(helpWordList);
			answerList=new ArrayList<BookContentHelpWord>();
			// Walks the shuffled list and skips words already chosen until four distinct words are
			// collected. With fewer than four distinct words, get(i) runs past the end and the
			// catch below closes the screen.
			for(int i=0;answerList.size()<4;i++)
			{
				boolean isHave=false;
				for(BookContentHelpWord answerHelpWord:answerList)
				{
					if(answerHelpWord.getWord().equals(helpWordList.get(i).getWord()))
					{
						isHave=true;
					}
				}
				if(!isHave)
				{
					answerList.add(helpWordList.get(i));
				}
			}
			
			answerInt=new Random().nextInt(4);
			// Re-draws the answer index while it names the previous answer. Since the four words
			// are distinct, at most one choice matches.
			while(lastHelpWord!=null&&lastHelpWord.getWord().equals(answerList.get(answerInt).getWord()))
			{
				answerInt=new Random().nextInt(4);
			}
			lastHelpWord=answerList.get(answerInt);
			
			anwserText1.setText(answerList.get(0).getWord());
			anwserText2.setText(answerList.get(1).getWord());
			anwserText3.setText(answerList.get(2).getWord());
			anwserText4.setText(answerList.get(3).getWord());
			// Plays the new answer's audio through the same path as a tap on the play button.
			playImg.performClick();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(999);
		}
	}
	
	/**
	 * Compares the tapped choice with answerInt, plays the matching sound, then always moves on to
	 * a new question.
	 */
	private void answer(int number)
	{
		if(answerInt==number)
		{
			pool.PlayYes();
		}
		else
		{
			pool.PlayNo();
		}
		next();
	}
	
	@Override
	public void onClick(View v) 
	{
		// 题目还没加载好时只能返回
		if(answerList.isEmpty()&&v.getId()!=R.id.returnBtn)
		{
			return;
		}
		switch (v.getId())
		{
			case R.id.playImg:
			{
				player.playWebAudio(context, answerList.get(answerInt).getAudio());
				playImg.setImageResource(R.drawable.btn_pause);
			}
			break;
			case R.id.anwserText1:
			{
				answer(0);
			}
			break;
			case R.id.anwserText2:
			{
				answer(1);
			}
			break;
			case R.id.anwserText3:
			{
				answer(2);
			}
			break;
			case R.id.anwserText4:
			{
				answer(3);
			}
			break;
			case R.id.returnBtn:
			{
				finish();
			}
			break;
			default:
			{
				
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 离开时停止并释放播放器
		player.stopPlay();
	}
	
	/**
	 * Message 1 means the words loaded and starts the first question; 999 means loading or
	 * building a question failed.
	 */
	public class MyHandler extends Handler
	{
		public MyHandler(Looper myLooper)
		{
			super(myLooper);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if(msg.what==1)
			{
				next();
			}
			else if(msg.what==999)
			{
				Toast.makeText(context, R.string.bookHelpWordDataFail, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
