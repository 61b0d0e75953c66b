// Stand-in for the iFlytek ISE demo's result parser (not available here): reads the ISE result XML into a Result.
package com.iflytek.ise.result.xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;

public class XmlResultParser {
	public Result parse(String xml) {
		Result result = new Result();
		Sentence sentence = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				String score = parser.getAttributeValue(null, "total_score");
				if (("read_sentence".equals(name) || "read_chapter".equals(name)) && score != null) {
					//整篇总分
					result.total_score = Float.parseFloat(score);
				} else if ("sentence".equals(name)) {
					sentence = new Sentence();
					result.sentences.add(sentence);
				} else if ("word".equals(name)) {
					Word word = new Word();
					word.content = parser.getAttributeValue(null, "content");
					word.total_score = Float.parseFloat(score);
					sentence.words.add(word);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
