/*
 * Stand-in for RootShell (com.stericson.RootShell), which no registry here serves: a command
 * (one or more shell lines) for a Shell, with the output lines and exit code it ends with.
 */
package com.stericson.RootShell.execution;

import java.util.ArrayList;
import java.util.List;

public class Command {
    private final int id;
    private final String[] command;
    private final List<String> output = new ArrayList<>();
    private int exitCode = -1;
    private boolean finished = false;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public int getId() {
        return id;
    }

    /** The command's lines joined into one script. */
    public String getCommand() {
        return String.join("\n", command);
    }

    /** Called with each line the command prints (stdout and stderr). */
    public void commandOutput(int id, String line) {
        synchronized (this) {
            output.add(line);
        }
    }

    /** Called once the command has ended. */
    public void commandCompleted(int id, int exitCode) {
    }

    public synchronized List<String> getOutput() {
        return new ArrayList<>(output);
    }

    public synchronized int getExitCode() {
        return exitCode;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    void finish(int exitCode) {
        synchronized (this) {
            this.exitCode = exitCode;
            this.finished = true;
            notifyAll();
        }
        commandCompleted(id, exitCode);
    }
}
