package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

/**
 * HTTP throughput test. Download GETs path?bytes=N from the target, upload POSTs N bytes to it, on
 * threads parallel connections: a warm-up phase of warmupBytes, then a measured phase of
 * transferBytes; each phase ends early after duration ms. Speeds come from the bytes that crossed;
 * an upload writes through a small send buffer, so the bytes it counts are nearly all sent. Each
 * progress report (partial results) samples the speed since the previous one, over at least a
 * hundredth of duration, for the live graph and its stored history alike; the speed shown meanwhile
 * is the average since the test began, and the measured phase's speed once it is over.
 */
public class HttpTest extends BaseTest {

	private final boolean isDownload;
	private String target;
	private String path = "";
	private int threads = 1;
	private int warmupBytes;
	private int transferBytes;
	private int duration = 10000;

	private String host;
	private String targetIp;
	private long done;
	private long phaseBytes;
	private long testStart;
	private long phaseStart;
	private long phaseEnd;
	private boolean measuring;
	private long lastBytes;
	private long lastTime;
	private int lastProgress;
	private int progress;
	private int partialSpeed;
	private final StringBuilder history = new StringBuilder();
	private volatile boolean stopping;

	public HttpTest(Context context, boolean isDownload) {
		super(context);
		this.isDownload = isDownload;
	}

	/**
	 * Results of both directions can travel in one map, so each key carries its direction.
	 */
	public static String buildResultMapKey(String base, boolean isDownload) {
		return (isDownload ? "download_" : "upload_") + base;
	}

	public void setTarget(String target) { this.target = target; }

	public void setPath(String path) { this.path = path; }

	public void setThreads(int threads) { this.threads = threads; }

	public void setWarmupBytes(int warmupBytes) { this.warmupBytes = warmupBytes; }

	public void setTransferBytes(int transferBytes) { this.transferBytes = transferBytes; }

	public void setDuration(int duration) { this.duration = duration; }

	@Override
	public void execute() {
		start();
		try {
			URL url = new URL(target + path);
			host = url.getHost();
			targetIp = InetAddress.getByName(host).getHostAddress();
			lastTime = phaseStart = testStart = System.nanoTime();
			runPhase(url, warmupBytes);
			synchronized (this) {
				measuring = true;
				phaseBytes = done;
				phaseStart = System.nanoTime();
			}
			runPhase(url, transferBytes);
			phaseEnd = System.nanoTime();
		} catch (Exception e) {
			setError(e.toString());
		}
		finish();
	}

	private void runPhase(final URL url, final int bytes) throws InterruptedException {
		final long deadline = System.nanoTime() + duration * 1000000L;
		Thread[] workers = new Thread[threads];
		for (int i = 0; i < threads; i++) {
			workers[i] = new Thread() {
				@Override
				public void run() {
					transfer(url, bytes / threads, deadline);
				}
			};
			workers[i].start();
		}
		for (Thread worker : workers) {
			worker.join();
		}
	}

	private void transfer(URL url, int bytes, long deadline) {
		HttpURLConnection con = null;
		byte[] buffer = new byte[16 * 1024];
		try {
			if (isDownload) {
				con = (HttpURLConnection) new URL(url + "?bytes=" + bytes).openConnection();
				con.setReadTimeout(duration);
				InputStream in = con.getInputStream();
				for (int n = in.read(buffer); n > 0 && count(n, deadline); n = in.read(buffer)) ;
			} else try (Socket socket = new Socket()) {
				new Random().nextBytes(buffer);
				socket.setSendBufferSize(buffer.length);
				socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), duration);
				socket.setSoTimeout(duration);
				OutputStream out = socket.getOutputStream();
				out.write(("POST " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\nContent-Length: " + bytes
						+ "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
				int left = bytes;
				for (int n = Math.min(left, buffer.length); left > 0; n = Math.min(left, buffer.length)) {
					out.write(buffer, 0, n);
					left -= n;
					if (!count(n, deadline)) break;
				}
				if (left == 0) socket.getInputStream().read();
			}
		} catch (Exception e) {
			setError(e.toString());
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * Adds bytes that crossed and moves the progress; false once the phase must end.
	 */
	private synchronized boolean count(int n, long deadline) {
		done += n;
		long now = System.nanoTime();
		progress = Math.max(progress, getProgress(now, deadline));
		return !stopping && now < deadline;
	}

	/**
	 * The warm-up takes its share of 0-100 by bytes; within a phase the larger of the byte and the
	 * time fractions counts. 100 is only reached when the test has finished.
	 */
	private int getProgress(long now, long deadline) {
		double warmupShare = (double) warmupBytes / (warmupBytes + transferBytes);
		double phaseTotal = measuring ? transferBytes : warmupBytes;
		double fraction = Math.min(1, Math.max((done - phaseBytes) / phaseTotal,
				1 - (deadline - now) / (duration * 1000000.0)));
		return (int) Math.min(99, 100 * (measuring ? warmupShare + (1 - warmupShare) * fraction : warmupShare * fraction));
	}

	/**
	 * Bytes per second, 0 for no elapsed time, capped at Integer.MAX_VALUE.
	 */
	private static int rate(long bytes, long nanos) {
		return nanos > 0 ? (int) Math.min(Integer.MAX_VALUE, bytes * 1000000000.0 / nanos) : 0;
	}

	@Override
	public boolean isReady() {
		return target != null;
	}

	@Override
	public int getNetUsage() {
		return (int) done;
	}

	@Override
	public boolean isSuccessful() {
		return finished && error == null && !stopping && done > phaseBytes;
	}

	@Override
	public boolean isProgressAvailable() {
		return true;
	}

	@Override
	public synchronized int getProgress() {
		return finished ? 100 : progress;
	}

	@Override
	public boolean atteptToStop() {
		stopping = true;
		return true;
	}

	@Override
	protected synchronized void populateResults(boolean isTestFinished) {
		long now = System.nanoTime();
		if (!isTestFinished && progress > lastProgress && now - lastTime >= duration * 10000L) {
			partialSpeed = rate(done - lastBytes, now - lastTime);
			lastBytes = done;
			lastTime = now;
			lastProgress = progress;
			if (progress >= 2) history.append(partialSpeed).append(',').append(progress).append(';');
		}
		long time = (phaseEnd > 0 ? phaseEnd : now) - phaseStart;
		long phaseDone = done - phaseBytes;
		resultsMap.put("target", target);
		resultsMap.put("target_ipaddress", targetIp != null ? targetIp : "");
		resultsMap.put("http_test_host", host != null ? host : "");
		resultsMap.put("number_of_threads", threads);
		resultsMap.put(buildResultMapKey("bytes_sec", isDownload), isTestFinished ? rate(phaseDone, time) : rate(done, now - testStart));
		resultsMap.put(buildResultMapKey("partial_bytes_sec", isDownload), partialSpeed);
		resultsMap.put(buildResultMapKey("partial_bytes_sec_hist", isDownload), history.toString());
		resultsMap.put(buildResultMapKey("warmup_bytes", isDownload), (int) (measuring ? phaseBytes : done));
		resultsMap.put(buildResultMapKey("transfer_bytes", isDownload), measuring ? (int) phaseDone : 0);
		resultsMap.put(buildResultMapKey("transfer_time", isDownload), measuring ? time : 0L);
	}
}
