/*
 * User entity stored in the users table. State, loginFailCount and pwdUpdateTime are changed
 * through UserDmn and AccountSvc, and guid is how role memberships and secret keys refer to a
 * user.
 */
package com.melnelor.dcc.security.api.account;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "users")
public class User {
	@Id
	@GeneratedValue
	Integer id;
	String guid;
	String loginName;
	String name;
	String mobilephone;
	Integer state;
	String realmGuid;
	String loginPwd;
	String signPwd;
	LocalDateTime pwdUpdateTime;
	Integer loginFailCount;
}
