/*
 * Stand-in for RootShell (com.stericson.RootShell), which no registry here serves: runs the
 * commands added to it one after another, each as "<shell> -c <command>" through ProcessBuilder
 * ("su" for a root shell, "sh" otherwise), on one background thread. The root shell is the
 * device's: it records its commands (COMMANDS) and runs none of them on the host, ending each as
 * a command with no output.
 */
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Shell {
    /** The commands given to a root shell, in order. */
    public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<>());

    private final String shellBinary;
    private final ExecutorService runner;

    public Shell(String shellBinary) {
        this.shellBinary = shellBinary;
        this.runner = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Shell-" + shellBinary);
            t.setDaemon(true);
            return t;
        });
    }

    /** Queues the command; it runs after those added before it. */
    public Command add(final Command command) {
        runner.execute(() -> run(command));
        return command;
    }

    private void run(Command command) {
        if ("su".equals(shellBinary)) {
            COMMANDS.add(command.getCommand());
            command.finish(0);
            return;
        }
        int exitCode = -1;
        try {
            Process process = new ProcessBuilder(shellBinary, "-c", command.getCommand())
                    .redirectErrorStream(true)
                    .start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    command.commandOutput(command.getId(), line);
                }
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            command.commandOutput(command.getId(), String.valueOf(e));
        }
        command.finish(exitCode);
    }
}
