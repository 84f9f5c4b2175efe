/*
 * Integration test that builds one small org tree in the application context and checks the public
 * account service against it. With a per-class lifecycle, the non-static @BeforeAll runs once with
 * autowired beans, so all tests share the same rows. B is the root, U1 and U2 sit under it, O1
 * under U1, O2 under U2 and D under O1. admin belongs to O1 and U2 and has mobile 139; bob belongs
 * to D and has no mobile. Some tests add rows of their own.
 */
package com.melnelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dcc.security.api.account.AccountPubService;
import com.melnelor.dcc.security.api.account.Org;
import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.PwdChangeDTO;
import com.melnelor.dcc.security.api.account.UserDTO;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AccountPubServiceTest {
	@Autowired
	AccountPubService service;
	@Autowired
	JdbcTemplate jdbc;
	OrgDTO bureau, unit1, unit2, office1, office2, deep;
	UserDTO admin, bob;

	@BeforeAll
	void tree() {
		bureau = org("B", 1, null);
		unit1 = org("U1", 1, bureau);
		unit2 = org("U2", 1, bureau);
		office1 = org("O1", 2, unit1);
		office2 = org("O2", 2, unit2);
		deep = org("D", 2, office1);
		admin = user("admin", "139", office1, unit2);
		bob = user("bob", null, deep);
	}

	OrgDTO org(String name, Integer type, OrgDTO parent) {
		OrgDTO org = new OrgDTO();
		org.setName(name);
		org.setOrgType(type);
		// Orgs with a null type go to realm X and all others to realm R, so filters on realm R
		// leave out orgs added later with no type.
		return service.addOrg(org, parent == null ? null : parent.getGuid(), type == null ? "X" : "R");
	}

	UserDTO user(String loginName, String mobilephone, OrgDTO... orgs) {
		UserDTO user = new UserDTO();
		user.setLoginName(loginName);
		user.setMobilephone(mobilephone);
		// Each org link is added in turn, so the order of the org arguments becomes the membership
		// order.
		user = service.addUser(user, "R");
		for (OrgDTO org : orgs) {
			service.addUsersToOrg(org.getGuid(), List.of(user.getGuid()));
		}
		return user;
	}

	static List<String> names(List<OrgDTO> orgs) {
		return orgs.stream().map(Org::getName).toList();
	}

	static PwdChangeDTO pwd(String oldLoginPwd, String newLoginPwd) {
		PwdChangeDTO dto = new PwdChangeDTO();
		dto.setLoginName("bob");
		dto.setOldLoginPwd(oldLoginPwd);
		dto.setNewLoginPwd(newLoginPwd);
		return dto;
	}

	@Test
	void findOrgs() {
		// D's line is B, U1, O1, D, and U1 is the nearest type-1 org.
		assertEquals("U1", service.getUnit(deep.getId()).getName());
		// No org is ever given a state, so both state-filtered lookups are empty.
		assertTrue(service.getAllOrgs(List.of(1)).isEmpty());
		assertTrue(service.getOrgsByUnitIdsAndStateRecursion(List.of(unit1.getId()), List.of(1)).isEmpty());
	}

	@Test
	void walkTree() {
		// U1 plus one level below it gives U1 and O1; D sits two levels down.
		assertEquals(List.of("U1", "O1"), names(service.getOrgChildren(unit1.getId(), 1, 0, true)));
		assertEquals(List.of("B", "U2", "U1", "O1", "D"), names(service.getOrgChain(List.of(deep.getId(), unit2.getId()))));
	}

	@Test
	void bureaus() {
		assertEquals("B", service.getMainBureau().getName());
		// Only five are compared because the addOrg test can add New under O2.
		assertEquals(List.of("U1", "U2", "O1", "O2", "D"), names(service.getOrgByBureau(bureau.getId())).subList(0, 5));
	}

	@Test
	void displayTrees() {
		// Index 1 is U2, which has O2 below it.
		assertTrue(service.getLazyTreeByOrgId(bureau.getId()).get(1).isParent());
		assertEquals("D", service.getExtOrgTree("R", List.of(unit1.getGuid()), 1).get(0).getChildren().get(0).getChildren().get(0).getName());
		// The flat list is B, U1, U2, O1, O2 and D; New belongs to realm X and is filtered out.
		assertEquals(6, service.getExtOrgTree("R", List.of(bureau.getId()), 0).size());
	}

	@Test
	void addOrg() {
		assertEquals(office2.getId(), service.getOrg(org("New", null, office2).getId()).getParentId());
	}

	@Test
	void realms() {
		jdbc.update("insert into realm (id, guid) values (?, ?)", 1, "R");
		assertEquals("R", service.getAllRealms().get(0).getGuid());
		assertEquals(List.of("B", "U1", "U2"), names(service.listUnitOfRealmByGuid("R")));
	}

	@Test
	void findUsers() {
		assertEquals(bob.getGuid(), service.getUsers(List.of(bob.getId())).get(0).getGuid());
		// Page 0 of size 9, state 1, "dmi" in the login or name, realm R: only admin matches.
		assertEquals(1, service.searchUser(0, 9, 1, "dmi", List.of("R")).getTotalElements());
		// An upper-cased login name is expected to find nobody here, while existByLoginName below
		// is expected to ignore case.
		assertNull(service.getUserByLoginNameWithStrategy("ADMIN"));
		assertNull(service.getUserFuzzilyWithStrategy("ADMIN"));
		// The leading space is expected to be dropped before the mobile number 139 matches admin.
		assertEquals("admin", service.getUserFuzzilyWithStrategy(" 139").getLoginName());
		assertTrue(service.existByLoginName("ADMIN"));
	}

	@Test
	void passwords() {
		// bob has never changed his password, so the null change time counts as expired.
		assertTrue(service.isLoginPasswordExpiredByUserLoginName("bob"));
		// The wrong old password makes the plain change fail, while the forced change succeeds and
		// stamps the change time.
		assertFalse(service.changePwd(pwd("wrong", "p1")));
		assertTrue(service.forceChangePwd(pwd("wrong", "p1")));
		assertFalse(service.isLoginPasswordExpiredByUserLoginName("bob"));
		// A null request and a blank new password are both expected to raise BusinessException.
		assertThrows(BusinessException.class, () -> service.forceChangePwd(null));
		assertThrows(BusinessException.class, () -> service.forceChangePwd(pwd("p1", " ")));
	}

	@Test
	void loginGate() {
		assertTrue(service.isUserAvailable("bob"));
		service.lockUser("bob");
		assertFalse(service.isUserAvailable("bob"));
		assertTrue(service.ifNotSendLoginAuthcodeByLoginName("bob"));
		assertFalse(service.ifNotSendLoginAuthcodeByLoginName("admin"));
	}

	@Test
	void membership() {
		assertEquals(2, service.getUsersByOrgId(null, unit1.getId()).size());
		// admin's memberships are O1 and U2, whose nearest type-1 orgs are U1 and U2.
		assertEquals("U1,U2", service.getUserUnitNames(1, "admin"));
		// bob's line passes B at index 0, so the next org, U1, is returned.
		assertEquals(List.of("U1"), names(service.getUserFirstUnitInUnit(bob.getId(), bureau.getId())));
		assertEquals(List.of("D"), names(service.getUserDirectUnitInUnit(bob.getId(), unit1.getId())));
	}

	@Test
	void manageUsers() {
		// dan belongs only to U2, so the counts for U1 in the membership test do not change.
		UserDTO dan = user("dan", null, unit2);
		dan.setName("Dan");
		assertTrue(service.updateUser(dan));
		assertEquals("Dan", service.getUser(dan.getId()).getName());
		service.transferOutUser(dan.getGuid());
		assertTrue(service.getOrgsByUserId(dan.getId()).isEmpty());
		assertNull(service.getUserByGuid(dan.getGuid()).getRealmGuid());
	}

	@Test
	void postsAndSecretKeys() {
		String guid = admin.getGuid();
		// admin gets a type-4 role and a type-1 role; only the type-4 one is expected to count as
		// a post.
		jdbc.update("insert into role (id, guid, type) values (?, ?, ?), (?, ?, ?)", 1, "post", 4, 2, "role", 1);
		jdbc.update("insert into role_member (id, role_guid, member_guid) values (?, ?, ?), (?, ?, ?)", 1, "post", guid, 2, "role", guid);
		assertEquals(1, service.getPostOfUserByLoginName("admin").size());
		jdbc.update("insert into user_secret_key (id, user_guid, secret_key) values (?, ?, ?)", 1, guid, "key");
		assertEquals("key", service.getUserSecretKeysByUserGuid(guid).get(0).getSecretKey());
	}
}
