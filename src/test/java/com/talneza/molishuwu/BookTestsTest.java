/*
 * Exercises the book quiz screens end to end. A test logs in, opens book B1 through BookOpenUtil
 * as the main screen does, taps the reader's test button and picks one of five quizzes. Expected
 * answers come from the JSON arrays on the quiz intent, matched to what is on screen, so shuffled
 * layouts do not matter. Every MediaPlayer created is collected so playing() can tell which sound
 * started. passTime advances the main looper clock to run animations and delays, and marks are
 * checked by the drawable resource each view came from.
 */
package com.talneza.molishuwu;

import static com.talneza.molishuwu.AppDriver.click;
import static com.talneza.molishuwu.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.SpeechEvaluator;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.BookTestActivity;
import com.talneza.molishuwu.activity.MainSettingMoreActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.JsonToModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

// 书的五种测试: 从阅读页的测试按钮和选择框进入, 答对, 答错, 最后的结果
@RunWith(RobolectricTestRunner.class)
public class BookTestsTest {
	/**
	 * players is filled by the create listener set in setUp and never cleared within a test, so
	 * playing() looks at every player made so far, including earlier questions.
	 */
	private final Application context = AppDriver.app();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * The four answer cells of the word quiz, in screen order; an index here matches testText1-4
	 * and checkImg1-4.
	 */
	private static final int[] LAYOUTS = {R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4};

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	// 登录后像首页那样经 BookOpenUtil 打开书, 等第一页读入
	private BookActivity reader(String bookID) throws Exception {
		Activity main = AppDriver.loggedIn("xiaoming", "123456");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("moliID", bookID);
		// Fetches the book record from the backend and maps it to Book, so the reader opens with
		// the data the app itself would use.
		String msg = new org.json.JSONObject(new MainService().post(main, "/data/moli/getMoLiBookByMoliID", map)).getString("msg");
		new BookOpenUtil(main, false).open(new JsonToModel().analyze(msg, Book.class));
		BookActivity reader = (BookActivity) AppDriver.next();
		// A page counter starting with "1/" shows the first page has loaded.
		waitFor(() -> text(reader, R.id.pageText).startsWith("1/"));
		return reader;
	}

	// 阅读页的测试按钮, 选择框里点一种测试
	private Activity test(BookActivity reader, int id) {
		// The test button shows the selection panel, and the given quiz id then starts the quiz
		// activity.
		click(reader, R.id.testImg);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.testLayout).getVisibility());
		click(reader, id);
		return AppDriver.next();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int image(View view) {
		// The resource id the drawable was created from, so drawables are compared by id.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	// 服务器替身记下的小明在B1里用讯飞评测的次数
	private int iflyUses() {
		// Reads under the BackendServer class lock; a missing ifly array counts as zero.
		synchronized (BackendServer.class) {
			JSONArray rows = BackendServer.data().getJSONArray("ifly");
			int n = 0;
			for (int i = 0; rows != null && i < rows.size(); i++) {
				n += rows.getJSONObject(i).getString("userID").equals("U3") && rows.getJSONObject(i).getString("moliID").equals("B1") ? 1 : 0;
			}
			return n;
		}
	}

	private String packFile(String path) {
		// Maps an audio path from the quiz JSON to the file unpacked for B1 on external storage,
		// keeping only the file name: "/page/B1/s1.mp3" becomes .../pack/B1/B1/s1.mp3.
		return Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + "/pack/B1/B1/" + path.substring(path.lastIndexOf('/') + 1);
	}

	// res/raw 里的音效
	private String raw(int id) {
		return "android.resource://" + context.getPackageName() + "/" + id;
	}

	private boolean playing(String path) {
		for (MediaPlayer player : players) {
			ShadowMediaPlayer shadow = shadowOf(player);
			// Only a player in STARTED state counts, and its source is compared as a DataSource
			// built from the same path.
			if (shadow.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(path).equals(shadow.getDataSource())) {
				return true;
			}
		}
		return false;
	}

	private void passTime(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// 第一页上某种测试的题目
	private JSONObject item(Activity test, String extra, String key, String value) {
		// Returns the first item in the intent extra's array whose key equals value, or null.
		for (Object o : JSON.parseArray(test.getIntent().getStringExtra(extra))) {
			if (value.equals(((JSONObject) o).getString(key))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	// 听单词选图: 第2题答错 (不标出正确答案), 其余答对, 最后是结果
	@Test
	public void wordTest() throws Exception {
		Activity test = test(reader("B1"), R.id.testWordImg);
		// Six questions, with only i == 1 answered wrongly, which gives 5 right and 1 wrong at the
		// end.
		for (int i = 0; i < 6; i++) {
			assertEquals((i + 1) + "/6", text(test, R.id.numText));
			int right = answerWord(test, i != 1);
			// With show-answer off, a wrong answer leaves the right cell white; after a right
			// answer it is green.
			assertEquals(i == 1 ? R.drawable.book_test_item_white : R.drawable.book_test_item_green, background(test.findViewById(LAYOUTS[right])));
			assertEquals(context.getString(R.string.bookTestContinue), text(test, R.id.testBtnText));
			click(test, R.id.testBtnText);
		}
		assertEquals(View.VISIBLE, test.findViewById(R.id.resultLayout).getVisibility());
		assertTrue(playing(raw(R.raw.end)));
		assertEquals(String.format(context.getString(R.string.bookTestResultRight), 5), text(test, R.id.resultRightText));
		assertEquals(String.format(context.getString(R.string.bookTestResultWrong), 1), text(test, R.id.resultWrongText));
		click(test, R.id.resultCloseImg);
		assertTrue(test.isFinishing());
	}

	// 听当前单词 (题目), 点一张图, 确认, 看对错; 返回正确的那一格
	private int answerWord(Activity test, boolean right) {
		// The title text is the word being asked, and it finds the item with the audio and
		// translation.
		JSONObject word = item(test, "testWordArr", "word", text(test, R.id.testTitleText));
		assertTrue(playing(packFile(word.getString("audio"))));
		int r = 0;
		// The cell that shows the word's translation is the right answer.
		while (!text(test, new int[] {R.id.testText1, R.id.testText2, R.id.testText3, R.id.testText4}[r]).equals(word.getString("translate"))) {
			r++;
		}
		// A wrong pick is the next cell round: right cell 3 gives 0.
		int k = right ? r : (r + 1) % 4;
		click(test, LAYOUTS[k]);
		assertEquals(context.getString(R.string.bookTestConfirm), text(test, R.id.testBtnText));
		click(test, R.id.testBtnText);
		// The tick or cross appears on the chosen cell k, not on the right one.
		assertEquals(right ? R.drawable.book_test_right : R.drawable.book_test_wrong, image(test.findViewById(new int[] {R.id.checkImg1, R.id.checkImg2, R.id.checkImg3, R.id.checkImg4}[k])));
		assertTrue(playing(raw(right ? R.raw.book_test_yes : R.raw.no)));
		return r;
	}

	// 配对卡片: 图片卡和单词卡翻开, 不配对的翻回去, 配对的拿走; 全部配对后卡片回来, 可以重来
	@Test
	public void wordTestCardMatching() throws Exception {
		Activity test = test(reader("B1"), R.id.testWordImg);
		// switchText changes to the card game, and 500 ms lets the switch finish before the panel
		// is checked.
		click(test, R.id.switchText);
		passTime(500);
		assertEquals(View.VISIBLE, test.findViewById(R.id.pokerLayout).getVisibility());
		// The counter is matched cards over ten, that is, five picture/word pairs.
		assertEquals("0/10", text(test, R.id.numTextPoker));
		List<ViewGroup> cards = cards(test);
		// The picture of pair 0 and the word of pair 1 do not match. After one second both show
		// their first child again and the count stays 0.
		ViewGroup picture = card(cards, 0, true), other = card(cards, 1, false);
		picture.performClick();
		other.performClick();
		passTime(1000);
		assertEquals(View.VISIBLE, picture.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, other.getChildAt(0).getVisibility());
		assertEquals("0/10", text(test, R.id.numTextPoker));
		for (int n = 0; n < 5; n++) {
			ViewGroup word = card(cards, n, false);
			// The word card's tag id leads to its quiz item, whose word must be the card's front
			// text.
			assertEquals(item(test, "testWordArr", "id", (String) ((Map<?, ?>) word.getTag()).get("id")).getString("word"), ((TextView) word.findViewById(R.id.pokerFrontText)).getText().toString());
			card(cards, n, true).performClick();
			word.performClick();
			// 翻牌 400ms 后配对; 最后一对配上 200ms 后卡片开始逐张回来, 在那之前看
			passTime(500);
			// A matched card becomes INVISIBLE, so it keeps its place in the row.
			assertEquals(View.INVISIBLE, word.getVisibility());
			assertTrue(playing(raw(R.raw.book_test_poker_right)));
			// Two cards per pair: n = 0 gives 2/10 and n = 4 gives 10/10.
			assertEquals((n + 1) * 2 + "/10", text(test, R.id.numTextPoker));
		}
		// 2.5 s lets every card come back, after which the restart button is shown.
		passTime(2500);
		assertEquals(View.VISIBLE, test.findViewById(R.id.pokerRestartImg).getVisibility());
		click(test, R.id.pokerRestartImg);
		passTime(1000);
		assertEquals("0/10", text(test, R.id.numTextPoker));
	}

	// 配对卡片: 全部配对后卡片正一张张回来时, 或点了重来的半秒内, 关掉测试
	@Test
	public void closingTheCardGameWhileCardsMove() throws Exception {
		BookActivity reader = reader("B1");
		click(reader, R.id.testImg);
		click(reader, R.id.testWordImg);
		// The intent is taken once and reused to build the quiz twice, once for each pass.
		Intent intent = shadowOf(context).getNextStartedActivity();
		for (int restart = 0; restart < 2; restart++) {
			ActivityController<BookTestActivity> controller = Robolectric.buildActivity(BookTestActivity.class, intent).setup();
			Activity test = controller.get();
			click(test, R.id.switchText);
			passTime(500);
			List<ViewGroup> cards = cards(test);
			for (int n = 0; n < 5; n++) {
				card(cards, n, true).performClick();
				card(cards, n, false).performClick();
				passTime(1000);
			}
			// The second pass also taps restart after the cards have returned, so the close falls
			// within the restart's first half second.
			if (restart == 1) {
				passTime(2500);
				click(test, R.id.pokerRestartImg);
			}
			// The activity is torn down while delayed work is pending. Running 3 s afterwards
			// fires whatever is still posted, and the test passes if nothing throws.
			controller.pause().stop().destroy();
			passTime(3000);
		}
	}

	// 两排里的所有卡片
	private List<ViewGroup> cards(Activity test) {
		List<ViewGroup> cards = new ArrayList<ViewGroup>();
		// A card is a ViewGroup whose tag is a map holding its pair id.
		for (int row : new int[] {R.id.pokerContentLayout1, R.id.pokerContentLayout2}) {
			for (int i = 0; i < ((ViewGroup) test.findViewById(row)).getChildCount(); i++) {
				cards.add((ViewGroup) ((ViewGroup) test.findViewById(row)).getChildAt(i));
			}
		}
		return cards;
	}

	// 第n对卡片 (按id排序) 中的图片卡或单词卡
	private ViewGroup card(List<ViewGroup> cards, int n, boolean picture) {
		// Sorting the distinct pair ids gives a fixed numbering, so n names the same pair for both
		// of its cards. The picture card is the one that has a pokerFrontImg view.
		List<String> ids = new ArrayList<String>();
		for (ViewGroup card : cards) {
			String id = (String) ((Map<?, ?>) card.getTag()).get("id");
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		Collections.sort(ids);
		for (ViewGroup card : cards) {
			if (ids.get(n).equals(((Map<?, ?>) card.getTag()).get("id")) && (card.findViewById(R.id.pokerFrontImg) != null) == picture) {
				return card;
			}
		}
		// Null when no card of the wanted kind has that id.
		return null;
	}

	// 两轮: 排对句子, 填错空 (不标出正确答案); 重来后答错的题先出, 填对空, 排错句子
	@Test
	public void phraseTest() throws Exception {
		Activity test = test(reader("B1"), R.id.testPhraseImg);
		// Each round has two questions, one ordering and one fill-in.
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 2; i++) {
				assertEquals((i + 1) + "/2", text(test, R.id.numText));
				boolean order = test.findViewById(R.id.answerSortLayout).getVisibility() == View.VISIBLE;
				// In the second round the question missed in round one, the fill-in, comes first,
				// so ordering is at i = 1.
				assertTrue(round == 0 || order == (i == 1));
				// Round one answers ordering right and fill-in wrong; round two does the reverse.
				TextView right = answerPhrase(test, order == (round == 0));
				// For fill-in, the right word's background is plain in round one, where it was not
				// picked and not marked, and selected in round two, where it was picked.
				assertTrue(order || background(right) == (round == 0 ? R.drawable.book_test_phrase_item_bg_word : R.drawable.book_test_phrase_item_bg_word_selelect));
				click(test, R.id.testBtnText);
			}
			assertEquals(String.format(context.getString(R.string.bookTestResultRight), 1), text(test, R.id.resultRightText));
			assertEquals(String.format(context.getString(R.string.bookTestResultWrong), 1), text(test, R.id.resultWrongText));
			click(test, R.id.resultRestartImg);
		}
	}

	// 作答当前的句子题 (排句子或填空), 确认, 看对错; 填空题返回正确答案
	private TextView answerPhrase(Activity test, boolean right) {
		ViewGroup sort = (ViewGroup) test.findViewById(R.id.answerSortLayout);
		TextView answer = null;
		// The item type follows the visible layout: testType "0" is ordering, "1" is fill-in.
		JSONObject phrase = item(test, "testPhraseArrNew", "testType", sort.getVisibility() == View.VISIBLE ? "0" : "1");
		assertTrue(playing(packFile(phrase.getString("audio"))));
		if (sort.getVisibility() == View.VISIBLE) {
			// 下面一排是打乱的词, 拖到上面的空格里
			int first = sort.getChildCount() * 2 / 3;
			List<String> words = new ArrayList<String>(), order = new ArrayList<String>(Arrays.asList(phrase.getString("phrase").split(" ")));
			// With 12 children the shuffled words sit at 8 to 11, and slots start at 0.
			for (int i = first; i < sort.getChildCount(); i++) {
				words.add(((TextView) sort.getChildAt(i)).getText().toString());
			}
			if (!right) {
				// Swapping the first two words gives a complete but wrong sentence.
				Collections.swap(order, 0, 1);
			}
			for (int i = 0; i < order.size(); i++) {
				// Each word is found by its text among the shuffled ones and dragged to slot i.
				drag(sort.getChildAt(first + words.indexOf(order.get(i))), sort.getChildAt(i));
			}
		} else {
			// The sentence stores its gap as "##" between the first and third title texts.
			assertEquals(phrase.getString("phrase"), text(test, R.id.answerSelectTitleText1) + "##" + text(test, R.id.answerSelectTitleText3));
			answer = find(test, phrase.getString("answer" + phrase.getIntValue("answer")));
			// A wrong pick is the next answer number, wrapping 4 to 1: answer 2 picks answer3,
			// answer 4 picks answer1.
			TextView word = right ? answer : find(test, phrase.getString("answer" + (phrase.getIntValue("answer") % 4 + 1)));
			word.performClick();
			// The chosen word must fill the gap text.
			assertEquals(word.getText(), text(test, R.id.answerSelectTitleText2));
		}
		assertEquals(context.getString(R.string.bookTestConfirm), text(test, R.id.testBtnText));
		click(test, R.id.testBtnText);
		assertEquals(right ? R.drawable.book_test_phrase_right : R.drawable.book_test_phrase_wrong, image(test.findViewById(R.id.testResultImg)));
		assertTrue(playing(raw(right ? R.raw.book_test_yes : R.raw.no)));
		return answer;
	}

	// 填空题的一个答案
	private TextView find(Activity test, String word) {
		for (int row : new int[] {R.id.answerSelectBtnLayout1, R.id.answerSelectBtnLayout2}) {
			ViewGroup layout = (ViewGroup) test.findViewById(row);
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (((TextView) layout.getChildAt(i)).getText().toString().equals(word)) {
					return (TextView) layout.getChildAt(i);
				}
			}
		}
		return null;
	}

	// 把词 (或字母) 拖到空格上, 等它飞过去
	private void drag(View word, View slot) {
		// Down on the word, up over the slot, each one pixel inside the view's top-left; 600 ms
		// lets the word fly into place.
		word.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, word.getLeft() + 1, word.getTop() + 1, 0));
		word.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slot.getLeft() + 1, slot.getTop() + 1, 0));
		passTime(600);
	}

	// 选择题两轮: 文字答案 (可以听) 答对, 图片答案答错; 重来后图片题先出, 答对, 文字题答错
	@Test
	public void choiceTest() throws Exception {
		Activity test = test(reader("B1"), R.id.testChoiceImg);
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 2; i++) {
				assertEquals((i + 1) + "/2", text(test, R.id.numText));
				// An answer layout tagged 1 holds picture answers.
				boolean pictures = test.findViewById(R.id.answerLayout).getTag().equals(1);
				// In the second round the picture question, missed in round one, comes first.
				assertTrue(round == 0 || pictures == (i == 0));
				// Text answers are right in round one, pictures in round two.
				View right = answerChoice(test, pictures == (round == 1));
				// A right answer that was not picked gets no mark while show-answer is off.
				assertTrue(pictures == (round == 1) || right.findViewById(R.id.resultImg).getVisibility() == View.GONE);
				click(test, R.id.testBtnText);
			}
			assertEquals(String.format(context.getString(R.string.bookTestResultRight), 1), text(test, R.id.resultRightText));
			assertEquals(String.format(context.getString(R.string.bookTestResultWrong), 1), text(test, R.id.resultWrongText));
			click(test, R.id.resultRestartImg);
		}
	}

	// 听题目, 点一个答案 (文字答案先听一听), 确认, 看对错; 返回正确答案
	private View answerChoice(Activity test, boolean right) {
		JSONObject choice = item(test, "testChoiceArr", "problem", text(test, R.id.titleText));
		assertTrue(playing(packFile(choice.getString("problemAudio"))));
		ViewGroup answers = (ViewGroup) test.findViewById(R.id.answerLayout);
		int r = 0;
		// Finds the first isCorrect_N equal to 1, so r = N - 1.
		while (choice.getIntValue("isCorrect_" + (r + 1)) != 1) {
			r++;
		}
		int k = right ? r : (r + 1) % 4;
		View answer = answers.getChildAt(k);
		boolean pictures = answers.getTag().equals(1);
		if (pictures) {
			// Picture answers are lettered by position: k = 2 shows "C".
			assertEquals("ABCD".substring(k, k + 1), ((TextView) answer.findViewById(R.id.numText)).getText().toString());
		} else {
			assertEquals(choice.getString("answer_" + (k + 1)), ((TextView) answer.findViewById(R.id.answerText)).getText().toString());
			// Tapping play on a text answer must start that answer's own audio.
			answer.findViewById(R.id.playImg).performClick();
			assertTrue(playing(packFile(choice.getString("answerAudio_" + (k + 1)))));
		}
		answer.performClick();
		click(test, R.id.testBtnText);
		// Picture answers use the right and wrong marks, text answers the spell marks.
		int mark = pictures ? (right ? R.drawable.book_test_right : R.drawable.book_test_wrong) : (right ? R.drawable.book_test_spell_right : R.drawable.book_test_spell_wrong);
		assertEquals(mark, image(answer.findViewById(R.id.resultImg)));
		assertTrue(playing(raw(right ? R.raw.book_test_yes : R.raw.no)));
		// Returns the right answer's view so callers can check whether it was marked.
		return answers.getChildAt(r);
	}

	// 听单词拼字母: 第一个拼对, 第二个拼错, 最后是结果; 中途可退出
	@Test
	public void spellTest() throws Exception {
		Activity test = test(reader("B1"), R.id.testSpellImg);
		for (int i = 0; i < 2; i++) {
			assertEquals((i + 1) + "/2", text(test, R.id.numText));
			JSONObject word = null;
			// The word is not shown, so it is taken as the item whose audio is playing; the last
			// such item wins.
			for (Object o : JSON.parseArray(test.getIntent().getStringExtra("testSpellArr"))) {
				word = playing(packFile(((JSONObject) o).getString("audio"))) ? (JSONObject) o : word;
			}
			ViewGroup sort = (ViewGroup) test.findViewById(R.id.answerSortLayout);
			// Half the children are slots and half the shuffled letters: with 6 children, slots
			// 0-2 and letters 3-5.
			int n = sort.getChildCount() / 2;
			String letters = "";
			for (int j = n; j < 2 * n; j++) {
				letters += ((TextView) sort.getChildAt(j).findViewById(R.id.textView)).getText();
			}
			// split("") gives one string per letter, for example "cat" gives c, a, t.
			List<String> order = new ArrayList<String>(Arrays.asList(word.getString("word").split("")));
			if (i == 1) {
				Collections.swap(order, 0, 1);
			}
			for (int j = 0; j < n; j++) {
				// Each letter's tile is found by its position in the shuffled row and dragged to
				// slot j.
				drag(sort.getChildAt(n + letters.indexOf(order.get(j))), sort.getChildAt(j));
			}
			click(test, R.id.testBtnText);
			assertEquals(i == 0 ? R.drawable.book_test_phrase_right : R.drawable.book_test_phrase_wrong, image(test.findViewById(R.id.testResultImg)));
			assertTrue(playing(raw(i == 0 ? R.raw.book_test_yes : R.raw.no)));
			// The first press checks the answer, and this second press moves on.
			click(test, R.id.testBtnText);
		}
		assertEquals(String.format(context.getString(R.string.bookTestResultRight), 1), text(test, R.id.resultRightText));
		assertEquals(String.format(context.getString(R.string.bookTestResultWrong), 1), text(test, R.id.resultWrongText));
		// 退出: 先选继续测试, 再选退出
		click(test, R.id.exitText);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().findViewById(R.id.continueBtn).performClick();
		// Continue must close the dialog and leave the quiz open.
		assertFalse(dialog.isShowing() || test.isFinishing());
		click(test, R.id.exitText);
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.exitBtn).performClick();
		assertTrue(test.isFinishing());
	}

	// 跟读: 听句子, 录音后讯飞评测打分, 分数和每个词按分着色, 记下用了一次评测; 评测出错时不打分
	@Test
	public void followTest() throws Exception {
		Activity test = test(reader("B1"), R.id.testFollowImg);
		assertEquals(context.getString(R.string.bookTestSelectFollow), text(test, R.id.titleText));
		assertEquals("1/2", text(test, R.id.numText));
		// The sentence starts as plain text, shown whole.
		assertEquals("This is a cat.", text(test, R.id.phraseText));
		assertTrue(playing(packFile("/page/B1/s1.mp3")));
		int used = iflyUses();
		// The next evaluation returns total 4.5 with word scores this 5, is 3, a 1.
		SpeechEvaluator.setNextResult(ise("4.5", "this", "5", "is", "3", "a", "1"));
		// 4.5 out of 5 shows as 90 on the green background.
		record(test, "90", R.drawable.book_test_follow_score_green);
		// After scoring, the text is rebuilt from the scored words, each followed by a space.
		assertEquals("this is a ", text(test, R.id.phraseText));
		// Characters 0, 5 and 8 fall in "this", "is" and "a": score 5 is green, 3 orange, 1 red.
		assertEquals(ContextCompat.getColor(context, R.color.bookTestFollowGreen), colour(test, 0));
		assertEquals(ContextCompat.getColor(context, R.color.bookTestFollowOrange), colour(test, 5));
		assertEquals(ContextCompat.getColor(context, R.color.bookTestFollowRed), colour(test, 8));
		// Usage is recorded by a background request, so this polls until there is one more row.
		waitFor(() -> iflyUses() == used + 1);
		click(test, R.id.nextImg);
		assertEquals("2/2", text(test, R.id.numText));
		assertTrue(playing(packFile("/page/B1/s4.mp3")));
		// With no result queued the evaluation fails: no score, the recall background, and the
		// sentence left whole.
		record(test, "", R.drawable.book_test_follow_recall);
		assertEquals("The dog is big.", text(test, R.id.phraseText));
		SpeechEvaluator.setNextResult(ise("3", "the", "4", "dog", "3"));
		// A total of 3 out of 5 shows as 60 on orange.
		record(test, "60", R.drawable.book_test_follow_score_orange);
		SpeechEvaluator.setNextResult(ise("1.5", "the", "2", "dog", "1"));
		// At 1.5 the background is red and no score text is shown.
		record(test, "", R.drawable.book_test_follow_score_red);
		click(test, R.id.previousImg);
		assertEquals("1/2", text(test, R.id.numText));
		// Going back shows the score kept for sentence 1.
		assertEquals("90", text(test, R.id.recallText));
	}

	// 按下录音, 再按一下结束, 等评测结果
	private void record(Activity test, String score, int background) {
		click(test, R.id.recordImg);
		// While recording, the button shows the animation drawable.
		assertEquals(R.drawable.book_test_follow_record_anim, image(test.findViewById(R.id.recordImg)));
		click(test, R.id.recordImg);
		assertEquals(R.drawable.book_test_follow_record, image(test.findViewById(R.id.recordImg)));
		assertEquals(score, text(test, R.id.recallText));
		assertEquals(background, background(test.findViewById(R.id.recallText)));
	}

	// 讯飞的评测结果XML: 总分和每个词的分 (满分5分)
	private String ise(String total, String... words) {
		// Builds the evaluator's XML: the total score, a leading "sil" word scored 0, then the
		// word and score pairs from the varargs.
		String xml = "<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\" type=\"study\"><rec_paper><read_chapter total_score=\"" + total + "\"><sentence><word content=\"sil\" total_score=\"0\"/>";
		for (int i = 0; i < words.length; i += 2) {
			xml += "<word content=\"" + words[i] + "\" total_score=\"" + words[i + 1] + "\"/>";
		}
		return xml + "</sentence></read_chapter></rec_paper></read_sentence></xml_result>";
	}

	// 句子第i个字符的颜色
	private int colour(Activity test, int i) {
		Spanned text = (Spanned) ((TextView) test.findViewById(R.id.phraseText)).getText();
		// The first foreground-colour span covering character i.
		return text.getSpans(i, i + 1, ForegroundColorSpan.class)[0].getForegroundColor();
	}

	// 打开"显示答案"后, 答错时标出正确答案: 认单词, 选择题, 填空
	@Test
	public void showAnswerSettingMarksTheRightAnswer() throws Exception {
		BookActivity reader = reader("B1");
		// Tapping answerSwitch on the more-settings screen turns show-answer on for quizzes opened
		// after it.
		AppDriver.start(MainSettingMoreActivity.class, new Intent(context, MainSettingMoreActivity.class)).findViewById(R.id.answerSwitch).performClick();
		Activity word = test(reader, R.id.testWordImg);
		assertEquals(R.drawable.book_test_item_green, background(word.findViewById(LAYOUTS[answerWord(word, false)])));
		Activity choice = test(reader, R.id.testChoiceImg);
		assertEquals(View.VISIBLE, answerChoice(choice, false).findViewById(R.id.resultImg).getVisibility());
		Activity phrase = test(reader, R.id.testPhraseImg);
		// If the ordering question comes first, it is answered right and skipped to reach the
		// fill-in.
		if (phrase.findViewById(R.id.answerSortLayout).getVisibility() == View.VISIBLE) {
			answerPhrase(phrase, true);
			click(phrase, R.id.testBtnText);
		}
		// A wrong fill-in now marks the right word with the right-answer background.
		assertEquals(R.drawable.book_test_phrase_item_bg_word_right, background(answerPhrase(phrase, false)));
	}

	// 没有测试题的书: 选择框里的测试都是灰的, 点了也不进测试
	@Test
	public void bookWithoutTestsHasGreyTestButtons() throws Exception {
		// B8 is the book with no quiz data.
		BookActivity reader = reader("B8");
		click(reader, R.id.testImg);
		int[][] buttons = {{R.id.testWordImg, R.id.testWordText, R.drawable.button_book_test_word_gray}, {R.id.testPhraseImg, R.id.testPhraseText, R.drawable.button_book_test_phrase_gray},
				{R.id.testFollowImg, R.id.testFollowText, R.drawable.button_book_test_follow_gray}, {R.id.testChoiceImg, R.id.testChoiceText, R.drawable.button_book_test_choice_gray},
				{R.id.testSpellImg, R.id.testSpellText, R.drawable.button_book_test_spell_gray}};
		for (int[] button : buttons) {
			assertEquals(button[2], image(reader.findViewById(button[0])));
			assertEquals(ContextCompat.getColor(context, R.color.bookTestSelectGray), ((TextView) reader.findViewById(button[1])).getCurrentTextColor());
			click(reader, button[0]);
			// Tapping a grey quiz starts no activity.
			assertNull(shadowOf(context).getNextStartedActivity());
		}
		click(reader, R.id.testCloseImg);
		assertEquals(View.GONE, reader.findViewById(R.id.testLayout).getVisibility());
	}
}
