/*
 * Checks the rules the browse screens rest on by calling them directly: dedupByTmdbId and its
 * section and recommendation forms, the ExplorarFilter predicates, resumeInfoFor, and
 * SearchHistory. m builds a MediaItem with only the fields these rules read. The SearchHistory
 * test goes through the application context's storage.
 */
package com.galvevan.mobile.ui

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvevan.mobile.StubServerRule
import com.galvevan.mobile.data.EpisodeDto
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.RecommendationItem
import com.galvevan.mobile.data.SearchHistory
import com.galvevan.mobile.data.SeasonDto
import com.galvevan.mobile.data.dedupByTmdbId
import com.galvevan.mobile.data.dedupRecommendationsByTmdbId
import com.galvevan.mobile.data.dedupSectionItems
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the browse screens rest on: dedup, the Explore filters, resume, recent searches. */
@RunWith(AndroidJUnit4::class)
class BrowseRulesTest {
    @get:Rule val stub = StubServerRule()

    /**
     * A year such as "2010" becomes releaseDate "2010-01-01", and a null year stays null.
     */
    private fun m(id: Long, tmdb: Long? = null, height: Int? = null, channels: Int? = null, year: String? = null, genres: String? = null) =
        MediaItem(id = id, tmdbId = tmdb, height = height, audioChannels = channels, releaseDate = year?.let { "$it-01-01" }, genres = genres)

    @Test
    fun dedupKeepsTheBestVersionAtTheFirstPositionOfItsTmdbId() {
        // Height wins, then audio channels, then the higher id; items without tmdb stay.
        val list = listOf(m(1, 7, 720), m(2), m(3, 7, 1080), m(4, 8, 1080, 2), m(5, 8, 1080, 6), m(6, 9, 1080, 6), m(7, 9, 1080, 6))
        // Trace: tmdb 7 has ids 1 (720) and 3 (1080), so 3 wins and takes the place of id 1. Id 2
        // has no tmdb and stays. For tmdb 8 both are 1080, and 6 channels beat 2, so 5 is kept.
        // For tmdb 9 everything ties, so the higher id, 7, is kept.
        assertEquals(listOf(3L, 2L, 5L, 7L), list.dedupByTmdbId().map { it.id })
        // Sections are deduplicated one by one; one left empty is dropped.
        val sections = listOf(HomeSection("a", "A", list), HomeSection("b", "B", emptyList()))
        // Section "a" shrinks from seven items to four, and the empty "b" disappears.
        assertEquals(listOf("a" to 4), sections.dedupSectionItems().map { it.id to it.items.size })
        // A recommendation keeps its own reason but carries the best version of the title.
        val recs = listOf(RecommendationItem(m(1, 7, 720), "genre", "Mismo género"), RecommendationItem(m(3, 7, 2160), "cast", "Comparte cast"))
        // The first entry's reason survives, but its item becomes id 3, since 2160 beats 720 for
        // tmdb 7.
        assertEquals(listOf(3L to "Mismo género"), recs.dedupRecommendationsByTmdbId().map { it.item.id to it.reasonText })
    }

    @Test
    fun explorarFiltersFollowGenreAndYearRules() {
        val items = listOf(
            m(1, year = "2010", genres = "Animación"), m(2, year = "1995", genres = "Animación"), m(3, genres = "Animación"),
            m(4, year = "1980", genres = "Drama, Familia"), m(5, year = "2005", genres = "Drama"), m(6, year = "2006", genres = "Drama"),
        )
        fun pass(f: ExplorarFilter) = items.filter(f.test).map { it.id }
        // 1 and 4 pass. 2 shares 1's genre but is from 1995, and 3 has no year, so both fail.
        assertEquals(listOf(1L, 4L), pass(ExplorarFilter.Kids))
        // A missing year never counts as old.
        assertEquals(listOf(2L, 4L, 5L), pass(ExplorarFilter.Retro))
        // Only 2 is both Animación and old. 1 is Animación but from 2010.
        assertEquals(listOf(2L), pass(ExplorarFilter.ClasicoAnimado))
    }

    @Test
    fun resumeTargetsTheStartedEpisodeElseTheFirstUnwatched() {
        // Every episode lasts 1000 s, so a position of 250 is progress 0.25.
        fun ep(id: Long, n: Int, position: Double? = null, watched: Boolean = false) =
            EpisodeDto(id, n, "E$n", null, null, 1000.0, position, watched, null)
        // The first two episodes form season 1 and the rest form season 2.
        fun seasons(vararg eps: EpisodeDto) = listOf(SeasonDto(1, "T1", null, eps.take(2)), SeasonDto(2, "T2", null, eps.drop(2)))

        // Episode 3 (T2:E1) has a position, so it is resumed even though episode 2 before it is
        // unwatched.
        val started = resumeInfoFor(m(9), seasons(ep(1, 1, watched = true), ep(2, 2), ep(3, 1, position = 250.0), ep(4, 2)))
        assertEquals(ResumeInfo(3, 1, "Reanudar T2:E1", 0.25, true), started)
        // With no position anywhere, the target is the first unwatched episode, id 2 (T1:E2), with
        // progress 0 and false.
        val fresh = resumeInfoFor(m(9), seasons(ep(1, 1, watched = true), ep(2, 2), ep(3, 1), ep(4, 2)))
        assertEquals(ResumeInfo(2, 1, "Reproducir T1:E2", 0.0, false), fresh)
        // A movie with no seasons resumes itself at 600 / 1200 = 0.5.
        val movie = resumeInfoFor(MediaItem(id = 5, position = 600.0, duration = 1200.0), emptyList())
        assertEquals(ResumeInfo(5, 5, "Reanudar", 0.5, true), movie)
    }

    @Test
    fun recentSearchesAreTrimmedNewestFirstWithoutDuplicatesAndCapped() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        SearchHistory.add(ctx, "a")
        ('b'..'j').forEach { SearchHistory.add(ctx, "  q$it ") }
        SearchHistory.add(ctx, "QD")
        // Trace: eleven entries are added, trimmed of spaces. "QD" replaces "qd" and moves to the
        // front, so case is ignored for duplicates. The cap of eight then drops the oldest, "a"
        // and "qb".
        assertEquals(listOf("QD", "qj", "qi", "qh", "qg", "qf", "qe", "qc"), SearchHistory.recentFlow(ctx).first())
        SearchHistory.clear(ctx)
        // After clear, the flow's next value is an empty list.
        assertEquals(emptyList<String>(), SearchHistory.recentFlow(ctx).first())
    }
}
