/*
 * Speaks medication reminders through the platform TextToSpeech engine, held in static fields
 * shared across the process. The first speak call creates the engine asynchronously and buffers
 * the message. The init callback then sets language and alarm audio usage, marks the engine ready
 * and flushes the buffer, while later calls flush at once. shutdown releases the engine and resets
 * the flags so the next speak starts over.
 */
package com.ralvinix;

import android.content.Context;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** 本地语音播报——文字转语音。 */
public class MedTts {
    private static volatile TextToSpeech tts;
    private static volatile boolean ready;
    /**
     * inited marks that construction has begun, so calls made before the callback only buffer text
     * and never create a second engine.
     */
    private static volatile boolean inited;
    /**
     * Guarded by the class lock, which speak, shutdown and the init callback all hold while
     * touching it.
     */
    private static final StringBuilder pendingText = new StringBuilder();

    public static synchronized void speak(Context ctx, String msg, boolean append) {
        if (msg == null || msg.isEmpty()) return;
        // For example, speak("A", false) then speak("B", true) before the engine is ready leaves
        // "AB", which is spoken once ready.
        if (!append) pendingText.setLength(0);
        pendingText.append(msg);
        if (tts == null && !inited) {
            inited = true;
            Context app = ctx.getApplicationContext();
            try {
                tts = new TextToSpeech(app, s -> {
                    // Same lock as the static synchronized methods. The tts null check covers a
                    // shutdown that ran before this callback arrived.
                    synchronized (MedTts.class) {
                        if (s == TextToSpeech.SUCCESS && tts != null) {
                            try { tts.setLanguage(Locale.CHINESE); } catch (Exception ignore) { /* ignore */ }
                            try {
                                tts.setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build());
                            } catch (Exception ignore) { /* ignore */ }
                            ready = true;
                            flushLocked();
                        } else {
                            // On failure, inited stays true, so later calls only keep buffering
                            // until shutdown resets it.
                            ready = false;
                        }
                    }
                });
            } catch (Throwable t) {
                ready = false;
                // Reset so the next speak call retries construction.
                inited = false;
            }
            return;
        }
        if (ready && tts != null) flushLocked();
    }

    private static void flushLocked() {
        if (!ready || tts == null || pendingText.length() == 0) return;
        String full = "该吃药啦。" + pendingText.toString();
        // QUEUE_FLUSH cuts off anything still being spoken, so only the newest reminder plays.
        try { tts.speak(full, TextToSpeech.QUEUE_FLUSH, null, null); } catch (Throwable ignore) { /* ignore */ }
        // The buffer is cleared even if speak threw, so the same text is not repeated on the next
        // flush.
        pendingText.setLength(0);
    }

    public static synchronized void stop() {
        if (tts != null) {
            try { tts.stop(); } catch (Throwable ignore) { /* ignore */ }
        }
    }

    public static synchronized void shutdown() {
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Throwable ignore) { /* ignore */ }
            tts = null;
        }
        ready = false;
        // Resetting inited together with nulling tts lets the next speak build a fresh engine.
        inited = false;
        pendingText.setLength(0);
    }
}
