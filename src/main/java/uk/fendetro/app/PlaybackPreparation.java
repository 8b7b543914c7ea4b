/*
 * Resolves and prefix-caches a few upcoming items in the background: up to two queue candidates
 * and one on-screen candidate. update stores each source's trimmed list, and rebuild merges them
 * into pending order, cancels a prefetch whose item has left that list, and starts drain on a
 * single low-priority daemon thread when none is running. drain picks the first pending candidate
 * not tried in the last 30 seconds, resolves it, then prefetches its audio prefix while rechecking
 * eligibility. Work depends on the stored mode, on playback not buffering and on network state,
 * and shared fields are guarded by the instance lock.
 */
package uk.fendetro.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PlaybackPreparation {
    /**
     * Stored preparation modes; mode() falls back to UNMETERED when nothing was saved.
     */
    static final int OFF = 0, UNMETERED = 1, ANY_NETWORK = 2;
    /**
     * TOTAL caps the merged pending list at three candidates.
     */
    private static final int QUEUE_LIMIT = 2, SCREEN_LIMIT = 1, TOTAL = QUEUE_LIMIT + SCREEN_LIMIT;
    private static final long RETRY_MS = 30_000L;
    private static volatile PlaybackPreparation instance;
    private final Context context; private final ArrayDeque<Long> starts = new ArrayDeque<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> { Thread t = new Thread(() -> { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); job.run(); }, "FendeTro-prepare"); t.setDaemon(true); return t; });
    /**
     * attempted is access-ordered and drops its least recently used id once it holds more than 64,
     * so a long-forgotten id counts as never tried.
     */
    private final Map<String,List<Candidate>> sources = new LinkedHashMap<>(); private final LinkedHashMap<String,Long> attempted=new LinkedHashMap<String,Long>(16,.75f,true){@Override protected boolean removeEldestEntry(Map.Entry<String,Long>e){return size()>64;}};
    /**
     * running stays true while a drain task is queued or looping and is cleared only inside drain
     * under the lock, so rebuild never submits a second task.
     */
    private List<Candidate> pending=Collections.emptyList(); private boolean running; private volatile boolean playbackBusy; private String activeCandidateId;
    private PlaybackPreparation(Context c){context=c.getApplicationContext();}
    /**
     * Double-checked creation; the volatile field publishes the fully built instance, which keeps
     * only the application context.
     */
    static PlaybackPreparation get(Context c){if(instance==null)synchronized(PlaybackPreparation.class){if(instance==null)instance=new PlaybackPreparation(c);}return instance;}
    int mode(){return context.getSharedPreferences("fendetro_preparation",Context.MODE_PRIVATE).getInt("mode",UNMETERED);} 
    /**
     * Out-of-range modes are ignored; switching to OFF also cancels and clears the prefix cache
     * before pending is rebuilt.
     */
    synchronized void setMode(int m){if(m<OFF||m>ANY_NETWORK)return;context.getSharedPreferences("fendetro_preparation",Context.MODE_PRIVATE).edit().putInt("mode",m).apply();if(m==OFF){AudioPrefixCache.cancel(context);AudioPrefixCache.clear(context);}rebuild();}
    synchronized void setPlaybackBusy(boolean b){playbackBusy=b;if(b)AudioPrefixCache.cancel(context);rebuild();}
    /**
     * Unknown sources are ignored; a queue list of five keeps only its first two. The copy means
     * later edits to the caller's list do not change pending.
     */
    synchronized void update(String source,List<Candidate>candidates){if(!"queue".equals(source)&&!"screen".equals(source))return;int limit=("queue".equals(source)?QUEUE_LIMIT:SCREEN_LIMIT);List<Candidate>copy=new ArrayList<>(candidates.subList(0,Math.min(limit,candidates.size())));sources.put(source,copy);rebuild();}
    private void rebuild(){
        pending=prioritize(sources.getOrDefault("queue",Collections.emptyList()),sources.getOrDefault("screen",Collections.emptyList()));
        // A prefetch already running for an id that dropped out of pending is cancelled rather
        // than left to finish.
        if(activeCandidateId!=null&&!containsPending(activeCandidateId))AudioPrefixCache.cancel(context);
        if(!running&&allowed()&&!pending.isEmpty()){running=true;worker.execute(this::drain);}
    }
    /**
     * Queue candidates come first and duplicates keep their first position: queue [a,b] with
     * screen [a,c] gives [a,b,c], and screen [b] alone adds nothing.
     */
    static List<Candidate> prioritize(List<Candidate>queue,List<Candidate>screen){LinkedHashMap<String,Candidate>out=new LinkedHashMap<>();appendCandidates(out,queue,QUEUE_LIMIT);appendCandidates(out,screen,SCREEN_LIMIT);return new ArrayList<>(out.values());}
    /**
     * Null and duplicate candidates are skipped without counting toward the source's limit.
     */
    private static void appendCandidates(LinkedHashMap<String,Candidate>out,List<Candidate>source,int limit){int accepted=0;for(Candidate c:source){if(c==null||out.containsKey(c.id))continue;out.put(c.id,c);if(++accepted>=limit||out.size()>=TOTAL)break;}}
    private void drain(){
        for(;;){
            Candidate c; synchronized(this){
                // At most 8 preparations may start within one minute.
                if(!allowed()){running=false;return;} long now=SystemClock.elapsedRealtime(); while(!starts.isEmpty()&&now-starts.peekFirst()>=60_000)starts.removeFirst(); if(starts.size()>=8){running=false;return;}
                // The attempt is stamped before any work runs, so a failing item waits RETRY_MS:
                // tried at 10 000 ms, it is skipped until 40 000 ms.
                c=null; for(Candidate p:pending){Long last=attempted.get(p.id); if(last==null||now-last>=RETRY_MS){c=p; attempted.put(p.id,now); activeCandidateId=c.id; starts.addLast(now); break;}}
                // Nothing is due yet; drain stops, and a later rebuild starts it again.
                if(c==null){running=false;return;}
            }
            try{
                // Resolving can take a while, so eligibility is rechecked before the costlier
                // prefetch.
                YouTubeRepository.Resolved first=YouTubeRepository.get().resolve(c.id,c.rules,false);
                // The continue still passes through finally, which clears activeCandidateId.
                if(!stillEligible(c)) continue;
                // stillEligible is handed to prefetch so it can keep checking that the candidate
                // is still pending and allowed.
                Candidate selected=c; AudioPrefixCache.get(context).prefetch(c.id,c.rules,first,()->stillEligible(selected));
            }catch(Exception ignored){
            }finally{synchronized(this){if(c!=null&&c.id.equals(activeCandidateId))activeCandidateId=null;}}
        }
    }
    private boolean containsPending(String id){for(Candidate c:pending)if(c.id.equals(id))return true;return false;}
    /**
     * Locks the instance because it reads pending, which rebuild replaces.
     */
    private synchronized boolean stillEligible(Candidate c){if(!allowed())return false;for(Candidate p:pending)if(p.id.equals(c.id))return true;return false;}
    /**
     * Refuses when the mode is OFF, playback is buffering, there is no connectivity service, or
     * the active network lacks internet capability; UNMETERED also refuses metered networks.
     */
    private boolean allowed(){int m=mode(); if(m==OFF||playbackBusy)return false; ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); if(cm==null)return false; android.net.Network n=cm.getActiveNetwork(); NetworkCapabilities caps=cm.getNetworkCapabilities(n); if(caps==null||!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))return false; return m==ANY_NETWORK||!cm.isActiveNetworkMetered();}
    /**
     * The id is normalized here, so a bad id throws IllegalArgumentException at construction; null
     * rules become default empty rules.
     */
    static final class Candidate{final String id;final YouTubeRepository.Rules rules;Candidate(String id,YouTubeRepository.Rules rules){this.id=YouTubeRepository.normalizeVideoId(id);this.rules=rules==null?new YouTubeRepository.Rules(false,"",""):rules;}}
}
