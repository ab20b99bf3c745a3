/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.tormeria.common.execption;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
