/*
 * Password change request that names the user, the password expected now and the replacement.
 */
package com.melnelor.dcc.security.api.account;

import lombok.Data;

@Data
public class PwdChangeDTO {
	String loginName;
	String oldLoginPwd;
	String newLoginPwd;
}
