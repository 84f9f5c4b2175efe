/*
 * Org subclass that adds no fields.
 */
package com.melnelor.dcc.security.api.account;

public class OrgDTO extends Org {
}
