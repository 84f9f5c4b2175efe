/*
 * Holds login and password settings read from the security properties. The Lombok getters expose
 * them to services.
 */
package com.melnelor.dasc.account.api;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Getter
@Service
public class UserConfigSvc {
	@Value("${security.login.ignore-case}")
	Boolean ifIgnoreCaseWhenLogin;
	@Value("${security.password.valid-days}")
	int passwordValidDays;
}
