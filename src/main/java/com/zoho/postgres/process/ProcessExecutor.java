package com.zoho.postgres.process;

import com.zoho.postgres.exception.ProcessInstantiationException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Wraps one external command. Being AutoCloseable, it can be used in try-with-resources so close()
 * runs after the command.
 */
public interface ProcessExecutor extends AutoCloseable
{
    /**
     * Starts the java process which executes the wrapped command.
     * <p>
     * when writeToFile is set, the commands are written to a temp file which is executed in a sub process,
     * with its error output combined into the output stream.
     *
     * @return java process on which command wrapped
     *
     * @throws IOException during failure of process start
     */
    Process execute() throws IOException;

    /**
     * Starts writers that read the input and error streams of the started process.
     *
     * @param errorMessages  Process Error Messages as identifier.
     * @param ignoreMessages Error messages need to be ignored
     * @param notify         Flag passed on to the stream writers
     */
    void dump(List<String> errorMessages, List<String> ignoreMessages, AtomicBoolean notify);

    /**
     * Sets Key-Value Pair to existing Process Builder Environment.
     *
     * @param processBuilder Existing Process Builder object.
     * @param envVariables   Environment Properties.
     */
    static void setEnvProps(ProcessBuilder processBuilder, Properties envVariables)
    {
        // A null property set leaves the inherited environment untouched. Existing keys are
        // overwritten, and every key must be a String or the cast fails.
        if (envVariables != null) {
            final Map<String, String> environment = processBuilder.environment();
            final Enumeration<Object> keys = envVariables.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                environment.put(key, envVariables.getProperty(key));
            }
        }
    }

    /**
     * Collects executor settings. build() loads the class named by executorClassName and passes
     * this builder to its Builder constructor.
     */
    class Builder
    {
        private final List<String> commandList;
        private Properties environmentProps;
        private boolean writeToFile;
        private String executeLocation;
        private List<String> valuesToMask;
        /**
         * Read once when the builder is created. It is null if server.home is unset, and only this
         * default can be null because the setter rejects null.
         */
        private String tempFileLocation = System.getProperty("server.home");
        private String executorClassName = ProcessExecutorImpl.class.getName();
        private Logger errorStreamLogger;
        private Logger inputStreamLogger;
        private Logger processLogger;

        /**
         * @param commandList Command as list.
         */
        public Builder(List<String> commandList)
        {
            // The list is stored by reference, not copied.
            this.commandList = commandList;
        }

        /**
         * Sets Environment Variable
         *
         * @param environmentProps Property Variables which needs to be set in environment
         *
         * @return current builder object
         */
        public Builder setEnvironmentProps(Properties environmentProps)
        {
            this.environmentProps = environmentProps;
            return this;
        }

        /**
         * Sets Flag which indicates that the command has to be executed through a file.
         *
         * writeToFile is disabled by default
         *
         * @return current builder object
         */
        public Builder writeToFile()
        {
            this.writeToFile = true;
            return this;
        }

        /**
         * sets Execution location for every process that spawns out of the current executor
         *
         * @param executeLocation Execution location where process has to be started.
         */
        public Builder setExecuteLocation(String executeLocation)
        {
            this.executeLocation = executeLocation;
            return this;
        }

        /**
         * Fetches values in command and masks the value.
         * <p>
         * Logs masked values during execution of command otherwise passwords are logged as it is in plain text format.
         *
         * @param valuesToMask List of values in String.
         *
         * @return current builder object
         */
        public Builder setValuesToMask(List<String> valuesToMask)
        {
            this.valuesToMask = valuesToMask;
            return this;
        }

        public Builder setExecutorClassName(String executorClassName)
        {
            if (executorClassName == null) {
                throw new IllegalArgumentException("Executor Class Name cannot be null");
            }
            this.executorClassName = executorClassName;
            return this;
        }

        public Builder setTempFileLocation(String tempFileLocation)
        {
            if (tempFileLocation == null) {
                throw new IllegalArgumentException("Temp file location cannot be null");
            }
            this.tempFileLocation = tempFileLocation;
            return this;
        }

        public Builder setErrorStreamLogger(Logger errorStreamLogger)
        {
            this.errorStreamLogger = errorStreamLogger;
            return this;
        }

        public Builder setInputStreamLogger(Logger inputStreamLogger)
        {
            this.inputStreamLogger = inputStreamLogger;
            return this;
        }

        public Builder setProcessLogger(Logger processLogger)
        {
            this.processLogger = processLogger;
            return this;
        }

        public List<String> getCommandList()
        {
            return commandList;
        }

        public Properties getEnvironmentProps()
        {
            return environmentProps;
        }

        public boolean isWriteToFile()
        {
            return writeToFile;
        }

        public String getExecuteLocation()
        {
            return executeLocation;
        }

        public List<String> getValuesToMask()
        {
            return valuesToMask;
        }

        public String getTempFileLocation()
        {
            return tempFileLocation;
        }

        public Logger getErrorStreamLogger()
        {
            return errorStreamLogger;
        }

        public Logger getInputStreamLogger()
        {
            return inputStreamLogger;
        }

        public Logger getProcessLogger()
        {
            return processLogger;
        }

        public ProcessExecutor build() throws ProcessInstantiationException
        {
            try {
                if (executorClassName == null) {
                    executorClassName = ProcessExecutorImpl.class.getName();
                }
                // Uses the thread context class loader. The class must declare a constructor
                // taking one Builder. Any reflective failure, including an exception from that
                // constructor, is wrapped in ProcessInstantiationException.
                Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(executorClassName);
                Constructor<?> constructor = clazz.getDeclaredConstructor(Builder.class);
                return (ProcessExecutor) constructor.newInstance(this);
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
                throw new ProcessInstantiationException(e.getMessage(), e);
            }
        }
    }
}
