/*
 * Parses one JSON object string into an instance of the given class using fastjson.
 */
package com.talneza.molishuwu.util;

import com.alibaba.fastjson.JSON;

public class JsonToModel {

	//json转为对象
	public <T> T analyze(String json, Class<T> c) {
		return JSON.parseObject(json, c);
	}
}
