// Stand-in for the workstation's client API (see README).
package com.ib.controller;

public class Types {
	public enum SecType { STK }
	public enum DurationUnit { DAY, YEAR }
	public enum BarSize { _1_min, _15_mins, _1_day }
	public enum WhatToShow { TRADES, MIDPOINT, BID, ASK }
	public enum NewsType { UNKNOWN, MESSAGE, EXCHANGE_UNAVAILABLE, EXCHANGE_AVAILABLE }
}
