/*
 * Hosts a WebView whose start page is opened by POSTing the fragment's arguments, and which
 * intercepts links with the custom schemes "book", "activity" and "album" to drive native screens.
 * Opening a book runs in two stages: a worker thread fetches the book and, for non-public books,
 * the friendship state, then posts to FriendHandler. FriendHandler checks the local pack and may
 * start a download, whose result reaches MyHandler, which opens BookActivity. Both handlers are
 * bound to the looper of the thread calling onCreate, so their dialogs and toasts run there. The
 * isFirst flag decides whether reload repeats the POST or asks the page to reload itself.
 */
package com.talneza.molishuwu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.BookCollectionActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.DownLoadingDialogWithCancel;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WebviewFragment extends Fragment {
	private LayoutInflater inflater;
	private View view;
	private WebView webView;
	private Bundle bundle;
	private Context context;
	private LoadingDialog dialog;
	private DownLoadingDialogWithCancel downLoadingDialog;
	private MyHandler handler;
	/**
	 * Shared by FriendHandler and the download threads it starts.
	 */
	private DownloadUtil util = new DownloadUtil();
	private FriendHandler friendHandler;
	private OnLoadInterface loadInterface;
	/**
	 * Stays true until shouldOverrideUrlLoading first runs; reload reads it.
	 */
	private boolean isFirst = true;

	/**
	 * The url is stored under "url" in the given bundle, or in a fresh one when b is null.
	 * firstLoad sends every key of that bundle as a form field, so extra entries in b become POST
	 * parameters, and "url" itself is sent too.
	 */
	public static WebviewFragment newInstance(String url, Bundle b) {
		WebviewFragment f = new WebviewFragment();
		if (b == null) {
			b = new Bundle();
		}
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		inflater = LayoutInflater.from(context);
		dialog = new LoadingDialog(context, false, null);
		downLoadingDialog = new DownLoadingDialogWithCancel(context, false, null);
		// Looper.myLooper() binds both handlers to the thread running onCreate, so messages sent
		// from worker threads are handled on that thread.
		handler = new MyHandler(Looper.myLooper());
		friendHandler = new FriendHandler(Looper.myLooper());

		bundle = getArguments();
		// The view is built here instead of in onCreateView, so the WebView exists and its first
		// load starts at creation. The throwaway RelativeLayout only supplies layout params,
		// because attach is false.
		view = inflater.inflate(R.layout.fragment_webview, new RelativeLayout(context), false);
		webView = (WebView) view.findViewById(R.id.webView);
		firstLoad();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 支持弹出框
		webView.setWebChromeClient(new WebChromeClientImpl());
		// 支持脚本
		webView.getSettings().setJavaScriptEnabled(true);
		// 缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any intercepted navigation marks the page as no longer first, so reload switches
				// to a JavaScript reload.
				isFirst = false;
				try {
					final String[] urlArr = url.split("://");
					String protocol = urlArr[0];
					// Opening a book needs a logged-in user with an id; otherwise only a toast is
					// shown.
					if (protocol.equals("book")) {
						UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
						if (userInfo == null || userInfo.getId() == null) {
							Toast.makeText(context, R.string.toastLogin, Toast.LENGTH_SHORT).show();
						} else {
							dialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Map<String, Object> requestMap = new HashMap<String, Object>();
										requestMap.put("moliID", urlArr[1]);
										String string = new MainService().post(context, "/data/moli/getMoLiBookByMoliID", requestMap);
										JSONObject obj = new JSONObject(string);
										Book book = new JsonToModel().analyze(obj.getString("msg"), Book.class);
										// Public books go straight to FriendHandler as what 0.
										// Otherwise the isFriend state becomes the message code: 0
										// carries the book, 1 or 2 carry the owner's UserInfo, and
										// any other state has no obj and ends in FriendHandler's
										// server-error toast.
										if (book.getIsPublic() == 1) {
											Message msg = new Message();
											msg.what = 0;
											msg.obj = book;
											friendHandler.sendMessage(msg);
										} else {
											Map<String, Object> requestMap1 = new HashMap<String, Object>();
											requestMap1.put("otherUserID", book.getUserID());
											String string1 = new MainService().post(context, "/data/friend/isFriend", requestMap1);
											int state = new JSONObject(string1).getInt("state");
											Message msg = new Message();
											msg.what = state;
											if (state == 0) {
												msg.obj = book;
											} else if (state == 1 || state == 2) {
												msg.obj = new UserService().get(context, book.getUserID());
											}
											friendHandler.sendMessage(msg);
										}
									} catch (Exception e) {
										e.printStackTrace();
										// 9999 matches no case in FriendHandler, so it reaches the
										// server-error toast, and the loading dialog is still
										// dismissed.
										friendHandler.sendEmptyMessage(9999);
									}
								}
							}).start();
						}
					} else if (protocol.equals("activity")) {
						// Only "welcome" is acted on; other activity names are ignored.
						if (urlArr[1].equals("welcome")) {
							Toast.makeText(context, R.string.webviewSignHint, Toast.LENGTH_LONG).show();
							ApplicationAttrs.getInstance().closeAllActivity();
							context.startActivity(new Intent(context, WelcomeActivity.class));
						}
					} else if (protocol.equals("album")) {
						Intent intent = new Intent(context, BookCollectionActivity.class);
						intent.putExtra("collectionID", urlArr[1]);
						startActivity(intent);
					} else {
						 // Any other scheme loads inside this WebView.
						 view.loadUrl(url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true in every branch tells the WebView the app handled the navigation
				// itself.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The callback is optional and fires after every finished page, not only the first
				// one.
				if (loadInterface != null) {
					loadInterface.loadFinished();
				}
			}
		});
	}
	
	private void firstLoad() {
		String url = null;
		UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
		String postData = "isApp=1&userID=" + (userInfo == null ? "" : userInfo.getId());
		try {
			url = bundle.getString("url");
			Set<String> keySet = bundle.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				postData += "&" + key + "=" + URLEncoder.encode(bundle.getString(key), "utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The values are already percent-encoded, so getBytes only has to carry ASCII text.
		webView.postUrl(url, postData.getBytes());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view already built in onCreate instead of inflating a new one.
		return view;
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Until a link has been intercepted, the original POST is repeated so the server receives the
	 * form again. After that, the current page reloads itself through JavaScript.
	 */
	public void reload() {
		if (isFirst) {
			firstLoad();
		} else {
			webView.loadUrl("javascript:window.location.reload(true)");			
		}
	}

	/**
	 * Shows JavaScript alerts in the app's own warning dialog. result.confirm() is called at once,
	 * so the script continues without waiting for OK.
	 */
	private class WebChromeClientImpl extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_dialog_warn);
			TextView titleText = (TextView) window.findViewById(R.id.titleText);
			TextView warnText = (TextView) window.findViewById(R.id.warnText);
			titleText.setText(R.string.alertTitle);
			warnText.setText(message);
			Button okBtn = (Button) window.findViewById(R.id.okBtn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			result.confirm();
			return true;
		}
	}

	/**
	 * Receives download or open results. what 0 opens BookActivity with the book serialized to
	 * JSON, 2 means the download was cancelled, and any other code is reported as a pack failure.
	 * The download dialog is dismissed in every case, even on path 0 when it was never shown.
	 */
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Intent intent = new Intent(context, BookActivity.class);
				intent.putExtra("book", JSON.toJSONString(msg.obj));
				context.startActivity(intent);
			} else if (msg.what == 2) {
				Toast.makeText(context, R.string.downloadingCanceled, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.bookPack, Toast.LENGTH_LONG).show();
			}
			downLoadingDialog.dismiss();
		}
	}

	/**
	 * Receives the book lookup result: 0 is an openable book, 1 and 2 are friendship states
	 * carrying the owner's UserInfo, and anything else is a server error.
	 */
	private class FriendHandler extends Handler {
		public FriendHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				final Book book = (Book) msg.obj;
				// Pack states handled here: 0 opens the book directly, 2 downloads it, and 3 asks
				// whether to update. Other values do nothing except dismiss the loading dialog.
				int bookState = util.checkBookPack(context, book);
				if (bookState == 0) {
					Message message = new Message();
					message.what = 0;
					message.obj = book;
					handler.sendMessage(message);
				} else if (bookState == 2) {
					downLoadingDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The dialog's progress bar is handed to the worker, and the returned
							// state is forwarded to MyHandler with the book.
							int state = util.downAndUnZipPackBookWithCacheAndCancel(context, book, downLoadingDialog.getProgressBar());
							Message message = new Message();
							message.what = state;
							message.obj = book;
							handler.sendMessage(message);
						}
					}).start();
				} else if (bookState == 3) {
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog);
					TextView titleText = (TextView) window.findViewById(R.id.titleText);
					titleText.setText(R.string.bookUpdateTitle);
					Button okBtn = (Button) window.findViewById(R.id.okBtn);
					okBtn.setText(R.string.bookUpdateYes);
					okBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							downLoadingDialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									int state = util.downAndUnZipPackBookWithCacheAndCancel(context, book, downLoadingDialog.getProgressBar());
									Message message = new Message();
									message.what = state;
									message.obj = book;
									handler.sendMessage(message);
								}
							}).start();
						}
					});
					// Declining the update opens the pack already on the device.
					Button noBtn = (Button) window.findViewById(R.id.noBtn);
					noBtn.setText(R.string.bookUpdateNo);
					noBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							Message message = new Message();
							message.what = 0;
							message.obj = book;
							handler.sendMessage(message);
						}
					});
				}
			} else if (msg.what == 1) {
				final UserInfo userInfo = (UserInfo) msg.obj;
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog_warn);
				TextView titleText = (TextView) window.findViewById(R.id.titleText);
				TextView warnText = (TextView) window.findViewById(R.id.warnText);
				titleText.setText(R.string.MainCreaterActivityDialogTitle);
				warnText.setText(String.format(getString(R.string.webviewUseHint), userInfo.getNickname()));
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
			} else if (msg.what == 2) {
				final UserInfo userInfo = (UserInfo) msg.obj;
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog_warn);
				TextView titleText = (TextView) window.findViewById(R.id.titleText);
				TextView warnText = (TextView) window.findViewById(R.id.warnText);
				titleText.setText(R.string.MainCreaterActivityDialogTitle);
				warnText.setText(String.format(getString(R.string.webviewUseHinted), userInfo.getNickname()));
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
			} else {
				Toast.makeText(context, R.string.toastServer, Toast.LENGTH_LONG).show();
			}
			// Dismisses the loading dialog shown before the book request, for every message code.
			dialog.dismiss();
		}
	}
	
	/**
	 * The listener is called from onPageFinished on each completed page load.
	 */
	public void setLoadInterface(OnLoadInterface loadInterface) {
		this.loadInterface = loadInterface;
	}
	
	public interface OnLoadInterface {
		void loadFinished(); 
	}
}
