/*
 * Membership row that links one org to one user by id. AccountSvc checks for an existing pair
 * before it inserts one.
 */
package com.melnelor.dcc.security.api.account;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
public class OrgUser {
	@Id
	@GeneratedValue
	Integer id;
	Integer orgId;
	Integer userId;
}
