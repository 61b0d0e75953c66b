// Stand-in for the iFlytek ISE demo's result parser (not available here): one word of a result.
package com.iflytek.ise.result.entity;

public class Word {
	public String content;
	public float total_score;
}
