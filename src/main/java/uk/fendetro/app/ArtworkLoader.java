/*
 * Loads remote artwork into ImageViews off the main thread, backed by an in-memory bitmap cache
 * and cancellation per view. load tags the view with the normalized URL and shows the placeholder.
 * It then either applies a cached drawable or queues a FutureTask on a two-thread pool; the task
 * runs fetch, readBounded and decode in turn. pending maps each view to its current task under the
 * loader's lock, so only the newest task for a view posts its bitmap back to the main thread.
 * close cancels every task, shuts the pool and empties the cache, and after that load returns at
 * once.
 */
package uk.fendetro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ArtworkLoader {
    /**
     * MAX_BYTES caps each download and is also the floor of the cache budget; MAX_EDGE rejects
     * images wider or taller than 4096 pixels.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024, MAX_EDGE = 4096;
    /**
     * Checked before the full decode, so 4096 by 4096 (16,777,216 pixels) is rejected even though
     * each edge passes MAX_EDGE.
     */
    private static final long MAX_PIXELS = 16_000_000L;
    /**
     * decode doubles the sample size until the longer decoded edge is at most this value.
     */
    private static final int TARGET_EDGE = 720;
    private final Context appContext; private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor; private final LruCache<String, BitmapDrawable> cache;
    /**
     * Keys are held weakly, so a view that becomes unreachable does not keep its entry alive.
     */
    private final Map<ImageView, Future<?>> pending = new WeakHashMap<>();
    /**
     * Volatile so runnables posted to the main thread see a close made under the lock on another
     * thread.
     */
    private volatile boolean closed;
    /**
     * The pool has two fixed daemon threads and a queue of 256 tasks; once the queue is full,
     * AbortPolicy throws RejectedExecutionException, which load catches by dropping the entry and
     * clearing the tag.
     */
    ArtworkLoader(Context context) { appContext=context.getApplicationContext(); executor=new ThreadPoolExecutor(2,2,30,TimeUnit.SECONDS,new ArrayBlockingQueue<>(256),r->{Thread t=new Thread(r,"FendeTro-artwork");t.setDaemon(true);return t;},new ThreadPoolExecutor.AbortPolicy());
        // The budget is in bytes: one twelfth of the heap, but never less than 2 MiB, so a 256 MiB
        // heap gives about 21 MiB. sizeOf charges every entry at least 1 so that each one counts
        // against it.
        long limit=Math.max(MAX_BYTES,Runtime.getRuntime().maxMemory()/12L);cache=new LruCache<String,BitmapDrawable>((int)limit){protected int sizeOf(String k,BitmapDrawable v){Bitmap b=v.getBitmap();return b==null?1:Math.max(1,b.getByteCount());}};}
    // Only the task still registered for the view may update it; stale results are cached but not shown.
    // A failed fetch clears the tag, so binding the same URL again retries it.
    synchronized void load(String raw, ImageView view){ if(closed||view==null)return; String url=YouTubeRepository.safeArtworkUrl(raw); if(url.equals(view.getTag())) return; Future<?> old=pending.remove(view);if(old!=null)old.cancel(true);view.setTag(url);view.setScaleType(ImageView.ScaleType.FIT_CENTER);view.setImageResource(R.drawable.fendetro_mascot); if(url.isEmpty())return; BitmapDrawable d=cache.get(url); if(d!=null){view.setScaleType(ImageView.ScaleType.CENTER_CROP);view.setImageDrawable(d);return;} Future<?>[] ref=new Future[1]; try{FutureTask<Void> task=new FutureTask<>(()->{BitmapDrawable fetched=fetch(url);synchronized(ArtworkLoader.this){if(fetched!=null&&!executor.isShutdown())cache.put(url,fetched);if(pending.get(view)!=ref[0]||Thread.currentThread().isInterrupted())return null;pending.remove(view);}if(fetched!=null)main.post(()->{if(!closed&&url.equals(view.getTag())){view.setScaleType(ImageView.ScaleType.CENTER_CROP);view.setImageDrawable(fetched);}});else main.post(()->{synchronized(ArtworkLoader.this){if(url.equals(view.getTag())&&!pending.containsKey(view))view.setTag(null);}});return null;});ref[0]=task;pending.put(view,task);executor.execute(task);}catch(RejectedExecutionException ignored){pending.remove(view);view.setTag(null);} }
    /**
     * Clearing the tag matters: otherwise a later load with the same URL would match the tag and
     * return without fetching. A task that is already running finds it is no longer in pending and
     * posts nothing.
     */
    synchronized void cancel(ImageView view){if(view==null)return;Future<?> f=pending.remove(view);if(f!=null)f.cancel(true);view.setTag(null);}
    // Follows at most three redirects by hand, re-checking every target with safeArtworkUrl.
    private BitmapDrawable fetch(String raw){HttpURLConnection c=null; try{URL next=new URL(raw); for(int r=0;r<=3;r++){String safe=YouTubeRepository.safeArtworkUrl(next.toString()); if(safe.isEmpty())return null; c=(HttpURLConnection)new URL(safe).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(5_000); c.setReadTimeout(7_000); c.setUseCaches(true); c.setRequestProperty("Accept","image/avif,image/webp,image/jpeg,image/png,image/*;q=0.8"); c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36"); int code=c.getResponseCode(); if(code>=300&&code<400){String loc=c.getHeaderField("Location");c.disconnect();c=null;if(loc==null||r==3)return null;next=new URL(new URL(safe),loc);continue;} if(code!=200)return null; String type=c.getContentType(); if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("image/"))return null; if(c.getContentLengthLong()>MAX_BYTES)return null; return decode(readBounded(c.getInputStream())); } return null;}catch(Exception ignored){return null;}finally{if(c!=null)c.disconnect();}}
    /**
     * Enforces MAX_BYTES while reading, because the Content-Length check in fetch cannot catch a
     * missing or false header. It returns null when the thread is interrupted or the total passes
     * 2 MiB, and decode treats null as failure.
     */
    private byte[] readBounded(InputStream in) throws Exception{try(InputStream input=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];int n,total=0;while((n=input.read(b))!=-1){if(Thread.currentThread().isInterrupted())return null;total+=n;if(total>MAX_BYTES)return null;out.write(b,0,n);}return out.toByteArray();}}
    /**
     * A bounds-only pass rejects unreadable or oversized images before any pixels are allocated.
     * For example, 3000 by 2000 tries samples 1, 2 and 4 (longer edge 3000, 1500, 750, all above
     * 720) and settles on 8 (375). RGB_565 uses two bytes per pixel, half of ARGB_8888.
     */
    private BitmapDrawable decode(byte[] body){if(body==null||body.length==0||body.length>MAX_BYTES)return null;BitmapFactory.Options probe=new BitmapFactory.Options();probe.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(body,0,body.length,probe);if(probe.outWidth<1||probe.outHeight<1||probe.outWidth>MAX_EDGE||probe.outHeight>MAX_EDGE||(long)probe.outWidth*probe.outHeight>MAX_PIXELS)return null;int sample=1;while(Math.max(probe.outWidth/sample,probe.outHeight/sample)>TARGET_EDGE)sample*=2;BitmapFactory.Options real=new BitmapFactory.Options();real.inSampleSize=sample;real.inPreferredConfig=Bitmap.Config.RGB_565;real.inDither=true;Bitmap b=BitmapFactory.decodeByteArray(body,0,body.length,real);return b==null?null:new BitmapDrawable(appContext.getResources(),b);}
    /**
     * closed is set first so new loads and pending main-thread posts stop. shutdownNow interrupts
     * the workers, and a task that finishes afterwards sees isShutdown and skips the cache.
     */
    synchronized void close(){closed=true;for(Future<?> f:pending.values())f.cancel(true);pending.clear();executor.shutdownNow();cache.evictAll();}
}
