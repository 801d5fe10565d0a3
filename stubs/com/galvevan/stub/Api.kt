/**
 * Stand-in for the Galvevan media server: the GalvevanApi endpoints, each doing its work on
 * [StubState] and answering with the app's own DTO classes, so the JSON has their Gson names.
 */
package com.galvevan.stub

import com.galvevan.mobile.data.ActiveDeviceInfo
import com.galvevan.mobile.data.AdminDashboardCache
import com.galvevan.mobile.data.AdminDashboardNowPlaying
import com.galvevan.mobile.data.AdminDashboardResponse
import com.galvevan.mobile.data.AdminDashboardServer
import com.galvevan.mobile.data.AdminDashboardUsers
import com.galvevan.mobile.data.AdminOkResponse
import com.galvevan.mobile.data.AdminUserDto
import com.galvevan.mobile.data.AppLatestResponse
import com.galvevan.mobile.data.CastAudioTrack
import com.galvevan.mobile.data.CastDispatchResponse
import com.galvevan.mobile.data.CastMember
import com.galvevan.mobile.data.CastStartResponse
import com.galvevan.mobile.data.CastSubtitle
import com.galvevan.mobile.data.EpgEntry
import com.galvevan.mobile.data.EpgProgram
import com.galvevan.mobile.data.EpisodeDto
import com.galvevan.mobile.data.HeroMedia
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.IntroCreditsMarkers
import com.galvevan.mobile.data.LiveCastStartResponse
import com.galvevan.mobile.data.LiveCategoriesResponse
import com.galvevan.mobile.data.LiveCategory
import com.galvevan.mobile.data.LiveChannel
import com.galvevan.mobile.data.LiveChannelsResponse
import com.galvevan.mobile.data.LivePlaybackBeatResult
import com.galvevan.mobile.data.LivePlaybackId
import com.galvevan.mobile.data.LoginResponse
import com.galvevan.mobile.data.MeResponse
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.NextEpisodeResponse
import com.galvevan.mobile.data.NowPlayingDto
import com.galvevan.mobile.data.NowPlayingItem
import com.galvevan.mobile.data.NowPlayingSource
import com.galvevan.mobile.data.NowPlayingTranscode
import com.galvevan.mobile.data.NowPlayingUser
import com.galvevan.mobile.data.PlaybackHeartbeatResult
import com.galvevan.mobile.data.PlaybackResponse
import com.galvevan.mobile.data.PlaybackStreamId
import com.galvevan.mobile.data.Profile
import com.galvevan.mobile.data.ProfilesResponse
import com.galvevan.mobile.data.ProgressResponse
import com.galvevan.mobile.data.RecommendationItem
import com.galvevan.mobile.data.RecommendationsResponse
import com.galvevan.mobile.data.ResolvedAudioTrack
import com.galvevan.mobile.data.ResolvedSubtitleTrack
import com.galvevan.mobile.data.SeasonDto
import com.galvevan.mobile.data.SeriesEpisodesResponse
import com.galvevan.mobile.data.TrailerTokenResponse
import com.galvevan.mobile.data.User
import com.google.gson.JsonObject
import java.text.Normalizer
import java.time.Instant
import java.util.UUID

private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
private fun JsonObject.num(k: String): Double? = get(k)?.takeIf { !it.isJsonNull }?.asDouble
private fun JsonObject.bool(k: String): Boolean? = get(k)?.takeIf { !it.isJsonNull }?.asBoolean

internal fun newToken(prefix: String) = prefix + "-" + UUID.randomUUID().toString().replace("-", "").take(16)
private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
private fun norm(t: String) = Normalizer.normalize(t, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").lowercase()
private fun genresOf(i: CatalogItem?) = i?.genres.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
private fun notFound(): Nothing = throw HttpError(404, "not_found")

internal class Api(private val server: StubServer) {
    private val st get() = server.state
    private fun now() = System.currentTimeMillis()

    fun register() = with(server) {
        // ─── auth / profiles ───
        route("POST", "api/v1/auth/login", public = true) { login(it) }
        route("GET", "api/v1/auth/me") { MeResponse(user(it)) }
        route("GET", "api/v1/profiles") { c ->
            val list = st.profilesOf(c.account.id)
            ProfilesResponse(list.map { Profile(it.id, it.name, it.avatar, it.isKids, it.isOwner, it.pin != null) },
                list.any { it.pin != null }, c.session?.profileId ?: 0)
        }
        route("POST", "api/v1/profiles") { c ->
            val b = c.json()
            val name = b.str("name")?.trim().orEmpty().ifEmpty { throw HttpError(400, "name_required") }
            st.profiles += AccountProfile(st.nextId(), c.account.id, name, b.str("avatar") ?: "red", b.bool("isKids") ?: false)
            null
        }
        route("PATCH", "api/v1/profiles/{}") { c ->
            val p = ownProfile(c); val b = c.json()
            p.name = b.str("name")?.trim()?.ifEmpty { null } ?: throw HttpError(400, "name_required")
            b.str("avatar")?.let { p.avatar = it }
            b.bool("isKids")?.let { p.isKids = it }
            null
        }
        route("DELETE", "api/v1/profiles/{}") { c ->
            val p = ownProfile(c)
            if (p.isOwner) throw HttpError(400, "owner_profile")
            if (c.session?.profileId == p.id) throw HttpError(409, "profile_in_use")
            st.profiles.remove(p); st.progress.remove(p.id); st.watchlist.remove(p.id)
            null
        }
        route("PUT", "api/v1/profiles/{}/pin") { c ->
            val p = ownProfile(c)
            val pin = c.json().str("pin")?.trim()?.ifEmpty { null }
            if (pin != null && !pin.matches(Regex("\\d{4,8}"))) throw HttpError(400, "bad_pin")
            p.pin = pin
            null
        }
        route("POST", "api/v1/profiles/{}/select") { c ->
            val p = ownProfile(c)
            if (p.pin != null && c.json().str("pin") != p.pin) throw HttpError(403, "wrong_pin")
            val t = newToken("tok")
            st.tokens[t] = TokenSession(t, c.account.id, p.id)
            LoginResponse(t, userOf(c.account, p))
        }
        route("GET", "api/v1/app/latest", public = true) { c ->
            val r = st.appLatest
            AppLatestResponse(r.versionCode, r.versionName, r.releaseNotes, r.mandatory, "${c.baseUrl}api/v1/app/apk?version=${r.versionName}")
        }

        // ─── catalogue ───
        route("GET", "api/v1/items/home") { home(it) }
        route("GET", "api/v1/items/hero-feed") { c ->
            titles().filter { it.backdrop != null }.sortedByDescending { it.vote ?: 0.0 }.take(8).map { media(it, c.profile.id) }
        }
        route("GET", "api/v1/items/continue-watching") { c ->
            st.progressOf(c.profile.id).entries.filter { it.value.position > 0 }.sortedByDescending { it.value.updatedAt }
                .mapNotNull { st.item(it.key) }.map { media(it, c.profile.id) }
        }
        route("GET", "api/v1/items") { c ->
            val q = c.query["search"]
            if (q != null) {
                val n = norm(q.trim())
                titles().filter { n.isNotEmpty() && norm(it.title).contains(n) }.sortedBy { it.title }.map { media(it, c.profile.id) }
            } else {
                val kind = when (c.query["mediaType"]) { "movie" -> "movie"; "tv" -> "series"; else -> throw HttpError(400, "mediaType") }
                titles().filter { it.kind == kind }.sortedByDescending { it.id }
                    .take(c.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE).map { media(it, c.profile.id) }
            }
        }
        route("GET", "api/v1/items/{}") { c -> media(item(c), c.profile.id) }
        route("GET", "api/v1/items/{}/hero-media") { c ->
            val i = item(c); val show = showOf(i)
            HeroMedia(i.trailerKey ?: show.trailerKey, null, (i.vote ?: show.vote)?.let { "%.1f".format(java.util.Locale.US, it) },
                (i.cast.ifEmpty { show.cast }).mapIndexed { n, e ->
                    CastMember(show.id * 100 + n, e.substringBefore(':').trim(), e.substringAfter(':', "").trim(), null, n)
                }, false)
        }
        route("GET", "api/v1/items/{}/recommendations") { c -> recommendations(c) }
        route("GET", "api/v1/items/{}/episodes") { c -> episodes(c) }
        route("GET", "api/v1/items/{}/next-episode") { c ->
            val i = item(c)
            val next = when (i.kind) {
                "series" -> st.episodesOf(i.id).firstOrNull()
                "episode" -> st.episodesOf(i.seriesId ?: notFound()).let { l -> l.getOrNull(l.indexOfFirst { it.id == i.id } + 1) }
                else -> null
            } ?: notFound()
            NextEpisodeResponse(next.id, next.season ?: 1, next.episode ?: 0, next.title, next.backdrop)
        }
        route("GET", "api/v1/items/{}/markers") { c ->
            item(c).run { IntroCreditsMarkers(introStart, introEnd, creditsStart, creditsEnd) }
        }
        route("POST", "api/v1/items/{}/trailer/token") { c ->
            val i = item(c)
            if ((i.trailerKey ?: showOf(i).trailerKey) == null || !i.playable) notFound()
            val t = mediaToken(c)
            TrailerTokenResponse(t, "/api/v1/streams/trailer/${i.id}.mkv?token=$t", 600)
        }
        route("GET", "api/v1/items/{}/progress") { c -> ProgressResponse(st.progressOf(c.profile.id)[item(c).id]?.position ?: 0.0) }
        route("POST", "api/v1/items/{}/progress") { c ->
            val id = item(c).id
            val pos = c.json().num("position")?.coerceAtLeast(0.0) ?: throw HttpError(400, "position")
            st.progressOf(c.profile.id)[id] = Progress(pos, now())
            null
        }
        route("GET", "api/v1/watchlist") { c -> st.watchlistOf(c.profile.id).mapNotNull { st.item(it) }.map { media(it, c.profile.id) } }
        route("POST", "api/v1/watchlist") { c ->
            val id = c.json().num("itemId")?.toLong()?.takeIf { st.item(it) != null } ?: notFound()
            st.watchlistOf(c.profile.id).apply { remove(id); add(0, id) }
            null
        }
        route("DELETE", "api/v1/watchlist/{}") { c -> st.watchlistOf(c.profile.id).remove(c.long(0)); null }

        // ─── playback ───
        route("GET", "api/v1/streams/items/{}/playback") { resolve(it) }
        route("POST", "api/v1/playback/streams") { c ->
            val b = c.json()
            val itemId = b.num("itemId")?.toLong()?.takeIf { st.item(it) != null } ?: notFound()
            val deviceId = b.str("deviceId") ?: c.deviceId
            val s = PlaybackStream(newToken("st"), c.account.id, c.profile.id, itemId, b.str("method") ?: "DirectPlay",
                b.str("transcodeSessionId"), deviceId, b.str("deviceName"), c.client, b.num("positionSeconds")?.toLong() ?: 0,
                now(), now())
            st.streams += s
            nameDevice(deviceId, s.deviceName, c)
            PlaybackStreamId(s.id)
        }
        route("POST", "api/v1/playback/streams/{}/heartbeat") { c ->
            val s = stream(c); val b = c.json()
            if (!s.kicked && !s.ended) {
                s.positionSeconds = b.num("positionSeconds")?.toLong() ?: s.positionSeconds
                b.str("method")?.let { s.method = it }
                s.heartbeats++; s.lastHeartbeatAt = now()
            }
            PlaybackHeartbeatResult(s.kicked)
        }
        route("DELETE", "api/v1/playback/streams/{}") { c -> stream(c).ended = true; null }
        route("GET", "api/v1/devices/active") { c ->
            st.devices.values.filter { it.accountId == c.account.id && now() - it.lastSeen <= st.activeDeviceWindowMs }
                .sortedByDescending { it.lastSeen }.map { ActiveDeviceInfo(it.id, it.name, it.client, iso(it.lastSeen)) }
        }
        route("POST", "api/v1/cast/start") { c ->
            val i = st.item(c.json().num("itemId")?.toLong() ?: -1)?.takeIf { it.playable } ?: notFound()
            val t = mediaToken(c)
            val convert = (i.height ?: 0) >= 2000
            CastStartResponse(if (convert) "Transcode" else "DirectPlay",
                if (convert) null else "${c.baseUrl}api/v1/streams/media/${i.id}.mkv?token=$t", t,
                i.subtitles.mapIndexed { n, s ->
                    CastSubtitle(n + 1L, s.language, s.title, s.isForced, "${c.baseUrl}api/v1/streams/subtitles/${i.id}/${n + 1}.vtt?token=$t")
                },
                i.audio.mapIndexed { n, a -> CastAudioTrack(n + 1, a.language, a.channels, a.isDefault, a.title) })
        }
        route("POST", "api/v1/cast/dispatch") { c ->
            val b = c.json()
            val target = st.devices[b.str("targetDeviceId") ?: ""]?.takeIf { it.accountId == c.account.id } ?: notFound()
            val itemId = b.num("itemId")?.toLong()?.takeIf { st.item(it) != null } ?: notFound()
            val d = CastDispatch(newToken("cast"), c.account.id, c.deviceId, target.id, itemId, b.num("positionSeconds")?.toLong() ?: 0, now())
            st.castDispatches += d
            CastDispatchResponse(d.id, "Enviado a ${target.name}")
        }

        // ─── live TV ───
        route("GET", "api/v1/livetv/categories") { c ->
            val chans = st.channels.filter { ch -> c.query["tier"].let { it == null || it == ch.tier } }
            LiveCategoriesResponse(st.liveCategories.mapNotNull { cat ->
                chans.count { it.categoryId == cat.id }.takeIf { it > 0 }?.let { LiveCategory(cat.id, cat.name, it, "stub") }
            })
        }
        route("GET", "api/v1/livetv/channels") { c ->
            val tier = c.query["tier"]; val cat = c.query["category"]?.toLongOrNull(); val q = c.query["q"]?.let { norm(it.trim()) }
            LiveChannelsResponse(st.channels.filter { ch ->
                (tier == null || ch.tier == tier) && (cat == null || ch.categoryId == cat) && (q.isNullOrEmpty() || norm(ch.name).contains(q))
            }.map { ch ->
                LiveChannel(ch.id, ch.id, ch.name, ch.logo, ch.categoryId, "ch${ch.id}", "/api/v1/livetv/stream/${ch.id}.ts", ch.tier, "stub")
            })
        }
        route("GET", "api/v1/livetv/epg") { c ->
            c.query["channel_ids"].orEmpty().split(',').mapNotNull { it.trim().toLongOrNull()?.let(st::channel) }
                .mapNotNull { ch -> epg(ch)?.let { ch.id.toString() to it } }.toMap()
        }
        route("POST", "api/v1/livetv/playback/start") { c ->
            val b = c.json()
            val ch = st.channel(b.num("channelId")?.toLong() ?: -1) ?: notFound()
            val deviceId = b.str("deviceId") ?: c.deviceId
            val s = LiveSession(newToken("live"), c.account.id, ch.id, b.str("method") ?: "direct", deviceId, now())
            st.liveSessions += s
            nameDevice(deviceId, b.str("deviceName"), c)
            LivePlaybackId(s.id)
        }
        route("POST", "api/v1/livetv/playback/{}/heartbeat") { c ->
            liveSession(c).let { it.heartbeats++; LivePlaybackBeatResult(it.stoppedAt != null) }
        }
        route("DELETE", "api/v1/livetv/playback/{}") { c -> liveSession(c).let { if (it.stoppedAt == null) it.stoppedAt = now() }; null }
        route("POST", "api/v1/livetv/cast/start") { c ->
            val ch = st.channel(c.json().num("channelId")?.toLong() ?: -1) ?: notFound()
            val t = mediaToken(c)
            LiveCastStartResponse("${c.baseUrl}api/v1/livetv/cast/${ch.id}/index.m3u8?token=$t",
                "${c.baseUrl}api/v1/livetv/stream/${ch.id}.ts?token=$t", "application/vnd.apple.mpegurl", "video/mp2t", t)
        }

        // ─── admin ───
        route("GET", "api/v1/admin/dashboard") { c ->
            c.admin()
            val accts = st.accounts
            val tx = st.resolves.mapNotNull { it.sessionId }.distinct().size
            AdminDashboardResponse(
                AdminDashboardUsers(accts.size, accts.count { !it.blocked && !expired(it) }, accts.count { it.blocked }),
                AdminDashboardNowPlaying(st.activeStreams().size),
                AdminDashboardCache(tx * Media.mediaSize(st), 1L shl 30, tx, st.activeStreams().count { it.method != "DirectPlay" }),
                AdminDashboardServer("stub-1", (now() - st.startedAt) / 1000))
        }
        route("GET", "api/v1/admin/users") { c -> c.admin(); st.accounts.map(::adminDto) }
        route("POST", "api/v1/admin/users") { c ->
            c.admin(); val b = c.json()
            val name = b.str("username")?.trim().orEmpty()
            val pass = b.str("password").orEmpty()
            if (name.isEmpty() || pass.length < 6) throw HttpError(400, "bad_user")
            if (st.accountByName(name) != null) throw HttpError(409, "username_taken")
            val a = Account(st.nextId(), name, pass, b.bool("isAdmin") ?: false,
                expiresAt = b.num("durationDays")?.let { now() + (it * 86_400_000).toLong() })
            st.accounts += a
            st.profiles += AccountProfile(st.nextId(), a.id, name, isOwner = true)
            adminDto(a)
        }
        route("PUT", "api/v1/admin/users/{}/blocked") { c ->
            val a = otherAccount(c)
            a.blocked = c.json().bool("blocked") ?: throw HttpError(400, "blocked")
            if (a.blocked) {
                st.tokens.values.removeIf { it.accountId == a.id }
                st.activeStreams().filter { it.accountId == a.id }.forEach { it.kicked = true }
            }
            AdminOkResponse(true)
        }
        route("DELETE", "api/v1/admin/users/{}") { c ->
            val a = otherAccount(c)
            st.profilesOf(a.id).forEach { st.progress.remove(it.id); st.watchlist.remove(it.id) }
            st.profiles.removeIf { it.accountId == a.id }
            st.tokens.values.removeIf { it.accountId == a.id }
            st.accounts.remove(a)
            AdminOkResponse(true)
        }
        route("PATCH", "api/v1/admin/users/{}/device-limit") { c ->
            val a = adminTarget(c)
            val limit = c.json().num("deviceLimit")?.toInt()
            if (limit != null && limit < 1) throw HttpError(400, "bad_limit")
            a.deviceLimit = limit
            AdminOkResponse(true)
        }
        route("PATCH", "api/v1/admin/users/{}/expiration") { c ->
            val a = adminTarget(c)
            a.expiresAt = c.json().num("durationDays")?.let { now() + (it * 86_400_000).toLong() }
            AdminOkResponse(true)
        }
        route("GET", "api/v1/admin/now-playing") { c -> c.admin(); st.activeStreams().map(::nowPlaying) }
        route("POST", "api/v1/admin/now-playing/{}/kick") { c ->
            c.admin()
            val s = st.activeStreams().firstOrNull { it.id == c.params[0] } ?: notFound()
            s.kicked = true
            AdminOkResponse(true)
        }
    }

    // ─── auth helpers ───
    private fun expired(a: Account) = a.expiresAt?.let { it < now() } == true

    private fun login(c: Call): LoginResponse {
        val b = c.json()
        val a = st.accountByName(b.str("username")?.trim().orEmpty())?.takeIf { it.password == b.str("password") }
            ?: throw HttpError(401, "invalid_credentials")
        if (a.blocked) throw HttpError(403, "account_blocked")
        if (expired(a)) throw HttpError(403, "account_expired")
        val t = newToken("tok")
        st.tokens[t] = TokenSession(t, a.id, null)
        return LoginResponse(t, userOf(a, null))
    }

    private fun userOf(a: Account, p: AccountProfile?) =
        User(a.id, a.username, a.isAdmin, p?.isKids ?: false, p?.name, p?.avatar)

    private fun user(c: Call) = userOf(c.account, c.session?.profileId?.let { c.profile })

    private fun ownProfile(c: Call) = st.profile(c.long(0))?.takeIf { it.accountId == c.account.id } ?: notFound()

    private fun adminTarget(c: Call): Account { c.admin(); return st.account(c.long(0)) ?: notFound() }

    /** An account other than the caller's own: acting on one's own answers 400. */
    private fun otherAccount(c: Call) = adminTarget(c).also { if (it.id == c.account.id) throw HttpError(400, "own_account") }

    private fun adminDto(a: Account) = AdminUserDto(a.id, a.username, a.isAdmin, a.blocked, a.expiresAt?.let(::iso), a.deviceLimit)

    private fun mediaToken(c: Call) = newToken("media").also { st.mediaTokens[it] = c.account.id }

    private fun nameDevice(id: String?, name: String?, c: Call) {
        val d = st.devices.getOrPut(id ?: return) { SeenDevice(id, c.account.id, "Dispositivo ${id.take(6)}", c.client, now()) }
        if (!name.isNullOrBlank()) d.name = name
        d.accountId = c.account.id
    }

    // ─── catalogue helpers ───
    private fun titles() = st.items.filter { it.kind != "episode" }
    private fun item(c: Call) = st.item(c.long(0)) ?: notFound()
    private fun showOf(i: CatalogItem) = i.seriesId?.let { st.item(it) } ?: i

    /** The item as MediaItem JSON; an episode carries its series' name, poster and ids. */
    fun media(i: CatalogItem, profileId: Long?): MediaItem {
        val show = if (i.kind == "movie") null else showOf(i)
        val def = i.audio.firstOrNull { it.isDefault } ?: i.audio.firstOrNull()
        return MediaItem(
            id = i.id, type = when (i.kind) { "series" -> "Series"; "episode" -> "Episode"; else -> "Movie" },
            title = i.title, seriesName = show?.title, posterPath = i.poster ?: show?.poster, seriesPosterPath = show?.poster,
            backdropPath = i.backdrop ?: show?.backdrop, stillPath = if (i.kind == "episode") i.backdrop else null,
            mediaType = if (i.kind == "movie") "movie" else "tv", tmdbId = i.tmdbId, seriesTmdbId = show?.tmdbId,
            seasonNumber = i.season, episodeNumber = i.episode, voteAverage = i.vote ?: show?.vote,
            releaseDate = if (i.kind == "series") null else i.releaseDate, seriesFirstAirDate = show?.releaseDate,
            overview = i.overview, seriesOverview = show?.overview, trailerKey = i.trailerKey ?: show?.trailerKey,
            height = i.height, hdrFormat = i.hdr, audioChannels = i.audio.maxOfOrNull { it.channels }, audioCodec = def?.codec,
            genres = i.genres ?: show?.genres, seriesGenres = show?.genres, duration = i.duration.takeIf { it > 0 },
            position = profileId?.let { st.progressOf(it)[i.id]?.position }?.takeIf { it > 0 }, createdAt = i.createdAt,
            isAnime = (show ?: i).isAnime,
        )
    }

    private fun home(c: Call): List<HomeSection> {
        val pid = c.profile.id
        val all = titles()
        val out = mutableListOf<HomeSection>()
        fun add(id: String, title: String, list: List<CatalogItem>) {
            if (list.isNotEmpty()) out += HomeSection(id, title, list.map { media(it, pid) })
        }
        add("top10", "Top 10 hoy", all.sortedByDescending { it.vote ?: 0.0 }.take(10))
        add("recent", "Agregados recientemente", all.sortedByDescending { it.createdAt.orEmpty() }.take(20))
        add("movies", "Películas", all.filter { it.kind == "movie" })
        add("series", "Series", all.filter { it.kind == "series" })
        all.flatMap(::genresOf).distinct().sorted().forEach { g ->
            val list = all.filter { g in genresOf(it) }
            if (list.size >= 2) add("genre-" + norm(g).replace(Regex("[^a-z0-9]+"), "-"), g, list)
        }
        return out
    }

    private fun recommendations(c: Call): RecommendationsResponse {
        val base = showOf(item(c))
        val genres = genresOf(base).toSet()
        val list = titles().filter { it.id != base.id && (base.tmdbId == null || it.tmdbId != base.tmdbId) }
            .map { it to genresOf(it).filter(genres::contains) }.filter { it.second.isNotEmpty() }
            .sortedWith(compareByDescending<Pair<CatalogItem, List<String>>> { it.second.size }.thenByDescending { it.first.vote ?: 0.0 })
            .take(c.query["limit"]?.toIntOrNull() ?: 20)
        return RecommendationsResponse(list.map { (i, shared) ->
            RecommendationItem(media(i, c.profile.id).copy(recommendReason = "genre"), "genre", "Mismo género: ${shared.first()}")
        })
    }

    private fun episodes(c: Call): SeriesEpisodesResponse {
        val show = showOf(item(c)).takeIf { it.kind == "series" } ?: notFound()
        val prog = st.progressOf(c.profile.id)
        val seasons = st.episodesOf(show.id).groupBy { it.season ?: 1 }.toSortedMap().map { (n, eps) ->
            SeasonDto(n, "Temporada $n", show.poster, eps.map { e ->
                val pos = prog[e.id]?.position?.takeIf { it > 0 }
                EpisodeDto(e.id, e.episode ?: 0, e.title, e.overview, e.backdrop, e.duration, pos,
                    pos != null && e.duration > 0 && pos >= e.duration * 0.9, e.releaseDate)
            })
        }
        return SeriesEpisodesResponse(show.tmdbId, show.title, show.overview, seasons)
    }

    // ─── playback helpers ───
    private fun bitrateFor(h: Int?): Long? = h?.let { it.toLong() * it * 6 }

    private fun resolve(c: Call): PlaybackResponse {
        val i = item(c)
        if (!i.playable) throw HttpError(404, "no_media")
        val start = c.query["startTime"]?.toDoubleOrNull()
        val target = c.query["targetHeight"]?.toIntOrNull()
        val asked = c.query["audioStreamIndex"]?.toIntOrNull()
        val defaultIdx = i.audio.indexOfFirst { it.isDefault }.coerceAtLeast(0)
        val audioIdx = asked?.takeIf { it in i.audio.indices } ?: defaultIdx
        val downscale = target != null && i.height != null && target < i.height!!
        val transcode = downscale || audioIdx != defaultIdx
        val method = if (transcode) "Transcode" else "DirectPlay"
        val sessionId = if (transcode) newToken("tx") else null
        val height = if (downscale) target else i.height
        val url = "/api/v1/streams/media/${i.id}.mkv?" + listOfNotNull(height?.let { "height=$it" }, "audio=$audioIdx",
            sessionId?.let { "session=$it" }).joinToString("&")
        st.resolves += PlaybackResolve(i.id, start, target, asked, method, url, sessionId)
        return PlaybackResponse(method, url, sessionId, 0.0, i.duration, i.height, audioIdx,
            i.audio.mapIndexed { n, a -> ResolvedAudioTrack(n + 1, a.codec, a.language, a.channels, if (a.isDefault) 1 else 0, 0, a.title) },
            i.subtitles.mapIndexed { n, s ->
                ResolvedSubtitleTrack(n + 1L, "embedded", i.audio.size + 1 + n, null, s.codec, s.language, 0, if (s.isForced) 1 else 0, s.title)
            },
            if (transcode) bitrateFor(height) else null, bitrateFor(i.height))
    }

    private fun stream(c: Call) = st.streams.firstOrNull { it.id == c.params[0] && it.accountId == c.account.id } ?: notFound()

    private fun nowPlaying(s: PlaybackStream): NowPlayingDto {
        val a = st.account(s.accountId); val i = st.item(s.itemId)
        val tx = s.transcodeSessionId?.let { id -> st.resolves.lastOrNull { it.sessionId == id } }
        val def = i?.audio?.firstOrNull { it.isDefault } ?: i?.audio?.firstOrNull()
        return NowPlayingDto(
            id = s.id, user = NowPlayingUser(s.accountId, a?.username.orEmpty(), s.profileId?.let { st.profile(it)?.name }),
            item = NowPlayingItem(s.itemId, i?.let { media(it, null).displayTitle }.orEmpty(), i?.duration),
            positionSeconds = s.positionSeconds.toDouble(), method = s.method, audioTrackIndex = tx?.audioStreamIndex,
            targetHeight = tx?.targetHeight, startedAt = iso(s.startedAt), lastHeartbeatAt = iso(s.lastHeartbeatAt),
            kicked = s.kicked, clientIp = "127.0.0.1", client = s.client, poster = i?.poster ?: i?.let { showOf(it).poster },
            source = NowPlayingSource("mkv", i?.videoCodec, def?.codec, i?.height),
            transcode = if (s.method == "DirectPlay") null else NowPlayingTranscode("h264", "aac", tx?.targetHeight ?: i?.height),
        )
    }

    // ─── live helpers ───
    private fun liveSession(c: Call) = st.liveSessions.firstOrNull { it.id == c.params[0] && it.accountId == c.account.id } ?: notFound()

    /** Now and the next two programmes: the channel's titles in turn, in slots from the epoch. */
    private fun epg(ch: Channel): EpgEntry? {
        if (ch.programs.isEmpty()) return null
        val slot = st.epgSlotMinutes * 60L
        val k = now() / 1000 / slot
        fun at(j: Long) = EpgProgram(ch.programs[((j + ch.id) % ch.programs.size).toInt()], null, j * slot, (j + 1) * slot)
        return EpgEntry(at(k), listOf(at(k + 1), at(k + 2)))
    }
}
