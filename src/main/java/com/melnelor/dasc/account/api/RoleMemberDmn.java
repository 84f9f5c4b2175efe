/*
 * Finds roles through role membership rows, which refer to both roles and members by guid.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.dcc.security.api.authorization.Role;
import com.melnelor.dcc.security.api.authorization.RoleMember;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RoleMemberDmn extends JpaRepository<RoleMember, Integer> {
	/**
	 * Returns each matching role once, keeping only roles whose type is in the given set.
	 */
	@Query("select distinct r from RoleMember m, Role r where r.guid = m.roleGuid and m.memberGuid in ?1 and r.type in ?2")
	List<Role> getRoleOfMember(Collection<String> memberGuids, Collection<Integer> roleTypes);
}
