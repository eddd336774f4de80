/*
 * Runs a foreground media service that plays a JSON list of audio clips one after another with
 * MediaPlayer, optionally over a looping synthesized noise bed from AudioTrack. A start payload
 * placed in the companion's pendingStart is parsed by startPlayback, which takes audio focus and
 * calls loadCurrentClip. Each clip's completion, or its timed silence, calls advance, which moves
 * clipIndex and loads again until the list runs out. Commands from the media session, notification
 * buttons, focus loss, the noisy-audio broadcast and outside callers all go through control. Each
 * change is pushed out by publishState, while a one-second ticker enforces the deadline and counts
 * listened seconds per scope and day.
 */
package com.elnolor.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class RadioPlaybackService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private lateinit var session: MediaSession
    private lateinit var manager: AudioManager
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Clip objects may carry url, pauseMs, position, episodeId, part, repeat, text and title;
     * startPlayback replaces the array and finishEpisode trims it.
     */
    private var clips = JSONArray()
    private var clipIndex = 0
    private var paused = false
    /**
     * Wall-clock milliseconds at which the ticker stops playback; 0 disables the check.
     */
    private var deadlineMs = 0L
    private var scope = ""
    private var mode = "radio"
    private var episodeId = ""
    private var loop = false
    /**
     * In radio mode this makes advance replay the same clip instead of moving on.
     */
    private var sentenceLoop = false
    private var speed = 1f
    private var title = ""

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        // Published so other code can reach control, refreshForeground and setDeadline through
        // getInstance; onDestroy clears it.
        instance = this
        title = RadioLocalizer.INSTANCE.getLocalizedText(this, "title")
        manager = getSystemService(AudioManager::class.java)
        // The channel must exist before startForeground on Android 8+; creating it again with the
        // same id updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("elnolor-radio-playback", RadioLocalizer.INSTANCE.getLocalizedText(this, "playbackChannel"), NotificationManager.IMPORTANCE_LOW))
        session = MediaSession(this, "ElnoLorRadio").apply {
            setCallback(object : MediaSession.Callback() {
                // Session transport buttons map to the same string commands as the notification
                // actions, so both share one path.
                override fun onPlay() = control("play"); override fun onPause() = control("pause"); override fun onStop() = control("stop")
                override fun onSkipToNext() = control("next"); override fun onSkipToPrevious() = control("previous")
                override fun onSeekTo(pos: Long) { player?.seekTo(pos.toInt()) }
            }); isActive = true
        }
        // Unplugging headphones pauses playback; on Android 13+ the receiver is registered as not
        // exported to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(pauseReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED)
        else registerReceiver(pauseReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // Foreground starts before any payload arrives, so the first notification has no clip and
        // shows the brand text.
        startForeground(4101, buildNotification())
        // The ticker reschedules itself every second until onDestroy removes all handler
        // callbacks.
        handler.post(ticker)
    }

    override fun onDestroy() {
        // Removing callbacks stops the ticker and any pending pauseMs advance; releasePlayer bumps
        // the generation so late player callbacks are ignored.
        handler.removeCallbacksAndMessages(null); releasePlayer(); playNoise("off", 0f)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let(manager::abandonAudioFocusRequest) else @Suppress("DEPRECATION") manager.abandonAudioFocus(focusListener)
        session.release(); unregisterReceiver(pauseReceiver); instance = null; super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The payload is consumed once and nulled, so a later "start" with no new payload does
        // nothing. A parse failure or an empty clip list reports an error and stops.
        if (intent?.action == "start") pendingStart?.also { pendingStart = null; try { startPlayback(JSONObject(it)) } catch (e: Exception) { publishState(RadioLocalizer.INSTANCE.getLocalizedText(this, "nativeStartError")); stopSelf() } }
        else control(intent?.action ?: "pause")
        return START_NOT_STICKY
    }

    private fun startPlayback(payload: JSONObject) {
        // Releasing first invalidates the old player's callbacks; the require throws on an empty
        // list and is caught in onStartCommand.
        releasePlayer(); clips = payload.getJSONArray("clips"); require(clips.length() > 0)
        // The start index is clamped: 9 with 4 clips becomes 3, and -2 becomes 0. Clearing
        // finished and stopped makes state report active again.
        clipIndex = payload.optInt("start").coerceIn(0, clips.length() - 1); finished = false; stopped = false; loop = payload.optBoolean("loop"); sentenceLoop = payload.optBoolean("sentenceLoop")
        paused = false; speed = payload.optDouble("speed", 1.0).toFloat().coerceIn(.5f, 2f); deadlineMs = payload.optLong("deadline")
        scope = payload.getString("scope"); mode = payload.getString("mode"); episodeId = payload.optString("episodeId")
        title = payload.optString("title", RadioLocalizer.INSTANCE.getLocalizedText(this, "title"))
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()); val prefs = getSharedPreferences("radio-listening", MODE_PRIVATE)
        // Keys are "scope:day" with a US-locale date, shared with the ticker and publishState.
        // Taking the max means a payload count never lowers the local tally: stored 120 and
        // payload 90 keep 120.
        prefs.edit().putLong("$scope:$day", maxOf(prefs.getLong("$scope:$day", 0), payload.optLong("listeningSeconds"))).apply()
        // On Android 8+ each start builds a new focus request and abandons the previous one first;
        // any negative focus change (loss, transient loss or duck) pauses.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs()).setOnAudioFocusChangeListener { if (it < 0) control("pause") }.build().also { focusRequest?.let(manager::abandonAudioFocusRequest); focusRequest = it }.let(manager::requestAudioFocus)
        else @Suppress("DEPRECATION") manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        // Without focus no clip loads: the error is published and the service stops.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { publishState(RadioLocalizer.INSTANCE.getLocalizedText(this, "nativeFocusError")); stopSelf(); return }
        // Noise defaults to off at volume 0.25 and starts after the first clip load begins.
        loadCurrentClip(); playNoise(payload.optString("noise", "off"), payload.optDouble("noiseVolume", .25).toFloat())
    }

    private fun loadCurrentClip() {
        releasePlayer()
        // Past the end, playback finishes and the service stops unless loop is set, in which case
        // the index wraps to 0.
        if (clipIndex >= clips.length()) {
            if (!loop) { finished = true; publishState(null); stopSelf(); return }
            clipIndex = 0
        }
        // Only radio mode lets each clip override episodeId and title; other modes keep the
        // payload values.
        val clip = clips.getJSONObject(clipIndex); if (mode == "radio") { episodeId = clip.optString("episodeId", episodeId); title = clip.optString("title", title) }
        // Captured so async callbacks can tell whether a newer load has superseded this one.
        val generation = playGeneration
        // A pauseMs clip is silence with no player. If paused when the timer fires, nothing
        // advances; "play" then finds no player and calls loadCurrentClip, which restarts the full
        // pause.
        if (clip.optLong("pauseMs") > 0) { publishState(null); handler.postDelayed({ if (generation == playGeneration && !paused) advance() }, clip.optLong("pauseMs")); return }
        try {
            val uri = Uri.parse(clip.getString("url"))
            // Only the audio host or files inside the app's radio-audio folder may be played
            val validUrl = uri.scheme == "https" && uri.host == "media.radio.example"
            // canonicalPath resolves "..", so a path like radio-audio/../x fails the prefix check;
            // a file URI without a path throws and reaches the catch.
            val validLocalFile = uri.scheme == "file" && File(uri.path!!).canonicalPath.startsWith(filesDir.canonicalPath + "/radio-audio/")
            // A rejected URI lands in the catch, which reports a load error and stops.
            require(validUrl || validLocalFile)
            // preparing makes control skip start and pause until the player is ready; the partial
            // wake lock keeps the CPU awake while it plays.
            val next = MediaPlayer(); preparing = true; next.setAudioAttributes(attrs()); next.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); next.setDataSource(this, uri)
            // Speed is applied only here, and a pause requested during preparation is honoured
            // instead of starting.
            next.setOnPreparedListener { if (generation != playGeneration) return@setOnPreparedListener; preparing = false; next.playbackParams = PlaybackParams().setSpeed(speed); if (paused) next.pause() else next.start(); publishState(null); postNotification() }
            // Returning true from the error listener keeps MediaPlayer from also calling the
            // completion listener.
            next.setOnCompletionListener { if (generation == playGeneration) advance() }; next.setOnErrorListener { _, _, _ -> publishState(RadioLocalizer.INSTANCE.getLocalizedText(this, "nativePlayError")); control("stop"); true }
            // player is set before preparation finishes so control can see it; state published now
            // shows position and duration as 0.
            next.prepareAsync(); player = next; publishState(null); postNotification()
        } catch (e: Exception) { publishState(RadioLocalizer.INSTANCE.getLocalizedText(this, "nativeLoadError")); control("stop") }
    }

    /**
     * With sentenceLoop in radio mode the index stays put, so the same clip reloads each time;
     * otherwise it moves by one and loadCurrentClip handles the end.
     */
    private fun advance() { clipIndex += if (sentenceLoop && mode == "radio") 0 else 1; loadCurrentClip() }

    private fun releasePlayer() {
        // Incrementing playGeneration is what turns every earlier player and pause callback into a
        // no-op.
        playGeneration += 1; player?.release(); player = null; preparing = false
    }

    fun control(action: String) {
        when (action) {
            "play" -> { paused = false; val active = player; if (active == null) loadCurrentClip() else if (!preparing) active.start(); noiseTrack?.play() }
            "pause" -> { paused = true; if (!preparing) player?.pause(); noiseTrack?.pause() }
            "next", "previous" -> {
                val currentClip = clips.optJSONObject(clipIndex)
                // Navigation uses the clip's position field within the same episode, not array
                // indices: from position 4 of episode e1, next finds the first clip with position
                // 5 in e1. From position 0, previous targets 0 again.
                val targetPosition = maxOf(0, (currentClip?.optInt("position") ?: 0) + if (action == "next") 1 else -1)
                val currentEpisodeId = currentClip?.optString("episodeId").orEmpty()
                val targetIndex = (0 until clips.length()).firstOrNull {
                    val candidate = clips.getJSONObject(it)
                    candidate.optInt("position") == targetPosition &&
                        candidate.optString("episodeId") == currentEpisodeId
                }
                // With no matching clip nothing changes, though state is still published below.
                if (targetIndex != null) { clipIndex = targetIndex; paused = false; loadCurrentClip() }
            }
            "finishEpisode" -> {
                loop = false; sentenceLoop = false
                // Keeps clips up to the last one of the current episode at or after clipIndex:
                // with 10 clips, clipIndex 2 and that episode ending at index 5, clips 0 to 5
                // remain. With no match, clips up to the current one stay.
                val retained = (clipIndex until clips.length()).lastOrNull { clips.getJSONObject(it).optString("episodeId") == episodeId }?.let { it + 1 } ?: clipIndex + 1
                clips = JSONArray().also { result -> for (index in 0 until retained) result.put(clips.getJSONObject(index)) }
                publishState(null); postNotification(); return
            }
            "stop" -> { stopped = true; paused = true; releasePlayer(); playNoise("off", 0f); publishState(null); stopSelf(); return }
        }
        publishState(null); postNotification()
    }

    private fun publishState(error: String?) {
        val clip = clips.optJSONObject(clipIndex); val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // "playing" reports the intended state, while "audible" asks the player itself;
        // runCatching covers player states where isPlaying throws.
        val state = JSONObject().put("mode", mode).put("episodeId", episodeId).put("position", clip?.optInt("position") ?: 0)
            .put("part", clip?.optString("part").orEmpty()).put("repeat", clip?.optInt("repeat", 1) ?: 1).put("playing", !paused && !finished)
            .put("audible", runCatching { player?.isPlaying == true }.getOrDefault(false))
            .put("finished", finished).put("scope", scope).put("active", !stopped && !finished)
            .put("day", day).put("seconds", getSharedPreferences("radio-listening", MODE_PRIVATE).getLong("$scope:$day", 0))
        if (error != null) state.put("error", error)
        // The last snapshot stays available to callers that attach later; the listener also fires
        // on each ticker second.
        lastStateJson = state.toString(); stateListener?.invoke(lastStateJson)
        val playbackState = PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO)
            .setState(if (paused || finished) PlaybackState.STATE_PAUSED else PlaybackState.STATE_PLAYING, if (preparing) 0 else runCatching { player?.currentPosition ?: 0 }.getOrDefault(0).toLong(), speed).build()
        session.setPlaybackState(playbackState)
        // Clip text fills the artist slot, with the brand as fallback; duration is 0 while
        // preparing.
        session.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, clip?.optString("text") ?: RadioLocalizer.INSTANCE.getLocalizedText(this, "brand")).putLong(MediaMetadata.METADATA_KEY_DURATION, if (preparing) 0 else runCatching { player?.duration ?: 0 }.getOrDefault(0).toLong()).build())
    }

    /**
     * Re-reads localized texts after a language change: the walkman title, the channel name, then
     * state and notification.
     */
    fun refreshForeground() { if (mode == "walkman") title = RadioLocalizer.INSTANCE.getLocalizedText(this, "wordWalkman"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("elnolor-radio-playback", RadioLocalizer.INSTANCE.getLocalizedText(this, "playbackChannel"), NotificationManager.IMPORTANCE_LOW)); publishState(null); postNotification() }

    /**
     * The ticker picks up the new value within a second; 0 disables it.
     */
    fun setDeadline(deadline: Long) { deadlineMs = deadline }

    private fun postNotification() { getSystemService(NotificationManager::class.java).notify(4101, buildNotification()) }

    private fun buildNotification(): Notification {
        val openIntent = PendingIntent.getActivity(this, 4101, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "elnolor-radio-playback") else @Suppress("DEPRECATION") Notification.Builder(this)
        // Ongoing only while playing, so a paused notification can be swiped away, and its delete
        // intent sends "stop".
        builder.setSmallIcon(applicationInfo.icon).setContentTitle(title).setContentText(clips.optJSONObject(clipIndex)?.optString("text") ?: RadioLocalizer.INSTANCE.getLocalizedText(this, "brand")).setContentIntent(openIntent).setOnlyAlertOnce(true).setOngoing(!paused)
        builder.addAction(android.R.drawable.ic_media_previous, RadioLocalizer.INSTANCE.getLocalizedText(this, "previousLine"), action("previous"))
        builder.addAction(if (paused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause, if (paused) RadioLocalizer.INSTANCE.getLocalizedText(this, "play") else RadioLocalizer.INSTANCE.getLocalizedText(this, "pause"), action(if (paused) "play" else "pause"))
        builder.addAction(android.R.drawable.ic_media_next, RadioLocalizer.INSTANCE.getLocalizedText(this, "nextLine"), action("next"))
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, RadioLocalizer.INSTANCE.getLocalizedText(this, "stop"), action("stop")).setDeleteIntent(action("stop"))
        // The compact view shows previous, play/pause and next.
        return builder.setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0, 1, 2)).build()
    }
    /**
     * The request code from the name's hash keeps each action a distinct PendingIntent, so
     * UPDATE_CURRENT does not merge them; taps return through onStartCommand.
     */
    private fun action(name: String) = PendingIntent.getService(this, name.hashCode(), Intent(this, RadioPlaybackService::class.java).setAction(name), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    private fun attrs() = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

    /**
     * noiseGeneration counts playNoise calls so a build can detect that a newer call replaced it.
     */
    private var noiseTrack: AudioTrack? = null; @Volatile private var noiseGeneration = 0
    // Generates 12 s of seeded background noise into a static buffer and loops it
    fun playNoise(kind: String, volume: Float) {
        val generation = ++noiseGeneration
        // Every call tears down the previous track; "off" stops there.
        noiseTrack?.pause(); noiseTrack?.release(); noiseTrack = null; if (kind == "off") return
        // 22050 Hz times 12 s gives 264600 samples; the fixed seed yields an identical buffer for
        // a given kind every time.
        val samples = ShortArray(22050 * 12); val random = Random(37); var brown = 0.0
        for (index in samples.indices) {
            // Brown noise as a leaky sum: each step keeps 98.5% of the last value and adds 1.5% of
            // the white sample.
            val white = random.nextDouble() * 2 - 1; brown = brown * .985 + .015 * white
            // fire adds a crackle on about 0.07% of samples; wave scales brown by a slow sine, a
            // factor between 0.6 and 2.6; any other kind mixes white and brown.
            val value = when (kind) { "fire" -> brown * 1.8 + if (random.nextDouble() < 0.0007) white * .6 else 0.0; "wave" -> brown * (sin(index / 22050.0 * .7) + 1.6); else -> white * .12 + brown }
            // Values are clamped to -1..1 and scaled to 22000, so 0.5 becomes 11000.
            samples[index] = (value.coerceIn(-1.0, 1.0) * 22000).toInt().toShort()
        }
        val track = AudioTrack.Builder().setAudioAttributes(attrs()).setAudioFormat(AudioFormat.Builder().setSampleRate(22050).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(samples.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
        if (generation != noiseGeneration) { track.release(); return }
        // Loop count -1 repeats the whole buffer indefinitely; volume is capped at 0.6, and a
        // paused service leaves the track for "play" to start.
        track.write(samples, 0, samples.size); track.setLoopPoints(0, samples.size, -1); track.setVolume(volume.coerceIn(0f, .6f)); noiseTrack = track; if (!paused) track.play()
    }

    private var playGeneration = 0; private var finished = false; private var stopped = false
    private var preparing = false
    /**
     * Pre-Android 8 focus listener, with the same rule that any negative change pauses.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { if (it < 0) control("pause") }
    private val pauseReceiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) = control("pause") }
    private val ticker = object : Runnable {
        override fun run() {
            // Reaching the deadline stops playback and ends the ticker without rescheduling.
            if (deadlineMs > 0 && System.currentTimeMillis() >= deadlineMs) { control("stop"); return }
            // Only ticks where the player is actually sounding add a second, so pause clips and
            // preparation are not counted.
            if (runCatching { player?.isPlaying == true }.getOrDefault(false)) {
                val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                val prefs = getSharedPreferences("radio-listening", MODE_PRIVATE); val key = "$scope:$day"
                prefs.edit().putLong(key, prefs.getLong(key, 0) + 1).apply()
            }
            publishState(null); handler.postDelayed(this, 1000)
        }
    }

    companion object {
        var lastStateJson = "{}"; private set
        /**
         * Callers set pendingStart before sending the "start" intent; stateListener receives every
         * published snapshot.
         */
        var pendingStart: String? = null; var stateListener: ((String) -> Unit)? = null
        private var instance: RadioPlaybackService? = null
        fun getInstance() = instance
    }
}
