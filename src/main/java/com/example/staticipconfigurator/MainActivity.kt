/*
 * Shows a Compose form for static IPv4 settings of eth0 and applies them through a root shell.
 * onCreate loads the stored values once and passes both the NetworkPreferences store and those
 * values into NetworkConfigScreen, which copies them into local state for the text fields. The
 * apply button saves the fields, builds one shell command with each value passed through
 * shellQuote, and runs it with runAsRoot on a background thread. The result comes back to the UI
 * thread as a toast. Other buttons clear and save empty values, prefill the mask and DNS fields,
 * or play a sound file through playSystemSound.
 */
package com.example.staticipconfigurator

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.staticipconfigurator.ui.theme.StaticIPConfiguratorTheme
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preferences are read once, before composition, and never reloaded. Later edits live only
        // in Compose state until a button saves them.
        val prefs = NetworkPreferences(this)
        val saved = prefs.load()

        setContent {
            StaticIPConfiguratorTheme {
                NetworkConfigScreen(prefs, saved)
            }
        }
    }

    /**
     * Runs the command through su -c and blocks until the process exits, so it must not run on the
     * main thread. Returns true only for exit code 0. An IOException, for example when su cannot
     * be started, or an interrupt is printed and yields false.
     */
    private fun runAsRoot(command: String): Boolean {
        try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            val exit = process.waitFor()
            // A non-zero exit is printed and returned to the caller as a failure.
            if (exit != 0) println("Erro ao executar o comando com root. Código: $exit")
            return exit == 0
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return false
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * A missing file or any exception while opening, preparing or starting the player is only
     * printed and never rethrown, so the caller cannot tell whether playback started.
     */
    private fun playSystemSound(path: String) {
        try {
            val file = File(path)
            if (!file.exists()) {
                println("Arquivo não encontrado: $path")
                return
            }

            val fis = FileInputStream(file)
            val mp = MediaPlayer()
            // use closes the stream as soon as setDataSource returns.
            fis.use { mp.setDataSource(it.fd) }
            // prepare is synchronous and blocks the calling thread, here the UI thread, until the
            // player is ready.
            mp.prepare()
            mp.start()
            // The player is released only when playback completes, through this listener.
            mp.setOnCompletionListener {
                it.release()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Composable
    fun NetworkConfigScreen(prefs: NetworkPreferences, saved: NetworkPreferences.NetworkConfig) {
        val context = LocalContext.current
        // remember keeps these values across recompositions. The saved values only seed the first
        // composition.
        var ip by remember { mutableStateOf(saved.ip) }
        var gw by remember { mutableStateOf(saved.gw) }
        var mask by remember { mutableStateOf(saved.mask) }
        var dns1 by remember { mutableStateOf(saved.dns1) }
        var dns2 by remember { mutableStateOf(saved.dns2) }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .widthIn(max = 1000.dp)
        ) {
            // Linha 1
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = ip,
                    onValueChange = { ip = it },
                    label = { Text("IP") },
                    modifier = Modifier.weight(1f).padding(8.dp)
                )
                OutlinedTextField(
                    value = gw,
                    onValueChange = { gw = it },
                    label = { Text("Gateway") },
                    modifier = Modifier.weight(1f).padding(8.dp)
                )
            }

            // Linha 2
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = mask,
                    onValueChange = { mask = it },
                    label = { Text("Máscara") },
                    modifier = Modifier.weight(1f).padding(8.dp)
                )
                OutlinedTextField(
                    value = dns1,
                    onValueChange = { dns1 = it },
                    label = { Text("DNS 1") },
                    modifier = Modifier.weight(1f).padding(8.dp)
                )
            }

            // Linha 3
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = dns2,
                    onValueChange = { dns2 = it },
                    label = { Text("DNS 2") },
                    modifier = Modifier.weight(1f).padding(8.dp)
                )
            }

            // Botões de ação
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Saves first, then applies, so the stored values change even if the root command
                // fails. The steps are joined by &&, so the first failing step stops the rest, and
                // its non-zero exit reaches runAsRoot. trimIndent strips the shared indentation,
                // and each trailing backslash continues the shell line. Example: a gateway typed
                // as a'b becomes 'a'\''b', one literal argument.
                Button(
                    onClick = {
                        prefs.save(ip, gw, mask, dns1, dns2)
                        val command = """
                            sleep 3 && \
                            ip link set eth0 && \
                            ip addr flush dev eth0 && \
                            ifconfig eth0 ${shellQuote(ip)} netmask ${shellQuote(mask)} && \
                            ip route add default via ${shellQuote(gw)} dev eth0 && \
                            setprop net.dns1 ${shellQuote(dns1)} && \
                            setprop net.dns2 ${shellQuote(dns2)} && \
                            ip route replace default via ${shellQuote(gw)} dev eth0 table eth0 proto static
                        """.trimIndent()
                        Thread {
                            // runAsRoot blocks for as long as the command runs, including its
                            // leading sleep, which is why it is on its own thread. The toast is
                            // posted back with runOnUiThread.
                            val message = if (runAsRoot(command)) "Configurações aplicadas e salvas" else "Erro ao aplicar as configurações"
                            runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                        }.start()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                ) { Text("Aplicar e Salvar") }

                // Clears the state and stores empty strings right away, without running any
                // command or changing the live network configuration.
                Button(
                    onClick = {
                        ip = ""
                        gw = ""
                        mask = ""
                        dns1 = ""
                        dns2 = ""
                        prefs.save("", "", "", "", "")
                        Toast.makeText(context, "Campos limpos com sucesso", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF44336))
                ) { Text("Limpar e Apagar") }

                // Fills only the mask and both DNS fields and keeps IP and gateway. Nothing is
                // stored until the apply button saves it.
                Button(
                    onClick = {
                        // preenche só a máscara e os DNS padrão
                        mask = "255.255.255.192"
                        dns1 = "10.1.4.100"
                        dns2 = "10.1.5.100"
                        Toast.makeText(context, "Padrão Acme preenchido", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))
                ) { Text("Padrão Acme") }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The toast shows even when the file is missing, because playSystemSound only logs
            // that case.
            Button(
                onClick = {
                    playSystemSound("/system/media/audio/ringtones/DreamTheme.ogg")
                    Toast.makeText(context, "Tocando som de teste de P2", Toast.LENGTH_SHORT).show()
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3F51B5))
            ) { Text("TESTE ÁUDIO P2") }
        }
    }
}
