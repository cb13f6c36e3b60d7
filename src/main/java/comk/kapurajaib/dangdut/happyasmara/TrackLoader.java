package comk.kapurajaib.dangdut.happyasmara;

import android.content.Context;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2 tag at the start of a track, from an http(s) location or else from the app's
 * assets, off the main thread. Failing to open the track reports error -1, an http status
 * outside 2xx error -3; either is followed by onLoaded(null). A cancelled load reports nothing.
 */
public class TrackLoader extends AsyncTask<String, Void, TrackInfo> {
	public interface Listener {
		void onLoaded(TrackInfo info);

		void onError(String message, int code);
	}

	private final Context context;
	private final Listener listener;
	private String location;
	private int errorCode;

	public TrackLoader(Context context, Listener listener) {
		// Keeps the application context, so a load that outlives an activity does not hold on to
		// it.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... locations) {
		// Only the first location is read; any further ones are ignored.
		location = locations[0];
		HttpURLConnection connection = null;
		InputStream in;
		try {
			if (location.startsWith("http://") || location.startsWith("https://")) {
				connection = (HttpURLConnection) new URL(location).openConnection();
				// Integer division accepts 200 to 299: 204 / 100 is 2, 404 / 100 is 4.
				if (connection.getResponseCode() / 100 != 2) {
					errorCode = -3;
					return null;
				}
				in = connection.getInputStream();
			} else {
				in = context.getAssets().open(location);
			}
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}
		// The stream is closed before the finally block disconnects the connection.
		try (DataInputStream data = new DataInputStream(in)) {
			return readTag(data);
		} catch (IOException e) {
			// A track that ends inside its tag gives empty fields.
			return new TrackInfo();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Zero means the track opened; onLoaded still runs after an error, with null.
		if (errorCode != 0) {
			listener.onError(location, errorCode);
		}
		listener.onLoaded(info);
	}

	/**
	 * Reads the text frames of an ID3v2.3 or ID3v2.4 tag; a track without one gives empty fields.
	 */
	static TrackInfo readTag(DataInputStream in) throws IOException {
		TrackInfo info = new TrackInfo();
		byte[] header = new byte[10];
		in.readFully(header);
		// Byte 3 holds the major version; only 3 and 4 are read.
		int version = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
			return info;
		}
		// Bytes 6 to 9 give the tag size without its 10-byte header.
		int remaining = syncsafe(header, 6);
		// Bit 0x40 of the flags byte marks an extended header.
		if ((header[5] & 0x40) != 0) {
			// An extended header is skipped; in version 4 its size counts itself.
			byte[] size = new byte[4];
			in.readFully(size);
			int skip = version == 4 ? syncsafe(size, 0) - 4 : readInt(size, 0);
			in.skipBytes(skip);
			remaining -= 4 + skip;
		}
		byte[] frameHeader = new byte[10];
		// Fewer than 10 bytes left cannot hold another frame header.
		while (remaining >= 10) {
			in.readFully(frameHeader);
			remaining -= 10;
			// A zero byte where a frame ID should be starts the padding.
			if (frameHeader[0] == 0) break;
			String id = new String(frameHeader, 0, 4, StandardCharsets.ISO_8859_1);
			// Version 4 frame sizes are syncsafe; version 3 sizes are plain big-endian.
			int size = version == 4 ? syncsafe(frameHeader, 4) : readInt(frameHeader, 4);
			// A negative plain size or one past the tag's end stops reading instead of running
			// beyond the tag.
			if (size < 0 || size > remaining) break;
			byte[] body = new byte[size];
			in.readFully(body);
			remaining -= size;
			// Other frames are still read so the stream stays on frame boundaries; an empty body
			// has no encoding byte.
			if (size == 0 || id.charAt(0) != 'T') continue;
			String text = text(body);
			switch (id) {
				case "TIT2": info.title = text; break;
				case "TPE1": info.artist = text; break;
				case "TALB": info.album = text; break;
				case "TYER": info.year = text; break;
				// TDRC is a timestamp, so "2020-05-01" keeps "2020".
				case "TDRC": info.year = text.length() > 4 ? text.substring(0, 4) : text; break;
				case "TCON": info.genre = text; break;
				default: break;
			}
		}
		return info;
	}

	/**
	 * Decodes a text frame body: an encoding byte (ISO-8859-1, UTF-16 with a byte order mark,
	 * UTF-16BE or UTF-8), then the text, of which the first of several values is kept.
	 */
	private static String text(byte[] body) {
		Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
		// An unknown encoding byte falls back to ISO-8859-1; the range check also rejects negative
		// bytes.
		Charset charset = body[0] >= 0 && body[0] < 4 ? charsets[body[0]] : StandardCharsets.ISO_8859_1;
		String text = new String(body, 1, body.length - 1, charset);
		// Text after the first NUL is a terminator or a further value and is dropped.
		int end = text.indexOf('\0');
		return end >= 0 ? text.substring(0, end) : text;
	}

	private static int syncsafe(byte[] bytes, int offset) {
		// Seven bits a byte: 00 00 02 01 gives 2 << 7 | 1 = 257.
		return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14 | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
	}

	private static int readInt(byte[] bytes, int offset) {
		// Big-endian: 00 00 01 00 gives 256.
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
	}
}
