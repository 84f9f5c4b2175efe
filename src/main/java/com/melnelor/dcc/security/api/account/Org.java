/*
 * JPA entity for an org. parentId links it to its parent and is null at the top, while orgType,
 * state and realmGuid drive the filters in OrgDmn.
 */
package com.melnelor.dcc.security.api.account;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class Org {
	@Id
	@GeneratedValue
	Integer id;
	String guid;
	String name;
	String shortName;
	String orgCode;
	Integer orgType;
	Integer parentId;
	Integer state;
	String remark;
	String realmGuid;
}
