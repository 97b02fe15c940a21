/*
 * Drives MainActivity under Robolectric through its on-screen labels and buttons, and checks three
 * things: the field contents, the toasts, and the commands logged to the file named by STUB_LOG.
 * Every test follows the same pattern: type into the fields, press a button, then wait for the
 * toast. Work that ends in a toast is posted back to the main looper, so toastAfterSu idles the
 * looper before reading it. A call to restart() rebuilds the activity, and any field that comes
 * back filled must have been read from saved preferences.
 */
package com.example.staticipconfigurator

import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val labels = listOf("IP", "Gateway", "Máscara", "DNS 1", "DNS 2")
    /**
     * The fourth and fifth values hold a space and a quote, so the log shows whether each still
     * reaches the command as one argument.
     */
    private val typed = arrayOf("192.0.2.10", "192.0.2.1", "255.255.255.0", "dns one", "it's")
    /**
     * Each expected log line is a program name followed by each argument in brackets, one line per
     * command.
     */
    private val stubLog = File(System.getenv("STUB_LOG"))
    private val sound = File("/system/media/audio/ringtones/DreamTheme.ogg")

    @Before
    fun clearStubLog() {
        // Deleting the log before each test means readLines sees only the commands this test
        // caused.
        stubLog.delete()
    }

    /**
     * zip pairs values with labels in order and stops at the shorter list, so passing two values
     * fills only IP and Gateway.
     */
    private fun type(vararg values: String) =
        labels.zip(values).forEach { (label, value) -> rule.onNodeWithText(label).performTextInput(value) }

    private fun press(button: String) = rule.onNodeWithText(button).performClick()

    private fun assertFields(vararg values: String) =
        labels.zip(values).forEach { (label, value) -> rule.onNodeWithText(label).assert(hasText(value)) }

    private fun toastAfterSu(): String? {
        // Idling the main looper on every poll lets posted callbacks run until some toast exists;
        // the wait ends with a timeout at the rule's default limit.
        rule.waitUntil { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Recreate destroys and rebuilds the activity, so fields only come back filled from what was
     * saved.
     */
    private fun restart() = rule.activityRule.scenario.recreate()

    private fun printed(action: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Auto-flush on the PrintStream makes every println reach the buffer before standard out
        // is restored.
        System.setOut(PrintStream(out, true))
        action()
        System.setOut(stdout)
        return out.toString()
    }

    @Test
    fun firstStartShowsFiveEmptyFields() {
        assertFields("", "", "", "", "")
    }

    @Test
    fun applySavesValuesAndRunsEachAsOneArgumentThroughSu() {
        type(*typed)
        press("Aplicar e Salvar")
        // No toast may appear during the click itself; it comes only after the su work finishes
        // and posts back.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("Configurações aplicadas e salvas", toastAfterSu())
        assertEquals(
            listOf(
                "sleep [3]",
                "ip [link] [set] [eth0]",
                "ip [addr] [flush] [dev] [eth0]",
                "ifconfig [eth0] [192.0.2.10] [netmask] [255.255.255.0]",
                "ip [route] [add] [default] [via] [192.0.2.1] [dev] [eth0]",
                "setprop [net.dns1] [dns one]",
                "setprop [net.dns2] [it's]",
                "ip [route] [replace] [default] [via] [192.0.2.1] [dev] [eth0] [table] [eth0] [proto] [static]"
            ),
            stubLog.readLines()
        )
        restart()
        assertFields(*typed)
    }

    @Test
    fun applyWithEmptyIpPrintsSuExitCode() {
        type("", "192.0.2.1", "255.255.255.0")
        // The toast wait runs inside printed so the exit-code line, printed when the command
        // finishes, is captured before standard out is restored.
        val out = printed { press("Aplicar e Salvar"); assertEquals("Erro ao aplicar as configurações", toastAfterSu()) }
        assertTrue(out, out.contains("Erro ao executar o comando com root. Código: 1"))
    }

    @Test
    fun clearEmptiesFieldsAndErasesSavedValues() {
        type(*typed)
        press("Aplicar e Salvar")
        toastAfterSu()
        press("Limpar e Apagar")
        assertFields("", "", "", "", "")
        assertEquals("Campos limpos com sucesso", ShadowToast.getTextOfLatestToast())
        restart()
        assertFields("", "", "", "", "")
    }

    @Test
    fun acmeFillsMaskAndDnsOnlyAndSavesNothing() {
        type("192.0.2.10", "192.0.2.1")
        press("Padrão Acme")
        assertFields("192.0.2.10", "192.0.2.1", "255.255.255.192", "10.1.4.100", "10.1.5.100")
        assertEquals("Padrão Acme preenchido", ShadowToast.getTextOfLatestToast())
        // After restart all fields are empty, which proves the button filled fields without
        // saving.
        restart()
        assertFields("", "", "", "", "")
    }

    @Test
    fun audioTestPlaysTheFileAndReleasesThePlayerAtItsEnd() {
        sound.parentFile.mkdirs()
        // A 16-byte placeholder at the played path makes the file-exists check pass, while the
        // shadow player never decodes its contents.
        sound.writeBytes(ByteArray(16))
        try {
            // MediaInfo(500, 0) gives every source a 500 ms duration and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
            var player: MediaPlayer? = null
            ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
            press("TESTE ÁUDIO P2")
            assertEquals("Tocando som de teste de P2", ShadowToast.getTextOfLatestToast())
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
            // Advancing one second passes the 500 ms end, so the completion handler runs and the
            // release moves the player to END.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        } finally {
            var made: File? = sound
            // Deletes the file, then each parent in turn, stopping at the first directory that
            // still holds something.
            while (made?.delete() == true) made = made.parentFile
        }
    }

    @Test
    fun audioTestWithoutTheFilePrintsItAndCreatesNoPlayer() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val out = printed { press("TESTE ÁUDIO P2") }
        assertTrue(out, out.contains("Arquivo não encontrado: $sound"))
        // The create listener never fired, so no MediaPlayer was built when the file is absent.
        assertNull(player)
    }
}
