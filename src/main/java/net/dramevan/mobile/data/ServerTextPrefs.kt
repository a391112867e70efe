/*
 * Keeps per-server text codepage choices and learnt codepages in a private SharedPreferences file
 * and mirrors them into ServerTextMemory, which ServerDirectory reads. load fills ServerTextMemory
 * and the choices flow from the file once, and setChoice and setLearnt call load first so stored
 * values cannot later overwrite newer ones. Choices are also published as a StateFlow; learnt
 * codepages live only in ServerTextMemory and the file. takeFromGame routes properties from the
 * game through the same setters.
 */
package net.dramevan.mobile.data

import android.content.Context
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.game.RemoteFeatures
import net.dramevan.mobile.query.ServerTextMemory
import net.dramevan.mobile.query.TextCodepage

// Выбор кодировки текста серверов и опознанные кодировки — постоянное хранилище в SharedPreferences.
// Выключатель перекодировки — RemoteFeatures.
object ServerTextPrefs {
    /**
     * Stored keys are a prefix plus the server key, for example "choice.1.2.3.4:7777" and
     * "learnt.1.2.3.4:7777".
     */
    private const val FILE = "urp_server_text"
    private const val CHOICE = "choice."
    private const val LEARNT = "learnt."

    // Выбор пользователя по ключу сервера; AUTO в карте не хранится.
    private val _choices = MutableStateFlow<Map<String, TextCodepage>>(emptyMap())
    val choices: StateFlow<Map<String, TextCodepage>> = _choices.asStateFlow()

    /**
     * Volatile so that the unlocked first check in load sees a flag set by another thread. The
     * check is then repeated under the lock.
     */
    @Volatile private var loaded = false

    // Идемпотентно: файл читается один раз, выключатель обновляется при каждом вызове.
    fun load(context: Context) {
        // Runs before the loaded check, so every call rereads the remote switch even after the
        // file has been read.
        refreshSwitch(context)
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            val map = HashMap<String, TextCodepage>()
            for ((key, value) in prefs.all) {
                val codepage = TextCodepage.fromId(value as? String)
                when {
                    key.startsWith(CHOICE) -> {
                        ServerTextMemory.setChoice(key.removePrefix(CHOICE), codepage)
                        // AUTO still reaches ServerTextMemory but is kept out of the map, which
                        // matches the AUTO default in choice.
                        if (codepage != TextCodepage.AUTO) map[key.removePrefix(CHOICE)] = codepage
                    }
                    key.startsWith(LEARNT) -> ServerTextMemory.setLearnt(key.removePrefix(LEARNT), codepage)
                }
            }
            // Published once after the loop, so observers never see a half-filled map.
            _choices.value = map
            loaded = true
        }
    }

    // Перекодировка включена, если функция "textcodepage" не отключена удалённо.
    fun refreshSwitch(context: Context) {
        ServerTextMemory.enabled =
            !RemoteFeatures.load(context.applicationInfo.dataDir).contains("textcodepage")
    }

    fun choice(key: String): TextCodepage = _choices.value[key] ?: TextCodepage.AUTO

    fun setChoice(context: Context, key: String, cp: TextCodepage) {
        load(context)
        ServerTextMemory.setChoice(key, cp)
        // AUTO removes the entry from both the flow and the file, so neither ever holds AUTO.
        _choices.value = if (cp == TextCodepage.AUTO) _choices.value - key
                         else _choices.value + (key to cp)
        // apply() writes the file in the background. The memory and the flow are already updated
        // by the time it runs.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .apply { if (cp == TextCodepage.AUTO) remove(CHOICE + key) else putString(CHOICE + key, cp.id) }
            .apply()
    }

    fun setLearnt(context: Context, key: String, cp: TextCodepage) {
        load(context)
        ServerTextMemory.setLearnt(key, cp)
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(LEARNT + key, cp.id).apply()
    }

    // Принимаем изменения выбора и опознанных кодировок, сделанные в игре.
    fun takeFromGame(context: Context, changes: Properties) {
        // Names look like "text.choice.<server key>" or "text.learnt.<server key>". Any other name
        // is ignored.
        for (name in changes.stringPropertyNames()) {
            val cp = TextCodepage.fromId(changes.getProperty(name))
            when {
                name.startsWith("text.choice.") ->
                    setChoice(context, name.removePrefix("text.choice."), cp)
                // An AUTO choice clears that server's stored choice, but an AUTO learnt value is
                // dropped and never stored.
                name.startsWith("text.learnt.") && cp != TextCodepage.AUTO ->
                    setLearnt(context, name.removePrefix("text.learnt."), cp)
            }
        }
    }
}
