/*
 * Declares the app's REST calls as Retrofit suspend functions, grouped by area: auth, browsing,
 * likes and watchlist, playback, live TV, profiles and app update, and admin. Retrofit builds the
 * implementation at runtime, so each call suspends until the response arrives and then returns the
 * parsed body. It throws instead if the status is not 2xx or the network fails. Item, profile and
 * user ids are typed Long, while session, stream, device and live playback ids are Strings, so the
 * two kinds cannot be swapped by mistake.
 */
package com.galvevan.mobile.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path is relative with no leading slash, so Retrofit resolves it against the base URL of
 * the instance; Retrofit's builder rejects a base URL that does not end in a slash.
 */
interface GalvevanApi {
    // ─── auth ────────────────────────────────────────────────────────────────
    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * No credential parameter is declared, so anything the server needs to identify the caller
     * must be attached by the HTTP client the Retrofit instance uses.
     */
    @GET("api/v1/auth/me")
    suspend fun me(): MeResponse

    // ─── browse / search ─────────────────────────────────────────────────────
    // The v1 home feed returns a bare array of sections: [{id,title,items:[...]}].
    @GET("api/v1/items/home")
    suspend fun home(): List<HomeSection>

    // Hero backdrops: a bare array of full `MediaItem` records.
    @GET("api/v1/items/hero-feed")
    suspend fun heroFeed(): List<MediaItem>

    /**
     * Per-item counterpart of heroFeed: returns one HeroMedia record for a single id rather than a
     * list.
     */
    @GET("api/v1/items/{id}/hero-media")
    suspend fun heroMedia(@Path("id") id: Long): HeroMedia

    @GET("api/v1/items/{id}")
    suspend fun item(@Path("id") id: Long): MediaItem

    @GET("api/v1/items/{id}/playback-info")
    suspend fun playbackInfo(@Path("id") id: Long): PlaybackInfo

    /**
     * Bare array parsed into MediaItem records; an empty array gives an empty list rather than
     * null.
     */
    @GET("api/v1/items/continue-watching")
    suspend fun continueWatching(): List<MediaItem>

    @GET("api/v1/watchlist")
    suspend fun watchlist(): List<MediaItem>

    // Sections for one media type; a bare array shaped like the home feed.
    @GET("api/v1/items/sections")
    suspend fun sections(@Query("mediaType") mediaType: String): List<HomeSection>

    /**
     * Shares the api/v1/items path with itemsByType; the two differ only in which query parameters
     * they send.
     */
    @GET("api/v1/items")
    suspend fun search(@Query("search") query: String): List<MediaItem>

    // Browse a whole library by type. Bare array.
    @GET("api/v1/items")
    suspend fun itemsByType(
        @Query("mediaType") mediaType: String,
        @Query("limit") limit: Int? = null,
    ): List<MediaItem>

    /**
     * limit follows the same rule: null omits it, while 10 appends limit=10.
     */
    @GET("api/v1/items/{id}/recommendations")
    suspend fun recommendations(
        @Path("id") id: Long,
        @Query("limit") limit: Int? = null,
    ): RecommendationsResponse

    // ─── like/dislike ────────────────────────────────────────────────────────
    @POST("api/v1/likes") suspend fun addLike(@Body body: ItemIdBody)

    /**
     * Removal puts the id in the path, whereas addLike sends the same id wrapped in an ItemIdBody.
     */
    @DELETE("api/v1/likes/{itemId}") suspend fun removeLike(@Path("itemId") itemId: Long)

    /**
     * Returns only the liked ids as numbers, not full MediaItem records.
     */
    @GET("api/v1/likes/ids") suspend fun likeIds(): List<Long>

    // ─── watchlist toggle ────────────────────────────────────────────────────
    @POST("api/v1/watchlist") suspend fun addToWatchlist(@Body body: ItemIdBody)

    /**
     * Same pairing as likes: ItemIdBody to add, path id to remove, on the path that watchlist()
     * reads with GET.
     */
    @DELETE("api/v1/watchlist/{itemId}") suspend fun removeFromWatchlist(@Path("itemId") itemId: Long)

    // ─── item detail + playback ──────────────────────────────────────────────
    @GET("api/v1/items/{id}/episodes")
    suspend fun seriesEpisodes(@Path("id") id: Long): SeriesEpisodesResponse

    @GET("api/v1/items/{id}/next-episode")
    suspend fun nextEpisode(@Path("id") id: Long): NextEpisodeResponse

    /**
     * Declared without a return type, so Retrofit discards the response body; a failing status
     * still throws.
     */
    @POST("api/v1/items/{id}/progress")
    suspend fun saveProgress(
        @Path("id") id: Long,
        @Body body: ProgressBody,
    )

    /**
     * Reads back from the same path that saveProgress posts to.
     */
    @GET("api/v1/items/{id}/progress")
    suspend fun progress(@Path("id") id: Long): ProgressResponse

    @GET("api/v1/devices/active")
    suspend fun activeDevices(): List<ActiveDeviceInfo>

    /**
     * Each nullable query parameter left null is dropped, so startTime 42.5 with the other two
     * null sends only startTime=42.5.
     */
    @GET("api/v1/streams/items/{id}/playback")
    suspend fun resolvePlayback(
        @Path("id") id: Long,
        @Query("startTime") startTime: Double?,
        @Query("targetHeight") targetHeight: Int?,
        @Query("audioStreamIndex") audioStreamIndex: Int?,
    ): PlaybackResponse

    /**
     * The path segment is named id but the Kotlin parameter is sessionId; Retrofit URL-encodes the
     * String into the path, as it does for keepalive.
     */
    @DELETE("api/v1/streams/sessions/{id}")
    suspend fun endSession(
        @Path("id") sessionId: String,
    )

    // HLS session keep-alive.
    @POST("api/v1/streams/sessions/{id}/keepalive")
    suspend fun keepalive(
        @Path("id") sessionId: String,
    )

    @POST("api/v1/cast/start")
    suspend fun castStart(
        @Body body: CastStartRequest,
    ): CastStartResponse

    @POST("api/v1/cast/dispatch")
    suspend fun castDispatch(
        @Body body: CastDispatchRequest,
    ): CastDispatchResponse

    // ─── live TV ─────────────────────────────────────────────────────────────
    @GET("api/v1/livetv/channels")
    suspend fun liveChannels(
        @Query("tier") tier: String? = null,
        @Query("category") category: Long? = null,
        @Query("q") query: String? = null,
    ): LiveChannelsResponse

    /**
     * Every filter here and in liveChannels is optional and each null one is omitted, so calling
     * liveChannels() with no arguments sends no query string.
     */
    @GET("api/v1/livetv/categories")
    suspend fun liveCategories(
        @Query("tier") tier: String? = null,
    ): LiveCategoriesResponse

    // Batched EPG lookup — comma-separated channel ids → map of id → entry.
    @GET("api/v1/livetv/epg")
    suspend fun liveEpg(
        @Query("channel_ids") channelIds: String,
    ): Map<String, EpgEntry>

    @POST("api/v1/livetv/playback/start")
    suspend fun livePlaybackStart(
        @Body body: LivePlaybackStartRequest,
    ): LivePlaybackId

    /**
     * Sends an empty map as the body unless the caller passes one, and takes a String id, unlike
     * the Long item ids.
     */
    @POST("api/v1/livetv/playback/{id}/heartbeat")
    suspend fun livePlaybackHeartbeat(
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
    ): LivePlaybackBeatResult

    @DELETE("api/v1/livetv/playback/{id}")
    suspend fun livePlaybackStop(
        @Path("id") id: String,
    )

    @POST("api/v1/livetv/cast/start")
    suspend fun liveCastStart(
        @Body body: LiveCastStartRequest,
    ): LiveCastStartResponse

    // Returns a stream id used by the heartbeat and end calls below.
    @POST("api/v1/playback/streams")
    suspend fun startPlaybackStream(
        @Body body: PlaybackStreamStart,
    ): PlaybackStreamId

    /**
     * Unlike the live heartbeat, this one has no default body and requires a PlaybackStreamBeat.
     */
    @POST("api/v1/playback/streams/{id}/heartbeat")
    suspend fun playbackHeartbeat(
        @Path("id") id: String,
        @Body body: PlaybackStreamBeat,
    ): PlaybackHeartbeatResult

    @DELETE("api/v1/playback/streams/{id}")
    suspend fun endPlaybackStream(
        @Path("id") id: String,
    )

    // Ends the playback streams of a device.
    @DELETE("api/v1/playback/streams/by-device/{deviceId}")
    suspend fun endPlaybackStreamByDevice(
        @Path("deviceId") deviceId: String,
    )

    /**
     * Each marker is a nullable Double, so a missing intro or credits range arrives as null and
     * must be checked before use.
     */
    @GET("api/v1/items/{id}/markers")
    suspend fun markers(
        @Path("id") id: Long,
    ): IntroCreditsMarkers

    @POST("api/v1/items/{id}/shown")
    suspend fun markShown(
        @Path("id") id: Long,
        @Body body: ShownBody,
    )

    /**
     * POST with no body; the item id in the path is the only input.
     */
    @POST("api/v1/items/{id}/trailer/token")
    suspend fun trailerToken(@Path("id") id: Long): TrailerTokenResponse

    // ─── profiles ────────────────────────────────────────────────────────────
    // In-app update check.
    @GET("api/v1/app/latest")
    suspend fun appLatest(@Query("client") client: String = "mobile"): AppLatestResponse

    @GET("api/v1/profiles")
    suspend fun profiles(): ProfilesResponse

    /**
     * Returns nothing, so a caller needing the new profile must list profiles again.
     */
    @POST("api/v1/profiles")
    suspend fun createProfile(@Body body: CreateProfileBody)

    // Selecting a profile answers with a new login response.
    @POST("api/v1/profiles/{id}/select")
    suspend fun selectProfile(
        @Path("id") id: Long,
        @Body body: SelectProfileBody,
    ): LoginResponse

    @DELETE("api/v1/profiles/{id}")
    suspend fun deleteProfile(
        @Path("id") id: Long,
    )

    /**
     * Partial update via PATCH, while the PIN has its own PUT call on a /pin sub-path.
     */
    @PATCH("api/v1/profiles/{id}")
    suspend fun updateProfile(
        @Path("id") id: Long,
        @Body body: UpdateProfileBody,
    )

    @PUT("api/v1/profiles/{id}/pin")
    suspend fun setProfilePin(
        @Path("id") id: Long,
        @Body body: SetProfilePinBody,
    )

    // ─── admin ───────────────────────────────────────────────────────────────
    @GET("api/v1/admin/dashboard") suspend fun adminDashboard(): AdminDashboardResponse

    @GET("api/v1/admin/users") suspend fun adminUsers(): List<AdminUserDto>

    /**
     * Unlike the other admin writes, this returns the created user record rather than
     * AdminOkResponse.
     */
    @POST("api/v1/admin/users")
    suspend fun adminCreateUser(@Body body: CreateAdminUserBody): AdminUserDto

    @PUT("api/v1/admin/users/{id}/blocked")
    suspend fun adminSetBlocked(
        @Path("id") id: Long,
        @Body body: BlockedBody,
    ): AdminOkResponse

    @DELETE("api/v1/admin/users/{id}")
    suspend fun adminDeleteUser(
        @Path("id") id: Long,
    ): AdminOkResponse

    /**
     * Targets a stream by its String id, not by user id.
     */
    @POST("api/v1/admin/now-playing/{streamId}/kick")
    suspend fun adminKickStream(
        @Path("streamId") streamId: String,
    ): AdminOkResponse

    @PATCH("api/v1/admin/users/{id}/device-limit")
    suspend fun adminSetDeviceLimit(
        @Path("id") id: Long,
        @Body body: DeviceLimitBody,
    ): AdminOkResponse

    @PATCH("api/v1/admin/users/{id}/expiration")
    suspend fun adminSetExpiration(
        @Path("id") id: Long,
        @Body body: ExpirationBody,
    ): AdminOkResponse

    /**
     * Returns a bare array, like adminUsers, rather than a wrapper object.
     */
    @GET("api/v1/admin/now-playing") suspend fun adminNowPlaying(): List<NowPlayingDto>
}
