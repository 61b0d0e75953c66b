/*
 * Helpers for request signing, hashing, random numbers and ids. addToken puts a millisecond
 * timestamp, a 10-digit nonce and a signature into the request map. The signature is the MD5 of
 * the app token followed by the timestamp and nonce.
 */
package com.talneza.molishuwu.util;

import android.content.Context;

import com.talneza.molishuwu.R;

import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

public class MethodUtil {

	//添加令牌
	public void addToken(Context context, Map<String, Object> map) {
		String timestamp = System.currentTimeMillis() + "";
		String nonce = getRandom(10) + "";
		map.put("timestamp", timestamp);
		map.put("nonce", nonce);
		map.put("signature", getMD5(context.getString(R.string.appToken) + timestamp + nonce, "utf-8", 0));
	}

	//MD5，32位小写（flag只用到0）
	public String getMD5(String text, String charset, int flag) {
		try {
			StringBuilder sb = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(charset))) {
				// %02x prints each byte as an unsigned two-digit value, so the digest becomes 32
				// lowercase hex characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// An unknown charset or algorithm becomes an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	//digits位随机数
	public long getRandom(int digits) {
		long min = (long) Math.pow(10, digits - 1);
		// For 10 digits, min is 1,000,000,000 and the result lies in [1e9, 1e10); a random value
		// of 0.5 gives 5,500,000,000.
		return min + (long) (Math.random() * 9 * min);
	}

	public String getUid() {
		return UUID.randomUUID().toString();
	}
}
