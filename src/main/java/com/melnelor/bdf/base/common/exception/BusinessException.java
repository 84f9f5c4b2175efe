/*
 * Unchecked exception that carries only a message and is used to reject invalid business input.
 */
package com.melnelor.bdf.base.common.exception;

public class BusinessException extends RuntimeException {
	public BusinessException(String message) {
		super(message);
	}
}
