/*
 * Builds a Pageable from a zero-based page index and a page size, via PageRequest.
 */
package com.melnelor.dasc.util;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public class PageUtil {
	public static Pageable getPageable(Integer index, Integer size) {
		return PageRequest.of(index, size);
	}
}
