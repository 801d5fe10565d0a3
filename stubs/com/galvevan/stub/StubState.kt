/**
 * Stand-in for the Galvevan media server: its in-memory state (accounts, profiles, catalogue,
 * per-profile progress and watchlist, streams, devices, cast, live TV), seeded from seed.json.
 * Tests read and change it directly through `StubServer.state`.
 */
package com.galvevan.stub

import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong

class Account(
    var id: Long = 0,
    var username: String = "",
    var password: String = "",
    var isAdmin: Boolean = false,
    var blocked: Boolean = false,
    /** Epoch millis after which the account is expired; null = never. */
    var expiresAt: Long? = null,
    /** Null = the default limit ([StubState.defaultDeviceLimit]). */
    var deviceLimit: Int? = null,
)

class AccountProfile(
    var id: Long = 0,
    var accountId: Long = 0,
    var name: String = "",
    var avatar: String = "red",
    var isKids: Boolean = false,
    var isOwner: Boolean = false,
    /** Null = not locked. */
    var pin: String? = null,
)

class AudioTrack(
    var language: String = "es",
    var channels: Int = 2,
    var codec: String = "aac",
    var title: String? = null,
    var isDefault: Boolean = false,
)

class SubtitleTrack(
    var language: String = "es",
    var codec: String = "subrip",
    var title: String? = null,
    var isForced: Boolean = false,
)

/** One catalogue entry: a movie, a series, or an episode of a series ([seriesId]). */
class CatalogItem(
    var id: Long = 0,
    /** "movie", "series" or "episode". */
    var kind: String = "movie",
    var title: String = "",
    var tmdbId: Long? = null,
    /** For an episode: the id of its series item. */
    var seriesId: Long? = null,
    var season: Int? = null,
    var episode: Int? = null,
    var releaseDate: String? = null,
    /** Comma-separated, e.g. "Drama, Acción". */
    var genres: String? = null,
    var overview: String? = null,
    /** Image file names; the stub serves them under images/. */
    var poster: String? = null,
    var backdrop: String? = null,
    var height: Int? = null,
    var hdr: String? = null,
    var videoCodec: String = "h264",
    var audio: List<AudioTrack> = emptyList(),
    var subtitles: List<SubtitleTrack> = emptyList(),
    /** Seconds. */
    var duration: Double = 0.0,
    var vote: Double? = null,
    /** "YYYY-MM-DD"; null = long ago. */
    var createdAt: String? = null,
    var trailerKey: String? = null,
    var cast: List<String> = emptyList(),
    var introStart: Double? = null,
    var introEnd: Double? = null,
    var creditsStart: Double? = null,
    var creditsEnd: Double? = null,
    /** Sent as is_anime; an episode takes its series' value. */
    var isAnime: Boolean = false,
    /** False: the stub has no media for it and playback can't be resolved. */
    var playable: Boolean = true,
)

class Progress(var position: Double = 0.0, var updatedAt: Long = 0)

class ChannelCategory(var id: Long = 0, var name: String = "")

class Channel(
    var id: Long = 0,
    var name: String = "",
    var categoryId: Long = 0,
    /** "premium" or "baja". */
    var tier: String = "baja",
    var logo: String? = null,
    /** EPG titles, broadcast in turn, each [StubState.epgSlotMinutes] long. */
    var programs: List<String> = emptyList(),
)

class AppRelease(
    var versionCode: Int = 1,
    var versionName: String = "1.0",
    var releaseNotes: String = "",
    var mandatory: Boolean = false,
)

/** A bearer token: the account and, once one was selected, its profile. */
class TokenSession(val token: String, val accountId: Long, var profileId: Long?)

class PlaybackStream(
    val id: String,
    val accountId: Long,
    val profileId: Long?,
    val itemId: Long,
    var method: String,
    val transcodeSessionId: String?,
    val deviceId: String?,
    val deviceName: String?,
    val client: String,
    var positionSeconds: Long,
    val startedAt: Long,
    var lastHeartbeatAt: Long,
    var heartbeats: Int = 0,
    var kicked: Boolean = false,
    var ended: Boolean = false,
)

/** One resolvePlayback answer, as asked and as answered. */
class PlaybackResolve(
    val itemId: Long,
    val startTime: Double?,
    val targetHeight: Int?,
    val audioStreamIndex: Int?,
    val method: String,
    val url: String,
    val sessionId: String?,
)

class SeenDevice(val id: String, var accountId: Long?, var name: String, var client: String?, var lastSeen: Long)

class CastDispatch(
    val id: String,
    val accountId: Long,
    val fromDeviceId: String?,
    val targetDeviceId: String,
    val itemId: Long,
    val positionSeconds: Long,
    val at: Long,
)

class LiveSession(
    val id: String,
    val accountId: Long,
    val channelId: Long,
    val method: String,
    val deviceId: String?,
    val startedAt: Long,
    var heartbeats: Int = 0,
    var stoppedAt: Long? = null,
)

/** One request as it reached the stub, with its identity headers and the answer's status. */
class RequestLog(
    val method: String,
    val path: String,
    val query: String?,
    val client: String?,
    val deviceId: String?,
    val caps: String?,
    val bearer: String?,
    var status: Int = 0,
)

private class Seed(
    val accounts: List<Account> = emptyList(),
    val profiles: List<AccountProfile> = emptyList(),
    val items: List<CatalogItem> = emptyList(),
    val liveCategories: List<ChannelCategory> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val appLatest: AppRelease = AppRelease(),
)

class StubState {
    val accounts = CopyOnWriteArrayList<Account>()
    val profiles = CopyOnWriteArrayList<AccountProfile>()
    val items = CopyOnWriteArrayList<CatalogItem>()
    val liveCategories = CopyOnWriteArrayList<ChannelCategory>()
    val channels = CopyOnWriteArrayList<Channel>()
    var appLatest = AppRelease()
    /** The APK that appLatest's apkUrl serves (built from [appLatest]). */
    val apkBytes: ByteArray get() = Media.apk(appLatest)

    val tokens = ConcurrentHashMap<String, TokenSession>()
    /** Profile id -> item id -> saved position. */
    val progress = ConcurrentHashMap<Long, ConcurrentHashMap<Long, Progress>>()
    /** Profile id -> item ids, newest first. */
    val watchlist = ConcurrentHashMap<Long, CopyOnWriteArrayList<Long>>()
    val streams = CopyOnWriteArrayList<PlaybackStream>()
    val resolves = CopyOnWriteArrayList<PlaybackResolve>()
    val devices = ConcurrentHashMap<String, SeenDevice>()
    val castDispatches = CopyOnWriteArrayList<CastDispatch>()
    val liveSessions = CopyOnWriteArrayList<LiveSession>()
    val requests = CopyOnWriteArrayList<RequestLog>()

    /**
     * Requests whose path starts with one of these answer 500. An entry may name the method
     * first ("POST /api/v1/watchlist") to fail only that method.
     */
    val failPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Requests whose path starts with a key wait until its latch opens before their answer. */
    val holdPaths = ConcurrentHashMap<String, CountDownLatch>()

    var defaultDeviceLimit = 3
    /** A device counts as active while seen within this window. */
    var activeDeviceWindowMs = 10 * 60_000L
    var epgSlotMinutes = 30
    /** How many channels can play live at once; more answers 503 (pool full). */
    var liveTuners = 4
    /** Media tokens of cast URLs -> account id. */
    val mediaTokens = ConcurrentHashMap<String, Long>()
    /** Class-path resource served as every title's media. */
    var mediaResource = "/com/galvevan/stub/media/sample.mkv"
    val startedAt = System.currentTimeMillis()

    private val ids = AtomicLong(10_000)
    fun nextId(): Long = ids.incrementAndGet()

    fun account(id: Long) = accounts.firstOrNull { it.id == id }
    fun accountByName(username: String) = accounts.firstOrNull { it.username.equals(username, ignoreCase = true) }
    fun profile(id: Long) = profiles.firstOrNull { it.id == id }
    fun profilesOf(accountId: Long) = profiles.filter { it.accountId == accountId }
    fun ownerProfile(accountId: Long) = profilesOf(accountId).firstOrNull { it.isOwner } ?: profilesOf(accountId).firstOrNull()
    fun item(id: Long) = items.firstOrNull { it.id == id }
    fun episodesOf(seriesId: Long) =
        items.filter { it.seriesId == seriesId }.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 }))
    fun channel(id: Long) = channels.firstOrNull { it.id == id }
    fun progressOf(profileId: Long) = progress.getOrPut(profileId) { ConcurrentHashMap() }
    fun watchlistOf(profileId: Long) = watchlist.getOrPut(profileId) { CopyOnWriteArrayList() }
    /** Streams that admin now-playing shows. */
    fun activeStreams() = streams.filter { !it.ended && !it.kicked }

    /** Puts the seed file's contents into this state (after clearing everything). */
    fun loadSeed(json: String) {
        val seed = Gson().fromJson(json, Seed::class.java)
        listOf(accounts, profiles, items, liveCategories, channels, streams, resolves, castDispatches,
            liveSessions, requests).forEach { it.clear() }
        listOf(tokens, progress, watchlist, devices, mediaTokens).forEach { it.clear() }
        failPaths.clear()
        accounts += seed.accounts; profiles += seed.profiles; items += seed.items
        liveCategories += seed.liveCategories; channels += seed.channels
        appLatest = seed.appLatest
        val maxId = (accounts.map { it.id } + profiles.map { it.id } + items.map { it.id }).maxOrNull() ?: 0
        ids.set(maxOf(10_000, maxId))
    }

    companion object {
        /** A state holding the class-path seed `/com/galvevan/stub/seed.json`. */
        fun seeded(): StubState = StubState().apply {
            val text = StubState::class.java.getResourceAsStream("/com/galvevan/stub/seed.json")
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("seed.json not on the class path")
            loadSeed(text)
        }
    }
}
