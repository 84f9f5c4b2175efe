/*
 * Secret key stored per user and linked by the user's guid rather than id.
 */
package com.melnelor.dcc.security.api.account;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class UserSecretKey {
	@Id
	@GeneratedValue
	Integer id;
	String userGuid;
	String secretKey;
}
