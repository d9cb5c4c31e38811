// Stand-in for the workstation's client API (see README).
package com.ib.controller;

public interface ApiConnection {
	interface ILogger { void log(String str); }
}
