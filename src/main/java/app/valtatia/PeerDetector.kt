package app.valtatia

import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.Role
import com.altatix.valtatia.net.Connection
import java.nio.file.Path

/**
 * Chains ordered recognizers and returns the first peer identification.
 *
 * Detectors get the dialing connection plus the currently booted mobiles. The default chain owns
 * browsers -> Android-emulator -> simulator order.
 */
class PeerDetector(private val detectors: List<PeerIdentifier>) : PeerIdentifier {

    /**
     * The first non-null result wins, so list order settles overlaps; an empty list always yields
     * null.
     */
    override fun identify(
        connection: Connection,
        bootedMobiles: List<Deployable>,
    ): NetPeer? = detectors.firstNotNullOfOrNull { detector -> detector.identify(connection, bootedMobiles) }

    companion object {

        private val browserNames = listOf(
            "Google Chrome" to "Chrome",
            "Chromium" to "Chrome",
            "Brave Browser" to "Brave",
            "Microsoft Edge" to "Edge",
            "Arc" to "Arc",
            "firefox" to "Firefox",
            "Safari" to "Safari",
            "com.apple.WebKit" to "Safari",
        )

        /**
         * Process names are matched by case-insensitive prefix, and the first entry in the list
         * that matches wins.
         */
        private val browserDetector = PeerIdentifier { connection, _ ->
            val browser = browserNames.firstOrNull { (processName, _) ->
                connection.process.startsWith(processName, ignoreCase = true)
            } ?: return@PeerIdentifier null
            // The group id uses the short label, so Chrome and Chromium share "g:web:Chrome".
            NetPeer("g:web:${browser.second}", browser.second, Role.WEB)
        }

        /** Matches QEMU processes and maps them to the single booted non-iOS mobile, else a generic Android group. */
        private val androidDetector = PeerIdentifier { connection, bootedMobiles ->
            if (!connection.process.startsWith("qemu-system", ignoreCase = true)) return@PeerIdentifier null
            // singleOrNull gives null for zero or several matches, so two booted non-iOS mobiles
            // fall back to the generic group.
            val mobile = bootedMobiles.singleOrNull { it.platform != "ios" }
            if (mobile != null) {
                NetPeer("run:${mobile.id}", mobile.name, Role.MOBILE)
            } else {
                NetPeer("g:mobile:Android", "Android emulator", Role.MOBILE)
            }
        }

        /**
         * Identify a network peer as an iOS simulator by its process command path.
         *
         * Matches when the dialing process's command contains `/CoreSimulator/Devices/`. Then maps to a single booted non-Android
         * mobile, otherwise falls back to a generic group named after the app binary.
         */
        fun simulatorDetector(
            command: (Long) -> String = { pid -> ProcessHandle.of(pid).flatMap { handle -> handle.info().command() }.orElse("") },
        ): PeerIdentifier = PeerIdentifier { connection, bootedMobiles ->
            val commandPath = command(connection.pid)
            // When the process is gone, the default lookup returns "", which fails this check and
            // yields null.
            if (!commandPath.contains("/CoreSimulator/Devices/")) return@PeerIdentifier null
            // This fails the same way as the Android rule: any ambiguity gives the generic iOS
            // group.
            val mobile = bootedMobiles.singleOrNull { it.platform != "android" }
            if (mobile != null) {
                NetPeer("run:${mobile.id}", mobile.name, Role.MOBILE)
            } else {
                // Path.of can throw on odd paths and fileName is null for a root, so both fall
                // back to "iOS app".
                val appName = runCatching { Path.of(commandPath).fileName?.toString() }.getOrNull()
                NetPeer("g:mobile:iOS", appName?.takeIf { it.isNotBlank() } ?: "iOS app", Role.MOBILE)
            }
        }

        /**
         * Browsers come first, then qemu, then the simulator path check.
         */
        private val defaultDetector = PeerDetector(
            listOf(
                browserDetector,
                androidDetector,
                simulatorDetector(),
            ),
        )

        /** Shared default detector. */
        val default: PeerDetector get() = defaultDetector
    }
}
