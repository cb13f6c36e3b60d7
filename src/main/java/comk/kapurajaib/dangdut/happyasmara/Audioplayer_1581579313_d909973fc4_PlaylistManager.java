/*
 * Runs playlist work as an IntentService, one intent at a time on a worker thread: loading a
 * playlist file, expanding the loaded playlist from string-array resources, saving it, and
 * cancelling. The status is kept in memory and also written to SharedPreferences, so the static
 * status queries can read it without a service instance. Results go out as local broadcasts. The
 * static loadedPlaylist links the actions: a successful load or expand stores it, and later EXPAND
 * and SAVE intents read it, so EXPAND needs an earlier load or setLoadedPlaylist. Cancel requests
 * arrive through onStartCommand and set volatile flags that the worker thread checks.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581579313_d909973fc4_PlaylistManager extends IntentService
{
  private static final String KEY_PREFIX = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579313_d909973fc4.PlaylistManager.";

  private static final String EXTRA_FILENAME                    = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID                = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID               = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID         = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID          = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS                      = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID                 = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING        = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_LOAD                       = KEY_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND                     = KEY_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE                       = KEY_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL                     = KEY_PREFIX + "action.CANCEL";
  private static final String EXTRA_MAX_AGE_MILLISECS     = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String KEY_STATUS                        = "STATUS";
  private static final String BROADCAST_ERROR                   = KEY_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED         = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED     = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED       = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED          = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * 24 h × 60 min × 60 s × 1000 ms. Used only when a LOAD intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS           = 86400000L;

  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so it lives past a single service instance and is shared by every action that reads or
   * writes it.
   */
  private static Playlist loadedPlaylist;

  public Audioplayer_1581579313_d909973fc4_PlaylistManager()
  {
    super( "Audioplayer_1581579313_d909973fc4_PlaylistManager" );
  }

  /**
   * A null or empty filename gives ERROR_SAVING with no write. Otherwise the playlist is wrapped
   * in a new loader and written. Storing that loader in the field lets onDestroy see it, and
   * onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist( Playlist playlist, String filename )
  {
    if ( playlist == null || filename == null || "".equals( filename ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    }
    else
    {
      setStatus( PlaylistStatus.SAVING );
      loader = new Playlist.PlaylistLoader( playlist );
      if ( loader != null )
      {
        try
        {
          loader.write( this, filename );
          setStatus( PlaylistStatus.SAVED );
          broadcastPlaylistSaved( filename );
        }
        catch ( IOException e )
        {
          e.printStackTrace();
          setStatus( PlaylistStatus.ERROR_SAVING );
          broadcastError( filename, null );
        }
      }
    }
  }

  /**
   * Returns null when the file is stale, missing, failed or cancelled; the reason is recorded only
   * in status. If the loader is cancelled without failing, no status is set here, so the caller's
   * LOADING remains.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if ( loader != null )
    {
      try
      {
        // The time is taken before open, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.open( this, filename );
        if ( !loader.isCancelled() && !loader.hasFailed() )
        {
          long age = now - loader.timestamp;
          // Example: max age 86400000 and a timestamp 25 h old gives an age of 90000000, which
          // counts as STALE. A timestamp in the future gives a negative age and is also stale. A
          // max age of 0 or less skips the check.
          if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) )
          {
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            playlist = loader.read( this );
            setStatus( PlaylistStatus.FRESH );
            AudioService.onPlaylistLoaded( playlist );
          }
        }
        else if ( loader.hasFailed() )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
        }
      }
      catch ( FileNotFoundException e )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist( Playlist playlist )
  {
    loadedPlaylist = playlist;
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
   */
  static Intent newLoadIntent( Context context, String filename )
  {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1581579313_d909973fc4_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME, filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

    return intent;
  }

  /**
   * Reads the persisted status, so callers need only a context, not the running service.
   */
  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getSavedStatus( context );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding( ContextWrapper context )
  {
    return getSavedStatus( context ) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getSavedStatus( context );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Receivers get the current status name so they can tell failures apart. Filename and playlist
   * id are added only when non-null.
   */
  private void broadcastError( String filename, String playlistId )
  {
    Intent intent = new Intent();
    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_STATUS, status.name() );
    if ( filename != null )
    {
      intent.putExtra( EXTRA_FILENAME, filename );
    }
    if ( playlistId != null )
    {
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    broadcaster.sendBroadcast( intent );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
        Playlist playlist = null;
        if ( filename == null || "".equals( filename ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
        }
        else
        {
          playlist = loadPlaylist( filename, maxAgeMillisecs );
          // Checked after loading because a cancel can arrive through onStartCommand while
          // loadPlaylist is running.
          if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
          }
          else
          {
            if ( playlist != null )
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // Stored before broadcasting so receivers of PLAYLIST_LOADED can already call
              // getLoadedPlaylist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra( EXTRA_FILENAME, filename );
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
              broadcaster.sendBroadcast( broadcastIntent );
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, since all
              // of them leave playlist null.
              broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
              broadcastIntent.putExtra( EXTRA_FILENAME, filename );
              broadcaster.sendBroadcast( broadcastIntent );
            }
          }
        }
      }
      else if ( ACTION_EXPAND.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        Playlist playlist = null;
        Playlist template = Audioplayer_1581579313_d909973fc4_PlaylistManager.getLoadedPlaylist();
        if ( template == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
        else
        {
          // Missing extras default to resource id 0, which is passed straight to getStringArray.
          final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
          final String filename = intent.getStringExtra( EXTRA_FILENAME );
          // A null filename passes this test. Example: filename null with the flag true still
          // triggers savePlaylist, which then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
          if ( cancelled )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, template.id );
            return;
          }
          else
          {
            Resources res = getResources();
            if ( res != null )
            {
              expander = new Playlist.PlaylistExpander( template.id, template.name );
              if ( expander != null )
              {
                String[] files = res.getStringArray( filesResId );
                String[] titles = res.getStringArray( titlesResId );
                String[] descriptions = res.getStringArray( descriptionsResId );
                String[] trackTypesStr = res.getStringArray( trackTypesResId );
                // A local reference keeps every later call on the same expander even if the
                // volatile field is replaced.
                Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.description = template.description;
                currentExpander.author = template.author;
                currentExpander.category = template.category;
                currentExpander.artwork = template.artwork;
                playlist = currentExpander.addTracks( files, titles, descriptions, trackTypesStr ).build();
              }
            }
          }
          // A cancel during addTracks or build is seen here through the expander's own flag.
          if ( expander != null && expander.isCancelled() )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, template.id );
          }
          else
          {
            if ( playlist != null )
            {
              setStatus( PlaylistStatus.EXPANDED );
              AudioService.onPlaylistExpanded( template );
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // The expanded playlist replaces the template, so later SAVE intents write the
              // expanded version.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
              broadcaster.sendBroadcast( broadcastIntent );
              if ( saveAfterExpanding )
              {
                // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                savePlaylist( playlist, filename );
              }
            }
            else
            {
              setStatus( PlaylistStatus.ERROR_EXPANDING );
              broadcastError( null, template.id );
            }
          }
        }
      }
      else if ( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        final Playlist playlist = Audioplayer_1581579313_d909973fc4_PlaylistManager.getLoadedPlaylist();
        savePlaylist( playlist, filename );
      }
      else if ( ACTION_CANCEL.equals( action ) )
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * The preferences file name is KEY_PREFIX without its trailing dot, the same name saveStatus
   * uses. If the stored string names no PlaylistStatus constant, valueOf throws
   * IllegalArgumentException.
   */
  static PlaylistStatus getSavedStatus( ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences( KEY_PREFIX.substring( 0, KEY_PREFIX.length() - 1 ), Context.MODE_PRIVATE );
    if ( preferences != null )
    {
      if ( preferences.contains( KEY_STATUS ) )
      {
        status = PlaylistStatus.valueOf( preferences.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
      }
    }
    return status;
  }

  /**
   * commit writes synchronously, so the status is stored before any broadcast that follows.
   * Receivers calling getSavedStatus then see it.
   */
  private void saveStatus( String key, PlaylistStatus status )
  {
    final SharedPreferences preferences = getSharedPreferences( KEY_PREFIX.substring( 0, KEY_PREFIX.length() - 1 ), Context.MODE_PRIVATE );
    if ( preferences != null )
    {
      final SharedPreferences.Editor editor = preferences.edit();
      if ( editor != null )
      {
        editor.putString( key, status.name() );
        editor.commit();
      }
    }
  }

  /**
   * Updates both copies: the field for this instance and the preferences for static readers.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    saveStatus( KEY_STATUS, status );
  }

  private void broadcastPlaylistSaved( String filename )
  {
    Intent intent = new Intent();
    intent.setAction( BROADCAST_PLAYLIST_SAVED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FILENAME, filename );
    broadcaster.sendBroadcast( intent );
  }

  public static String getKeyPrefix()
  {
    return KEY_PREFIX;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled. IntentService calls onCreate before queueing work,
    // so the broadcast methods can rely on it.
    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled, so a write in progress is not cut off by the
    // service shutting down.
    if ( status != PlaylistStatus.SAVING )
    {
      if ( loader != null && ( loader.isRunning() || loader.isPending() ) )
      {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
    }
    if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches work
   * already running on the worker thread. The intent is still passed to super, which queues it for
   * the no-op branch in onHandleIntent.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
    {
      cancelled = true;
      if ( loader != null )
      {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
      if ( expander != null )
      {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand( intent, flags, startId );
  }
}
