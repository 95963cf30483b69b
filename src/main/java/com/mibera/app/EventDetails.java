/*
 * Formats event JSON for display. It decides whether an item is an event, accepts only absolute
 * http or https URLs, flattens HTML notes to text, gathers de-duplicated links and renders a date
 * and time line. links() sends every candidate through add() and safeURL(), and it scans the
 * notes() output, so links inside HTML anchors are found as plain text.
 */
package com.mibera.app;

import java.net.URI;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventDetails {
    private EventDetails() {}

    public static boolean isEvent(JSONObject event) {
        // Items flagged external or native count as events, as does any item whose kind is
        // "event".
        return event.optBoolean("external")||event.optBoolean("native")||event.optString("kind").equals("event");
    }
    public static String safeURL(String raw) {
        // Rejects other schemes, a missing host, embedded user info and anything over 4000
        // characters; malformed input throws and gives null, and null input fails the scheme check
        // first.
        try{URI uri=new URI(raw==null?"":raw.trim());String scheme=uri.getScheme();if((!"https".equalsIgnoreCase(scheme)&&!"http".equalsIgnoreCase(scheme))||uri.getHost()==null||uri.getUserInfo()!=null||raw.length()>4000)return null;return uri.toString();}catch(Exception error){return null;}
    }
    public static String notes(String raw) {
        if(raw==null)return "";
        // Text without one of these opening tags is returned unchanged, so plain notes containing
        // "<" keep it.
        if(!Pattern.compile("<(html|body|p|div|br|span|a|ul|li|table|script|style)\\b",Pattern.CASE_INSENSITIVE).matcher(raw).find())return raw;
        // Scripts and styles go with their content, anchors become "text (href)", and br tags and
        // closing block tags become newlines before the other tags are stripped. &amp; is decoded
        // last so "&amp;lt;" ends as "&lt;", and three or more newlines shrink to two. For example
        // "<p>A</p><p>B</p>" becomes "A\nB".
        return raw.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>","").replaceAll("(?is)<a\\b[^>]*href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>(.*?)</a>","$2 ($1)").replaceAll("(?i)<br\\s*/?\\s*>|</(?:p|div|li|tr|h[1-6])\\s*>","\n").replaceAll("<[^>]*>","").replace("&nbsp;"," ").replace("&quot;","\"").replace("&apos;","'").replace("&lt;","<").replace("&gt;",">").replace("&amp;","&").replaceAll("\n{3,}","\n\n").trim();
    }
    public static LinkedHashMap<String,String> links(JSONObject event) {
        LinkedHashMap<String,String> result=new LinkedHashMap<>();
        JSONArray supplied=event.optJSONArray("links");
        // Entries may be plain URL strings labelled "Open link" or objects whose label defaults to
        // "Join meeting".
        if(supplied!=null)for(int i=0;i<supplied.length();i++){JSONObject item=supplied.optJSONObject(i);add(result,item==null?supplied.optString(i):item.optString("url"),item==null?"Open link":item.optString("label","Join meeting"));}
        // add() keeps the first label seen for a URL, so supplied links outrank the event URL and
        // links in the notes.
        add(result,event.optString("url"),"Open original event");
        Matcher matcher=Pattern.compile("https?://[^\\s<>\"']+",Pattern.CASE_INSENSITIVE).matcher(notes(event.optString("notes")));
        while(matcher.find()&&result.size()<30)add(result,matcher.group().replaceAll("[).,;!?]+$",""),"Open link");
        return result;
    }
    private static void add(Map<String,String> result,String raw,String label){String safe=safeURL(raw);if(safe!=null&&!result.containsKey(safe))result.put(safe,label);}
    public static String when(JSONObject event, ZoneId zone) {
        // A missing date, or the text "null", gives "Without a date", and a missing time gives the
        // day plus " · All day" for events. A time of "14:05" with no duration gives "… · 2:05pm ·
        // 30 min". A parse failure returns the raw date string.
        try{String date=event.optString("date"),time=event.optString("time");String day=date.isEmpty()||date.equals("null")?"Without a date":LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE d MMM",Locale.getDefault()));if(time.isEmpty()||time.equals("null"))return day+(isEvent(event)?" · All day":"");return day+" · "+LocalTime.parse(time).format(DateTimeFormatter.ofPattern("h:mma",Locale.getDefault())).toLowerCase()+" · "+event.optInt("duration",30)+" min";}catch(Exception error){return event.optString("date");}
    }
    /**
     * Shows "name · email", or whichever one is present.
     */
    public static String person(JSONObject contact){if(contact==null)return"";String name=contact.optString("name"),email=contact.optString("email");if(name.isEmpty())return email;if(email.isEmpty())return name;return name+" · "+email;}
}
