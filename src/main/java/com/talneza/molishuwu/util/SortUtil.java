/*
 * Sorts timestamp-named strings and book records by time, and formats durations as zero-padded
 * text. Both sort methods sort the given array or list in place with null-first comparators and
 * return that same object. The record sort turns each sentence ID into a Date through the shared
 * formatter field. The two duration methods do plain arithmetic on their argument alone.
 */
package com.talneza.molishuwu.util;

import com.talneza.molishuwu.model.BookRecord;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SortUtil {
	
	/**
	 * Expects hyphen-joined year, month, day, hour, minute and second; only the record comparator
	 * below uses it.
	 */
	private DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
			
	public String[] sortDate(final String[] randomArr) {
		// Plain lexicographic order with nulls first; this matches time order only when all
		// strings share one fixed-width zero-padded layout.
		Arrays.sort(randomArr, new Comparator<String>() {
			@Override
			public int compare(String str1, String str2) {
				if (str1 == null && str2 == null) {
					return 0;
				}
				if (str1 == null) return -1;
				
				if (str2 == null) return 1;
				return str1.compareTo(str2);
			}
		});
		return randomArr;
	}
	
	public List<BookRecord> sortDateList(List<BookRecord> bookRecords) {
		Collections.sort(bookRecords, new Comparator<BookRecord>() {
			
			private Date getDate(BookRecord arg) {
				Date date = null;
				// A null record or ID gives a null date, which the comparator places before all
				// dated records.
				if(arg == null || arg.getSentenceID() == null) {
					return date;	
				}
				
				try {
					// Every ".mp3" occurrence is removed before parsing; an ID that fails to parse
					// leaves date null, so it joins the null group, whose members compare as
					// equal.
					date = sdf.parse(arg.getSentenceID().replace(".mp3", ""));
				} catch (ParseException e) {
				}
				
				return date;
			}
			
			@Override
			public int compare(BookRecord arg0, BookRecord arg1) {
				Date d1 = null;
				Date d2 = null;
				
				d1 = getDate(arg0);
				d2 = getDate(arg1);
				
				if (d1 == null && d2 == null) {
					return 0;
				}
				if (d1 == null) return -1;
				
				if (d2 == null) return 1;
				
				return d1.compareTo(d2);
			}
		});
		
		return bookRecords;
	}
	
	/**
	 * For example 3725 gives hour 1 and remainder 125, so minute 2 and second 5, returned as
	 * "01","02","05". Hours of 100 or more are not capped and give three digits.
	 */
	public String[] secondToHMS(int second) {
		String[] time = new String[3];
		int hour = 0;//小时
		int minute = 0;//分钟
		int s = 0;//秒
		int temp = second % 3600;
		if (second >= 3600) {
			hour = second/3600;
			if (temp != 0) {
				if (temp >= 60) {
					minute = temp/60;
					if (temp % 60 != 0) {
						s = temp % 60;
					}
				} else {
					s = temp;
				}
			}
		} else {
			minute = second/60;
			if (second%60 != 0) {
				s = second%60;
			}
		}
		time[0] = hour < 10 ? "0" + hour : hour + "";
		time[1] = minute < 10 ? "0" + minute : minute + "";
		time[2] = s < 10 ? "0" + s : s + "";
		return time;
	}
	
	
	/**
	 * Takes milliseconds and folds hours into minutes: 3725000 ms is 3725 s, giving 60 + 2 = 62
	 * minutes and 5 seconds, so "62" + separate + "05".
	 */
	public String mSecondToMS(long second, String separate) {
		long minute = 0;// 分钟
		long s = 0;// 秒
		if(second < 0) {
			// This fixed result uses an apostrophe whatever separate holds.
			return "00'00";
		}
		
		second = second / 1000;
		
		
		long temp = second % 3600;
		// At exactly 3600 s the else branch runs and gives 60 minutes and 0 seconds.
		if (second > 3600) {
			minute = second / 3600 * 60;// 小时折算为分钟
			if (temp != 0) {
				if (temp >= 60) {
					minute += temp / 60;
					if (temp % 60 != 0) {
						s = temp % 60;
					}
				} else {
					s = temp;
				}
			}
		} else {
			minute = second / 60;
			if (second % 60 != 0) {
				s = second % 60;
			}
		}
		return (minute < 10 ? ("0" + minute) : minute) + separate + (s < 10 ? ("0" + s) : s) ;
	}
}
