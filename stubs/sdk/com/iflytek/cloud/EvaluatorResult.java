// Stand-in for the iFlytek speech SDK (not available here): an evaluation result (the ISE result XML).
package com.iflytek.cloud;

public class EvaluatorResult {
	private String resultString;

	public EvaluatorResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
