/*
 * User repository covering lookups by login name, mobile number, guid and id, a filtered paged
 * search, single-column reads and bulk updates of state, failure count and realm. The default
 * methods adapt arguments for the query methods and convert entities to UserDTO through
 * BeanHelper.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.dasc.util.PageUtil;
import com.melnelor.dcc.security.api.account.User;
import com.melnelor.dcc.security.api.account.UserDTO;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface UserDmn extends JpaRepository<User, Integer> {
	User getUserByLoginName(String loginName);

	/**
	 * Matches the login name regardless of case, unlike getUserByLoginName.
	 */
	User getUserByLoginNameIgnoreCase(String loginName);

	User getUserByMobilephone(String mobilephone);

	@Query("from User where guid = ?1")
	User loadByGuid(String guid);

	default User loadUserByLoginName(String loginName) {
		return getUserByLoginName(loginName);
	}

	@Query("from User where id in ?1")
	List<User> findByIds(Collection<Integer> ids);

	@Query("from User where guid in ?1")
	List<User> findByGuids(Collection<String> guids);

	@Query("from User where loginName = ?1 or mobilephone = ?1")
	User getUserFuzzily(String identity);

	@Query("from User where lower(loginName) = lower(?1) or mobilephone = ?1")
	User getUserFuzzilyIgnoreCase(String identity);

	default Page<User> searchUser(int pageIndex, int pageSize, Integer state, String condition,
			Collection<String> realmGuids, Collection<Integer> orgIds) {
		// A blank condition becomes "", which turns both likes into %% and matches every row. A
		// null collection sets its flag to true and skips that filter. Page indexes start at 0.
		return searchUser(state, StringUtils.isBlank(condition) ? "" : condition, realmGuids == null, realmGuids,
				orgIds == null, orgIds, PageUtil.getPageable(pageIndex, pageSize));
	}

	@Query("from User u where (?1 is null or u.state = ?1)"
			+ " and (u.loginName like %?2% or u.name like %?2%)"
			+ " and (?3 = true or u.realmGuid in ?4)"
			+ " and (?5 = true or u.id in (select m.userId from OrgUser m where m.orgId in ?6))")
	Page<User> searchUser(Integer state, String condition, boolean anyRealm, Collection<String> realmGuids,
			boolean anyOrg, Collection<Integer> orgIds, Pageable pageable);

	default List<UserDTO> getAllUsers() {
		return convert2DTO(findAll());
	}

	@Query("select name from User where loginName = ?1")
	String getUserName(String loginName);

	@Query("select loginPwd from User where loginName = ?1")
	String getUserLoginPwdByLoginName(String loginName);

	@Query("select signPwd from User where loginName = ?1")
	String getUserSignPwdByLoginName(String loginName);

	@Query("select count(u) > 0 from User u where u.loginName = ?1 and u.state = 1")
	boolean isUserAvailable(String loginName);

	@Modifying
	@Query("update User set state = 2 where loginName = ?1")
	void lockUser(String loginName);

	@Modifying
	@Query("update User set state = ?2 where guid in ?1")
	void setState(Collection<String> guids, int state);

	@Modifying
	@Query("update User set loginFailCount = ?2 where loginName = ?1")
	void setLoginFailCount(String loginName, int count);

	@Modifying
	@Query("update User set realmGuid = null where guid = ?1")
	void leaveUserFromRealm(String guid);

	default UserDTO convert2DTO(User user) {
		// Leaves out the password fields, since UserDTO has none.
		return BeanHelper.copyProperties(user, UserDTO.class);
	}

	default List<UserDTO> convert2DTO(List<User> users) {
		return BeanHelper.copyProperties(users, UserDTO.class);
	}

	default Page<UserDTO> convert2DTO(Page<User> users) {
		return BeanHelper.convertPage(users, UserDTO.class);
	}
}
