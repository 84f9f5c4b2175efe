/*
 * Exposes organisation, user, role and realm lookups and a small set of account operations behind
 * the AccountPubService contract, mostly by delegating to the injected domain components and
 * AccountSvc. Entities that come back are turned into DTOs, either with BeanHelper.copyProperties
 * or with userDmn.convert2DTO, and some delegates already return DTOs, which are passed through as
 * is. The class-level @Transactional runs every public call in a transaction, so multi-step
 * methods such as transferOutUser commit or fail as one unit. Only a few methods add their own
 * logic: null-state fallbacks, dispatch on element type, choosing case sensitivity from user
 * configuration, password validation and realm assignment.
 */
package com.melnelor.dasc.account.impl;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.dasc.account.api.AccountSvc;
import com.melnelor.dasc.account.api.OrgDmn;
import com.melnelor.dasc.account.api.OrgUserDmn;
import com.melnelor.dasc.account.api.RealmDmn;
import com.melnelor.dasc.account.api.RoleMemberDmn;
import com.melnelor.dasc.account.api.UserConfigSvc;
import com.melnelor.dasc.account.api.UserDmn;
import com.melnelor.dasc.authorization.api.AuthroizationService;
import com.melnelor.dasc.extended.api.ExtendedInfoDmn;
import com.melnelor.dasc.util.PageUtil;
import com.melnelor.dcc.security.api.TreeNodeDTO;
import com.melnelor.dcc.security.api.account.AccountPubService;
import com.melnelor.dcc.security.api.account.Org;
import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.PwdChangeDTO;
import com.melnelor.dcc.security.api.account.User;
import com.melnelor.dcc.security.api.account.UserDTO;
import com.melnelor.dcc.security.api.account.UserSecretKey;
import com.melnelor.dcc.security.api.authorization.RealmDTO;
import com.melnelor.dcc.security.api.authorization.Role;
import com.melnelor.dcc.security.api.authorization.RoleDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @see AccountPubService
 */
@Transactional
@Service("accountPubService")
public class AccountPubServiceImpl implements AccountPubService {
	/**
	 * Collaborators are set by Spring field injection and there is no constructor, so an instance
	 * created with new has every one of them null. The methods keep no state of their own and only
	 * read these references.
	 */
	@Autowired
	OrgDmn orgDmn;
	@Autowired
	UserDmn userDmn;
	@Autowired
	OrgUserDmn orgUserDmn;
	@Autowired
	AccountSvc accountSvc;
	@Autowired
	RoleMemberDmn roleMemberDmn;
	@Autowired
	ExtendedInfoDmn extendedInfoDmn;
	@Autowired
	UserConfigSvc userConfigSvc;
	@Autowired
	RealmDmn realmDmn;
	/**
	 * Used only by listUnitOfRealmByGuid, just as realmDmn is used only by getAllRealms.
	 */
	@Autowired
	AuthroizationService authroizationService;

	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Shared message for both rejections in forceChangePwd, so a missing DTO and a blank new
	 * password give the caller the same error text.
	 */
	private static final String NOT_SET_NEW_LOGIN_PASSWORD_ERROR_MESSAGE = "新的登录密码未设置";

	@Override
	public OrgDTO getUnit(int orgId) {
		// getUnit takes a primitive id while getOrg takes an Integer. They call different orgDmn
		// lookups, getUnit versus getOrg, so they are not interchangeable.
		Org org = orgDmn.getUnit(orgId);
		return BeanHelper.copyProperties(org, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getAllOrgs() {
		// orgDmn returns DTOs here already, so no copy step is needed, unlike the single-org
		// lookups.
		return orgDmn.getAllOrg();
	}

	@Override
	public List<OrgDTO> getAllOrgs(Collection<Integer> states) {
		// Only null means unfiltered. An empty collection is still passed to getAllOrgByState, and
		// the result then depends on that query rather than falling back to all orgs.
		if (states == null) {
			return getAllOrgs();
		}
		return orgDmn.getAllOrgByState(states);
	}

	@Override
	public OrgDTO getOrg(Integer id) {
		Org org = orgDmn.getOrg(id);
		return BeanHelper.copyProperties(org, OrgDTO.class);
	}

	@Override
	public OrgDTO getOrg(String guid) {
		// Looks up by guid instead of numeric id. Otherwise it is identical to getOrg(Integer).
		return BeanHelper.copyProperties(orgDmn.getOrgByGuid(guid), OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgs(String orgName) {
		List<Org> orgs = orgDmn.getOrg(orgName);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgsByShortName(String shortName) {
		return BeanHelper.copyProperties(orgDmn.getOrgsByShortName(shortName), OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgsByOrgCode(String orgCode) {
		return BeanHelper.copyProperties(orgDmn.getOrgsByOrgCode(orgCode), OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgsByOrgType(int orgType) {
		return BeanHelper.copyProperties(orgDmn.getOrgsByOrgType(orgType), OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgsByRemark(String remark) {
		return BeanHelper.copyProperties(orgDmn.getOrgsByRemark(remark), OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getSubOrgs(Integer type, Integer organizationId) {
		List<Org> orgs = orgDmn.getSubOrgs(type, organizationId);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public Page<OrgDTO> getOrgsByPage(Integer index, Integer size) {
		// The raw index and size are turned into a Pageable by PageUtil, and convertPage maps the
		// Org page to an OrgDTO page.
		Pageable pageable = PageUtil.getPageable(index, size);
		Page<Org> orgs = orgDmn.getOrgByPage(pageable);
		return BeanHelper.convertPage(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgChildren(Integer parentId, int childrenLevel, int orgType, boolean containSelf) {
		List<Org> orgs = orgDmn.getChildren(parentId, childrenLevel, orgType, containSelf);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgs(Collection<Integer> orgIds) {
		List<Org> orgs = orgDmn.findByIds(orgIds);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgChain(Collection<Integer> orgIds) {
		// Unlike getOrgs(Collection) just above, the chain lookup already yields DTOs, so its
		// result is returned without conversion.
		return orgDmn.listOrgChainByIds(orgIds);
	}

	@Override
	public List<OrgDTO> getUnitByOrgIds(Collection<Integer> orgIds) {
		List<Org> orgs = orgDmn.listUnitByOrgIds(orgIds);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgsByUnitIdsRecursion(List<Integer> unitIds) {
		List<Org> orgs = orgDmn.getOrgsByUnitIdsRecursion(unitIds);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgsByUnitIdsAndStateRecursion(List<Integer> unitIds, Collection<Integer> states) {
		List<Org> orgs = orgDmn.getOrgsByUnitIdsAndStateRecursion(unitIds, states);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public String getUserUnitNames(Integer type, String loginName) {
		return accountSvc.getUserUnitNames(type, loginName);
	}

	@Override
	public String getUserUnitsName(Integer type, String loginName) {
		return accountSvc.getUserUnitsName(type, loginName);
	}

	@Override
	public List<OrgDTO> getOfficesOfParents(Integer... organIds) {
		List<Org> orgs = orgDmn.getOfficesOfParents(organIds);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getUserFirstUnitInUnit(Integer userId, Integer unitId) {
		List<Org> orgs = accountSvc.getUserFirstUnitInUnit(userId, unitId);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getUserDirectUnitInUnit(Integer userId, Integer unitId) {
		List<Org> orgs = accountSvc.getUserDirectUnitInUnit(userId, unitId);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public boolean updateUser(UserDTO userDTO) {
		// Returns the delegate's boolean unchanged. This facade does no validation of the DTO.
		return accountSvc.modifyUser(userDTO);
	}

	@Override
	public void lockUser(String loginName) {
		userDmn.lockUser(loginName);
	}

	@Override
	public List<OrgDTO> getBureau(int organId) {
		// Wraps the single loadById result in a list of size one, so callers always get a list
		// even though at most one org is looked up.
		return BeanHelper.copyProperties(Arrays.asList(orgDmn.loadById(organId)), OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getAllBureau() {
		return BeanHelper.copyProperties(orgDmn.findAll(), OrgDTO.class);
	}

	@Override
	public OrgDTO getMainBureau() {
		Org org = orgDmn.getMainBureau();
		return BeanHelper.copyProperties(org, OrgDTO.class);
	}

	@Override
	public OrgDTO getMainBureau(Collection<Integer> states) {
		// Same null rule as getAllOrgs(states): null uses the unfiltered main-bureau lookup, and
		// any other collection, even an empty one, goes to getMainBureaues.
		if (states == null) {
			return getMainBureau();
		}
		Org org = orgDmn.getMainBureaues(states);
		return BeanHelper.copyProperties(org, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getOrgByBureau(int bureauId) {
		List<Org> orgs = orgDmn.getOrgByBureau(bureauId);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getUserOrg(Integer userId) {
		List<Org> orgs = accountSvc.getOrgsByUserId(userId);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<TreeNodeDTO> getLazyTreeByOrgId(int orgId) {
		return accountSvc.getLazyTreeByOrgId(orgId);
	}

	@Override
	@Deprecated
	public List<TreeNodeDTO> getExtOrgTree(int resultMode) {
		// Deprecated form of the three-argument overload, with both realm guid and org filter
		// passed as null.
		return accountSvc.getExtOrgTree(null, null, resultMode);
	}

	@Override
	public List<TreeNodeDTO> getExtOrgTree(String realmGuid, Collection orgIdOrOrgGuid, int resultMode) {
		return accountSvc.getExtOrgTree(realmGuid, orgIdOrOrgGuid, resultMode);
	}

	@Override
	public List<UserDTO> getAllUsers() {
		return userDmn.getAllUsers();
	}

	@Override
	public UserDTO getUser(int userId) {
		return userDmn.convert2DTO(userDmn.getById(userId));
	}

	@Override
	public List<RoleDTO> getPostOfUserByGuid(String userGuid) {
		// Filters the member's roles by a single fixed type value, 4, passed as a one-element list
		// next to the single user guid.
		List<Role> roles = roleMemberDmn.getRoleOfMember(Arrays.asList(userGuid), Arrays.asList(4));
		return BeanHelper.copyProperties(roles, RoleDTO.class);
	}

	@Override
	public List<RoleDTO> getPostOfUserByLoginName(String loginName) {
		// Resolves the login name to a guid first and then reuses getPostOfUserByGuid. The user
		// must exist, because a null result would throw NullPointerException on getGuid().
		User user = userDmn.loadUserByLoginName(loginName);
		return getPostOfUserByGuid(user.getGuid());
	}

	@Override
	public UserDTO getUserByGuid(String userGuid) {
		User user = userDmn.loadByGuid(userGuid);
		return userDmn.convert2DTO(user);
	}

	@Override
	public Page<UserDTO> searchUser(int pageIndex, int pageSize, Integer state, String condition,
			Collection<String> realmGuids) {
		// The sixth search argument is always null from this entry point, so callers cannot set
		// it.
		Page<User> users = userDmn.searchUser(pageIndex, pageSize, state, condition, realmGuids, null);
		return userDmn.convert2DTO(users);
	}

	@Override
	public String getUserName(String loginName) {
		return userDmn.getUserName(loginName);
	}

	@Override
	public String getLoginPwdOfUserByLoginName(String loginName) {
		return userDmn.getUserLoginPwdByLoginName(loginName);
	}

	@Override
	public String getSignPwdOfUserByLoginName(String loginName) {
		return userDmn.getUserSignPwdByLoginName(loginName);
	}

	@Override
	public List<UserDTO> getUsersByOrgId(Integer type, Integer organizationId) {
		List<User> users = accountSvc.getUsersByOrgId(type, organizationId);
		return userDmn.convert2DTO(users);
	}

	@Override
	public List<UserDTO> getUsersByOrg(Integer orgId, int level) {
		// A single org id is wrapped in a list, and the third argument is fixed to true, so level
		// is the only search option exposed here.
		List<User> users = accountSvc.getUsersByOrg(Arrays.asList(orgId), level, true);
		return userDmn.convert2DTO(users);
	}

	@Override
	public boolean changePwd(PwdChangeDTO pwdChangeDTO) {
		// Ordinary password change: passes false as the second flag, while forceChangePwd passes
		// true after its own checks.
		return accountSvc.changePwd(pwdChangeDTO, false);
	}

	/**
	 * 校验已设置新的登录密码后修改密码。
	 */
	@Override
	public boolean forceChangePwd(PwdChangeDTO pwdChangeDTO) {
		// A null DTO is rejected up front so that getNewLoginPwd below cannot throw
		// NullPointerException.
		if (pwdChangeDTO == null) {
			throw new BusinessException(NOT_SET_NEW_LOGIN_PASSWORD_ERROR_MESSAGE);
		}
		// isBlank also rejects whitespace-only values, for example "   ", not just null or "".
		if (StringUtils.isBlank(pwdChangeDTO.getNewLoginPwd())) {
			throw new BusinessException(NOT_SET_NEW_LOGIN_PASSWORD_ERROR_MESSAGE);
		}
		// Only reached with a non-blank new login password, and it calls the same delegate as
		// changePwd but with the flag set to true.
		return accountSvc.changePwd(pwdChangeDTO, true);
	}

	@Override
	public List<OrgDTO> getOrgsByUserId(int userId) {
		List<Org> orgs = accountSvc.getOrgsByUserId(userId);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<UserDTO> getUsersByUnitIdsRecursion(List<Integer> unitIds) {
		List<User> users = accountSvc.getUsersByUnitIdsRecursion(unitIds);
		return userDmn.convert2DTO(users);
	}

	@Override
	public List<OrgDTO> getUserUnit(Integer type, String loginName) {
		List<Org> orgs = accountSvc.getUserUnit(type, loginName);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<OrgDTO> getUserOrg(Integer type, String loginName) {
		List<Org> orgs = accountSvc.getUserOrg(type, loginName);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	@Override
	public List<UserDTO> getOrgUsers(Collection<Integer> orgIds) {
		List<User> users = accountSvc.listOrgUser(orgIds);
		return userDmn.convert2DTO(users);
	}

	@Override
	public OrgDTO getUserUnit(Integer userId) {
		Org org = accountSvc.getUserUnit(userId);
		return BeanHelper.copyProperties(org, OrgDTO.class);
	}

	/**
	 * 获取用户的所在的物理部门.
	 */
	@Override
	public List<OrgDTO> getUserUnits(Integer userId) {
		List<Org> orgs = accountSvc.getUserUnits(userId);
		return BeanHelper.copyProperties(orgs, OrgDTO.class);
	}

	/**
	 * 根据登录名获取用户.
	 */
	@Override
	public UserDTO getUserByLoginName(String loginName) {
		return userDmn.convert2DTO(userDmn.getUserByLoginName(loginName));
	}

	@Override
	public List<UserDTO> getUsers(Collection userIdOrUserGuids) {
		List<User> users;
		// The raw Collection may hold either ids or guids. A null or empty input short-circuits to
		// an empty list without calling userDmn.
		if (CollectionUtils.isEmpty(userIdOrUserGuids)) {
			users = new ArrayList<>();
		} else if (userIdOrUserGuids.iterator().next() instanceof Integer) {
			users = userDmn.findByIds(userIdOrUserGuids);
		} else {
			users = userDmn.findByGuids(userIdOrUserGuids);
		}
		return userDmn.convert2DTO(users);
	}

	@Override
	@Deprecated
	public UserDTO getUserByLoginNameWithStrategy(String loginName) {
		// The trimmed login name is used in both branches, so a null name throws
		// NullPointerException before any lookup.
		if (userConfigSvc.getIfIgnoreCaseWhenLogin()) {
			// The user configuration setting decides between the case-insensitive and the exact
			// login-name lookup, and both results go through the same DTO conversion.
			return userDmn.convert2DTO(userDmn.getUserByLoginNameIgnoreCase(loginName.trim()));
		} else {
			return userDmn.convert2DTO(userDmn.getUserByLoginName(loginName.trim()));
		}
	}

	@Override
	public UserDTO getUserFuzzilyWithStrategy(String userIdentity) {
		// As above, userIdentity is trimmed before use and must not be null.
		if (userConfigSvc.getIfIgnoreCaseWhenLogin()) {
			// Same configuration switch as above, applied to the fuzzy identity lookup instead of
			// the exact login-name lookup.
			return userDmn.convert2DTO(userDmn.getUserFuzzilyIgnoreCase(userIdentity.trim()));
		} else {
			return userDmn.convert2DTO(userDmn.getUserFuzzily(userIdentity.trim()));
		}
	}

	/**
	 * 判断用户是否允许登录。
	 */
	@Override
	public boolean isUserAvailable(String userLoginName) {
		return userDmn.isUserAvailable(userLoginName);
	}

	@Override
	public boolean isLoginPasswordExpiredByUserLoginName(String loginName) {
		return accountSvc.isLoginPasswordExpiredByUserLoginName(loginName);
	}

	@Override
	public boolean ifNotSendLoginAuthcodeByLoginName(String loginName) {
		return accountSvc.ifNotSendLoginAuthcodeByLoginName(loginName);
	}

	@Override
	public void setLoginFailCount(String loginName, int count) {
		userDmn.setLoginFailCount(loginName, count);
	}

	@Override
	public List<OrgDTO> getRegionalDepartmentOfUser(String loginName) {
		return accountSvc.getRegionalDepartmentOfUser(loginName);
	}

	@Override
	public OrgDTO addOrg(OrgDTO org, String parentGuid, String realmGuid) {
		return accountSvc.addOrg(org, parentGuid, realmGuid);
	}

	@Override
	public UserDTO addUser(UserDTO user, String realmGuid) {
		// A non-blank realmGuid overwrites the realm already on the passed DTO, so the caller's
		// object is changed. A null or blank realmGuid keeps whatever realm the DTO carries.
		if (StringUtils.isNotBlank(realmGuid)) {
			user.setRealmGuid(realmGuid);
		}
		// The DTO is persisted through accountSvc, and the returned entity, not the input, is
		// converted back, so the result reflects what was stored.
		User u = accountSvc.addUser(user);
		return userDmn.convert2DTO(u);
	}

	@Override
	public void addUsersToOrg(String orgGuid, List<String> userGuids) {
		accountSvc.addUsersToOrg(orgGuid, userGuids);
	}

	@Override
	public boolean existByLoginName(String loginName) {
		// Always uses the case-insensitive lookup, whatever the login case setting is, so a name
		// differing only in case counts as existing.
		return userDmn.getUserByLoginNameIgnoreCase(loginName) != null;
	}

	@Override
	public void hangupUser(List<String> userGuids) {
		accountSvc.hangupUser(userGuids);
	}

	@Override
	public void dimissionUser(List<String> userGuids) {
		accountSvc.dimissionUser(userGuids);
	}

	@Override
	public void recoverUser(List<String> userGuids) {
		accountSvc.recoverUser(userGuids);
	}

	@Override
	public void transferOutUser(String userGuid) {
		// Takes the user out of the realm first and then removes its org memberships. Both steps
		// share the method's transaction, so an unchecked exception in the second rolls back the
		// first.
		userDmn.leaveUserFromRealm(userGuid);
		accountSvc.deleteUserFromOrgs(userGuid);
	}

	@Override
	public boolean existsMobilephone(String mobilephone) {
		// A null or blank number returns false without a lookup. Otherwise the result is true
		// exactly when userDmn finds a user with that number.
		if (StringUtils.isNotBlank(mobilephone)) {
			User u = userDmn.getUserByMobilephone(mobilephone);
			if (u != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<RealmDTO> getAllRealms() {
		return BeanHelper.copyProperties(realmDmn.findAll(), RealmDTO.class);
	}

	@Override
	public List<OrgDTO> listUnitOfRealmByGuid(String realmGuid) {
		// Asks the authorization service for the realm's orgs with a fixed second argument of 1,
		// then copies them to OrgDTOs.
		return BeanHelper.copyProperties(
				authroizationService.getOrgsByRealm(realmGuid, 1), OrgDTO.class);
	}

	@Override
	public List<UserSecretKey> getUserSecretKeysByUserGuid(String userGuid) {
		// Passed straight through: the secret keys are returned as the delegate gives them, with
		// no DTO conversion or filtering here.
		return accountSvc.getUserSecretKeysByUserGuid(userGuid);
	}


}
