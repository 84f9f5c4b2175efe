/*
 * Repository for orgs that also walks the org tree, which is stored only as parent ids. Upward
 * walks build an org's line by fetching one parent per query. Downward walks fetch one level of
 * children per query and recurse. The service layer combines these walks with type and state
 * filters to find units, chains and subtrees, and several lookups copy their results to OrgDTO
 * through BeanHelper.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.dcc.security.api.account.Org;
import com.melnelor.dcc.security.api.account.OrgDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface OrgDmn extends JpaRepository<Org, Integer> {
	static List<Integer> ids(Collection<? extends Org> orgs) {
		// Keeps the input order, including duplicates.
		return orgs.stream().map(Org::getId).toList();
	}

	/** The org's line from its bureau down to itself. */
	default List<Org> getLine(Org org) {
		List<Org> line = new ArrayList<>();
		// Each step loads the parent by id and inserts it at the front, so the top org comes
		// first. A parent id that finds no row ends the walk. Example: D under O1 under U1 under B
		// gives B, U1, O1, D.
		for (; org != null; org = getOrg(org.getParentId())) {
			line.add(0, org);
		}
		return line;
	}

	/** Each org or its nearest ancestor of orgType (null: any), distinct. */
	default List<Org> getAncestors(Collection<Org> orgs, Integer orgType) {
		// reduce keeps the last match on the line, which is the one closest to the org. An org
		// with no match adds nothing, and a null type always picks the org itself.
		return orgs.stream().flatMap(org -> getLine(org).stream()
				.filter(o -> orgType == null || orgType.equals(o.getOrgType())).reduce((above, below) -> below).stream())
				.distinct().toList();
	}

	default List<Org> getDescendants(Collection<Integer> ids, int levels) {
		List<Org> found = new ArrayList<>();
		// Breadth-first: each call adds one level and recurses on the new ids. Levels of 0 or
		// less, or no ids, end the walk. Integer.MAX_VALUE in effect means until no children
		// remain. Example: root B with levels 2 gives its children, then their children.
		if (levels > 0 && !ids.isEmpty()) {
			found.addAll(findByParentIdIn(ids));
			found.addAll(getDescendants(ids(found), levels - 1));
		}
		return found;
	}

	List<Org> findByParentIdIn(Collection<Integer> parentIds);

	List<Org> findByParentIdIsNull();

	List<Org> findByGuidIn(Collection<String> guids);

	List<Org> findByRealmGuidAndOrgType(String realmGuid, Integer orgType);

	default Org getUnit(int orgId) {
		// Returns the org itself if it is type 1, otherwise its nearest type-1 ancestor, or null
		// when there is none.
		return listUnitByOrgIds(Arrays.asList(orgId)).stream().findFirst().orElse(null);
	}

	default List<OrgDTO> getAllOrg() {
		// Copies every org, with no filtering.
		return BeanHelper.copyProperties(findAll(), OrgDTO.class);
	}

	default List<OrgDTO> getAllOrgByState(Collection<Integer> states) {
		return BeanHelper.copyProperties(findByStateIn(states), OrgDTO.class);
	}

	List<Org> findByStateIn(Collection<Integer> states);

	@Query("from Org where id = ?1")
	Org getOrg(Integer id);

	Org getOrgByGuid(String guid);

	@Query("from Org where name = ?1")
	List<Org> getOrg(String name);

	List<Org> getOrgsByShortName(String shortName);

	List<Org> getOrgsByOrgCode(String orgCode);

	List<Org> getOrgsByOrgType(int orgType);

	List<Org> getOrgsByRemark(String remark);

	@Query("from Org where parentId = ?2 and (?1 is null or orgType = ?1)")
	List<Org> getSubOrgs(Integer type, Integer id);

	default Page<Org> getOrgByPage(Pageable pageable) {
		return findAll(pageable);
	}

	default List<Org> getChildren(Integer parentId, int levels, int orgType, boolean containSelf) {
		// Type 0 means any type. The parent joins the result unfiltered when containSelf is set,
		// and is missing if its id finds no row. Example: levels 1 on a unit with one office gives
		// the unit, then the office.
		List<Org> orgs = containSelf ? findByIds(Arrays.asList(parentId)) : new ArrayList<>();
		getDescendants(Arrays.asList(parentId), levels).stream()
				.filter(o -> orgType == 0 || Objects.equals(o.getOrgType(), orgType)).forEach(orgs::add);
		return orgs;
	}

	@Query("from Org where id in ?1")
	List<Org> findByIds(Collection<Integer> ids);

	default Org loadById(int id) {
		return getOrg(id);
	}

	default List<OrgDTO> listOrgChainByIds(Collection<Integer> ids) {
		// Merges the lines of all requested orgs and drops repeats, keeping the first appearance.
		// Example: lines B, U2 and B, U1, O1, D give B, U2, U1, O1, D.
		return BeanHelper.copyProperties(findByIds(ids).stream().flatMap(org -> getLine(org).stream()).distinct().toList(),
				OrgDTO.class);
	}

	default List<Org> listUnitByOrgIds(Collection<Integer> ids) {
		// Picks the type-1 org at or above each org, without duplicates.
		return getAncestors(findByIds(ids), 1);
	}

	default List<Org> getOrgsByUnitIdsRecursion(List<Integer> ids) {
		// The requested orgs come first, then all of their descendants level by level.
		List<Org> orgs = findByIds(ids);
		orgs.addAll(getDescendants(ids, Integer.MAX_VALUE));
		return orgs;
	}

	default List<Org> getOrgsByUnitIdsAndStateRecursion(List<Integer> ids, Collection<Integer> states) {
		// Orgs with a null state are always excluded.
		return getOrgsByUnitIdsRecursion(ids).stream().filter(o -> o.getState() != null && states.contains(o.getState()))
				.toList();
	}

	@Query("from Org where orgType = 2 and parentId in ?1")
	List<Org> getOfficesOfParents(Integer... ids);

	@Query("from Org where id = (select min(id) from Org where parentId is null)")
	Org getMainBureau();

	@Query("from Org where id = (select min(id) from Org where parentId is null and state in ?1)")
	Org getMainBureaues(Collection<Integer> states);

	default List<Org> getOrgByBureau(int id) {
		// Returns all descendants of the org, excluding the org itself.
		return getDescendants(Arrays.asList(id), Integer.MAX_VALUE);
	}
}
