/*
 * Plain CRUD repository for realms, with no queries of its own.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.dcc.security.api.authorization.Realm;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RealmDmn extends JpaRepository<Realm, Integer> {
}
