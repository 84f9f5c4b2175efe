/*
 * Membership repository that joins OrgUser rows to orgs or users, so account queries can move from
 * a user to its orgs and from orgs to their users.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.dcc.security.api.account.Org;
import com.melnelor.dcc.security.api.account.OrgUser;
import com.melnelor.dcc.security.api.account.User;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface OrgUserDmn extends JpaRepository<OrgUser, Integer> {
	/**
	 * Ordered by membership id, so the earliest membership comes first; AccountSvc.getUserUnit
	 * relies on this when it takes the first unit.
	 */
	@Query("select o from OrgUser m, Org o where o.id = m.orgId and m.userId = ?1 order by m.id")
	List<Org> getOrgsOfUser(Integer userId);

	/**
	 * distinct collapses a user who is a member of several of the listed orgs.
	 */
	@Query("select distinct u from OrgUser m, User u where u.id = m.userId and m.orgId in ?1")
	List<User> getUsersOfOrgs(Collection<Integer> orgIds);

	boolean existsByOrgIdAndUserId(Integer orgId, Integer userId);

	void deleteByUserId(Integer userId);
}
