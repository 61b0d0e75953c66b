/*
 * Plain data holder pairing two integer counts with a list of integers; the list starts empty and
 * is returned and replaced by reference, with no check tying its size to either count.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class  BookContentMoreSeparate {
	
	private int separateNum;
	
	private int separateColNum;
	
	private List<Integer> arr = new ArrayList<Integer>();

    public int getSeparateNum() {
        return separateNum;
    }

    public void setSeparateNum(int separateNum) {
        this.separateNum = separateNum;
    }

    public int getSeparateColNum() {
        return separateColNum;
    }

    public void setSeparateColNum(int separateColNum) {
        this.separateColNum = separateColNum;
    }

    public List<Integer> getArr() {
        return arr;
    }

    public void setArr(List<Integer> arr) {
        this.arr = arr;
    }

}
