/*
 * A vocabulary practice screen that quizzes the user on items passed in as JSON intent extras. It
 * plays each item's audio and shows its translation. In practice type 1 the user picks the word's
 * first character from four tiles; in type 2 the user types the whole word. The submit button has
 * two roles, switched by a boolean stored in its tag: while false it grades the answer, and once a
 * correct answer sets it true it moves to the next question. The `lastView` field holds the tile
 * the user last selected and is shared by the tile listener, `setQuestion` and grading.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.BookContentImportant;
import com.talneza.molishuwu.model.BookContentPractise;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.JudgeSoundPool;
import com.talneza.molishuwu.util.MusicPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BookPracticeActivity extends BaseActivity implements
		View.OnClickListener {
	private Context context;
	private String dirStr, audio;
	/**
	 * `index` counts questions shown so far and picks the next item by wrapping around the list;
	 * `width` is the side length in pixels of each square character tile.
	 */
	private int index, width;
	/**
	 * Set after the first question so that the tile text is fitted only once.
	 */
	private boolean isSet;
	private BookUtil bookUtil;
	private JudgeSoundPool pool;
	private MusicPlayer player = new MusicPlayer();
	private BookContentPractise mapPractise = new BookContentPractise();
	/**
	 * Both lists are parsed from the same extra. `listImportant` is shuffled once and sets the
	 * question order; `listImportantForRandom` is reshuffled for every question to draw wrong
	 * choices.
	 */
	private List<BookContentImportant> listImportant = new ArrayList<>(), listImportantForRandom = new ArrayList<>();
	private BookContentImportant anserImportant = new BookContentImportant();
	private Typeface face;
	private DisplayUtil displayUtil = new DisplayUtil();
	private LinearLayout chineseLayout;
	private ImageView playImg, resultImg;
	private RelativeLayout characterLayout1, characterLayout2, characterLayout3, characterLayout4;
	private TextView answerText1, answerText2, answerText3, answerText4, wordText, submitText;
	private EditText englishAnswerEdit;
	private View lastView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_book_practice);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		((TextView) findViewById(R.id.titleText)).setText(R.string.bookPractice);
		findViewById(R.id.returnBtn).setOnClickListener(this);

		context = this;
		bookUtil = new BookUtil(context);
		pool = new JudgeSoundPool(context);
		dirStr = getIntent().getStringExtra("dirStr");

		// Tile side is half of what is left after 52dp is taken from the window width: a 1080px
		// window at density 3 gives (1080 - 156) / 2 = 462px.
		width = (displayUtil.GetDisplayWindow(this)[0] - displayUtil.dp2px(context, 52)) / 2;
		mapPractise = new JsonToModel().analyze(getIntent().getStringExtra("mapPractise"), BookContentPractise.class);
		listImportant = new JsonToModelList().analyze(getIntent().getStringExtra("listImportant"), BookContentImportant.class);
		listImportantForRandom = new JsonToModelList().analyze(getIntent().getStringExtra("listImportant"), BookContentImportant.class);

		// When playback ends on its own, the button goes back to the play icon.
		player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				pausePlay();
			}
		});

		chineseLayout = (LinearLayout) findViewById(R.id.chineseLayout);
		playImg = (ImageView) findViewById(R.id.playImg);
		resultImg = (ImageView) findViewById(R.id.resultImg);
		englishAnswerEdit = (EditText) findViewById(R.id.englishAnswerEdit);
		wordText = (TextView) findViewById(R.id.wordText);
		submitText = (TextView) findViewById(R.id.submitText);

		characterLayout1 = (RelativeLayout) findViewById(R.id.characterLayout1);
		characterLayout2 = (RelativeLayout) findViewById(R.id.characterLayout2);
		characterLayout3 = (RelativeLayout) findViewById(R.id.characterLayout3);
		characterLayout4 = (RelativeLayout) findViewById(R.id.characterLayout4);

		answerText1 = (TextView) characterLayout1.findViewById(R.id.wordText);
		answerText2 = (TextView) characterLayout2.findViewById(R.id.wordText);
		answerText3 = (TextView) characterLayout3.findViewById(R.id.wordText);
		answerText4 = (TextView) characterLayout4.findViewById(R.id.wordText);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		characterLayout1.setLayoutParams(params);
		characterLayout2.setLayoutParams(params);
		characterLayout3.setLayoutParams(params);
		characterLayout4.setLayoutParams(params);

		face = Typeface.createFromAsset(getAssets(), "SIMKAI.TTF");

		answerText1.setTypeface(face);
		answerText2.setTypeface(face);
		answerText3.setTypeface(face);
		answerText4.setTypeface(face);

		// False means the current question has not yet been answered correctly, so the next submit
		// grades rather than advances.
		submitText.setTag(false);

		playImg.setOnClickListener(this);
		submitText.setOnClickListener(this);

		// Shuffled before the first `setQuestion` so each session asks the items in a fresh order.
		Collections.shuffle(listImportant);
		setQuestion();
	}

	private void setQuestion() {
		// The list must be non-empty, because a size of zero makes the modulo throw. With 5 items
		// the sixth question (index 5) wraps back to position 0 of the same shuffled order.
		anserImportant = listImportant.get(index % listImportant.size());
		wordText.setText(anserImportant.getTranslation());

		audio = bookUtil.getResourceName(anserImportant.getAudio());

		// Incremented after the lookup, so the first question uses position 0.
		index++;

		switch (mapPractise.getType()) {
		case 1:
			englishAnswerEdit.setVisibility(View.GONE);

			// Clears the highlight left on the tile chosen for the previous question.
			if (lastView != null) {
				((View) lastView.getParent())
						.setBackgroundResource(R.drawable.chinese_character_bg);
				((TextView) lastView).setTextColor(ContextCompat.getColor(context,
						R.color.mainColor));
			}

			lastView = null;

			List<BookContentImportant> listImportantTemp = new ArrayList<>();
			listImportantTemp.add(anserImportant);

			int count = 0;
			Collections.shuffle(listImportantForRandom);
			// Adds up to three wrong choices whose id differs from the answer's id. The loop stops
			// early when the pool runs out, so a pool with fewer than four distinct ids fills
			// fewer than four tiles.
			while (listImportantTemp.size() < 4) {
				if (!listImportantForRandom.get(count).getId()
						.equals(anserImportant.getId()))
					listImportantTemp.add(listImportantForRandom.get(count));
				count++;
				if (count >= listImportantForRandom.size())
					break;
			}

			// Shuffled so the correct tile is not always the first one.
			Collections.shuffle(listImportantTemp);

			// Each tile shows only the first character of its item's word, which is also what
			// grading compares.
			for (int i = 0; i < listImportantTemp.size(); i++) {
				switch (i) {
					case 0:
						answerText1.setText(listImportantTemp.get(i).getWord()
								.substring(0, 1));
						answerText1.setOnClickListener(clickListener);
						break;
					case 1:
						answerText2.setText(listImportantTemp.get(i).getWord()
								.substring(0, 1));
						answerText2.setOnClickListener(clickListener);
						break;
					case 2:
						answerText3.setText(listImportantTemp.get(i).getWord()
								.substring(0, 1));
						answerText3.setOnClickListener(clickListener);
						break;
					case 3:
						answerText4.setText(listImportantTemp.get(i).getWord()
								.substring(0, 1));
						answerText4.setOnClickListener(clickListener);
						break;
				}
			}
			break;
		case 2:
			chineseLayout.setVisibility(View.GONE);

			// Clears the text typed for the previous question.
			englishAnswerEdit.setText("");
			break;
		}

		if (!isSet) {
			isSet = true;

			// shrink the character text until it fits inside its cell
			int size = 270;
			// Only `answerText1` is measured; the size it ends at is copied to the other three
			// tiles so all of them match.
			while (true) {
				int[] viewArr = displayUtil.GetDisplayView(answerText1);
				if (viewArr[0] <= width)
					break;
				size--;
				answerText1.setTextSize(size);
			}
			answerText2.setTextSize(size);
			answerText3.setTextSize(size);
			answerText4.setTextSize(size);
		}

		// Each new question starts its audio on its own.
		startPlay();
	}

	/**
	 * Selecting a tile removes the highlight from the last selected tile, highlights this one and
	 * hides any earlier result icon. This listener does not grade the choice.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (lastView != null) {
				((View) lastView.getParent())
						.setBackgroundResource(R.drawable.chinese_character_bg);
				((TextView) lastView).setTextColor(ContextCompat.getColor(context,
						R.color.mainColor));
			}

			lastView = v;
			((View) v.getParent())
					.setBackgroundResource(R.drawable.chinese_character_bg_hint);
			((TextView) v).setTextColor(ContextCompat.getColor(context, R.color.white));

			resultImg.setVisibility(View.GONE);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			finish();
			break;
		case R.id.playImg:
			if (player.isPlaying())
				pausePlay();
			else
				startPlay();
			break;
		case R.id.submitText:
			// Only `resultYes` sets the tag to true, so after a wrong answer the user stays on the
			// same question and can submit again.
			if (!(boolean) submitText.getTag()) {
				switch (mapPractise.getType()) {
				case 1:
					// A choice counts as right when its text equals the answer word's first
					// character. A wrong choice whose word starts with the same character is
					// therefore accepted too; with no tile selected the answer is wrong.
					if (lastView != null
							&& anserImportant
									.getWord()
									.substring(0, 1)
									.equals(((TextView) lastView).getText()
											.toString()))
						resultYes();
					else
						resultNo();
					break;
				case 2:
					// Compared case-insensitively in the default locale but without trimming, so
					// extra spaces make the answer wrong.
					if (anserImportant
							.getWord()
							.toLowerCase(Locale.getDefault())
							.equals(englishAnswerEdit.getText().toString()
									.toLowerCase(Locale.getDefault())))
						resultYes();
					else
						resultNo();
					break;
				}
			} else {
				// Resets the tag, result icon and button label before the next question so the
				// button grades again.
				submitText.setTag(false);
				resultImg.setVisibility(View.GONE);
				submitText.setText(R.string.submit);

				setQuestion();
			}
			break;
		}
	}

	private void startPlay() {
		// The audio path is the directory extra joined to the resource name with no separator
		// added.
		player.playAudio(dirStr + audio);
		playImg.setImageResource(R.drawable.btn_pause);
	}

	private void pausePlay() {
		player.pausePlay();
		playImg.setImageResource(R.drawable.btn_play);
	}

	private void resultYes() {
		pool.PlayYes();
		resultImg.setImageResource(R.drawable.icon_right);
		submitText.setTag(true);
		resultImg.setVisibility(View.VISIBLE);
		submitText.setText(R.string.bookPracticeNext);
	}

	private void resultNo() {
		// Leaves the submit tag false so the same question can be answered again.
		pool.PlayNo();
		resultImg.setImageResource(R.drawable.icon_wrong);
		resultImg.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pauses the audio when the screen is no longer visible and sets the button back to the
		// play icon; playback is fully stopped only in `onDestroy`.
		pausePlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.stopPlay();
	}
}
