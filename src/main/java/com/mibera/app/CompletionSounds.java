/*
 * Plays a short completion tick through a SoundPool, but only when the ringer is normal, no
 * interruption filter is active and the system stream is unmuted with volume above zero. Loading
 * is asynchronous, so a play() that arrives before loading finishes is remembered and played by
 * the load listener if it is still under 500 ms old. After release() every play call and load
 * callback is ignored.
 */
package com.mibera.app;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

final class CompletionSounds {
    private final Context context;
    private final SoundPool pool;
    private final int sound;
    private boolean loaded;
    private boolean pending;
    private boolean released;
    private long requestedAt;
    private long lastPlayed;

    CompletionSounds(Context context){
        this.context=context.getApplicationContext();
        // At most two ticks overlap; the sonification attributes route playback as an interface
        // sound.
        pool=new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        pool.setOnLoadCompleteListener((loadedPool,id,status)->{
            if(released) return;
            // Status 0 means the load succeeded; after a failed load, later play() calls only mark
            // a request as pending.
            loaded=status==0;
            // Play a request made while loading only if it is still recent
            if(pending && loaded && SystemClock.elapsedRealtime()-requestedAt<500) play();
            pending=false;
        });
        sound=pool.load(context,R.raw.completion_tick,1);
    }
    private boolean allowed(){
        // Any exception from the system services counts as not allowed, so no sound plays.
        try{AudioManager audio=context.getSystemService(AudioManager.class);NotificationManager notifications=context.getSystemService(NotificationManager.class);
            return audio!=null&&notifications!=null&&audible(audio.getRingerMode(),notifications.getCurrentInterruptionFilter(),audio.getStreamVolume(AudioManager.STREAM_SYSTEM),audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        }catch(Exception error){return false;}
    }
    void play(){
        if(released||!allowed())return;
        long now=SystemClock.elapsedRealtime();
        if(!loaded){pending=true;requestedAt=now;return;}
        // Throttles to one tick per 80 ms: requests at 0, 50 and 100 ms play at 0 and 100.
        if(now-lastPlayed<80)return;
        lastPlayed=now;
        // Plays at 0.42 volume on both channels, priority 1, no loop, normal rate.
        pool.play(sound,0.42f,0.42f,1,0,1f);
    }
    void release(){released=true;pending=false;pool.release();}
    /**
     * Static and free of side effects; it takes the ringer, filter, volume and mute readings as
     * arguments.
     */
    static boolean audible(int ringer,int policy,int volume,boolean muted){return ringer==AudioManager.RINGER_MODE_NORMAL&&policy==NotificationManager.INTERRUPTION_FILTER_ALL&&volume>0&&!muted;}
}
