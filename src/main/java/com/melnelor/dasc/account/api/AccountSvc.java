/*
 * Answers account queries about orgs, users and memberships, and makes account changes, by
 * combining the org, user, membership and secret-key repositories. Most reads start from a user's
 * memberships or from an org, expand orgs upward to their lines or downward to subtrees through
 * OrgDmn, then map org ids back to users or nodes. Writes create orgs and users with random guids,
 * link users to orgs, change user states and update passwords. The password change time feeds the
 * expiry check, which uses the valid-days setting from UserConfigSvc.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.dasc.extended.api.ExtendedInfoDmn;
import com.melnelor.dcc.security.api.TreeNodeDTO;
import com.melnelor.dcc.security.api.account.Org;
import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.OrgUser;
import com.melnelor.dcc.security.api.account.PwdChangeDTO;
import com.melnelor.dcc.security.api.account.User;
import com.melnelor.dcc.security.api.account.UserDTO;
import com.melnelor.dcc.security.api.account.UserSecretKey;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AccountSvc {
	@Autowired
	OrgDmn orgDmn;
	@Autowired
	UserDmn userDmn;
	@Autowired
	OrgUserDmn orgUserDmn;
	@Autowired
	ExtendedInfoDmn extendedInfoDmn;
	@Autowired
	UserConfigSvc userConfigSvc;

	public List<Org> getOrgsByUserId(Integer userId) {
		return orgUserDmn.getOrgsOfUser(userId);
	}

	public List<User> listOrgUser(Collection<Integer> orgIds) {
		return orgUserDmn.getUsersOfOrgs(orgIds);
	}

	public List<User> getUsersByOrgId(Integer type, Integer orgId) {
		// Covers the whole subtree including the org itself. A null type becomes 0, which
		// getChildren treats as any type. Example: a unit whose office holds one user and whose
		// sub-office holds another yields both users.
		return listOrgUser(OrgDmn.ids(orgDmn.getChildren(orgId, Integer.MAX_VALUE, type == null ? 0 : type, true)));
	}

	public List<User> getUsersByOrg(List<Integer> orgIds, int level, boolean containSelf) {
		// Each id is expanded separately, so overlapping subtrees can repeat orgs; getUsersOfOrgs
		// selects distinct users, so the result has no duplicates.
		return listOrgUser(OrgDmn.ids(orgIds.stream().flatMap(id -> orgDmn.getChildren(id, level, 0, containSelf).stream())
				.toList()));
	}

	public List<User> getUsersByUnitIdsRecursion(List<Integer> unitIds) {
		return listOrgUser(OrgDmn.ids(orgDmn.getOrgsByUnitIdsRecursion(unitIds)));
	}

	public List<Org> getUserOrg(Integer type, String loginName) {
		// The login name must exist. Orgs keep the membership order and are filtered by type only
		// when a type is given.
		return getOrgsByUserId(userDmn.getUserByLoginName(loginName).getId()).stream()
				.filter(o -> type == null || type.equals(o.getOrgType())).toList();
	}

	public List<Org> getUserUnit(Integer type, String loginName) {
		// Maps each of the user's orgs to its nearest org of the given type, itself included.
		// Example: memberships in an office under unit U1 and in unit U2, with type 1, give U1 and
		// U2.
		return orgDmn.getAncestors(getUserOrg(null, loginName), type);
	}

	public String getUserUnitNames(Integer type, String loginName) {
		// Names are comma-joined in membership order with no spaces, for example "U1,U2".
		return String.join(",", getUserUnit(type, loginName).stream().map(Org::getName).toList());
	}

	public String getUserUnitsName(Integer type, String loginName) {
		return getUserUnitNames(type, loginName);
	}

	public List<OrgDTO> getRegionalDepartmentOfUser(String loginName) {
		return BeanHelper.copyProperties(getUserUnit(3, loginName), OrgDTO.class);
	}

	public List<Org> getUserUnits(Integer userId) {
		// Type 1 is the org type treated as a unit here and in OrgDmn.listUnitByOrgIds.
		return orgDmn.getAncestors(getOrgsByUserId(userId), 1);
	}

	public Org getUserUnit(Integer userId) {
		// Returns the unit of the user's earliest membership, or null when the user has no
		// membership or no unit above it.
		return getUserUnits(userId).stream().findFirst().orElse(null);
	}

	Stream<List<Org>> linesInUnit(Integer userId, Integer unitId) {
		// Builds the top-down line of each of the user's orgs and keeps only the lines that pass
		// through the given unit.
		return getOrgsByUserId(userId).stream().map(orgDmn::getLine).filter(line -> OrgDmn.ids(line).contains(unitId));
	}

	public List<Org> getUserDirectUnitInUnit(Integer userId, Integer unitId) {
		// The last entry of a line is the membership org itself, so this returns the user's own
		// orgs inside the unit. Example: a user in D with line B, U1, O1, D and unit U1 gives D.
		return linesInUnit(userId, unitId).map(line -> line.get(line.size() - 1)).toList();
	}

	public List<Org> getUserFirstUnitInUnit(Integer userId, Integer unitId) {
		// Takes the org one step below the unit on each line. The min keeps the index in range
		// when the unit is the member org itself. Example: line B, U1, O1, D with unit B gives
		// index 0 + 1, which is U1.
		return linesInUnit(userId, unitId).map(line -> line.get(Math.min(OrgDmn.ids(line).indexOf(unitId) + 1,
				line.size() - 1))).distinct().toList();
	}

	public List<TreeNodeDTO> getLazyTreeByOrgId(int orgId) {
		// Returns only direct children of any type, so the tree can be loaded one level per
		// request.
		return orgDmn.getSubOrgs(null, orgId).stream().map(this::node).toList();
	}

	TreeNodeDTO node(Org org) {
		// isParent costs one extra child query per node. The parent id becomes null rather than
		// "null" for top orgs.
		return new TreeNodeDTO(String.valueOf(org.getId()), Objects.toString(org.getParentId(), null), org.getName(),
				!orgDmn.getSubOrgs(null, org.getId()).isEmpty(), new ArrayList<>());
	}

	public List<TreeNodeDTO> getExtOrgTree(String realmGuid, Collection orgIdOrOrgGuid, int resultMode) {
		// An empty selection starts from all top-level orgs. Otherwise the first element decides
		// whether the whole collection is read as ids (Integer) or as guids.
		List<Org> roots = CollectionUtils.isEmpty(orgIdOrOrgGuid) ? orgDmn.findByParentIdIsNull()
				: orgIdOrOrgGuid.iterator().next() instanceof Integer ? orgDmn.findByIds(orgIdOrOrgGuid)
				: orgDmn.findByGuidIn(orgIdOrOrgGuid);
		Map<String, TreeNodeDTO> nodes = new LinkedHashMap<>();
		// The realm filter runs after descendants are fetched, so a descendant can stay in while
		// its parent from another realm is dropped. Keying by id removes orgs reached twice. The
		// LinkedHashMap keeps roots first, then descendants level by level.
		Stream.concat(roots.stream(), orgDmn.getDescendants(OrgDmn.ids(roots), Integer.MAX_VALUE).stream())
				.filter(o -> realmGuid == null || realmGuid.equals(o.getRealmGuid())).map(this::node)
				.forEach(node -> nodes.put(node.getId(), node));
		if (resultMode != 1) {
			// Any mode other than 1 gives the flat list in that same order, with children left
			// empty.
			return new ArrayList<>(nodes.values());
		}
		// A node whose parent is not in the tree is one of its roots.
		List<TreeNodeDTO> tops = new ArrayList<>();
		// Children are attached in map order. This works whatever the order, because the map is
		// complete before any node is placed.
		nodes.values().forEach(n -> (nodes.containsKey(n.getPId()) ? nodes.get(n.getPId()).getChildren() : tops).add(n));
		return tops;
	}

	public OrgDTO addOrg(OrgDTO dto, String parentGuid, String realmGuid) {
		// The new org always gets a new random guid, whatever the DTO holds. A non-blank parent
		// guid must match an existing org.
		Org org = BeanHelper.copyProperties(dto, Org.class);
		org.setGuid(UUID.randomUUID().toString());
		org.setParentId(StringUtils.isBlank(parentGuid) ? null : orgDmn.getOrgByGuid(parentGuid).getId());
		org.setRealmGuid(realmGuid);
		return BeanHelper.copyProperties(orgDmn.save(org), OrgDTO.class);
	}

	public User addUser(UserDTO dto) {
		// Every new user starts in state 1, the state that UserDmn.isUserAvailable accepts. The
		// realm is whatever the DTO carries.
		User user = BeanHelper.copyProperties(dto, User.class);
		user.setGuid(UUID.randomUUID().toString());
		user.setState(1);
		return userDmn.save(user);
	}

	public boolean modifyUser(UserDTO dto) {
		// Returns false for an unknown guid. The id is excluded so the DTO cannot point the entity
		// at another row, while null DTO fields are copied over too.
		User user = userDmn.loadByGuid(dto.getGuid());
		if (user == null) {
			return false;
		}
		BeanUtils.copyProperties(dto, user, "id");
		return true;
	}

	public void addUsersToOrg(String orgGuid, List<String> userGuids) {
		// The org guid must exist. Unknown user guids are skipped, and existing memberships are
		// not inserted twice.
		Integer orgId = orgDmn.getOrgByGuid(orgGuid).getId();
		for (User user : userDmn.findByGuids(userGuids)) {
			if (!orgUserDmn.existsByOrgIdAndUserId(orgId, user.getId())) {
				orgUserDmn.save(new OrgUser(null, orgId, user.getId()));
			}
		}
	}

	public void deleteUserFromOrgs(String userGuid) {
		// Removes every membership of the user, whose guid must exist.
		orgUserDmn.deleteByUserId(userDmn.loadByGuid(userGuid).getId());
	}

	public void hangupUser(List<String> userGuids) {
		userDmn.setState(userGuids, 3);
	}

	public void dimissionUser(List<String> userGuids) {
		userDmn.setState(userGuids, 4);
	}

	public void recoverUser(List<String> userGuids) {
		// Puts users back into state 1, the same state that addUser assigns.
		userDmn.setState(userGuids, 1);
	}

	public boolean changePwd(PwdChangeDTO dto, boolean force) {
		User user = userDmn.getUserByLoginName(dto.getLoginName());
		// Force skips the old-password comparison. Objects.equals makes two nulls equal, so a user
		// without a password accepts a null old password.
		if (!force && !Objects.equals(user.getLoginPwd(), dto.getOldLoginPwd())) {
			return false;
		}
		user.setLoginPwd(dto.getNewLoginPwd());
		// Stamping the time restarts the validity window used by
		// isLoginPasswordExpiredByUserLoginName.
		user.setPwdUpdateTime(LocalDateTime.now());
		return true;
	}

	public boolean isLoginPasswordExpiredByUserLoginName(String loginName) {
		LocalDateTime time = userDmn.getUserByLoginName(loginName).getPwdUpdateTime();
		// A password never changed counts as expired. Example: with 90 valid days, a change made
		// 91 days ago is expired and one made 89 days ago is not.
		return time == null || time.plusDays(userConfigSvc.getPasswordValidDays()).isBefore(LocalDateTime.now());
	}

	public boolean ifNotSendLoginAuthcodeByLoginName(String loginName) {
		// True when the mobile number is null, empty or whitespace only.
		return StringUtils.isBlank(userDmn.getUserByLoginName(loginName).getMobilephone());
	}

	public List<UserSecretKey> getUserSecretKeysByUserGuid(String userGuid) {
		return extendedInfoDmn.findByUserGuid(userGuid);
	}
}
