// A plain stand-in for the trading workstation that answers from a data file (see README).
package workstation;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class Workstation {
	static final DateTimeFormatter date_fmt_ = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
	final List<String> lines_;
	public final ServerSocket server_;

	public Workstation(int port, Path data) throws IOException {
		lines_ = Files.readAllLines(data);
		server_ = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		new Workstation(Integer.parseInt(args[0]), Path.of(args[1])).run();
	}

	public void run() {
		try {
			while (true) {
				Socket s = server_.accept();
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) { }
	}

	void serve(Socket s) {
		Set<String> live = Collections.synchronizedSet(new HashSet<>());
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split(",");
				switch (f[1]) {
				case "H" -> historical(out, f);
				case "R" -> { live.add(f[0]); new Thread(() -> realtime(out, f, live)).start(); }
				case "C" -> live.remove(f[0]);
				case "N" -> lines_.stream().filter(l -> l.startsWith("NEWS,")).forEach(l -> out.println(f[0] + ",N" + l.substring(4)));
				}
			}
		} catch (IOException e) { }
	}

	List<String[]> rows(String symbol, String what) {
		return lines_.stream().map(l -> l.split(",")).filter(r -> r[0].equals(symbol) && r[1].equals(what)).toList();
	}

	// id,H,symbol,what,end,duration,DurationUnit,BarSize
	void historical(PrintWriter out, String[] f) {
		LocalDateTime end = LocalDateTime.parse(f[4], date_fmt_);
		LocalDateTime start = end.minusDays(Integer.parseInt(f[5]) * (f[6].equals("YEAR") ? 365 : 1));
		long size = f[7].equals("_1_min") ? 60 : f[7].equals("_15_mins") ? 900 : 86400;
		TreeMap<LocalDateTime, double[]> bars = new TreeMap<>();
		for (String[] r : rows(f[2], f[3])) {
			LocalDateTime t = LocalDateTime.parse(r[2], date_fmt_);
			if (t.isAfter(start) && !t.isAfter(end)) {
				double[] v = Arrays.stream(r, 3, 8).mapToDouble(Double::parseDouble).toArray();
				bars.merge(t.minusSeconds(t.toEpochSecond(ZoneOffset.UTC) % size), v, (a, b) ->
					new double[] { a[0], Math.max(a[1], b[1]), Math.min(a[2], b[2]), b[3], a[4] + b[4] });
			}
		}
		if (bars.isEmpty()) out.println(f[0] + ",X,162,HMDS query returned no data");
		else {
			bars.forEach((time, v) -> out.println(f[0] + ",B," + date_fmt_.format(time) + "," + v[0] + "," + v[1] + "," + v[2] + "," + v[3] + "," + (long) v[4]));
			out.println(f[0] + ",E");
		}
	}

	// id,R,symbol,what
	void realtime(PrintWriter out, String[] f, Set<String> live) {
		List<String[]> rows = rows(f[2], f[3]);
		if (rows.isEmpty()) out.println(f[0] + ",X,420,No market data");
		try {
			for (int i = 0; !rows.isEmpty() && live.contains(f[0]) && !out.checkError(); i++) {
				// Rows are replayed in a loop every 100 ms, while the real workstation sends one
				// five-second bar per interval.
				out.println(f[0] + ",B," + String.join(",", Arrays.copyOfRange(rows.get(i % rows.size()), 2, 8)));
				Thread.sleep(100);
			}
		} catch (InterruptedException e) { }
	}
}
