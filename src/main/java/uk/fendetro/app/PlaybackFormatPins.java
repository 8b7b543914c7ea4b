/*
 * Remembers the first non-empty format key accepted for each normalized id and accepts later keys
 * only when they are equal; clear drops that pin. Ids that fail normalization are refused or
 * ignored.
 */
package uk.fendetro.app;

import java.util.HashMap;
import java.util.Map;

final class PlaybackFormatPins {
    private static final Map<String,String> PINS = new HashMap<>();
    private PlaybackFormatPins() {}
    static synchronized boolean accept(String id,String key){
        if(key==null||key.isEmpty())return false;
        String video;
        try{video=YouTubeRepository.normalizeVideoId(id);}catch(IllegalArgumentException e){return false;}
        String existing=PINS.get(video); if(existing==null){PINS.put(video,key);return true;} return existing.equals(key);
    }
    static synchronized void clear(String id){try{PINS.remove(YouTubeRepository.normalizeVideoId(id));}catch(IllegalArgumentException ignored){}}
}
