/*
 * Records microphone audio to timestamped files and plays audio files back, holding at most one
 * recorder and one player per instance. startRecord first stops any running recording, and
 * stopRecord returns the path of the last recording file. playAudio likewise releases any earlier
 * player, and each player releases itself when playback completes. Recording state is read from
 * whether the recorder field is set.
 */
package com.drabeza.android.potsdam.helper;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.drabeza.android.potsdam.utils.PotsdamUtils;

import java.io.IOException;

public class AudioHelper {

    private static final String LOG_TAG = AudioHelper.class.getSimpleName();

    private MediaRecorder      mRecorder       = null;
    private MediaPlayer        mPlayer         = null;
    private String             mFilePath;

    public AudioHelper() {
        
    }

    public boolean startRecord() {
        Log.e(LOG_TAG, "startRecord");
        // Releases a recorder left running by an earlier call before a new one is created.
        stopRecord();

        boolean results = true;

        try {
            mFilePath = PotsdamUtils.getDefaultDirLocation();
            // The path is the default directory plus a millisecond timestamp, e.g.
            // AUDIO_<millis>.aac; the container is MPEG-4 holding AAC audio despite the .aac
            // suffix.
            mFilePath += "/AUDIO_" + System.currentTimeMillis() + ".aac";
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioSamplingRate(11025);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // MediaRecorder needs the output format set before the encoder and prepare() before
            // start(); reordering these calls throws IllegalStateException.
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "prepare() failed " + e.toString());
            // Only IOException is caught; the recorder is released and cleared so isRecording
            // reports false, while mFilePath keeps the new path.
            mRecorder.release();
            mRecorder = null;
            results = false;
        }
        
        return results;
    }
    
    /**
     * Return if we are recording based on mRecorder instance
     */
    public boolean isRecording(){
        boolean results = mRecorder != null ? true : false;
        return results;
    }

    /**
     * Returns mFilePath even when nothing was recording, so it is the previous recording's path,
     * or null if no recording was ever started.
     */
    public String stopRecord() {
        Log.e(LOG_TAG, "stopRecord");
        
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "stop() failed " + e.toString());
            }
            mRecorder.release();
            mRecorder = null;
        }
        return mFilePath;
    }

    public void playAudio(String filePath) {
        Log.e(LOG_TAG, "playAudio");
        stopPlaying();
        
        mPlayer = new MediaPlayer();
        try {
            // On completion the player releases itself through stopPlaying, so mPlayer is null
            // again once playback ends.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            mPlayer.setDataSource(filePath);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "prepare() failed");
        }
    }
    
    public void stopPlaying() {
        Log.e(LOG_TAG, "stopPlayingAudio");
        
        if (mPlayer != null) {
            // stop() is called only while playing; release() runs either way and the field is
            // cleared so later calls see no player.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}
