/*
 * Tests TrackLoader, an AsyncTask that reads ID3v2 text frames from an HTTP URL or a relative path
 * such as audio/lagu_dua.mp3 and reports through its Listener. A local HttpServer serves the byte
 * arrays in files by request path and answers 404 to anything else. Tags are built byte by byte,
 * the loader is run, and ServiceHost idles the main looper until the listener has reported the
 * expected number of times. Each report is flattened into heard as title|artist|album|year|genre,
 * "null", or a message followed by a code.
 */
package comk.kapurajaib.dangdut.happyasmara;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {
	private final Map<String, byte[]> files = new HashMap<>();
	private final List<String> heard = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body, so only a found file gets a response
			// stream.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Lays out a text frame: four-byte id, size, two zero flag bytes, the encoding byte, then the
	 * text with no terminator. The size counts the encoding byte plus the text, so "Orkes Café" in
	 * ISO-8859-1 is 10 bytes and gives a size of 11. Version 4 writes the size syncsafe; version 3
	 * writes it as plain big-endian.
	 */
	private static byte[] frame(int version, String id, int encoding, String text, Charset charset) {
		byte[] value = text.getBytes(charset);
		int size = value.length + 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(version == 4 ? syncsafe(size) : new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
		out.writeBytes(new byte[] {0, 0, (byte) encoding});
		out.writeBytes(value);
		return out.toByteArray();
	}

	/**
	 * Puts seven bits in each byte with the top bit clear; 200 is 1×128 + 72, which gives {0, 0,
	 * 1, 72}.
	 */
	private static byte[] syncsafe(int size) {
		return new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
	}

	/** An ID3v2 tag of the frames, with padding, followed by a few bytes standing for audio. */
	private static byte[] track(int version, byte[]... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] frame : frames) body.writeBytes(frame);
		// The 32 zero bytes are padding after the frames and are counted in the tag size.
		body.writeBytes(new byte[32]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header holds "ID3", the major version, a zero revision and zero flags, followed by
		// the syncsafe size of frames plus padding.
		out.writeBytes(new byte[] {'I', 'D', '3', (byte) version, 0, 0});
		out.writeBytes(syncsafe(body.size()));
		out.writeBytes(body.toByteArray());
		out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0});
		return out.toByteArray();
	}

	private TrackLoader load(String location) {
		TrackLoader loader = new TrackLoader(RuntimeEnvironment.getApplication(), new TrackLoader.Listener() {
			@Override
			public void onLoaded(TrackInfo info) {
				// String.join prints a null field as "null", and a null info is reported as
				// "null"; an untagged file reporting "||||" therefore means five empty strings.
				heard.add(info == null ? "null" : String.join("|", info.title, info.artist, info.album, info.year, info.genre));
			}

			@Override
			public void onError(String message, int code) {
				heard.add(message + " " + code);
			}
		});
		loader.execute(location);
		return loader;
	}

	/**
	 * Returns the live heard list once at least that many reports have arrived.
	 */
	private List<String> loaded(String location, int reports) {
		heard.clear();
		load(location);
		new ServiceHost().runUntil(() -> heard.size() >= reports);
		return heard;
	}

	@Test
	public void readsTheTagsOfVersionsThreeAndFourOverHttp() {
		// The version 3 tag mixes UTF-16 with a byte order mark in both byte orders (encoding 1)
		// and ISO-8859-1 (encoding 0).
		files.put("/v3.mp3", track(3,
			frame(3, "TIT2", 1, "\ufeffGoyang Pantura", StandardCharsets.UTF_16LE),
			frame(3, "TPE1", 0, "Orkes Café", StandardCharsets.ISO_8859_1),
			frame(3, "TALB", 1, "\ufeffAlbum Satu", StandardCharsets.UTF_16BE),
			frame(3, "TYER", 0, "1998", StandardCharsets.ISO_8859_1),
			frame(3, "TCON", 0, "Dangdut", StandardCharsets.ISO_8859_1)));
		// The version 4 tag uses UTF-8 (encoding 3) and UTF-16BE without a mark (encoding 2). The
		// expected result keeps only the album value before the NUL and only the year part of the
		// date.
		files.put("/v4.mp3", track(4,
			frame(4, "TIT2", 3, "Lagu Ñ ♪", StandardCharsets.UTF_8),
			frame(4, "TPE1", 2, "Penyanyi", StandardCharsets.UTF_16BE),
			frame(4, "TALB", 3, "Album\0Second value", StandardCharsets.UTF_8),
			frame(4, "TDRC", 0, "2019-07-01", StandardCharsets.ISO_8859_1),
			frame(4, "TCON", 3, "Koplo", StandardCharsets.UTF_8)));
		assertEquals(List.of("Goyang Pantura|Orkes Café|Album Satu|1998|Dangdut"), loaded(url("/v3.mp3"), 1));
		assertEquals(List.of("Lagu Ñ ♪|Penyanyi|Album|2019|Koplo"), loaded(url("/v4.mp3"), 1));
	}

	@Test
	public void readsTheTagOfAShippedTrack() {
		assertEquals(List.of("Lagu Dua|Orkes Melayu Asmara|Happy Asmara Demo|2020|Dangdut"), loaded("audio/lagu_dua.mp3", 1));
	}

	@Test
	public void reportsErrorsThenOpensTheDialogWithoutInfo() throws Exception {
		// Binding a port and closing it leaves a port with nothing listening, so the connection
		// fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3";
		closed.close();
		// A failure reports its location with a code and is then followed by onLoaded(null), which
		// is why two reports are awaited. An unreachable server and a missing relative file both
		// give -1; a 404 gives -3.
		assertEquals(List.of(unreachable + " -1", "null"), loaded(unreachable, 2));
		assertEquals(List.of("audio/none.mp3 -1", "null"), loaded("audio/none.mp3", 2));
		assertEquals(List.of(url("/gone.mp3") + " -3", "null"), loaded(url("/gone.mp3"), 2));

		// A body without an ID3 header still counts as loaded, with every field empty and only one
		// report.
		files.put("/untagged.mp3", new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		assertEquals(List.of("||||"), loaded(url("/untagged.mp3"), 1));

		heard.clear();
		TrackLoader cancelled = load("audio/lagu_satu.mp3");
		// Cancelling straight after execute means no listener call is made at all, even once the
		// task has finished.
		cancelled.cancel(true);
		new ServiceHost().runUntil(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(List.of(), heard);
	}
}
