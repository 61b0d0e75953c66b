package com.talneza.molishuwu.server;

//未登录或登录失效
public class BaseException extends Exception {
}
