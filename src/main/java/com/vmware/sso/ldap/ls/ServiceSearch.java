/*
 * Finds lookup-service registrations under a base DN and turns each one into a ServiceData holding
 * its attributes, endpoints and properties. search builds an LDAP filter from an attribute map,
 * then checks endpoints in memory against a second map. searchServices takes a raw service filter
 * and does no endpoint check. searchEndpoints takes a raw endpoint filter and groups the matches
 * by the cn of their parent entry. Every path collects LdapEntry lists and passes them to
 * buildService, which sorts entries by objectClass. An empty raw filter falls back to search with
 * no filters.
 */
package com.vmware.sso.ldap.ls;

import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.ILdapEntry;
import com.vmware.sso.interop.ldap.LdapException;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.LdapValue;
import com.vmware.sso.interop.ldap.NoSuchAttributeLdapException;
import com.vmware.sso.ldap.InvalidLdapResultException;
import com.vmware.sso.ldap.LdapEntry;
import com.vmware.sso.ldap.LdapUtil;
import com.vmware.sso.ldap.SchemaConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 *   Search all services satisfying conditions. 
 *   1. Services must satisfy the filter rules. 
 *   2. Services have at least one endpoint that satisfies the filter rules.
 * </pre>
 */
public class ServiceSearch {
    private static final Log log = LogFactory.getLog(ServiceSearch.class);

    /**
     * Runs in two phases. The first search finds service entries through the LDAP filter. A second
     * subtree search per service loads its endpoints and properties so that epFilter can be
     * applied in memory.
     */
    public static List<ServiceData> search(ILdapConnection conn, String baseDn,
            Map<String, String> svcFilter, Map<String, String> epFilter) throws LdapException,
            InvalidLdapResultException {
        List<ServiceData> svcs = new ArrayList<ServiceData>();
        String filterStr = getSvcFilterString(svcFilter);

        List<LdapEntry> entries =
                LdapUtil.getChildEntries(conn, baseDn, LdapScope.SCOPE_SUBTREE, filterStr);
        if (entries == null || entries.isEmpty()) {
            // No services
            return svcs;
        }

        // All DNs are collected before any child search runs, so each service costs exactly one
        // more query.
        List<String> svcDns = new ArrayList<String>();
        for (LdapEntry e : entries) {
            svcDns.add(e.getDN());
        }

        for (String svcDn : svcDns) {
            // Must filter out endpoints which cannot be filter by LDAP search
            List<LdapEntry> children =
                    LdapUtil.getChildEntries(conn, svcDn, LdapScope.SCOPE_SUBTREE,
                            SchemaConstants.SEARCH_FILTER_NONE);

            ServiceData svc = buildService(children);
            if (passedEndpointFiltering(svc, epFilter)) {
                svcs.add(svc);
            }
        }

        return svcs;
    }
    
    
    /**
     * search services using only the services filter
     */
	public static List<ServiceData> searchServices(ILdapConnection conn,
			String baseDn, String serviceFilterQuery) throws LdapException,
			InvalidLdapResultException {
		// A null or empty query returns every registration under baseDn, because search with null
		// maps adds only the objectClass clause.
		if (StringUtils.isEmpty(serviceFilterQuery)) {
			return search(conn, baseDn, null, null);
		}
		List<ServiceData> svcs = new ArrayList<ServiceData>();

		// The query is sent unchanged, so the caller must supply a complete filter. No objectClass
		// clause is added here.
		List<LdapEntry> entries = LdapUtil.getChildEntries(conn, baseDn,
				LdapScope.SCOPE_SUBTREE, serviceFilterQuery);
		if (entries == null || entries.isEmpty()) {
			// No services
			return svcs;
		}

		List<String> svcDns = new ArrayList<String>();
		for (LdapEntry e : entries) {
			svcDns.add(e.getDN());
		}

		for (String svcDn : svcDns) {
			List<LdapEntry> children = LdapUtil.getChildEntries(conn, svcDn,
					LdapScope.SCOPE_SUBTREE, SchemaConstants.SEARCH_FILTER_NONE);

			ServiceData svc = buildService(children);
			// No endpoint filter applies here, so every matched service is returned.
			svcs.add(svc);
		}

		return svcs;

	}

    /**
     * search services using only the endpoints filter.
     */
	public static List<ServiceData> searchEndpoints(ILdapConnection conn,
			String baseDn, String endpointFilterQuery) throws LdapException,
			InvalidLdapResultException {
		if (StringUtils.isEmpty(endpointFilterQuery)) {
			return search(conn, baseDn, null, null);
		}
		List<ServiceData> svcs = new ArrayList<ServiceData>();

		List<LdapEntry> entries = LdapUtil.getChildEntries(conn, baseDn,
				LdapScope.SCOPE_SUBTREE, endpointFilterQuery);
		if (entries == null || entries.isEmpty()) {
			// No services
			return svcs;
		}

		// Keyed by the parent cn of each matched entry. For example, an entry "cn=ep1,cn=svc1,..."
		// goes under "svc1".
		Map<String, List<LdapEntry>> entryMap = new HashMap<String, List<LdapEntry>>();

		for (LdapEntry entry : entries) {
			List<LdapEntry> entryList;
			String serviceId = extractParentCn(entry.getDN());

			if (entryMap.containsKey(serviceId)) {
				entryList = entryMap.get(serviceId);
			} else {
				Map<String, String> filter = new HashMap<String, String>();
				filter.put("cn", serviceId);
				// On the first match for a service, its service-class entries are looked up by cn
				// across the whole base subtree. If none are found, the endpoint is dropped and
				// the lookup is repeated for the next match with the same id.
				entryList = LdapUtil.getChildEntries(conn, baseDn,
						LdapScope.SCOPE_SUBTREE, getSvcFilterString(filter));
				if (entryList.isEmpty())
					continue;
			}
			// Each list ends up with the service entries plus only the endpoints that matched the
			// query, not all of the service's endpoints.
			entryList.add(entry);
			entryMap.put(serviceId, entryList);
		}

		// HashMap iteration order is unspecified, so the order of the returned services is not
		// defined.
		for (String key : entryMap.keySet()) {
			ServiceData svc = buildService(entryMap.get(key));
			svcs.add(svc);
		}

		return svcs;
	}

    /**
     * A service passes if at least one endpoint has every filter key with an equal value. For
     * example, filter {type: A}: an endpoint with type=A passes, while endpoints with type=B or no
     * type attribute do not.
     */
    static boolean passedEndpointFiltering(ServiceData svc, Map<String, String> epFilter) {
        if (epFilter == null || epFilter.size() == 0) {
            return true;
        }

        for (EndpointData ep : svc.getEndpoints()) {
            boolean match = true;

            // Exam each endpoint to see if it matches all filter.
            for (String filterKey : epFilter.keySet()) {
                Map<String, String> attrs = ep.getEndpointAttr();
                // Values are compared with case-sensitive equals, and a missing key counts as a
                // mismatch.
                match = attrs.containsKey(filterKey) && epFilter.get(filterKey).equals(attrs.get(filterKey));

                // When match fails for any key, stop checking this endpoint.
                if (!match) {
                    break;
                }
            }

            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, {cn: svc1} gives
     * "(&(|(objectClass=vmwLKUPServiceRegistration)(objectClass=vmwLKUPService))(cn=svc1))". A
     * null or empty map gives only the objectClass clause.
     */
    static String getSvcFilterString(Map<String, String> filter) {
        StringBuilder sb = new StringBuilder();

        sb.append("(&");

        sb.append("(|" + "(objectClass=vmwLKUPServiceRegistration)"
                + "(objectClass=vmwLKUPService)" + ")");

        if (filter != null && filter.size() > 0) {
            for (String key : filter.keySet()) {
                // Blank keys are skipped, so they add no clause.
                if (StringUtils.isBlank(key))
                    continue;
                sb.append("(");
                sb.append(key);
                sb.append("=");
                // Only the value is escaped. The key is inserted as given.
                sb.append(escapeFilterValue(filter.get(key)));
                sb.append(")");
            }
        }

        sb.append(")");
        return sb.toString();
    }

    // Encodes an assertion value for use in a search filter (RFC 4515)
    private static String escapeFilterValue(String value) {
        // A null value returns null, which StringBuilder.append writes out as the text "null".
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Each of the five special characters becomes a backslash and two hex digits, and all
        // others pass through. For example, "a*b" becomes "a\2ab".
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Throws IllegalArgumentException for a null or empty list, and InvalidLdapResultException
     * when no entry has a service objectClass.
     */
    static ServiceData buildService(List<? extends ILdapEntry> entries)
            throws InvalidLdapResultException {
        if (entries == null || entries.size() == 0) {
            String error = "Cannot build service with empty entry list.";
            log.error(error);
            throw new IllegalArgumentException(error);
        }

        ServiceData svc = new ServiceData();
        String svcDn = null;
        Map<String, EndpointData> epMap = new HashMap<String, EndpointData>();

        // Add service and endpoints first; properties are skipped here
        for (ILdapEntry e : entries) {
            if (attributeEquals(e, "objectClass",
                    "vmwLKUPServiceRegistration")
                    || attributeEquals(e, "objectClass",
                            "vmwLKUPService")) {
                // If several service-class entries are present, the last one's DN is kept.
                svcDn = e.getDN();
                String[] attrNames = e.getAttributeNames();
                for (String name : attrNames) {
                    svc.addAttribute(name, ldapToString(e, name));
                }
            } else if (attributeEquals(e, "objectClass",
                    "vmwLKUPEndpointRegistration")
                    || attributeEquals(e, "objectClass",
                            "vmwLKUPServiceEndpoint")) {
                EndpointData ep = new EndpointData();
                String[] attrNames = e.getAttributeNames();
                for (String name : attrNames) {
                    ep.addEndpointAttr(name, ldapToString(e, name));
                }
                svc.addEndpoint(ep);
                // The lowercased DN key matches the lowercased parent DN computed in the property
                // pass.
                epMap.put(e.getDN().toLowerCase(), ep);
            }
        }

        // Add properties to service or endpoints afterwards
        for (ILdapEntry e : entries) {
            if (attributeEquals(e, "objectClass", "vmwLKUPProperty")) {
                String name = ldapToString(e, "vmwLKUPPropertyName");
                String value = ldapToString(e, "vmwLKUPPropertyValue");

                // For example, the property "cn=p1,cn=ep1,cn=svc1" has parent "cn=ep1,cn=svc1".
                // Properties whose parent is neither the service nor a known endpoint are ignored.
                String parentDn = extractParentDnInLowerCase(e.getDN());

                if (parentDn.equalsIgnoreCase(svcDn)) {
                    // Add property to service
                    svc.addAttribute(name, value);
                } else if (epMap.containsKey(parentDn)) {
                    // Add property to endpoint
                    EndpointData ep = epMap.get(parentDn);
                    ep.addEndpointAttr(name, value);
                }
            }
        }

        // The check runs after both passes. While svcDn is null, equalsIgnoreCase returns false,
        // so properties can only land on endpoints.
        if (svcDn == null) {
            String error = "DN not found, cannot build service.";
            log.error(error);
            throw new InvalidLdapResultException(error);
        }

        svc.setDn(svcDn);
        return svc;
    }

    // Check if `target` is in a multi-valued entry attribute
    static boolean attributeEquals(ILdapEntry entry, String attrName, String target) {
        // Matching is case-insensitive against every value of the attribute. An absent attribute
        // yields an empty list and therefore false.
        List<String> values = ldapToStringList(entry, attrName);
        
        for (String v : values) {
            if (v.equalsIgnoreCase(target)) {
                return true;
            }
        }
        
        return false;
    }

    static List<String> ldapToStringList(ILdapEntry entry, String attribute) {
        return ldapToStringList(getAttributeValuesSafe(entry, attribute));
    }

    static List<String> ldapToStringList(LdapValue[] attrValues) {
        List<String> strValues = new ArrayList<String>();
        if (attrValues != null) {
            for (LdapValue v : attrValues) {
                strValues.add(v.toString());
            }
        }
        return strValues;
    }

    // Returns an empty array when the entry lacks the attribute
    static LdapValue[] getAttributeValuesSafe(ILdapEntry entry, String attribute) {
        LdapValue[] attrValues = null;
        try {
            attrValues = entry.getAttributeValues(attribute);
        } catch (NoSuchAttributeLdapException e) {
            // ignore, just return empty array
        }
        // A missing attribute, whether it throws or returns null, becomes an empty array, so
        // callers can iterate without null checks.
        return attrValues != null ? attrValues : new LdapValue[] {};
    }

    static LdapValue ldapValue(ILdapEntry entry, String attribute) {
        // Unlike ldapValueSafe, there is no catch here, so anything getAttributeValues throws
        // reaches the caller.
        return getFirst(entry.getAttributeValues(attribute));
    }

    static LdapValue ldapValueSafe(ILdapEntry entry, String attribute) {
        return getFirst(getAttributeValuesSafe(entry, attribute));
    }

    static <T> T getFirst(T[] arr) {
        // Returns null for a null or empty array.
        return (arr == null || arr.length == 0) ? null : arr[0];
    }

    // Returns the first value of the attribute as a string, or null if there is none
    static String ldapToString(ILdapEntry entry, String attribute) {
        LdapValue value = ldapValueSafe(entry, attribute);
        return value != null ? value.toString() : null;
    }

    /**
     * Removes the leading RDN once per level by cutting at the first comma. For example,
     * ("cn=p,cn=ep,cn=svc", 2) gives "cn=svc", and a zero or negative count returns the input
     * unchanged.
     */
    static String extractAscendantDn(String childDn, int numLevelsUp) {
        if (numLevelsUp <= 0)
            return childDn;

        final int sepPos = childDn.indexOf(",");
        // A DN with no comma becomes "", and any further levels also stay "".
        String parentDn = sepPos >= 0 ? childDn.substring(sepPos + 1) : "";
        return extractAscendantDn(parentDn, numLevelsUp - 1);
    }

    static String extractParentDn(String childDn) {
        return extractAscendantDn(childDn, 1);
    }
    
    static String extractParentDnInLowerCase(String childDn) {
        return extractParentDn(childDn).toLowerCase();
    }
    
	/**
	 * Returns the value of the second RDN. For example, "cn=ep1,cn=svc1,cn=x" gives "svc1". A null
	 * or empty DN gives null, and a DN with only one RDN gives null.
	 */
	static String extractParentCn(String childDn) {
		String parentCn = null;

		if (StringUtils.isNotEmpty(childDn)) {

			String[] splitChildDn = childDn.split(",");
			String parentDn = splitChildDn.length > 1 ? splitChildDn[1] : "";

			if (StringUtils.isNotEmpty(parentDn)) {
				String[] listCn = parentDn.split("=");
				parentCn = listCn.length > 1 ? listCn[1] : "";
			}
		}
		return parentCn;
	}
}
