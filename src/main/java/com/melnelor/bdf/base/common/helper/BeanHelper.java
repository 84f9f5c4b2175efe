/*
 * Copies bean properties into fresh instances of a target type, for one object, each element of a
 * collection or each element of a page, so entities can become DTOs.
 */
package com.melnelor.bdf.base.common.helper;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;

public class BeanHelper {
	/**
	 * A null source gives null. Otherwise the target type needs a usable constructor, and
	 * same-named properties are copied shallowly.
	 */
	public static <T> T copyProperties(Object source, Class<T> type) {
		if (source == null) {
			return null;
		}
		T target = BeanUtils.instantiateClass(type);
		BeanUtils.copyProperties(source, target);
		return target;
	}

	/**
	 * Null elements map to null. The result is an unmodifiable list in source order.
	 */
	public static <T> List<T> copyProperties(Collection<?> sources, Class<T> type) {
		return sources.stream().map(source -> copyProperties(source, type)).toList();
	}

	public static <T> Page<T> convertPage(Page<?> page, Class<T> type) {
		return page.map(source -> copyProperties(source, type));
	}
}
