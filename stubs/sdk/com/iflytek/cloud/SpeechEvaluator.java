// Stand-in for the iFlytek speech SDK (not available here): no speech engine, so stopEvaluating answers with the result XML a test handed over, else onError.
package com.iflytek.cloud;

import java.util.HashMap;

import android.content.Context;

public class SpeechEvaluator {
	private static String nextResult;
	private HashMap<String, String> params = new HashMap<String, String>();
	private EvaluatorListener listener;
	private boolean evaluating;

	//测试用：下一次评测结果的XML
	public static void setNextResult(String xml) {
		nextResult = xml;
	}

	public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
		if (listener != null) {
			listener.onInit(0);
		}
		return new SpeechEvaluator();
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public void startEvaluating(String text, String params, EvaluatorListener listener) {
		this.listener = listener;
		evaluating = true;
		listener.onBeginOfSpeech();
	}

	public boolean isEvaluating() {
		return evaluating;
	}

	public void stopEvaluating() {
		String xml = nextResult;
		nextResult = null;
		evaluating = false;
		listener.onEndOfSpeech();
		if (xml != null) {
			listener.onResult(new EvaluatorResult(xml), true);
		} else {
			listener.onError(new SpeechError("没有语音评测引擎"));
		}
	}

	public void cancel() {
		evaluating = false;
	}

	public void destroy() {
		evaluating = false;
	}
}
