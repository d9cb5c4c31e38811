package com.ib.client;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;
import workstation.Workstation;

public class DataFeedTest {
	static Workstation ws;
	DataFeed feed = new DataFeed();

	@BeforeClass public static void start() throws Exception {
		String day = LocalDate.now().minusDays(2).toString().replace("-", "");
		String old = LocalDate.now().minusDays(300).toString().replace("-", "");
		Path data = Files.createTempFile("ws", ".csv");
		Files.write(data, List.of(
			"AAA,TRADES," + day + " 10:00:00,10,12,9,11,100",
			"AAA,TRADES," + day + " 10:00:30,11,13,10,12,50",
			"AAA,TRADES," + day + " 10:05:00,12,14,8,13,25",
			"AAA,TRADES," + day + " 12:00:00,13,20,13,15,5",
			"AAA,TRADES," + old + " 10:00:00,1,1,1,1,1",
			"AAA,BID," + day + " 10:00:00,20,20,20,20.5,0",
			"AAA,BID," + day + " 10:01:00,20,20,20,20.75,0"));
		ws = new Workstation(0, data);
		new Thread(ws::run).start();
	}

	@AfterClass public static void stop() throws Exception { ws.server_.close(); }

	@Before public void connect() { feed.connect("localhost", ws.server_.getLocalPort(), 1); }

	@After public void disconnect() { feed.disconnect(); }

	static double[] first(DataFeed.HistoricalData hd, int count) {
		assertEquals(count, hd.close.length);
		return new double[] { hd.open[0], hd.high[0], hd.low[0], hd.close[0], hd.volume[0] };
	}

	@Test public void historical_bars_merge_rows_into_each_size() {
		assertArrayEquals(new double[] { 10, 13, 9, 12, 150 }, first(feed.backfill_1min_bars("AAA", 5), 3), 0);
		assertArrayEquals(new double[] { 10, 14, 8, 13, 175 }, first(feed.backfill_15mins_bars("AAA", 5), 2), 0);
		assertArrayEquals(new double[] { 10, 20, 8, 15, 180 }, first(feed.backfill_daily_bars("AAA", 5), 1), 0);
		// past 200 days: one year
		assertArrayEquals(new double[] { 1, 1, 1, 1, 1 }, first(feed.backfill_daily_bars("AAA", 250), 2), 0);
	}

	@Test public void unknown_symbol_gives_no_bars_and_no_subscription() {
		assertEquals(0, feed.backfill_daily_bars("ZZZ", 5).close.length);
		assertEquals(0, feed.subscribe_to_level1_quotes("ZZZ", bar -> { }));
	}

	@Test public void real_time_bars_of_the_price_type_stop_on_unsubscribe() throws Exception {
		List<Double> closes = new CopyOnWriteArrayList<>();
		DataFeed.IRealTimeBarHandler handler = bar -> closes.add(bar.close());
		assertTrue(feed.subscribe_to_level1_quotes("AAA", handler, DataFeed.PriceType.BID) > 0);
		assertEquals(Set.of(20.5, 20.75), new HashSet<>(closes));
		feed.unsubscribe_from_level1_quotes(handler);
		Thread.sleep(300);
		int n = closes.size();
		Thread.sleep(500);
		assertEquals(n, closes.size());
	}

	@Test public void messages_but_2104_and_2106_and_a_failed_connect_print_to_stderr() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		feed.message(1, 2104, "a");
		feed.message(1, 2106, "b");
		feed.message(1, 2107, "c");
		new DataFeed().connect("localhost", closed.getLocalPort(), 1);
		System.setErr(stderr);
		assertTrue(err.toString().startsWith("Message: id=1 code=2107 msg=c\nException: java.net.ConnectException"));
	}
}
