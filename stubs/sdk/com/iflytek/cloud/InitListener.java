// Stand-in for the iFlytek speech SDK (not available here): told when the evaluator is ready.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
