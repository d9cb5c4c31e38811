// A plain stand-in for the trading workstation: answers stubs/com/ib/controller's ApiController from
// a data file (see README). Start: java -cp target/classes workstation.Workstation PORT DATA.csv
package workstation;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Workstation {
	static final DateTimeFormatter date_fmt_ = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
	final List<String> lines_;
	public final ServerSocket server_;

	// Port 0 takes a free one.
	public Workstation(int port, Path data) throws IOException {
		lines_ = Files.readAllLines(data);
		server_ = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		new Workstation(Integer.parseInt(args[0]), Path.of(args[1])).run();
	}

	// Serves each client on a thread of its own, until the server socket closes.
	public void run() {
		try {
			while (true) {
				Socket s = server_.accept();
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) { }
	}

	void serve(Socket s) {
		Set<String> live = ConcurrentHashMap.newKeySet();
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split(",");
				switch (f[0]) {
				case "H" -> historical(out, f);
				case "R" -> { live.add(f[1]); new Thread(() -> realtime(out, f, live)).start(); }
				case "C" -> live.remove(f[1]);
				}
			}
		} catch (IOException e) { }
		live.clear();
	}

	// The rows of a symbol and WhatToShow, in time order.
	List<String[]> rows(String symbol, String what) {
		return lines_.stream().map(l -> l.split(",")).filter(r -> r[0].equals(symbol) && r[1].equals(what))
				.sorted(Comparator.comparing(r -> r[2])).toList();
	}

	// H,id,symbol,what,end,duration,DurationUnit,BarSize: the rows in (end - duration, end] merged into bars of that size.
	void historical(PrintWriter out, String[] f) {
		LocalDateTime end = LocalDateTime.parse(f[4], date_fmt_);
		LocalDateTime start = end.minusDays(Integer.parseInt(f[5]) * (f[6].equals("YEAR") ? 365 : 1));
		long size = f[7].equals("_1_min") ? 60 : f[7].equals("_15_mins") ? 900 : 86400;
		TreeMap<Long, double[]> bars = new TreeMap<>();
		for (String[] r : rows(f[2], f[3])) {
			LocalDateTime t = LocalDateTime.parse(r[2], date_fmt_);
			double[] v = Arrays.stream(r, 3, 8).mapToDouble(Double::parseDouble).toArray();
			if (t.isAfter(start) && !t.isAfter(end)) {
				bars.merge(t.toEpochSecond(ZoneOffset.UTC) / size * size, v, (a, b) ->
					new double[] { a[0], Math.max(a[1], b[1]), Math.min(a[2], b[2]), b[3], a[4] + b[4] });
			}
		}
		if (bars.isEmpty()) out.println("X," + f[1] + ",162,HMDS query returned no data");
		else {
			bars.forEach((k, v) -> out.println("B," + f[1] + "," + date_fmt_.format(LocalDateTime.ofEpochSecond(k, 0, ZoneOffset.UTC))
					+ "," + v[0] + "," + v[1] + "," + v[2] + "," + v[3] + "," + (long) v[4]));
			out.println("E," + f[1]);
		}
	}

	// R,id,symbol,what: the rows as bars in a loop, one about every 100 ms, until cancelled.
	void realtime(PrintWriter out, String[] f, Set<String> live) {
		List<String[]> rows = rows(f[2], f[3]);
		if (rows.isEmpty()) out.println("X," + f[1] + ",420,No market data for " + f[2] + " " + f[3]);
		try {
			for (int i = 0; !rows.isEmpty() && live.contains(f[1]) && !out.checkError(); i++) {
				out.println("B," + f[1] + "," + String.join(",", Arrays.copyOfRange(rows.get(i % rows.size()), 2, 8)));
				Thread.sleep(100);
			}
		} catch (InterruptedException e) { }
	}
}
