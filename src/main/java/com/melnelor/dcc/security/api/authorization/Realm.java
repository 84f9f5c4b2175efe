/*
 * Realm entity; orgs and users refer to it by its guid.
 */
package com.melnelor.dcc.security.api.authorization;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class Realm {
	@Id
	@GeneratedValue
	Integer id;
	String guid;
	String name;
}
