/*
 * Lists the orgs of a realm that have one org type. A null type makes the derived query match only
 * orgs whose type is null.
 */
package com.melnelor.dasc.authorization.api;

import com.melnelor.dasc.account.api.OrgDmn;
import com.melnelor.dcc.security.api.account.Org;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthroizationService {
	@Autowired
	OrgDmn orgDmn;

	public List<Org> getOrgsByRealm(String realmGuid, Integer orgType) {
		return orgDmn.findByRealmGuidAndOrgType(realmGuid, orgType);
	}
}
