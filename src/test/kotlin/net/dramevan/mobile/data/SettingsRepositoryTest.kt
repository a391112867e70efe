package net.dramevan.mobile.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {

    @Test
    fun settingsRoundTripThroughTheStore() = runBlocking {
        val repo = SettingsRepository(RuntimeEnvironment.getApplication())
        val server = ServerAddress("play.example.net", 7777, "Old name")
        repo.setNickname("Ivan_Petrov")
        repo.setFavourite(server, true)
        // The same server under a newer name replaces the old favourite instead of adding one.
        repo.setFavourite(server.copy(name = "New name"), true)
        // The padding around the per-server nickname is expected to be trimmed on save, as the
        // read-back check asserts.
        repo.setServerNickname(server, "  Alt_Nick ")
        repo.setServer(server)

        // A second repository reads what the first one stored.
        val read = SettingsRepository(RuntimeEnvironment.getApplication()).settings.first()
        assertEquals("Ivan_Petrov", read.nickname)
        assertEquals(listOf(server.copy(name = "New name")), read.favourites)
        // A per-server nickname, when set, takes precedence over the global nickname.
        assertEquals("Alt_Nick", ServerBrowser.nicknameFor(server, read.nickname, read.serverNicknames))
        // Only the key is compared, since the stored entry may carry a different name than the one
        // passed.
        assertEquals(server.key, read.server?.key)

        // Removal matches by key too, whatever name is passed.
        repo.setFavourite(server.copy(name = ""), false)
        repo.setServer(null)
        // An empty per-server nickname clears it, so the global nickname applies again.
        repo.setServerNickname(server, "")
        val cleared = repo.settings.first()
        assertEquals(emptyList<ServerAddress>(), cleared.favourites)
        assertEquals(null, cleared.server)
        assertEquals("Ivan_Petrov", ServerBrowser.nicknameFor(server, cleared.nickname, cleared.serverNicknames))
    }
}
