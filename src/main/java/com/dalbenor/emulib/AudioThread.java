/*
 * Streams mono 16-bit PCM from native code to an AudioTrack on its own thread. The constructor
 * sizes and builds the track, and starts the thread only when the track initializes. run then
 * loops, filling a frame-sized buffer through jniPlayAudio and writing it to the track, until
 * stopAudio sets the rate to zero; it then stops and releases the track. setPaused pauses or
 * resumes the track and wakes run through notify on this object, which run waits on while paused.
 */
package com.dalbenor.emulib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

class AudioThread extends Thread
{
    public AudioThread(int rate,int latency,int size)
    {
        // A zero rate turns audio off; any other rate below 8000, negatives included, becomes
        // 22050, e.g. 4000 gives 22050.
        sampleRate   = rate!=0? (rate<8000? 22050:rate):0;
        latencyMs    = latency >= 10 ? latency : 10;
        // The rounding below uses frameCount-1 as a mask, so it only rounds correctly when
        // frameCount is a power of two.
        frameCount   = size > 0    ? size    :256;
        sampleBuffer = new short[frameCount];
        paused       = false;

        Log.i("emulib","Creating audio thread for Rate="+sampleRate+"Hz, Latency="+latencyMs+"ms");
        if (sampleRate <= 0) { Log.i("emulib","Audio rate not supplied, audio off"); return; }

        // getMinBufferSize gives bytes; halving turns that into 16-bit samples.
        int minBufSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT)/2;

        // Round buffer sizes up to whole frames (frame count used as a power-of-two mask)
        minBufSize = (minBufSize+frameCount-1)&~(frameCount-1);
        // Back from samples to bytes, since AudioTrack takes its buffer size in bytes.
        minBufSize *= 2;

        // Samples covering the latency, e.g. 44100 Hz at 100 ms gives 4410, rounded up to 4608
        // with 256-sample frames, then 9216 bytes.
        int needSize = (sampleRate*latencyMs)/1000;
        needSize = (needSize+frameCount-1)&~(frameCount-1);
        needSize *= 2;
        Log.i("emulib","Audio requires BufSize="+needSize+", minimal BufSize="+minBufSize+" bytes");
        // The larger of the latency size and the platform minimum is used.
        if (minBufSize > needSize) needSize = minBufSize;
        track = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,needSize,AudioTrack.MODE_STREAM);

        // On failure the track is released and the thread is never started, so run() does not
        // execute.
        if ((track == null) || (track.getState() != AudioTrack.STATE_INITIALIZED)) { Log.i("emulib","Failed initializing audio"); if (track != null) track.release(); return; }

        start();
    }
    public void stopAudio()
    {
        // Zeroing the volatile rate ends run's loop after its current pass; a paused thread is
        // also woken so it can see the zero.
        sampleRate = 0;
        if (paused)
            synchronized (this)
            {
                paused = false;
                notify();
            }
    }
    public void setPaused(boolean pause)
    {
        if ((track != null) && (track.getState() == AudioTrack.STATE_INITIALIZED))
        {
            if (pause) { if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause(); }
            else       { if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play();  }

            if (paused != pause)
            {
                paused = pause;
                if (!paused)
                    synchronized (this) { notify(); }
            }
        }
    }
    @Override
    public void run()
    {
        if (track == null) return;

        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        track.play();

        while (sampleRate > 0)
        {
            synchronized (this)
            {
                // A loop rather than one wait, so a wake while still paused waits again; an
                // interrupt breaks out instead.
                for (;paused && (sampleRate > 0);)
                {
                    try { wait(); } catch (Exception e) { break; }
                }
            }

            // Returns how many samples were filled; zero or less means none were ready, so the
            // thread yields rather than writing.
            int samples = jniPlayAudio(sampleBuffer,frameCount);
            // The count is clamped to frameCount so write never reads past the buffer.
            if (samples > 0) track.write(sampleBuffer,0,samples < frameCount? samples:frameCount);
            else yield();
        }

        track.stop();
        track.flush();
        track.release();
        Log.i("emulib","Exiting audio thread");
    }
    private native int jniPlayAudio(short []buffer,int size);

    private short[]    sampleBuffer;
    private volatile int sampleRate;
    private int        latencyMs,frameCount;
    private AudioTrack track;
    private volatile boolean paused;
}
