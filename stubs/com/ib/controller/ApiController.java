// Stand-in for the workstation's client API (see README): requests go over TCP as lines of
// comma-separated fields, and a reader thread hands each reply to the handler of its request id.
package com.ib.controller;

import java.io.*;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiController {
	public interface IConnectionHandler {
		void error(Exception e);
		void message(int id, int errorCode, String errorMsg);
		void show(String string);
	}

	public interface IHistoricalDataHandler {
		void historicalData(Bar bar, boolean hasGaps);
		void historicalDataEnd();
		void handleError(int errorCode, String errorMsg);
	}

	public interface IRealTimeBarHandler { void realtimeBar(Bar bar); }

	private final IConnectionHandler handler_;
	private final ApiConnection.ILogger in_logger_, out_logger_;
	private final Map<Integer, Object> handlers_ = new ConcurrentHashMap<>();
	private int next_id_ = 0;
	private PrintWriter out_;

	public ApiController(IConnectionHandler handler, ApiConnection.ILogger inLogger, ApiConnection.ILogger outLogger) {
		handler_ = handler;
		in_logger_ = inLogger;
		out_logger_ = outLogger;
	}

	public synchronized void connect(String host, int port, int clientId) {
		try {
			Socket socket = new Socket(host, port);
			out_ = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Thread reader = new Thread(() -> read(in));
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			handler_.error(e);
		}
	}

	public synchronized void disconnect() {
		if (out_ != null) out_.close();
		out_ = null;
		handlers_.clear();
	}

	public void reqHistoricalData(NewContract contract, String endDateTime, int duration, Types.DurationUnit durationUnit,
			Types.BarSize barSize, Types.WhatToShow whatToShow, boolean rthOnly, IHistoricalDataHandler handler) {
		request(handler, "H", contract.symbol_, whatToShow, endDateTime, duration, durationUnit, barSize);
	}

	public void cancelHistoricalData(IHistoricalDataHandler handler) { cancel(handler); }

	public int reqRealTimeBars(NewContract contract, Types.WhatToShow whatToShow, boolean rthOnly, IRealTimeBarHandler handler) {
		return request(handler, "R", contract.symbol_, whatToShow);
	}

	public void cancelRealtimeBars(IRealTimeBarHandler handler) { cancel(handler); }

	private synchronized int request(Object handler, Object... fields) {
		int id = ++next_id_;
		if (out_ == null) {
			handler_.message(id, 504, "Not connected");
		} else {
			handlers_.put(id, handler);
			String line = fields[0] + "," + id;
			for (int i = 1; i < fields.length; i++) line += "," + fields[i];
			send(line);
		}
		return id;
	}

	private synchronized void cancel(Object handler) {
		handlers_.forEach((id, h) -> {
			if (h == handler && handlers_.remove(id) != null && out_ != null) send("C," + id);
		});
	}

	private void send(String line) {
		out_logger_.log(line);
		out_.println(line);
	}

	// Replies: B,id,time,open,high,low,close,volume | E,id | X,id,code,message
	private void read(BufferedReader in) {
		try {
			for (String line; (line = in.readLine()) != null; ) {
				in_logger_.log(line);
				String[] f = line.split(",", 8);
				int id = Integer.parseInt(f[1]);
				Object h = handlers_.get(id);
				if (f[0].equals("B")) {
					Bar bar = new Bar(f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
							Double.parseDouble(f[6]), Long.parseLong(f[7]));
					if (h instanceof IHistoricalDataHandler hd) hd.historicalData(bar, false);
					if (h instanceof IRealTimeBarHandler rt) rt.realtimeBar(bar);
				} else if (f[0].equals("E") && handlers_.remove(id) instanceof IHistoricalDataHandler hd) {
					hd.historicalDataEnd();
				} else if (f[0].equals("X")) {
					handler_.message(id, Integer.parseInt(f[2]), f[3]);
					if (h instanceof IHistoricalDataHandler hd) hd.handleError(Integer.parseInt(f[2]), f[3]);
				}
			}
		} catch (IOException e) { }
	}
}
