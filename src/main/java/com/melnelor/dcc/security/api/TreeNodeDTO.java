/*
 * Node of an org tree with string ids. pId holds the parent id, isParent is set when the org has
 * children, and children is filled only in nested mode.
 */
package com.melnelor.dcc.security.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TreeNodeDTO {
	String id;
	String pId;
	String name;
	boolean isParent;
	List<TreeNodeDTO> children;
}
