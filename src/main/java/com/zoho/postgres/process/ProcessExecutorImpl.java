/*
 * Runs a command list as an operating-system process, either directly or through a generated .sh
 * or .bat temp script, applying the builder's environment and working directory. Builder.build()
 * reflectively calls the constructor taking a Builder. execute() stores the started process, which
 * dump() and close() then use, so execute() must come before dump(). Passwords listed in
 * valuesToMask are replaced with asterisks in logged commands. close() destroys the process and
 * deletes any temp script.
 */
package com.zoho.postgres.process;

import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.migrate.MigrationUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessExecutorImpl implements ProcessExecutor
{
    private static final Logger LOGGER = Logger.getLogger(ProcessExecutorImpl.class.getName());
    private final List<String> commandList;
    private final Properties environmentProps;
    private final boolean writeToFile;
    private final String executeLocation;

    private final List<String> valuesToMask;
    private final String tempFileLocation;
    private final Logger errorStreamLogger;
    private final Logger inputStreamLogger;
    private final Logger processLogger;
    /**
     * Set only when writeToFile is on; execute() and close() both build the script path from it.
     */
    private String tempFileName;
    private Process process;

    public ProcessExecutorImpl(Builder builder)
    {
        this.commandList = builder.getCommandList();
        this.environmentProps = builder.getEnvironmentProps();
        this.writeToFile = builder.isWriteToFile();
        this.executeLocation = builder.getExecuteLocation();
        this.valuesToMask = builder.getValuesToMask();
        // Falls back to the execute location when no temp location was given, for example when the
        // server.home system property is unset.
        if (builder.getTempFileLocation() != null) {
            this.tempFileLocation = builder.getTempFileLocation();
        } else {
            this.tempFileLocation = builder.getExecuteLocation();
        }
        if (this.writeToFile) {
            // A random UUID keeps concurrent executors in the same directory from sharing a script
            // file.
            this.tempFileName = "temp_" + UUID.randomUUID() + (OSCheckUtil.isWindows() ? ".bat" : ".sh");
        }
        // Each of the three loggers defaults to this class's logger when the builder leaves it
        // unset.
        this.errorStreamLogger = builder.getErrorStreamLogger() != null ? builder.getErrorStreamLogger() : LOGGER;
        this.inputStreamLogger = builder.getInputStreamLogger() != null ? builder.getInputStreamLogger() : LOGGER;
        this.processLogger = builder.getProcessLogger() != null ? builder.getProcessLogger() : LOGGER;
    }

    @Override
    public Process execute() throws IOException
    {
        // Direct mode passes the command list to ProcessBuilder as separate arguments, with no
        // shell involved.
        if (!writeToFile) {
            processLogger.log(Level.INFO, "Command to be executed :: {0}", getMaskedCommand());
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            if (executeLocation != null) {
                processBuilder.directory(new File(executeLocation));
            }
            ProcessExecutor.setEnvProps(processBuilder, environmentProps);
            process = processBuilder.start();
        } else {
            File tempFile = Paths.get(tempFileLocation, tempFileName).toFile();
            // A leftover file at this path is deleted, so the script starts empty.
            if (tempFile.exists()) {
                FileUtils.deleteFile(tempFile);
            }
            processLogger.log(Level.INFO, "Writing commands {0} to temp file :: {1}", new Object[]{getMaskedCommand(), tempFile.getAbsolutePath()});
            try (RandomAccessFile f = new RandomAccessFile(tempFile.getAbsolutePath(), "rw")) {
                if (OSCheckUtil.isWindows()) {
                    f.write("@echo off".getBytes());
                }
                // On Windows the file already holds "@echo off" (length 9), so a line separator is
                // appended before the commands; elsewhere the length is 0 and no separator is
                // written.
                if (tempFile.length() != 0) {
                    f.seek(tempFile.length());
                    f.write(System.getProperty("line.separator").getBytes());
                }
                // Joins all arguments into one shell line separated by spaces, with a trailing
                // space, so arguments are not quoted individually.
                for (String cmd : commandList) {
                    f.write(cmd.getBytes());
                    f.write(" ".getBytes());
                }
            }
            processLogger.info("Executing all commands in temp file");
            List<String> extCmdList = new ArrayList<>();
            // Unix scripts run through sh and Windows scripts through cmd /c, with the script path
            // quoted to allow spaces.
            if (!OSCheckUtil.isWindows()) {
                extCmdList.add("sh");
            } else {
                extCmdList.add("cmd");
                extCmdList.add("/c");
            }
            extCmdList.add(MigrationUtil.encloseQuotes(tempFile.getAbsolutePath()));
            processLogger.log(Level.INFO, "Command to be executed :: {0}", extCmdList);
            ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
            // Error output is merged into standard output, so in script mode the error-stream
            // writer in dump() receives nothing.
            processBuilder.redirectErrorStream(true);
            if (executeLocation != null) {
                processBuilder.directory(new File(executeLocation));
            }
            ProcessExecutor.setEnvProps(processBuilder, environmentProps);
            this.process = processBuilder.start();
        }
        return process;
    }

    /**
     * Returns a copy of the command list with every masked value replaced by asterisks, leaving
     * commandList itself unchanged; a null or empty list is returned as is.
     */
    private List<String> getMaskedCommand()
    {
        if (commandList != null && !commandList.isEmpty()) {
            List<String> valueListClone = new ArrayList<>(commandList);
            if (valuesToMask != null && !valuesToMask.isEmpty()) {
                for (String value : valuesToMask) {
                    valueListClone.forEach(listValue ->
                    {
                        if (listValue.contains(value)) {
                            // Replacing through set() keeps the list size fixed, which is what
                            // allows this change during forEach. For example, with valuesToMask
                            // ["pw1"], "-p=pw1" becomes "-p=********".
                            valueListClone.set(valueListClone.indexOf(listValue), listValue.replace(value, "********"));
                        }
                    });
                }
            }
            return valueListClone;
        }
        return commandList;
    }

    @Override
    public void dump(List<String> errorMessages, List<String> ignoreMessages, AtomicBoolean notify)
    {
        // Two writer threads drain standard output and standard error at the same time, each
        // logging to its own logger and sharing the error, ignore and notify arguments.
        ProcessWriter pw = new ProcessWriter(process.getInputStream(), inputStreamLogger, errorMessages, ignoreMessages, notify);
        ProcessWriter pw1 = new ProcessWriter(process.getErrorStream(), errorStreamLogger, errorMessages, ignoreMessages, notify);
        pw.start();
        pw1.start();
    }

    @Override
    public void close()
    {
        // A null process means execute() never ran, so there is nothing to destroy.
        if (process != null) {
            process.destroy();
        }
        // The script is removed only after the process is destroyed, and only in file mode, where
        // tempFileName is set.
        if (writeToFile) {
            File extFile = Paths.get(tempFileLocation, this.tempFileName).toFile();
            if (extFile.exists()) {
                processLogger.log(Level.INFO, "Cleaning up temp file {0}", extFile.getAbsolutePath());
                FileUtils.deleteFile(extFile);
            }
        }
    }
}
