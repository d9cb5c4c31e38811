// Stand-in for the workstation's client API (see README): lines of comma-separated fields over TCP.
package com.ib.controller;

import java.io.*;
import java.net.Socket;
import java.util.*;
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

	public interface IBulletinHandler { void bulletin(int msgId, Types.NewsType newsType, String message, String exchange); }

	private final IConnectionHandler handler_;
	private final Map<Integer, Object> handlers_ = new ConcurrentHashMap<>();
	private int next_id_;
	private PrintWriter out_;

	/**
	 * Both loggers are ignored here, whereas the library's controller hands them to its connection
	 * to log inbound and outbound traffic.
	 */
	public ApiController(IConnectionHandler handler, ApiConnection.ILogger inLogger, ApiConnection.ILogger outLogger) {
		handler_ = handler;
	}

	public synchronized void connect(String host, int port, int clientId) {
		try {
			Socket socket = new Socket(host, port);
			out_ = new PrintWriter(socket.getOutputStream(), true);
			Thread reader = new Thread(() -> read(socket));
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			handler_.error(e);
		}
	}

	public synchronized void disconnect() {
		if (out_ != null) out_.close();
		out_ = null;
	}

	/**
	 * rthOnly is dropped, so bars outside regular trading hours are not filtered, unlike the
	 * library, which sends it as the regular-trading-hours flag of the request.
	 */
	public void reqHistoricalData(NewContract contract, String endDateTime, int duration, Types.DurationUnit durationUnit,
			Types.BarSize barSize, Types.WhatToShow whatToShow, boolean rthOnly, IHistoricalDataHandler handler) {
		request(handler, "H," + contract.symbol_ + "," + whatToShow + "," + endDateTime + "," + duration + "," + durationUnit + "," + barSize);
	}

	public int reqRealTimeBars(NewContract contract, Types.WhatToShow whatToShow, boolean rthOnly, IRealTimeBarHandler handler) {
		return request(handler, "R," + contract.symbol_ + "," + whatToShow);
	}

	/**
	 * allMessages is ignored here; the library passes it on to choose between all bulletins and
	 * new ones only.
	 */
	public void reqBulletins(boolean allMessages, IBulletinHandler handler) { request(handler, "N"); }

	public void cancelHistoricalData(IHistoricalDataHandler handler) { cancel(handler); }

	public void cancelRealtimeBars(IRealTimeBarHandler handler) { cancel(handler); }

	public void cancelBulletins(IBulletinHandler handler) { cancel(handler); }

	private synchronized int request(Object handler, String request) {
		int id = ++next_id_;
		if (out_ == null) handler_.message(id, 504, "Not connected");
		else {
			handlers_.put(id, handler);
			out_.println(id + "," + request);
		}
		return id;
	}

	private synchronized void cancel(Object handler) {
		handlers_.forEach((id, h) -> {
			if (h == handler && handlers_.remove(id) != null && out_ != null) out_.println(id + ",C");
		});
	}

	// Replies: id,B,time,open,high,low,close,volume | id,E | id,X,code,message | id,N,msgId,type,exchange,message
	private void read(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split(",", 8);
				int id = Integer.parseInt(f[0]);
				Object h = handlers_.get(id);
				if (f[1].equals("X")) {
					handler_.message(id, Integer.parseInt(f[2]), f[3]);
					if (h instanceof IHistoricalDataHandler hd) hd.handleError(Integer.parseInt(f[2]), f[3]);
				} else if (h instanceof IBulletinHandler b) {
					b.bulletin(Integer.parseInt(f[2]), Types.NewsType.valueOf(f[3]), line.split(",", 6)[5], f[4]);
				} else if (f[1].equals("E") && handlers_.remove(id) instanceof IHistoricalDataHandler hd) {
					hd.historicalDataEnd();
				} else if (f[1].equals("B")) {
					double[] v = Arrays.stream(f, 3, 7).mapToDouble(Double::parseDouble).toArray();
					Bar bar = new Bar(f[2], v[0], v[1], v[2], v[3], Long.parseLong(f[7]));
					if (h instanceof IHistoricalDataHandler hd) hd.historicalData(bar, false);
					if (h instanceof IRealTimeBarHandler rt) rt.realtimeBar(bar);
				}
			}
		} catch (IOException e) { }
	}
}
