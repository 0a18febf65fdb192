/*
 * Integer log-level constants from 0 to 4, where a smaller number marks a more severe message.
 */
package com.zego.biz.constants;

/**
 * The class holds only static int constants, so callers pass and compare plain ints.
 */
public class BizLogLevel {

    /** 大失误. */
    public static final int GRIEVOUS = 0;

    /** 错误. */
    public static final int ERROR = 1;

    /** 警告. */
    public static final int WARNING = 2;

    /** 一般信息. */
    public static final int GENERIC = 3;

    /** 调试. */
    public static final int DEBUG = 4;

}
