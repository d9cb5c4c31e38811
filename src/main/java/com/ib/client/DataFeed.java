/*
 * Wraps an ApiController connection so a caller can fetch daily or intraday stock bars, real-time
 * bars and news bulletins for one symbol, turning the controller's asynchronous callbacks into
 * blocking calls. Each request method registers a handler, starts the request and then waits with
 * a timeout on the shared pace_error_ monitor. message() and the handler callbacks set that flag
 * and notify the monitor to wake the waiter early. The request methods are synchronized on the
 * instance, so only one of them at a time resets and reads the shared flag.
 */
package com.ib.client;

import com.ib.controller.ApiConnection;
import com.ib.controller.ApiController;
import com.ib.controller.Bar;
import com.ib.controller.NewContract;
import com.ib.controller.Types;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataFeed
implements ApiConnection.ILogger, ApiController.IConnectionHandler {
	/**
	 * Parallel arrays all sized to the bar count, so index i in every array describes the same
	 * bar.
	 */
	public class HistoricalData {
		public String symbol;
		public double close[], open[], high[], low[];
		public long volume[];
		public String datetime[];
		HistoricalData(String _symbol, int size) {
			symbol = _symbol;
			close = new double[size];
			open = new double[size];
			volume = new long[size];
			datetime = new String[size];
			high = new double[size];
			low = new double[size];
		}
	}

	public class NewsBulletin {
		public int msgId;
		public Types.NewsType newsType;
		public String message;
		public String exchange;
	}

	public enum PriceType { TRADES, MIDPOINT, BID, ASK }

	public interface IRealTimeBarHandler extends ApiController.IRealTimeBarHandler {}

	ApiController controller_;

	static final SimpleDateFormat date_fmt_= new SimpleDateFormat ("yyyyMMdd HH:mm:ss");

	/**
	 * Serves as both a flag and a wait monitor: true means error code 162 or 420 arrived, and
	 * notifyAll wakes whichever request method is waiting on it.
	 */
	public AtomicBoolean pace_error_ = new AtomicBoolean(false);

	public DataFeed() {
		controller_ = new ApiController(this, this, this);
	}

	@Override public void log(final String str) {}
	public void connected() {}
	public void disconnected() {}
	public void accountList(ArrayList<String> list) {}
	@Override public void show( final String string) {}

	@Override
	public void error(Exception e) {
		System.err.println("Exception: " + e.toString());
	}

	@Override
	public void message(int id, int errorCode, String errorMsg) {
		// Codes 2104 and 2106 are dropped silently; every other code is printed to stderr.
		switch(errorCode) {
		case(2104): {
			break;
		}
		case(2106): {
			break;
		}
		default: {
			System.err.println(
					"Message: id=" + id +
					" code=" + errorCode +
					" msg=" + errorMsg
					);
			break;
		}
		}
		// Codes 162 and 420 mark a pacing error and cut short any request that is waiting on
		// pace_error_.
		switch (errorCode) {
		case(162):
		case(420): {
			synchronized (pace_error_) {
				pace_error_.set(true);
				pace_error_.notifyAll();
			}
			break;
		}
		default: {
			break;	
		}
		}
	}

	public void connect(String host, int port, int client_id) {
		controller_.connect(host, port, client_id);
	}

	public void disconnect() {
		controller_.disconnect();
	}

	public synchronized Vector<NewsBulletin> backfill_news(String symbol) {
		Vector<NewsBulletin> news = new Vector<NewsBulletin>();
		ApiController.IBulletinHandler hndlr = new ApiController.IBulletinHandler() {
			public void bulletin(int msgId, Types.NewsType newsType, String message, String exchange) {
				// The symbol becomes part of a regular expression with word boundaries, so "IBM"
				// matches "IBM rallies" but not "IBMX".
				if (!message.matches(".*\\b" + symbol + "\\b.*")) return;
				NewsBulletin bulletin = new NewsBulletin();
				bulletin.msgId = msgId;
				bulletin.newsType = newsType;
				bulletin.message = message;
				bulletin.exchange = exchange;
				news.add(bulletin);
			}
		};
		controller_.reqBulletins(true, hndlr);
		// Bulletins arrive only during this window of at most 2 seconds, which ends early if a 162
		// or 420 message notifies the monitor; the subscription is then cancelled and whatever was
		// collected is returned.
		synchronized (pace_error_) {
			try { pace_error_.wait(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		controller_.cancelBulletins(hndlr);
		return news;
	}

	public synchronized HistoricalData backfill_bars(String symbol, int days_back, Types.BarSize bar_size) {
		NewContract contract = new NewContract();
		contract.symbol(symbol);
		contract.secType(Types.SecType.STK);
		contract.exchange("SMART");
		contract.currency("USD");
		Calendar c = Calendar.getInstance();
		Types.DurationUnit duration_unit;
		int duration;
		// Requests longer than 200 days become one year: days_back 365 asks for 1 YEAR, while 30
		// asks for 30 DAY.
		if (days_back > 200) {
			duration_unit = Types.DurationUnit.YEAR;
			duration = 1;
		} else {
			duration_unit = Types.DurationUnit.DAY;
			duration = days_back;
		}
		// The product is only an initial capacity, and the vector grows past it; a negative
		// days_back makes this constructor throw.
		final Vector<Bar> bars = new Vector<Bar>(days_back * 390);
		// The end time is the current local time in the controller's date format.
		final String date_str = date_fmt_.format(c.getTime());
		final AtomicBoolean is_completed = new AtomicBoolean(false);
		ApiController.IHistoricalDataHandler hndlr = new ApiController.IHistoricalDataHandler() {
			public void historicalData(Bar bar, boolean hasGaps) {
				bars.add(bar);
			}
			// Normal completion clears the flag and wakes the waiting caller before its 5-second
			// timeout.
			public void historicalDataEnd() {
				is_completed.set(true);
				synchronized (pace_error_) {
					pace_error_.set(false);
					pace_error_.notifyAll();
				}
			}
			// The request is cancelled for any error, but only code 162 is flagged as a pacing
			// error.
			public void handleError(int errorCode, String errorMsg) {
				controller_.cancelHistoricalData(this);
				switch (errorCode) {
				case(162): {
					is_completed.set(false);
					synchronized (pace_error_) {
						pace_error_.set(true);
						pace_error_.notifyAll();
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		};
		// Clearing the flag first keeps an error left over from an earlier request from being read
		// as this request's outcome.
		pace_error_.set(false);
		controller_.reqHistoricalData(contract, date_str, duration,
		                              duration_unit, bar_size, Types.WhatToShow.TRADES, true, hndlr);
		synchronized (pace_error_) {
			try { pace_error_.wait(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		// A timeout with neither completion nor a pacing error leaves the request running, so it
		// is cancelled here; bars received so far are still returned.
		if (!pace_error_.get() && !is_completed.get()) {
			controller_.cancelHistoricalData(hndlr);
		}
		// Bars are copied in arrival order; with no bars, every array has length zero.
		int n = bars.size();
		HistoricalData hd = new HistoricalData(symbol, n);
		for (int i = 0; i < n; i++) {
			Bar bar = bars.get(i);
			hd.close[i] = bar.close();
			hd.open[i] = bar.open();
			hd.high[i] = bar.high();
			hd.low[i] = bar.low();
			hd.volume[i] = bar.volume();
			hd.datetime[i] = bar.formattedTime();
		}
		return hd;
	}

	public synchronized HistoricalData backfill_daily_bars(String symbol, int days_back) {
		return backfill_bars(symbol, days_back, Types.BarSize._1_day);
	}

	public synchronized HistoricalData backfill_15mins_bars(String symbol, int days_back) {
		return backfill_bars(symbol, days_back, Types.BarSize._15_mins);
	}

	public synchronized HistoricalData backfill_1min_bars(String symbol, int days_back) {
		return backfill_bars(symbol, days_back, Types.BarSize._1_min);
	}

	public synchronized int subscribe_to_level1_quotes(String symbol, IRealTimeBarHandler handler, PriceType priceType) {
		NewContract contract = new NewContract();
		contract.symbol(symbol);
		contract.secType(Types.SecType.STK);
		contract.exchange("SMART");
		contract.currency("USD");
		pace_error_.set(false);
		// Picks the WhatToShow constant at the same ordinal position as priceType, so the order of
		// the two enums must line up.
		int req_id = controller_.reqRealTimeBars(contract, Types.WhatToShow.values()[priceType.ordinal()], true, handler);
		synchronized (pace_error_) {
			try { pace_error_.wait(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		// On success nothing notifies the monitor, so the method waits the full 2 seconds and
		// returns 0 only if a 162 or 420 arrived in that time.
		if (pace_error_.get()) return 0;
		return req_id;
	}

	public int subscribe_to_level1_quotes(String symbol, IRealTimeBarHandler handler) {
		return subscribe_to_level1_quotes(symbol, handler, PriceType.TRADES);
	}

	public synchronized void unsubscribe_from_level1_quotes(IRealTimeBarHandler handler) {
		controller_.cancelRealtimeBars(handler);
	}

	/**
	 * Expects host, port and symbol as arguments and connects with client id 0; 365 days yields
	 * one year of daily bars.
	 */
	public static void main(String[] args) {
		DataFeed feed = new DataFeed();
		feed.connect(args[0], Integer.parseInt(args[1]), 0);
		HistoricalData hd = feed.backfill_daily_bars(args[2], 365);
		for (int i = 0; i < hd.close.length; i++) {
			System.out.println(hd.datetime[i] + " " + hd.open[i] + " " + hd.high[i] + " " + hd.low[i] + " " + hd.close[i] + " " + hd.volume[i]);
		}
		IRealTimeBarHandler handler = System.out::println;
		feed.subscribe_to_level1_quotes(args[2], handler);
		feed.unsubscribe_from_level1_quotes(handler);
		for (NewsBulletin news : feed.backfill_news(args[2])) {
			System.out.println(news.msgId + " " + news.newsType + " " + news.exchange + " " + news.message);
		}
		feed.disconnect();
	}
}
