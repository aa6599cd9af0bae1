/*
 * Stand-in for ktsh (com.jaredrummler:ktsh), which the registry here does not serve: a shell
 * that runs each command as "<shell> -c <command>" through ProcessBuilder and answers its output
 * lines and exit code. A command that outlives its timeout is ended and answers exit code -1.
 * Shell.SU is the device's root shell: it records its commands (commands) and runs none of them
 * on the host, answering as a command with no output. Only the members the player calls.
 */
package com.jaredrummler.ktsh

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.TimeUnit

class Shell(private val path: String) {

    private val running: MutableSet<Process> = Collections.synchronizedSet(HashSet())

    class Timeout(val value: Long, val unit: TimeUnit)

    class Command {
        class Config private constructor(val timeout: Timeout?) {
            class Builder {
                var timeout: Timeout? = null

                fun create(): Config = Config(timeout)
            }
        }

        class Result(val output: List<String>, val exitCode: Int)
    }

    fun run(command: String, config: Command.Config): Command.Result {
        if (path == "su") {
            commands.add(command)
            return Command.Result(emptyList(), 0)
        }
        val process = ProcessBuilder(path, "-c", command).redirectErrorStream(true).start()
        running.add(process)
        try {
            process.outputStream.close()
            val lines = Collections.synchronizedList(ArrayList<String>())
            val reader = Thread({
                BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).useLines { seq ->
                    seq.forEach { lines.add(it) }
                }
            }, "ktsh-output")
            reader.start()
            val timeout = config.timeout
            if (timeout != null) {
                reader.join(timeout.unit.toMillis(timeout.value))
            } else {
                reader.join()
            }
            if (reader.isAlive) {
                process.destroy()
                reader.join(1000)
                return Command.Result(ArrayList(lines), -1)
            }
            return Command.Result(ArrayList(lines), process.waitFor())
        } finally {
            running.remove(process)
        }
    }

    /** Ends whatever this shell still runs. */
    fun shutdown() {
        synchronized(running) {
            running.forEach { it.destroy() }
            running.clear()
        }
    }

    companion object {
        @JvmField
        val SU = Shell("su")

        /** The commands given to the root shell, in order. */
        @JvmField
        val commands: MutableList<String> = Collections.synchronizedList(ArrayList())
    }
}
