// Stand-in for the workstation's client API (see README).
package com.ib.controller;

public record Bar(String formattedTime, double open, double high, double low, double close, long volume) {}
