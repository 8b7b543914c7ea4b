/*
 * Shows one modal form at a time for adding or editing stations, shows, favourite shows and track
 * finds, each described by a Bundle whose "form" key picks the layout. The entry methods fill that
 * Bundle and call open, which builds one EditText per field, keyed in fields by the same Bundle
 * key it was filled from. snapshot copies the Bundle with the current typed values, so passing it
 * back to open rebuilds the same form. On the positive button, save reads the fields back and
 * hands the result to RadarStore or RadarPage; any validation exception becomes an inline error
 * instead of closing the dialog.
 */
package uk.fendetro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RadarForms {
    /**
     * The draft is the Bundle the open form was built from; dialog and fields belong to that same
     * form and are cleared together.
     */
    private final MainActivity activity; private final RadarStore store; private final RadarPage page;
    private final Map<String,EditText> fields = new LinkedHashMap<>();
    private AlertDialog dialog; private Bundle draft;

    RadarForms(MainActivity activity, RadarStore store, RadarPage page){this.activity=activity;this.store=store;this.page=page;}
    /**
     * With no existing station, the given page pre-fills the show page when a show is included, or
     * the station page otherwise.
     */
    void station(RadarStore.Station old,String showPage,boolean includeShow){Bundle b=new Bundle();b.putString("form","station");b.putBoolean("include",includeShow);if(old!=null){b.putString("station",old.id);b.putString("name",old.name);b.putString("live",old.live);b.putString("note",old.note);b.putString("tracks",old.tracks);}else b.putString(includeShow?"page":"live",showPage);open(b);}
    /**
     * No "station" key is stored, so save treats this as a new station; "directory" only changes
     * the hint text.
     */
    void stationSuggestion(RadarStore.Station s){Bundle b=new Bundle();b.putString("form","station");b.putString("name",s.name);b.putString("live",s.live);b.putString("note",s.note);b.putBoolean("directory",true);open(b);}
    /**
     * favouriteShow, declared on the same line, needs no existing station: save falls back to the
     * page's host when the station name is blank.
     */
    void show(RadarStore.Station s,RadarStore.Show old,String showPage){Bundle b=new Bundle();b.putString("form","show");b.putString("station",s.id);b.putString("label",s.name);if(old!=null){b.putString("show",old.id);b.putString("showName",old.name);b.putString("page",old.page);b.putString("tracks",old.tracks);}else b.putString("page",showPage);open(b);}    void favouriteShow(String showPage,String showName,String stationName){Bundle b=new Bundle();b.putString("form","favourite");b.putString("showName",showName);b.putString("name",stationName);b.putString("page",showPage);open(b);}
    /**
     * The time is taken when the form opens, so the find keeps the moment the page was shared
     * rather than when it was saved.
     */
    void sharedPage(String label,String url){Bundle b=new Bundle();b.putString("form","find");b.putString("label",label);b.putString("url",url);b.putLong("time",System.currentTimeMillis());open(b);}
    /**
     * stationPage is kept only for a plain link find so that save can reject an entry that is
     * still just the station page with nothing else typed; u must not be null.
     */
    void track(String label,String u,String artist,String title,boolean episode,boolean unsigned){Bundle b=new Bundle();b.putString("form","find");b.putString("label",label);b.putString("url",u);b.putString("artist",artist);b.putString("title",title);b.putBoolean("episode",episode);b.putBoolean("unsigned",unsigned);if(!u.isEmpty()&&!unsigned&&!episode)b.putString("stationPage",u);b.putLong("time",System.currentTimeMillis());open(b);}
    /**
     * Keeping the id and original time makes save update this find instead of creating one with a
     * new timestamp.
     */
    void edit(RadarStore.Find f){Bundle b=new Bundle();b.putString("form","find");b.putString("id",f.id);b.putString("label",f.label);b.putString("url",f.url);b.putString("artist",f.artist);b.putString("title",f.title);b.putBoolean("liveMark",f.live);b.putString("offset",f.offset);b.putString("note",f.note);b.putLong("time",f.time);open(b);}
    /**
     * Returns null unless a form is actually showing; field values replace the draft's originals,
     * already trimmed.
     */
    Bundle snapshot(){if(draft==null||dialog==null||!dialog.isShowing())return null;Bundle b=new Bundle(draft);for(String name:fields.keySet())b.putString(name,value(name));return b;}
    void close(){if(dialog!=null)dialog.dismiss();dialog=null;draft=null;fields.clear();}

    /**
     * A null origin is ignored, leaving any current form open.
     */
    void open(final Bundle origin){
        if(origin==null)return;
        // close runs first so an earlier dialog and its fields never mix with the new form.
        close(); draft=origin;
        ScrollView sv=new ScrollView(activity); LinearLayout form=new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); int p=activity.dp(22); form.setPadding(p,activity.dp(8),p,activity.dp(4)); sv.addView(form);
        String title,note,action;
        // The same station form serves add, edit and "station plus first show"; with a show, the
        // tracks field belongs to the show and the name becomes optional.
        switch(origin.getString("form","")){case"station":boolean show=origin.getBoolean("include"); title=origin.containsKey("station")?"Edit station":(show?"New station and show":"Add station"); note=show?"Only have a show? Enter its name and link. We’ll use its website for the station name.":origin.getBoolean("directory")?"Check the name and website before adding this Radio Browser listing.":"Use the station’s official HTTPS page. You can add several shows to it."; action=origin.containsKey("station")?"Save changes":"Add station"; field(form,"name",show?"Station name (optional)":"Station name",90); field(form,"live",show?"Station page (optional)":"Station or live page",RadarLinks.MAX_URL); if(show){field(form,"showName","Show name",120); field(form,"page","Show or catch-up page",RadarLinks.MAX_URL);} field(form,"note","Genre or note (optional)",180); field(form,"tracks",show?"Show tracklist (optional)":"Station playlist (optional)",RadarLinks.MAX_URL); break;
            case"favourite":title="Favourite show"; note="Check the page before saving. A series page lets you return for new episodes."; action="Add to favourites"; field(form,"showName","Show name",160); field(form,"name","Station name (optional)",90); field(form,"page","Show or catch-up page",RadarLinks.MAX_URL); break;
            case"show":title=origin.containsKey("show")?"Edit show":"Add show"; note="On "+origin.getString("label")+". Use the series page for catch-up."; action=origin.containsKey("show")?"Save changes":"Add show"; field(form,"showName","Show name",120); field(form,"page","Show or catch-up page",RadarLinks.MAX_URL); field(form,"tracks","Show tracklist (optional)",RadarLinks.MAX_URL); break;
            // Field order depends on the find type: an Unsigned Radio find asks for its track link
            // first and has no offset, and an episode find asks for the time before the artist.
            // The optional offset is offered only for plain, non-live finds.
            default:boolean unsigned=origin.getBoolean("unsigned"),episode=origin.getBoolean("episode"); title=origin.containsKey("id")?"Edit find":(episode?"Mark episode time":"Save a track"); note=origin.getString("label")+(unsigned?" · Use Share on the song to get its track link.":("Shared tracklist".equals(origin.getString("label"))?" · Check the artist and title before saving.":(episode?" · Enter the time shown in the station’s player.":""))); action=origin.containsKey("id")?"Save changes":"Save find"; if(unsigned)field(form,"url","Unsigned Radio track link",RadarLinks.MAX_URL); if(episode)field(form,"offset","Time in episode",10); field(form,"artist","Artist",200); field(form,"title","Title and mix",200); field(form,"note",origin.getBoolean("liveMark")?"Channel or clue":"Note or clue",500); if(!unsigned)field(form,"url","Source or episode link",RadarLinks.MAX_URL); if(!episode&&!unsigned&&!origin.getBoolean("liveMark"))field(form,"offset","Time in episode (optional)",10); break;}
        // The note is inserted at index 0 so it sits above the fields even though it is added
        // last; the status line stays hidden until a save fails.
        form.addView(activity.text(note,14,MainActivity.MUTED,false),0); final TextView status=activity.text("",14,0xffffaf99,true); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE); status.setVisibility(View.GONE); form.addView(status);
        final AlertDialog d=new AlertDialog.Builder(activity).setTitle(title).setView(sv).setNegativeButton("Cancel",null).setPositiveButton(action,null).create(); dialog=d;
        // Dismiss listeners run after close has already replaced the dialog, so the identity check
        // stops an old dialog from wiping the newer form's state.
        d.setOnDismissListener(x->{if(dialog==d){dialog=null;draft=null;fields.clear();}});
        // The listener is set after show() so a failed save keeps the dialog open and shows the error.
        d.show(); d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{try{save(origin);d.dismiss();}catch(IllegalArgumentException|IllegalStateException error){status.setText(error.getMessage());status.setVisibility(View.VISIBLE);status.post(()->sv.fullScroll(View.FOCUS_DOWN));}});
    }

    /**
     * Adds a label and a single-line input, then registers it under name so value and snapshot can
     * find it. Only fields that are neither URL nor offset get a LengthFilter of max; URL fields
     * are recognised by max equal to RadarLinks.MAX_URL. Initial text comes from draft, with the
     * cursor placed at the end.
     */
    private void field(LinearLayout form,String name,String label,int max){
        form.addView(activity.text(label,13,MainActivity.CREAM,true),activity.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,12,0,0)); EditText e=new EditText(activity); e.setContentDescription(label); e.setSingleLine(true); e.setTextColor(MainActivity.CREAM); e.setHintTextColor(MainActivity.MUTED); e.setTextSize(16); e.setMinHeight(activity.dp(48)); e.setImeOptions(EditorInfo.IME_ACTION_NEXT); if(max==RadarLinks.MAX_URL){e.setHint("https://…");e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);}else if("offset".equals(name))e.setHint("23:40 or 1:23:40");else e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); e.setText(draft.getString(name,"")); e.setSelection(e.length()); form.addView(e,activity.lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,2)); fields.put(name,e);
    }
    /**
     * A name with no field on this form reads as "", which lets save read keys that a given form
     * layout does not show.
     */
    private String value(String name){EditText e=fields.get(name);return e==null?"":e.getText().toString().trim();}
    /**
     * Looks the station up again by id at save time; if it has gone, the thrown message appears in
     * the dialog's status line.
     */
    private RadarStore.Station selected(Bundle origin){for(RadarStore.Station s:store.stations())if(s.id.equals(origin.getString("station")))return s;throw new IllegalArgumentException("This station is no longer on Radar.");}
    private void save(Bundle origin){
        // When editing, the new show is appended to the selected station's own shows list. A blank
        // station name falls back to the host of the first show's page, so an invalid page throws
        // there and the form stays open.
        switch(origin.getString("form","")){case"station":{boolean includesShow=origin.getBoolean("include");boolean editing=origin.containsKey("station");List<RadarStore.Show> shows=editing?selected(origin).shows:new ArrayList<>();if(includesShow)shows.add(new RadarStore.Show(null,value("showName"),value("page"),value("tracks")));String name=value("name");if(includesShow&&name.isEmpty())name=RadarLinks.host(shows.get(0).page);RadarStore.Station st=new RadarStore.Station(origin.getString("station"),name,value("live"),value("note"),includesShow?"":value("tracks"),shows);store.putStation(st);page.stationSaved(st.id,editing?"Station updated":"Station added");break;}
            // RadarLinks.url both checks and normalises the page; saveFavouriteShow returns false
            // for a duplicate, which only changes the toast.
            case"favourite":{String url=RadarLinks.url(value("page"));if(url.isEmpty()||value("showName").isEmpty())throw new IllegalArgumentException("Enter a show name and its page.");String station=value("name").isEmpty()?RadarLinks.host(url):value("name");boolean added=store.saveFavouriteShow(new RadarStore.ShowLink(station,value("showName"),url,false));page.showFavourites();page.toast(added?"Added to favourites":"Already in favourites");break;}
            case"show":{RadarStore.Station station=selected(origin);store.putShow(station.id,new RadarStore.Show(origin.getString("show"),value("showName"),value("page"),value("tracks")));page.stationSaved(station.id,origin.containsKey("show")?"Show updated":"Show added");break;}
            // Checks run in order: an Unsigned Radio find needs a streamit2.me track link, an
            // episode find needs a time, and a find whose link is unchanged from stationPage needs
            // at least one of title, artist, note or time.
            default:{if(origin.getBoolean("unsigned")&&!RadarLinks.isUnsignedTrack(RadarLinks.url(value("url"))))throw new IllegalArgumentException("Paste a streamit2.me/track/ link from the song’s Share button.");if(origin.getBoolean("episode")&&value("offset").isEmpty())throw new IllegalArgumentException("Enter the elapsed time shown in the player.");if(origin.containsKey("stationPage")&&value("url").equals(origin.getString("stationPage"))&&value("title").isEmpty()&&value("artist").isEmpty()&&value("note").isEmpty()&&value("offset").isEmpty())throw new IllegalArgumentException("Enter a title, artist, time or clue.");RadarStore.Find f=new RadarStore.Find(origin.getString("id"),origin.getString("label"),value("url"),value("artist"),value("title"),value("note"),value("offset"),origin.getLong("time"),origin.getBoolean("liveMark"));page.findSaved(f,origin.containsKey("id"));break;}}
    }
}
