/*
 * Parses a JSON array string into a list of the given element class using fastjson.
 */
package com.talneza.molishuwu.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonToModelList {

	//json数组转为对象列表（ArrayList，可修改）
	public <T> List<T> analyze(String json, Class<T> c) {
		return JSON.parseArray(json, c);
	}
}
