package com.af.v4.system.common.core.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the framework's business exception: a RuntimeException with a message.
 */
public class LogicException extends RuntimeException {

    public LogicException(String message) {
        super(message);
    }

    /**
     * The stack trace as text.
     */
    public String getStack() {
        StringWriter writer = new StringWriter();
        this.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
