/*
 * Registers, reads and removes a per-user Windows Run-key value that starts the app at logon, by
 * running short PowerShell scripts in a child process. resolveLaunchCommand builds a quoted
 * command line from the running native executable, else a CalviVo*.exe in the working directory,
 * else a java invocation of the app's jar. setLaunchOnWindowsStartup writes or deletes the value,
 * then reads it back through getRegisteredLaunchCommand to confirm the change. Every script runs
 * through runPowerShell.
 */
package com.calvivo.ui.desktop

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Manages Windows startup integration for CalviVo desktop runtime.
 * Uses the HKCU Run key via PowerShell.
 */
object WindowsStartupManager {
    private const val VALUE_NAME = "CalviVo"
    private const val PS_RUN_KEY = "HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    fun resolveLaunchCommand(): String? {
        val processCommand = runCatching {
            ProcessHandle.current().info().command().orElse(null)
        }.getOrNull()

        if (!processCommand.isNullOrBlank()) {
            val processFile = File(processCommand)
            val processName = processFile.name.lowercase()
            val isLauncher = processName == "java.exe" || processName == "javaw.exe"
            // A java.exe or javaw.exe path would start a bare JVM without the app's jar, so those
            // cases fall through to the jar-based command below.
            if (processFile.exists() && processName.endsWith(".exe") && !isLauncher) {
                return "\"${processFile.absolutePath}\""
            }
        }

        val userDir = File(System.getProperty("user.dir") ?: ".")

        val localExe = userDir.listFiles()
            ?.firstOrNull { it.isFile && it.name.startsWith("CalviVo", true) && it.name.endsWith(".exe", true) }
        if (localExe != null) {
            return "\"${localExe.absolutePath}\""
        }

        val selfJar = runCatching {
            // The class's code source counts only when it is a .jar file; when running from a
            // class directory, a CalviVo*.jar in the working directory is used instead.
            WindowsStartupManager::class.java.protectionDomain?.codeSource?.location?.toURI()?.let(::File)
                ?.takeIf { it.isFile && it.name.endsWith(".jar", true) }
        }.getOrNull()

        val launcherJar = selfJar
            ?: userDir.listFiles()?.firstOrNull {
                it.isFile && it.name.startsWith("CalviVo", true) && it.name.endsWith(".jar", true)
            }
            ?: return null

        val javaHome = System.getProperty("java.home") ?: return null
        // javaw.exe is preferred because it runs without opening a console window; java.exe is the
        // fallback.
        val javawExe = File(javaHome, "bin\\javaw.exe").takeIf { it.exists() }
            ?: File(javaHome, "bin\\java.exe").takeIf { it.exists() }
            ?: return null

        return "\"${javawExe.absolutePath}\" --enable-native-access=ALL-UNNAMED -Xmx2048m -Dfile.encoding=UTF-8 -jar \"${launcherJar.absolutePath}\""
    }

    fun setLaunchOnWindowsStartup(enabled: Boolean): Boolean = runCatching {
        if (enabled) {
            val command = resolveLaunchCommand() ?: return false
            // The command reaches PowerShell through an environment variable rather than being
            // spliced into the script, so quotes in the path cannot break the single-quoted script
            // text.
            // The key is created only when missing: New-Item -Force on an existing registry key
            // makes it again, empty, and the other programs' startup entries would be lost.
            val script = "if (-not (Test-Path '$PS_RUN_KEY')) { New-Item -Path '$PS_RUN_KEY' -Force | Out-Null }; " +
                "Set-ItemProperty -Path '$PS_RUN_KEY' -Name '$VALUE_NAME' -Value \$env:CALVIVO_RUN_CMD -Type String"
            val result = runPowerShell(script, mapOf("CALVIVO_RUN_CMD" to command))
            // Success needs exit code 0 and an exact read-back match; any exception becomes false
            // through getOrDefault.
            result.exitCode == 0 && getRegisteredLaunchCommand() == command
        } else {
            val script = "Remove-ItemProperty -Path '$PS_RUN_KEY' -Name '$VALUE_NAME' -ErrorAction SilentlyContinue"
            val result = runPowerShell(script)
            result.exitCode == 0 && !isRegisteredInWindowsStartup()
        }
    }.getOrDefault(false)

    fun getRegisteredLaunchCommand(): String? = runCatching {
        // UTF-8 output matches the decoding in runPowerShell, and Write adds no trailing newline,
        // so the read-back compares exactly against the stored command.
        val script = "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; " +
            "\$v = (Get-ItemProperty -Path '$PS_RUN_KEY' -Name '$VALUE_NAME' -ErrorAction SilentlyContinue).'$VALUE_NAME'; " +
            "if (\$null -ne \$v) { [Console]::Out.Write(\$v.ToString()) }"
        val result = runPowerShell(script)
        if (result.exitCode != 0) return null
        result.stdout.takeIf { it.isNotBlank() }
    }.getOrNull()

    fun isRegisteredInWindowsStartup(): Boolean = !getRegisteredLaunchCommand().isNullOrBlank()

    private fun runPowerShell(script: String, envVars: Map<String, String> = emptyMap()): CommandResult {
        val process = ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-Command", script,
        )
            .redirectErrorStream(true)
            .apply { environment().putAll(envVars) }
            .start()

        // Standard error is merged into this stream; reading it on another thread while waiting
        // keeps the child from stalling on a full pipe, and the wait still times out.
        val output = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().toString(Charsets.UTF_8) }
        val completed = process.waitFor(8, TimeUnit.SECONDS)
        // A timeout yields exit code -1 and empty output, which every caller treats as failure.
        if (!completed) {
            process.destroyForcibly()
            return CommandResult(exitCode = -1, stdout = "")
        }

        return CommandResult(exitCode = process.exitValue(), stdout = output.get())
    }

    private data class CommandResult(
        val exitCode: Int,
        val stdout: String,
    )
}
