package com.zego.biz;

/**
 * Mutable holder for two public strings, both null until assigned.
 */
public class BizUser {
	public String userID;
	public String userName;
}
