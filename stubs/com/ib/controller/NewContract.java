// Stand-in for the workstation's client API (see README).
package com.ib.controller;

public class NewContract {
	String symbol_;
	public void symbol(String symbol) { symbol_ = symbol; }
	public void secType(Types.SecType secType) {}
	public void exchange(String exchange) {}
	public void currency(String currency) {}
}
