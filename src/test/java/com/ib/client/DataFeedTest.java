/*
 * Tests DataFeed end to end against a Workstation that serves a temporary CSV on a free loopback
 * port. It checks bars merged per bar size, real-time bars stopping after unsubscribe, news
 * filtered by symbol, and which messages reach stderr. The feed and server are static, started
 * once in start and shared by every test.
 */
package com.ib.client;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import org.junit.*;
import workstation.Workstation;

public class DataFeedTest {
	static DataFeed feed = new DataFeed();

	@BeforeClass public static void start() throws Exception {
		Path data = Files.createTempFile("ws", ".csv");
		// %1$s is two days ago and %2$s is 300 days ago, so the windows below hold whichever day
		// the test runs.
		Files.writeString(data, """
			AAA,TRADES,%1$s 10:00:00,10,12,9,11,100
			AAA,TRADES,%1$s 10:00:30,11,13,10,12,50
			AAA,TRADES,%1$s 10:05:00,12,14,8,13,25
			AAA,TRADES,%1$s 12:00:00,13,20,13,15,5
			AAA,TRADES,%2$s 10:00:00,1,1,1,1,1
			AAA,BID,%1$s 10:00:00,20,20,20,20.5,0
			AAA,BID,%1$s 10:01:00,20,20,20,20.75,0
			NEWS,7,EXCHANGE_UNAVAILABLE,NYSE,AAA halted, news pending
			NEWS,8,MESSAGE,NYSE,AAAB resumed
			""".formatted(day(2), day(300)));
		Workstation ws = new Workstation(0, data);
		new Thread(ws::run).start();
		feed.connect("localhost", ws.server_.getLocalPort(), 1);
	}

	static String day(int back) { return LocalDate.now().minusDays(back).toString().replace("-", ""); }

	static String first(DataFeed.HistoricalData hd) {
		return hd.close.length + ": " + hd.open[0] + " " + hd.high[0] + " " + hd.low[0] + " " + hd.close[0] + " " + hd.volume[0];
	}

	@Test public void historical_bars_merge_rows_into_each_size() {
		// The rows at 10:00:00 and 10:00:30 share one minute: open 10, high 13, low 9, close 12,
		// volume 100+50=150. The rows at 10:05 and 12:00 make bars two and three.
		assertEquals("3: 10.0 13.0 9.0 12.0 150", first(feed.backfill_1min_bars("AAA", 5)));
		assertEquals("2: 10.0 14.0 8.0 13.0 175", first(feed.backfill_15mins_bars("AAA", 5)));
		assertEquals("1: 10.0 20.0 8.0 15.0 180", first(feed.backfill_daily_bars("AAA", 5)));
		// The 300-day-old row comes first of two bars, so a 250-day request has to reach back past
		// 300 calendar days.
		assertEquals("2: 1.0 1.0 1.0 1.0 1", first(feed.backfill_daily_bars("AAA", 250)));
		assertEquals(0, feed.backfill_daily_bars("ZZZ", 5).close.length);
	}

	@Test public void real_time_bars_of_the_price_type_stop_on_unsubscribe() throws Exception {
		// ZZZ has no rows, so the server answers error 420 and the subscription is expected to
		// give 0.
		assertEquals(0, feed.subscribe_to_level1_quotes("ZZZ", bar -> { }));
		Vector<Double> closes = new Vector<>();
		DataFeed.IRealTimeBarHandler handler = bar -> closes.add(bar.close());
		assertTrue(feed.subscribe_to_level1_quotes("AAA", handler, DataFeed.PriceType.BID) > 0);
		assertEquals(Set.of(20.5, 20.75), new HashSet<>(closes));
		feed.unsubscribe_from_level1_quotes(handler);
		// A bar sent just before the cancel may still arrive, so the wait comes before clearing
		// and the emptiness check after a longer wait.
		Thread.sleep(200);
		closes.clear();
		Thread.sleep(500);
		assertTrue(closes.isEmpty());
	}

	@Test public void news_bulletins_that_name_the_symbol() {
		Vector<DataFeed.NewsBulletin> news = feed.backfill_news("AAA");
		assertEquals(1, news.size());
		DataFeed.NewsBulletin b = news.get(0);
		assertEquals("7 EXCHANGE_UNAVAILABLE NYSE AAA halted, news pending", b.msgId + " " + b.newsType + " " + b.exchange + " " + b.message);
	}

	@Test public void messages_but_2104_and_2106_are_printed() {
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		feed.message(1, 2104, "a");
		feed.message(1, 2106, "b");
		feed.message(1, 2107, "c");
		System.setErr(stderr);
		assertEquals("Message: id=1 code=2107 msg=c\n", err.toString());
	}
}
