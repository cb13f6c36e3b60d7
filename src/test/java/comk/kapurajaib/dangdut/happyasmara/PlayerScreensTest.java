/*
 * Drives every launcher activity of the package, each an Audioplayer subclass, under Robolectric.
 * The activity is opened, the services it starts are run by ServiceHost until tracks are listed,
 * and then the test checks the listing, the playlist file saved beside it, the track info dialog
 * and the toast. setUp drops the static LocalBroadcastManager so that receivers registered in an
 * earlier test get nothing. Native graphics mode lets drawing the decor view produce real pixels
 * for the PNGs.
 */
package comk.kapurajaib.dangdut.happyasmara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// This must run before any screen registers receivers, so that they land on the new
		// broadcast manager instance.
		ServiceHost.resetBroadcasts();
	}

	@SuppressWarnings("unchecked")
	private List<Class<? extends Audioplayer>> launcherScreens() throws ClassNotFoundException {
		List<Class<? extends Audioplayer>> screens = new ArrayList<>();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			screens.add((Class<? extends Audioplayer>) Class.forName(info.activityInfo.name));
		}
		assertEquals(7, screens.size());
		return screens;
	}

	/** Opens the screen as the launcher does and runs the services it starts until it lists tracks. */
	private static Audioplayer open(Class<? extends Audioplayer> screen) {
		Audioplayer player = Robolectric.buildActivity(screen).setup().get();
		// getListAdapter can still be null before the first tracks arrive, so it is tested before
		// getCount.
		new ServiceHost().runUntil(() -> player.getListAdapter() != null && player.getListAdapter().getCount() > 0);
		return player;
	}

	private static List<String> listed(Audioplayer player) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = player.getListAdapter();
		// Each item's toString is taken as its listed title.
		for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getItem(i).toString());
		return titles;
	}

	/** Taps the track and waits for the track info dialog; returns its text. */
	private static String tapForInfo(Audioplayer player, int position) {
		// The flag is cleared first so the wait below cannot end at once on a value left over from
		// an earlier tap. The progress dialog must be up straight after the click, before any
		// service has run.
		player.trackInfoReady = false;
		player.getListView().performItemClick(null, position, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		new ServiceHost().runUntil(() -> player.trackInfoReady);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/**
	 * The README's start command: opens every launcher screen, prints what it lists and draws it
	 * into target/screens. The first start expands and saves the playlist; the next loads it.
	 */
	@Test
	public void start() throws Exception {
		// mkdirs returns false when the directory already exists; that result is ignored.
		new File("target/screens").mkdirs();
		for (Class<? extends Audioplayer> screen : launcherScreens()) {
			Audioplayer player = open(screen);
			assertEquals(List.of("Lagu Satu", "Lagu Dua", "Lagu Tiga"), listed(player));
			System.out.println(player.getTitle() + " (" + screen.getSimpleName() + "): " + String.join(", ", listed(player)));
			View root = player.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, so the PNG matches the screen as
			// drawn.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/screens/" + screen.getSimpleName() + ".png")) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			// Each screen saves its playlist as its simple class name plus "_playlist.json", with
			// that name as the id and the screen title as the name.
			Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
			saved.open(app, screen.getSimpleName() + "_playlist.json");
			Playlist playlist = saved.read(app);
			assertEquals(screen.getSimpleName(), playlist.id);
			assertEquals(player.getTitle().toString(), playlist.name);
			// With the first track dropped and the file written back, reopening must load the
			// saved file rather than build the playlist again, so only "Lagu Dua" and "Lagu Tiga"
			// remain.
			playlist.tracks.remove(0);
			new Playlist.PlaylistLoader(playlist).write(app, screen.getSimpleName() + "_playlist.json");
			assertEquals(List.of("Lagu Dua", "Lagu Tiga"), listed(open(screen)));
		}
	}

	@Test
	public void tappingATaggedTrackShowsItsInfo() throws Exception {
		for (Class<? extends Audioplayer> screen : launcherScreens()) {
			// Position 1 is "Lagu Dua". The alternatives below accept screens that show different
			// subsets of the fields.
			String info = tapForInfo(open(screen), 1);
			assertTrue(info, info.contains("Title: Lagu Dua"));
			assertTrue(info, info.contains("Artist: Orkes Melayu Asmara\nAlbum: Happy Asmara Demo\n"));
			// The helpers of Audioplayer_1601969436_fe1d97ebbe fill neither year nor genre.
			assertTrue(info, info.contains("Year: 2020") || info.contains("Genre: Dangdut") || screen == Audioplayer_1601969436_fe1d97ebbe.class);
			assertTrue(info, info.contains("Description: A slow verse on the keyboard") || info.contains("Location: audio/lagu_dua.mp3"));
		}
	}

	@Test
	public void aTrackThatCannotBeReadShowsWhatThePlaylistKnows() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port. Every path gets a 404 with no body (a length
		// of -1), and the counter records how many requests reached the server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String location = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3";
		try {
			for (Class<? extends Audioplayer> screen : launcherScreens()) {
				Playlist playlist = new Playlist(screen.getSimpleName(), "Broken");
				playlist.tracks.add(new AudioItem("Hilang", "Nowhere to be found", location, "audio/mpeg"));
				// Writing the one-track playlist before opening the screen makes it load this file
				// instead of building its own.
				new Playlist.PlaylistLoader(playlist).write(app, screen.getSimpleName() + "_playlist.json");
				Audioplayer player = open(screen);
				int before = requests.get();
				String info = tapForInfo(player, 0);
				assertEquals(location, player.loadErrorMessage);
				assertEquals(before + 1, requests.get());
				assertFalse(info, info.contains("Artist"));
				assertTrue(info, info.contains("Description: Nowhere to be found") || info.contains("Location: " + location));

				// A second tap gives the same text without a new request, so the result of the
				// first failed read is reused.
				assertEquals(info, tapForInfo(player, 0));
				assertEquals(before + 1, requests.get());
			}
		} finally {
			// Stopping the server in finally closes it even when an assertion fails partway
			// through the screens.
			server.stop(0);
		}
	}

	@Test
	public void noTrackToShowGivesAToast() throws Exception {
		for (Class<? extends Audioplayer> screen : launcherScreens()) {
			Audioplayer player = open(screen);
			player.showDialog(3);
			// Idling runs the posted work so that the toast exists before it is read; the reset
			// below makes the next screen show its own toast.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}
}
