// Stand-in for the iFlytek ISE demo's result parser (not available here): one sentence of a result.
package com.iflytek.ise.result.entity;

import java.util.ArrayList;

public class Sentence {
	public ArrayList<Word> words = new ArrayList<Word>();
}
