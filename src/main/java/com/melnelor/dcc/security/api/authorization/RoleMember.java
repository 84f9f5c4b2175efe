/*
 * Links a role to a member by their guids; a user's guid can serve as the member guid.
 */
package com.melnelor.dcc.security.api.authorization;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class RoleMember {
	@Id
	@GeneratedValue
	Integer id;
	String roleGuid;
	String memberGuid;
}
