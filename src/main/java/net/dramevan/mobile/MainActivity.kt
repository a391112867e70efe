package net.dramevan.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import net.dramevan.mobile.mods.ModInbox
import net.dramevan.mobile.servers.ServerLinks

/** The launcher's start: the Compose shell, with the view model driven on each resume. */
class MainActivity : ComponentActivity() {
    private val vm: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) offer(intent)
        setContent(content = ComposableSingletonsMainActivityKt.lambda_2)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        offer(intent)
    }

    override fun onResume() {
        super.onResume()
        vm.onResume()
    }

    // Server links and mods shared from other apps.
    private fun offer(intent: Intent?) {
        ServerLinks.offer(intent)
        ModInbox.offer(intent)
    }
}
