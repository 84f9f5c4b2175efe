/*
 * Repository for user secret keys, looked up by the owning user's guid.
 */
package com.melnelor.dasc.extended.api;

import com.melnelor.dcc.security.api.account.UserSecretKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ExtendedInfoDmn extends JpaRepository<UserSecretKey, Integer> {
	List<UserSecretKey> findByUserGuid(String userGuid);
}
