/*
 * Media session service that plays queue items through ExoPlayer, resolving each item's audio URL
 * only when its data is opened and reading through a prefix cache when one exists. Each data
 * request is parsed back to an owned item, resolved, checked against the item's format pin and the
 * request's cache key, then opened; a format change raises AudioFormatChangedException and other
 * failures become IOException. Player events and a ten-second tick save listening progress on a
 * single background thread and pass the next queue items to PlaybackPreparation, which is held
 * back while buffering. Sessions go only to this app's uid or to controllers whose isTrusted is
 * true, and added items are accepted only after being re-parsed.
 */
package uk.fendetro.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class PlaybackService extends MediaSessionService {
    /**
     * pinnedMediaId is the item whose format pin is cleared once playback moves to a different
     * item.
     */
    private static final String TAG="FendeTroPlayback";private MediaSession session;private ExoPlayer player;private ListeningStore listening;private String pinnedMediaId="";
    /**
     * progressWrites runs store writes one at a time off the main thread.
     */
    private final Handler progressHandler=new Handler(Looper.getMainLooper());private final ExecutorService progressWrites=Executors.newSingleThreadExecutor();
    /**
     * Reschedules itself every 10 seconds until the player is released; progress is saved only
     * while playing, but preparation is refreshed on every tick.
     */
    private final Runnable progressTick=new Runnable(){public void run(){if(player==null)return;if(player.isPlaying())saveCurrentProgress();updateQueuePreparation();progressHandler.postDelayed(this,10_000);}};
    @Override public void onCreate(){super.onCreate();listening=new ListeningStore(this);YouTubeRepository repository=YouTubeRepository.get();
        // Upstream HTTP reads use the repository's media client with a fixed desktop user agent.
        DataSource.Factory upstream=new OkHttpDataSource.Factory(repository.mediaClient()).setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36");
        // A stream whose format differs from the one pinned for this item is refused.
        DataSource.Factory factory=()->new RefreshingAudioDataSource(upstream,(spec,expired)->{NativeMediaItems.OwnedItem item=parseOwnedDataSpec(spec);try{if(expired)Log.i(TAG,"Refreshing a refused YT audio stream once");YouTubeRepository.Resolved resolved=repository.resolve(item.id,item.rules,expired);String cacheKey=AudioPrefixCache.key(item.id,item.rules,resolved);if(resolved.formatKey!=null&&!resolved.formatKey.isEmpty()&&!PlaybackFormatPins.accept(item.id,resolved.formatKey))throw new AudioFormatChangedException();if(spec.key!=null&&!spec.key.equals(cacheKey))throw new AudioFormatChangedException();Log.i(TAG,"Resolved YT audio source host="+resolved.sourceHost);return Uri.parse(resolved.url);
            }catch(AudioFormatChangedException e){throw e;}catch(Exception e){Log.w(TAG,"Resolution failed ("+e.getClass().getSimpleName()+")");throw new IOException("Unable to resolve this audio item.");}});
        // The prefix cache is used only when peek returns an instance; a RuntimeException while
        // building the cached source falls back to the plain resolving source.
        DataSource.Factory backgroundPrefixFactory=()->{AudioPrefixCache prefixCache=AudioPrefixCache.peek();if(prefixCache==null)return factory.createDataSource();try{return new KeyedAudioCacheDataSource(prefixCache.factory(factory),factory);}catch(RuntimeException ignored){Log.w(TAG,"Audio cache unavailable; using direct playback");return factory.createDataSource();}};
        // WAKE_MODE_NETWORK keeps the network awake during playback, and the true flag lets the
        // player manage audio focus.
        player=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(backgroundPrefixFactory)).setLoadControl(new SmoothAudioLoadControl()).setWakeMode(C.WAKE_MODE_NETWORK)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),true).build();
        // Any event batch refreshes preparation. When playback leaves an item, its last position
        // is saved with the duration from extras, e.g. 245 seconds becomes 245 000 ms, before the
        // new item's progress is saved.
        player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int state){}@Override public void onEvents(Player p,Player.Events e){updateQueuePreparation();}@Override public void onMediaItemTransition(MediaItem item,int reason){String next=item==null?"":item.mediaId;if(!pinnedMediaId.isEmpty()&&!pinnedMediaId.equals(next))PlaybackFormatPins.clear(pinnedMediaId);pinnedMediaId=next;}@Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,Player.PositionInfo newPosition,int reason){if(oldPosition.mediaItem!=null&&(newPosition.mediaItem==null||!oldPosition.mediaItem.mediaId.equals(newPosition.mediaItem.mediaId)))saveProgress(oldPosition.mediaItem.mediaId,oldPosition.positionMs,oldPosition.mediaItem.mediaMetadata.extras==null?0:1000L*oldPosition.mediaItem.mediaMetadata.extras.getLong("fendetro_duration_seconds",0));saveCurrentProgress();}@Override public void onIsPlayingChanged(boolean isPlaying){saveCurrentProgress();}@Override public void onPlayerError(PlaybackException error){Log.w(TAG,"Playback failed (code="+error.errorCode+", "+error.getClass().getSimpleName()+")");}});
        // The session activity reopens MainActivity; the first progress tick fires after 10
        // seconds.
        PendingIntent launch=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);progressHandler.postDelayed(progressTick,10_000);session=new MediaSession.Builder(this,player).setSessionActivity(launch).setCallback(new QueueCallback()).build();}
    /**
     * Buffering marks preparation busy, which cancels prefix downloads, and sends an empty queue
     * list. Otherwise, with the current item at index 3 of 6, indices 4 and 5 are offered, and
     * items that fail to parse are skipped while the scan continues.
     */
    private void updateQueuePreparation(){if(player==null)return;PlaybackPreparation.get(this).setPlaybackBusy(player.getPlaybackState()==Player.STATE_BUFFERING);List<PlaybackPreparation.Candidate>queueNeighbors=new ArrayList<>();if(player.getPlaybackState()!=Player.STATE_BUFFERING)for(int i=Math.max(0,player.getCurrentMediaItemIndex()+1);i<player.getMediaItemCount()&&queueNeighbors.size()<2;i++){try{NativeMediaItems.OwnedItem item=NativeMediaItems.parse(player.getMediaItemAt(i));queueNeighbors.add(new PlaybackPreparation.Candidate(item.id,item.rules));}catch(RuntimeException ignored){}}PlaybackPreparation.get(this).update("queue",queueNeighbors);}
    /**
     * When the player has no duration yet, the saved seconds from extras are used, and a negative
     * position is clamped to zero.
     */
    private void saveCurrentProgress(){if(player==null||player.getCurrentMediaItem()==null)return;MediaItem item=player.getCurrentMediaItem();long duration=player.getDuration();if(duration<=0||duration==C.TIME_UNSET)duration=item.mediaMetadata.extras==null?0:1000L*item.mediaMetadata.extras.getLong("fendetro_duration_seconds",0);saveProgress(item.mediaId,Math.max(0,player.getCurrentPosition()),duration);}
    /**
     * Only 11-character ids from that alphabet and episodes already in the store are written,
     * using the savedAtMs read here; once the executor is shut down, writes are dropped.
     */
    private void saveProgress(String id,long position,long duration){if(id==null||!id.matches("[A-Za-z0-9_-]{11}")||progressWrites.isShutdown())return;ListeningStore.SavedEpisode saved=listening.getEpisode(id);if(saved==null)return;try{progressWrites.execute(()->{try{listening.updateProgressIfSaved(id,position,duration,saved.savedAtMs);}catch(IllegalArgumentException ignored){}});}catch(RejectedExecutionException ignored){}}
    private String safeCurrentMediaId(){if(player==null||player.getCurrentMediaItem()==null)return "none";try{return YouTubeRepository.normalizeVideoId(player.getCurrentMediaItem().mediaId);}catch(IllegalArgumentException e){return "invalid";}}
    private static String stateName(int s){switch(s){case Player.STATE_IDLE:return "idle";case Player.STATE_BUFFERING:return "buffering";case Player.STATE_READY:return "ready";case Player.STATE_ENDED:return "ended";default:return "unknown";}}
    /**
     * The media id is the URI's last path segment; any parse failure becomes an IOException, so
     * the player reports a load error.
     */
    static NativeMediaItems.OwnedItem parseOwnedDataSpec(DataSpec dataSpec) throws IOException{try{String path=dataSpec.uri.getLastPathSegment();return NativeMediaItems.parse(new MediaItem.Builder().setMediaId(path==null?"":path).setUri(dataSpec.uri).build());}catch(RuntimeException e){throw new IOException("Only FendeTro queue items can be played.");}}
    /**
     * Returning null refuses the controller's connection.
     */
    @Override public MediaSession onGetSession(MediaSession.ControllerInfo info){int uid=info.getUid();if(uid!=getApplicationInfo().uid&&!info.isTrusted()){Log.w(TAG,"Rejected media controller uid="+uid);return null;}return session;}
    /**
     * The service stops when the task is removed only if nothing is set to play or the queue is
     * empty.
     */
    @Override public void onTaskRemoved(Intent rootIntent){if(player==null||!player.getPlayWhenReady()||player.getMediaItemCount()==0)stopSelf();}
    /**
     * Preparation is reset and progress saved while the player still exists; shutdown lets writes
     * already queued finish, while saveProgress skips new ones.
     */
    @Override public void onDestroy(){PlaybackPreparation.get(this).update("queue",Collections.emptyList());PlaybackPreparation.get(this).setPlaybackBusy(false);PlaybackFormatPins.clear(pinnedMediaId);saveCurrentProgress();progressHandler.removeCallbacksAndMessages(null);progressWrites.shutdown();if(session!=null){session.release();session=null;}if(player!=null){player.release();player=null;}super.onDestroy();}
    /**
     * Null, empty or more than 200 items are refused. Each item is re-parsed and rebuilt from its
     * metadata with duration clamped to 0–864 000 seconds, and one failing item rejects the whole
     * batch.
     */
    private static final class QueueCallback implements MediaSession.Callback{@Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession,MediaSession.ControllerInfo controller,List<MediaItem> mediaItems){try{if(mediaItems==null||mediaItems.isEmpty()||mediaItems.size()>200)throw new IllegalArgumentException("Invalid queue size");List<MediaItem> restored=new ArrayList<>(mediaItems.size());for(MediaItem item:mediaItems){NativeMediaItems.OwnedItem owned=NativeMediaItems.parse(item);restored.add(NativeMediaItems.fromTrack(new YouTubeRepository.Track(owned.id,item.mediaMetadata.title==null?"":item.mediaMetadata.title.toString(),item.mediaMetadata.artist==null?"":item.mediaMetadata.artist.toString(),Math.max(0,Math.min(item.mediaMetadata.extras==null?0:item.mediaMetadata.extras.getLong("fendetro_duration_seconds",0),864_000)),item.mediaMetadata.artworkUri==null?"":item.mediaMetadata.artworkUri.toString(),item.mediaMetadata.extras==null?"":item.mediaMetadata.extras.getString("fendetro_creator_url","")),owned.rules));}return Futures.immediateFuture(restored);}catch(RuntimeException e){Log.w(TAG,"Rejected unsupported queue media items");return Futures.immediateFailedFuture(new IllegalArgumentException("Only FendeTro YT queue items are supported."));}}}
}
