/*
 * Polls the Discord gate for the server held in _discordGate until it gets a final answer, the
 * state changes or ten minutes pass. Each round sleeps, rereads the state so an outside change
 * stops the loop, checks the deadline, then calls DiscordGate.result with the state value of
 * Waiting or Code. Pending keeps looping; every other outcome writes a final state, or null after
 * a join, and returns.
 */
package net.dramevan.mobile

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import net.dramevan.mobile.data.DiscordGate

/**
 * [LauncherViewModel.pollDiscord]'un yoklama döngüsü. Sonuç ekran durumuna yazılır;
 * en fazla 10 dakika beklenir.
 */
internal suspend fun LauncherViewModel.pollDiscordGate(firstWaitMs: Long) {
    // The deadline is fixed once here, so time spent in requests and delays counts toward the ten
    // minutes.
    val end = System.currentTimeMillis() + 10 * 60_000L
    var wait = firstWaitMs
    var failures = 0
    while (true) {
        delay(wait)
        // Reread every round, so setting _discordGate to null or to any state other than Waiting
        // or Code from elsewhere ends polling after the current delay.
        val cur = _discordGate.value ?: return
        val st = when (cur) {
            is DiscordGateState.Waiting -> cur.state
            is DiscordGateState.Code -> cur.state
            else -> return // durum değişti: yoklama biter
        }
        // The deadline is checked before the request, so no request is sent once it has passed; a
        // Code state becomes Expired, while Waiting becomes Failed with the timeout text.
        if (System.currentTimeMillis() > end) {
            _discordGate.value = if (cur is DiscordGateState.Code) {
                DiscordGateState.Expired(cur.server)
            } else {
                DiscordGateState.Failed(cur.server, L10n.s(getApplication(), R.string.discord_timed_out))
            }
            return
        }
        // The first delay uses firstWaitMs as given, and later delays grow by one second up to
        // five. For example, 0 gives 0, 2000, 3000, 4000, 5000, 5000, and 1500 gives 1500, 2500,
        // 3500, 4500, 5000.
        wait = if (wait == 0L) 2000L else (wait + 1000L).coerceAtMost(5000L)
        val result = try {
            DiscordGate.result(st)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Geçici hata: bekleyip yeniden dene; art arda dört hatada vazgeç.
            failures++
            if (failures >= 4) {
                _discordGate.value = DiscordGateState.Failed(
                    cur.server,
                    L10n.s(getApplication(), R.string.discord_no_connection),
                )
                return
            }
            continue
        }
        failures = 0
        when (result) {
            DiscordGate.Result.Pending -> Unit
            is DiscordGate.Result.Joined -> {
                // An empty Discord id is stored as "?", so a join is still saved when the id is
                // missing.
                repo.setDiscord(result.discordId.ifEmpty { "?" }, result.username)
                // Onaylanan sunucu favorilere eklenir.
                repo.setFavourite(cur.server, true)
                Toast.makeText(
                    getApplication(),
                    L10n.s(getApplication(), R.string.discord_joined_toast),
                    Toast.LENGTH_SHORT,
                ).show()
                _discordGate.value = null
                return
            }
            DiscordGate.Result.NotMember -> {
                _discordGate.value = DiscordGateState.NotMember(cur.server)
                return
            }
            DiscordGate.Result.Banned -> {
                _discordGate.value = DiscordGateState.Banned(cur.server)
                return
            }
            is DiscordGate.Result.Error -> {
                _discordGate.value = DiscordGateState.Failed(
                    cur.server,
                    L10n.s(getApplication(), R.string.discord_failed),
                )
                return
            }
        }
    }
}
