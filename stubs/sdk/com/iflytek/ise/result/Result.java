// Stand-in for the iFlytek ISE demo's result parser (not available here): a parsed evaluation result.
package com.iflytek.ise.result;

import java.util.ArrayList;

import com.iflytek.ise.result.entity.Sentence;

public class Result {
	//总分，满分5分
	public float total_score;
	public ArrayList<Sentence> sentences = new ArrayList<Sentence>();
}
