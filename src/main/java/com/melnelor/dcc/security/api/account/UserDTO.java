/*
 * User view without password fields, filled from User by property copy.
 */
package com.melnelor.dcc.security.api.account;

import lombok.Data;

@Data
public class UserDTO {
	Integer id;
	String guid;
	String loginName;
	String name;
	String mobilephone;
	Integer state;
	String realmGuid;
}
