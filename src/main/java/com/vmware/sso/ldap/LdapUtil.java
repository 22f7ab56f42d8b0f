/*
 * Wraps an LDAP client interface with static helpers that open bound connections, search and copy
 * entries, build modification lists, create, modify and delete entries and subtrees, and read Root
 * DSE values. Searches copy each result into an LdapEntry so that the ILdapMessage can be closed
 * in a finally block before returning. The attribute helpers append LdapMod records to a list the
 * caller owns, and createEntry, importEntry or modifyEntry later send that list in one addObject
 * or modifyObject call. The site and linked-domain methods build DNs under cn=Configuration of the
 * domain context read from the Root DSE. They use entryExists and ensureEntryExists so that
 * containers are created parent first.
 */
package com.vmware.sso.ldap;

import com.vmware.af.VmAfClient;
import com.vmware.sso.interop.PlatformUtils;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.ILdapConnectionEx;
import com.vmware.sso.interop.ldap.ILdapEntry;
import com.vmware.sso.interop.ldap.ILdapMessage;
import com.vmware.sso.interop.ldap.LdapBindMethod;
import com.vmware.sso.interop.ldap.LdapConnectionFactory;
import com.vmware.sso.interop.ldap.LdapException;
import com.vmware.sso.interop.ldap.LdapMod;
import com.vmware.sso.interop.ldap.LdapMod.LdapModOperation;
import com.vmware.sso.interop.ldap.LdapOption;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.LdapValue;
import com.vmware.sso.interop.ldap.NoSuchAttributeLdapException;
import com.vmware.sso.interop.ldap.NoSuchObjectLdapException;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All members are static, and the only fields are the two final constants below, so calls share no
 * changing state.
 */
public class LdapUtil {

    /**
     * Standard plain LDAP port; getAllLinkedDomains uses it to reach the local server.
     */
    public static final int LDAP_PORT = 389;
    private static final Log _log = LogFactory.getLog(LdapUtil.class);
    
    /*
     * Retrieve LDAP connection object.
     */
    public static ILdapConnection getLdapConnection(String hostname, int port,
            String username, String pwd) {

        // When os.name starts with Windows, the SASL SRP path is skipped entirely and the
        // simple-bind method opens the connection; every other OS falls through to SRP.
        if ( System.getProperty("os.name").startsWith("Windows") ) {
            return getLdapConnectionIntSimpleBind(hostname, port, username, pwd);
        }

        // Declared before the try so the finally block can log the URI and close a connection that
        // was opened before a later step failed.
        URI ldapURI = null;
        ILdapConnectionEx ldapConn = null;
        // Set only after the bind succeeds; the finally block runs on success as well, and this
        // flag is how it tells a normal return from a failure.
        boolean normalExit = false;

        try {
            // LDAP connection with the default scheme, bound via SASL SRP.
            ldapURI = PlatformUtils.getConnectionUriDefaultScheme(hostname, port);
            // The cast expects the factory to return an ILdapConnectionEx; a ClassCastException
            // would be caught below like any other failure and give a null result.
            ldapConn = (ILdapConnectionEx) LdapConnectionFactory.getInstance()
                    .getLdapConnection(hostname, port);
            // SASL binds are defined only for LDAPv3, so the protocol version is set before the
            // bind.
            ldapConn.setOption(LdapOption.LDAP_OPT_PROTOCOL_VERSION, 3);
            ldapConn.bindSaslSrpConnection(username, pwd);
            normalExit = true;
            return ldapConn;

        } catch (Exception e) {
            _log.error("Failed to get a LDAP connection.", e);
            // Every failure is logged and reported as null, never thrown, so callers must check
            // the result before use. The finally block closes a connection that was opened.
            return null;

        } finally {
            // The URI in this message stays null if composing it was the step that failed.
            if ( !normalExit ) {
                _log.error(String.format("Failed to connect to LDAP; uri: %s",
                        ldapURI));
                if ( ldapConn != null ) {
                    ldapConn.close();
                }
            }
        }
    }

    /**
     * Retrieve LDAP connection object using a simple bind.
     */
    public static ILdapConnection getLdapConnectionIntSimpleBind(String hostname,
            int port, String username, String pwd) {

        // Same flow as getLdapConnection, but with an LDAP simple bind of the given name and
        // password; the Windows branch of getLdapConnection delegates here.
        URI ldapURI = null;
        ILdapConnectionEx ldapConn = null;
        boolean normalExit = false;

        try {
            ldapURI = PlatformUtils.getConnectionUriDefaultScheme(hostname, port);
            ldapConn = (ILdapConnectionEx) LdapConnectionFactory.getInstance()
                    .getLdapConnection(hostname, port);
            ldapConn.setOption(LdapOption.LDAP_OPT_PROTOCOL_VERSION, 3);
            ldapConn.bindConnection(username, pwd, LdapBindMethod.LDAP_BIND_SIMPLE);
            normalExit = true;
            return ldapConn;

        } catch (Exception e) {
            _log.error("Failed to get a LDAP connection.", e);
            // As in getLdapConnection, failure gives null and the finally block closes any
            // connection already opened.
            return null;

        } finally {
            if ( !normalExit ) {
                _log.error(String.format("Failed to connect to LDAP; uri: %s",
                        ldapURI));
                if ( ldapConn != null ) {
                    ldapConn.close();
                }
            }
        }
    }

    /**
     * Add the child dn and all of its children to dnCollector for later deletes.
     *
     * @throws LdapException
     */
    public static void collectSubtreeEntries(List<LdapEntry> dnCollector,
            ILdapConnection conn, String entryDn)
            throws LdapException {
        // Depth-first: each level's children are appended before the method descends, so a parent
        // always comes before its descendants in dnCollector. For base A with children B and C,
        // where B has child D, the list becomes B, C, D. The starting DN itself is not added.
        List<LdapEntry> entries = getChildEntries(conn, entryDn, null);

        dnCollector.addAll(entries);

        for (LdapEntry childEntry : entries) {
            // Each call issues one ONE_LEVEL search, so a subtree of N collected entries costs N+1
            // searches, and the recursion is as deep as the tree.
            collectSubtreeEntries(dnCollector, conn, childEntry.getDN());
        }
    }

    /**
     * Copies the DN, the list of attribute names and each attribute's values into an LdapEntry,
     * which getChildEntries and getEntry return after the search message is closed.
     */
    private static void copyLdapEntry(ILdapEntry entry, LdapEntry newEntry) {
        newEntry.setDn(entry.getDN());
        newEntry.setAttributeName(entry.getAttributeNames());

        for (String attributeName : entry.getAttributeNames()) {
            newEntry.setAttributeValues(attributeName, entry.getAttributeValues(attributeName));
        }
    }

    // Get entries using the given scope (ONELEVEL if null) and "(objectClass=*)" filter
    public static List<LdapEntry> getChildEntries(ILdapConnection conn,
            String entryDn, LdapScope scope) {
        // The filter (objectClass=*) matches every entry, because each LDAP entry has an
        // objectClass.
        return getChildEntries(conn, entryDn, scope, "(objectClass=*)");
    }


    /*
     * Get entries using custom scope and filter and default attributes.
     */
    public static List<LdapEntry> getChildEntries(ILdapConnection conn,
            String entryDn, LdapScope scope, String filter) {
        // An attribute list holding a single null is passed with attrOnly false; getEntry passes
        // the same form.
        return getChildEntries(conn, entryDn, scope, filter, new String[]{null},
                false);
    }


    /*
     * Get entries using custom search params.
     */
    public static List<LdapEntry> getChildEntries(ILdapConnection conn, String entryDn, LdapScope scope,
            String filter, String[] attrs, boolean attrOnly) {

        if ( _log.isDebugEnabled() ) {
            _log.debug(String.format("getChildEntries: Entering (%s)", entryDn));
        }

        List<LdapEntry> childEntry = new ArrayList<>();
        // A null scope defaults to ONE_LEVEL, which returns only the direct children and not the
        // base entry itself.
        LdapScope searchScope = (scope != null) ? scope : LdapScope.SCOPE_ONE_LEVEL;

        // The search runs before the try, so if it throws there is no message to close and the
        // exception goes to the caller.
        ILdapMessage message = conn.search(entryDn, searchScope, filter, attrs, attrOnly);

        try {
            // A null entry array counts as no results, so the method returns an empty list, not
            // null.
            if ( message.getEntries() != null ) {
                for (ILdapEntry entry : message.getEntries()) {
                    LdapEntry newEntry = new LdapEntry();
                    copyLdapEntry(entry, newEntry);
                    childEntry.add(newEntry);
                }
            }
        } finally {
            // Closing in finally releases the message even if copying an entry throws.
            if ( message != null ) {
                message.close();
            }
        }

        if ( _log.isDebugEnabled() ) {
            _log.debug(String.format("getChildEntries: Leaving (%d)", childEntry.size()));
        }

        return childEntry;
    }


    /**
     * Wraps the single value in an array; a null or empty attrValue is filtered out, so the array
     * overload's missing-value rules decide the outcome.
     */
    public static void addAttribute(List<LdapMod> attrs,
            AttributePresence pres, boolean isNewEntry, String attrName,
            String attrValue) {
        addAttribute(attrs, pres, isNewEntry, attrName,
                new String[]{attrValue});
    }

    /*
     * Put or replace an attribute in the attrs list.
     *
     * Works for single valued and multi-valued attributes. Takes string array.
     */
    public static void addAttribute(List<LdapMod> attrs,
            AttributePresence pres, boolean isNewEntry, String attrName,
            String[] attrValues) {

        // Null and empty strings are dropped first, so {"", null} counts as missing. Example:
        // {"a", "", "b"} becomes {"a", "b"}.
        attrValues = removeEmptyStrings(attrValues);

        // Three outcomes: if values remain, the mod is ADD for a new entry and REPLACE for an
        // existing one; if none remain, a MANDATORY attribute throws; an optional one is deleted
        // from an existing entry and left out of a new one. A null pres is handled as optional.
        if ( !isEmptyAttribute(attrValues) ) {
            LdapModOperation op = isNewEntry ? LdapModOperation.ADD : LdapModOperation.REPLACE;
            attrs.add(new LdapMod(op, attrName, stringArrayToLdap(attrValues)));

        } else if ( pres == AttributePresence.MANDATORY ) {
            throw new IllegalArgumentException(
                    "Missing required attribute: " + attrName);

        } else if ( !isNewEntry ) {
            // A DELETE with no values removes every value of the attribute from the entry.
            attrs.add(new LdapMod(LdapModOperation.DELETE, attrName,
                    (String[]) null));
        }
    }


    /*
     * Put or replace an attribute in the attrs list.
     * Works for single valued and multi-valued attributes. Takes byte[][] array
     */
    public static void addAttribute(List<LdapMod> attrs,
            AttributePresence pres, boolean isNewEntry, String attrName,
            byte[][] attrValues) {

        // Same rules as the String overload, except that null and zero-length byte arrays are
        // dropped and the values are wrapped as binary LdapValues.
        attrValues = removeEmptyByteArray(attrValues);

        if ( !isEmptyAttribute(attrValues) ) {
            LdapModOperation op = isNewEntry ? LdapModOperation.ADD : LdapModOperation.REPLACE;
            attrs.add(new LdapMod(op, attrName, byteArraysToLdap(attrValues)));

        } else if ( pres == AttributePresence.MANDATORY ) {
            throw new IllegalArgumentException(
                    "Missing required attribute: " + attrName);

        } else if ( !isNewEntry ) {
            attrs.add(new LdapMod(LdapModOperation.DELETE, attrName,
                    (String[]) null));
        }
    }


    /**
     * Remove any null or empty values from the input.
     *
     * @param values
     * @return revised strings
     */
    private static String[] sanitizeInput(String[] values) {

        // Null passes through unchanged; isEmptyAttribute then treats it as missing.
        if ( values == null ) {
            return values;
        }

        // convert to a list for filtering
        List<String> list = new ArrayList<>(Arrays.asList(values));

        // removeAll drops every "" and every null and always returns a new array. Strings of only
        // whitespace, such as " ", are kept because only exact matches are removed.
        list.removeAll(Arrays.asList("", null));
        return list.toArray(new String[list.size()]);
    }


    /**
     * Populate the attrs list with an attribute.
     *
     * Works for single valued and multi-valued attributes. Takes an array of
     * strings.
     */
    public static void addMultiValAttr(List<LdapMod> attrs, boolean isMandatory,
            boolean isNewEntry, String attrName, String[] attrValues) {

        // Unlike addAttribute, the filtered strings go to LdapMod directly without conversion to
        // LdapValue, and a missing mandatory value is logged before the throw.
        attrValues = sanitizeInput(attrValues);

        if ( !isEmptyAttribute(attrValues) ) {
            LdapModOperation op = isNewEntry ? LdapModOperation.ADD : LdapModOperation.REPLACE;
            attrs.add(new LdapMod(op, attrName, attrValues));

        } else if ( isMandatory ) {
            String message = "Missing required attribute : " + attrName;
            _log.error(message);
            throw new IllegalArgumentException(message);

        } else if ( !isNewEntry ) {
            attrs.add(new LdapMod(LdapModOperation.DELETE, attrName,
                    (String[]) null));
        }
    }


    /**
     * Populate the attrs list with a single valued attribute.
     *
     * Works for single valued attributes. Takes a single string.
     */
    public static void addSingleValAttr(List<LdapMod> attrs,
                boolean isMandatory, boolean isNewEntry, String attrName, String attrValue) {

        // A null attrValue becomes {null}, which filtering empties, so a null value for a
        // mandatory attribute throws.
        addMultiValAttr(attrs, isMandatory, isNewEntry, attrName, new String[]{attrValue});
    }


    /*
     * Remove null and zero-length byte arrays.
     */
    static byte[][] removeEmptyByteArray(byte[][] values) {
        // Null stays null, though isEmptyAttribute treats null and an empty result the same way.
        if ( values == null ) {
            return null;
        }

        ArrayList<byte[]> ls = new ArrayList<>();

        for (int i = 0; i < values.length; i++) {
            if ( values[i] != null && values[i].length > 0 ) {
                ls.add(values[i]);
            }
        }

        // Example: {{1,2}, null, {}} becomes an array holding only {1,2}.
        return ls.toArray(new byte[ls.size()][]);
    }


    /**
     * Returns the caller's own array object when nothing needs to be removed, and a new filtered
     * copy otherwise.
     */
    private static String[] removeEmptyStrings(String[] values) {

        if ( values == null ) {
            return null;
        }

        // Avoid copying when there is nothing to remove
        boolean emptyValue = false;

        for (String v : values) {
            if ( v == null || v.length() == 0 ) {
                emptyValue = true;
                break;
            }
        }

        if ( !emptyValue ) {
            return values; // All non-empty, return original array
        }

        ArrayList<String> ls = new ArrayList<>();

        for (String v : values) {
            // isNotEmpty is false for null and for "", so it keeps exactly the values the scan
            // above did not flag.
            if ( StringUtils.isNotEmpty(v) ) {
                ls.add(v);
            }
        }

        return ls.toArray(new String[ls.size()]);
    }

    /*
     * @return true if input String, array or Collection is empty or null
     * @throws IllegalArgumentException if other type than these three.
     */
    private static boolean isEmptyAttribute(Object obj) {

        // Dispatches on the runtime type; the attribute helpers in this class pass only null or
        // the arrays their filters return.
        if ( obj == null ) {
            return true;
        }

        // Comparing classes with equals is the same as instanceof here, because String is final.
        if ( obj.getClass().equals(String.class) ) {
            return (((String) obj).isEmpty());

        } else if ( obj.getClass().isArray() ) {
            // Array.getLength accepts any array type, including byte[][]; only the outer length is
            // checked, so {{}} would count as non-empty.
            return (Array.getLength(obj) == 0);

        } else if ( obj instanceof Collection ) {
            return (((Collection<?>) obj).isEmpty());

        } else {
            String message = "String, java.lang.Array or  "
                    + "java.util.Collection expected but " + obj.getClass().getName() + " was found ";
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * The argument must be non-null; addAttribute calls this only after the empty check. Each byte
     * array becomes one binary value, in the same order.
     */
    public static LdapValue[] byteArraysToLdap(byte[][] byteVals) {
        LdapValue[] vals = new LdapValue[byteVals.length];

        for (int i = 0; i < byteVals.length; i++) {
            vals[i] = new LdapValue(byteVals[i]);
        }

        return vals;
    }

    /**
     * Convert String array to an LdapValue array.
     */
    public static LdapValue[] stringArrayToLdap(String[] strVals) {

        // Same precondition and order as byteArraysToLdap, but each string is converted with
        // LdapValue.fromString.
        LdapValue[] vals = new LdapValue[strVals.length];

        for (int i = 0; i < strVals.length; i++) {
            vals[i] = LdapValue.fromString(strVals[i]);
        }

        return vals;
    }

    /*
     * Looks for entry using the objectClass and relativeDn
     */
    public static String ensureEntryExists(ILdapConnection conn, String parentDn, String objClass,
            String rdnAttrName, String rdnAttrValue) {

        // Passes no extra attributes, so an entry created here carries only objectClass and the
        // RDN attribute.
        return ensureEntryExists(conn, parentDn, objClass, rdnAttrName, rdnAttrValue, null);
    }


    /*
     * Looks for entry using the objectClass and relativeDn
     */
    public static String ensureEntryExists(ILdapConnection conn, String parentDn,
            String objClass,  String rdnAttrName, String rdnAttrValue,
            List<LdapMod> otherAttrs) {

        // Composed with composeChildDn, the same helper createEntry uses, so the returned DN
        // matches the one created. Example: cn, Sites and cn=Configuration,dc=a give
        // cn=Sites,cn=Configuration,dc=a.
        String entryDn = composeChildDn(rdnAttrName, rdnAttrValue,
                parentDn);

        // An entry counts as existing only if both the DN and the objectClass match; an entry at
        // the DN with another objectClass is treated as absent, so createEntry is called for it.
        if ( !entryExists(conn, entryDn, objClass) ) {
                createEntry(conn, parentDn, objClass, rdnAttrName, rdnAttrValue,
                        otherAttrs);
        }

        // The DN is returned whether the entry already existed or was just created.
        return entryDn;
    }


    /*
     * Returns true if found an entry matching objectClass at the specific DN.
     */
    public static boolean entryExists(ILdapConnection conn, String entryDn, String objClass) {

        if ( _log.isDebugEnabled() ) {
            _log.debug(String.format("entryExists: Entering (%s, %s)", entryDn, objClass));
        }

        boolean foundEntry = false;
        ILdapMessage message = null;

        try {
            // Look for the *specific* entry we want.
            // An exception is thrown if the entryDn cannot be found
            message = conn.search(entryDn, LdapScope.SCOPE_BASE,
                    // filter="(objectclass=vmwDomain)"
                    String.format("(objectClass=%s)", objClass),

                    // Return attribute-names only
                    new String[]{"objectClass", null}, true);

            // getFirst returns null for both a null and an empty entry array, so either case means
            // not found.
            if ( getFirst(message.getEntries()) != null ) {
                foundEntry = true;
            }

        } catch (NoSuchObjectLdapException e) {
            // No result is just an acceptable part of this query. The return value
            // captures if we found an existing object that was the Ldap entry.
        } finally {
            // Only a missing object is swallowed above; any other LDAP error goes to the caller
            // after the message, if one was created, is closed here.
            if ( message != null ) {
                message.close();
            }
        }

        if ( _log.isDebugEnabled() ) {
            _log.debug(String.format("entryExists: Leaving (%b)", foundEntry));
        }

        return foundEntry;
    }

    /*
     * Returns the LdapEntry matching the objectClass, entryDn, and cn
     */
    public static LdapEntry getEntry(ILdapConnection conn, String entryDn, String objClass,
            String id) throws IllegalArgumentException {

        LdapEntry foundEntry = null;
        ILdapMessage message = null;
        try {
            // Matches cn and objectClass together. Example: id admins and objClass group give
            // (&(cn=admins)(objectClass=group)).
            String filter = String.format("(&(cn=%s)(objectClass=%s))", id, objClass);
            if ( _log.isDebugEnabled() ) {
                _log.debug("getEntry for entryDn " + entryDn + " filter " + filter + " class " + objClass + " id " + id);
            }
            // SUBTREE scope covers entryDn and everything below it, which is why more than one
            // match can occur.
            message = conn.search(entryDn, LdapScope.SCOPE_SUBTREE, filter,
                    new String[]{null},
                    false);

            ILdapEntry[] entries = message.getEntries();

            // No match gives null rather than an exception.
            if (entries == null || entries.length == 0) {
                _log.error("Failed to get entry");
                return foundEntry;
            }
            // Two or more matches throw IllegalArgumentException; the finally block still closes
            // the message.
            if (entries.length != 1) {
              throw new IllegalArgumentException("Duplicate entries found for id " + id
                                                  + ", use less broad entryDn");
            } else {
              foundEntry = new LdapEntry();
              copyLdapEntry(entries[0], foundEntry);
            }
        } catch (NoSuchObjectLdapException e) {
            // No result is just an acceptable part of this query. The return value
            // captures if we found an existing object that was the Ldap entry.
            _log.warn("Failed to get entry ", e);
            // A missing base DN also gives null, the same result as an empty search.
            return foundEntry;
        } finally {
            if ( message != null ) {
                message.close();
            }
        }

        if ( _log.isDebugEnabled() ) {
            _log.debug(String.format("entryExists: Leaving (%b)", foundEntry));
        }

        return foundEntry;
    }


    public static String createEntry(ILdapConnection conn, String parentDn, String objClass,
            String rdnAttrName, String rdnAttrValue) {

        return createEntry(conn, parentDn, objClass, rdnAttrName, rdnAttrValue, null);
    }


    /**
     * Create Ldap entry at relative DN.
     */
    public static String createEntry(ILdapConnection conn, String parentDn,
            String objClass, String rdnAttrName, String rdnAttrValue, List<LdapMod> otherAttrs) {

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("createEntry: Entering (%s, %s, %s, %s)", parentDn, objClass, rdnAttrName, rdnAttrValue));
        }

        // Built by composeChildDn, the same way ensureEntryExists builds the DN it checks.
        String entryDn = composeChildDn(rdnAttrName, rdnAttrValue, parentDn);

        List<LdapMod> attrs = new ArrayList<>();

        // Both attributes are MANDATORY with isNewEntry true, so a null or empty objClass or
        // rdnAttrValue throws IllegalArgumentException before any request is sent; otherwise each
        // becomes an ADD mod.
        addAttribute(attrs, AttributePresence.MANDATORY, true, "objectClass",
                objClass);

        addAttribute(attrs, AttributePresence.MANDATORY, true, rdnAttrName,
                rdnAttrValue);

        if ( otherAttrs != null ) {
            // The caller's mods are appended as given, after the two built here.
            attrs.addAll(otherAttrs);
        }

        // All attributes go out in a single add request; errors from addObject go to the caller.
        conn.addObject(entryDn, attrs.toArray(new LdapMod[attrs.size()]));

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("createEntry: Leaving (%s)", entryDn));
        }

        return entryDn;
    }


    /*
     * Modify a single attribute.
     */
    public static void modifyEntry(ILdapConnection conn,
                String entryDn, String attributeName, String attributeValue) {
        // REPLACE leaves the attribute with exactly this one value and drops any others.
        conn.modifyObject(entryDn, new LdapMod(LdapModOperation.REPLACE,
                attributeName, new LdapValue[]{LdapValue.fromString(attributeValue)}));
    }


    /*
     * Delete an attribute on an existing entry.
     */
    public static void deleteAttribute(ILdapConnection conn,
            String entryDn, String attributeName) {
        // Removes every value of the attribute; errors such as a missing entry go to the caller.
        conn.modifyObject(entryDn, new LdapMod(LdapModOperation.DELETE,
                                attributeName, (String[]) null));
    }


    /**
     * Attempt to Delete Ldap object at specified DN.
     *
     * @param dn
     * @return true if the object was removed, false if it did not exist.
     */
    public static boolean tryDeleteEntry(ILdapConnection conn, String dn) {

        // Only a missing object is caught and reported as false; other LDAP errors go to the
        // caller.
        boolean fRetval = false;

        try {
            conn.deleteObject(dn);
            fRetval = true;

        } catch (NoSuchObjectLdapException e) {
            // Delete throws LDAP_NO_SUCH_OBJECT if the dn does not exist
            _log.warn("tryDeleteEntry", e);
        }

        return fRetval;
    }


    /**
     * Attempt to Delete all Ldap objects from specified DN.
     *
     * @param entryDn
     * @return true if the object and its subtree was removed,
     * false if the object was not found.
     * @throws LdapException
     */
    public static boolean tryDeleteSubtree(ILdapConnection conn, String entryDn)
            throws LdapException {

        boolean fRetval = false;

        try {
            // Collection lists parents before children, so reversing it puts deeper entries first,
            // as LDAP does not delete an entry that still has children. Example: B, C, D reversed
            // is D, C, B, so D is deleted before its parent B.
            ArrayList<LdapEntry> dnCollector = new ArrayList<>();
            collectSubtreeEntries(dnCollector, conn, entryDn);
            Collections.reverse(dnCollector);

            for (LdapEntry entry : dnCollector) {
                // The results are ignored; an entry that is already gone is logged and skipped.
                tryDeleteEntry(conn, entry.getDN());
            }

            // The root is deleted last, after all descendants. The method still returns true if
            // the root was already gone, because tryDeleteEntry handles its own missing-object
            // error and the catch below only sees one thrown while the subtree is collected.
            tryDeleteEntry(conn, entryDn);

            fRetval = true;

        } catch (NoSuchObjectLdapException e) {
            _log.warn("tryDeleteSubtree", e);
        }

        return fRetval;
    }


    /**
     * Import an LDAP entry.
     *
     * @param entry Source LDAP entry.
     * @param entryDn Target DN.
     * @param cn Value overriding the source entry's cn attribute, if not null.
     */
    public static void importEntry(ILdapConnection ldap, LdapEntry entry,
            String entryDn, String cn, List<LdapMod> otherAttrs) {

        // The caller's mods come before the attributes copied from the source entry, and all of
        // them are sent as one add.
        List<LdapMod> attrs = new ArrayList<>();

        if ( otherAttrs != null ) {
            attrs.addAll(otherAttrs);
        }

        // Add all attributes except nTSecurityDescriptor
        for (String attributeName : entry.getAttributeNames()) {
            LdapValue[] attributeValue = entry.getAttributeValues(attributeName);

            // nTSecurityDescriptor is matched by its exact, case-sensitive name; every other
            // attribute is copied as an ADD.
            if ( !attributeName.equals("nTSecurityDescriptor") ) {

                // From objectClass, one value equal to the exact string top is removed and the
                // other values keep their order. Example: {top, person} becomes {person}.
                if ( attributeName.equals("objectClass") ) {
                    LdapValue removeElement = null;

                    for (LdapValue value : attributeValue) {
                        if ( value.getString().equals("top") ) {
                            removeElement = value;
                        }
                    }

                    if ( removeElement != null ) {
                        // ArrayUtils.removeElement returns a new, shorter array and leaves the
                        // array it was given unchanged.
                        attributeValue = ArrayUtils.removeElement(
                                attributeValue, removeElement);
                    }

                } else if ( cn != null && attributeName.equals("cn") && attributeValue.length > 0 ) {
                    // Override the first cn value with the given one.
                    // This writes into the array returned by entry.getAttributeValues. Only the
                    // first cn value is replaced; any further cn values are copied as they are.
                    attributeValue[0] = new LdapValue(cn);
                }

                attrs.add(new LdapMod(LdapModOperation.ADD, attributeName, attributeValue));
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Adding to dn: " + entryDn);
        }

        // A NoSuchObjectLdapException from the add, which LDAP reports when the parent DN is
        // missing, is logged and the entry skipped; other errors go to the caller.
        try {
            ldap.addObject(entryDn, attrs.toArray(new LdapMod[attrs.size()]));

        } catch (NoSuchObjectLdapException e) {
            _log.warn("NoSuchObjectLdapException, Skipping dn: " + entryDn);
        }
    }


    /**
     * Modify an LDAP entry.
     *
     * @param entryDn
     * @param otherAttrs
     * @throws NoSuchObjectLdapException
     */
    public static void modifyEntry(ILdapConnection ldap, String entryDn,
            List<LdapMod> otherAttrs) throws NoSuchObjectLdapException {

        // Copies the caller's list into a new one; a null list leads to a modify call with an
        // empty mod array.
        List<LdapMod> attrs = new ArrayList<>();

        if ( otherAttrs != null ) {
            attrs.addAll(otherAttrs);
        }

        try {
            ldap.modifyObject(entryDn, attrs.toArray(new LdapMod[attrs.size()]));

        } catch (NoSuchObjectLdapException e) {
            // Unlike importEntry, the missing-entry error is logged and then rethrown to the
            // caller.
            _log.warn("NoSuchObjectLdapException, Skipping dn: " + entryDn);
            throw e;
        }
    }


    /**
     * A null array and an empty array both give null, so callers need only one null check.
     */
    private static <T> T getFirst(T[] arr) {

        if ( arr == null ) {
            return null;
        }
        if ( arr.length == 0 ) {
            return null;
        }

        return arr[0];
    }


    public static String composeChildDn(String rdnAttrName, String rdnAttrValue, String parentDn) {
        // Example: cn, Sites and dc=vsphere,dc=local give cn=Sites,dc=vsphere,dc=local.
        return String.format("%s=%s,%s", rdnAttrName, rdnAttrValue, parentDn);
    }


    public static List<LdapEntry> getRootDSE(ILdapConnection ldap)
            throws LdapException {

        // An empty base DN with SCOPE_BASE addresses the Root DSE, the server's root entry in
        // LDAP.
        List<LdapEntry> entries = LdapUtil.getChildEntries(ldap, "", LdapScope.SCOPE_BASE);

        // An empty result throws NoSuchElementException instead of returning an empty list, so the
        // getters below can read element 0 directly.
        if ( entries.isEmpty() ) {
            throw new NoSuchElementException("No result returned for Root DSE");
        }

        return entries;
    }

    public static String getLotusObjectGuid(ILdapConnection ldap) throws LdapException {
        // Reads one value through ldapEntryToString; a missing or unset attribute gives null.
        return ldapEntryToString(getRootDSE(ldap).get(0), "objectGUID");
    }

    public static String getDomainContext(ILdapConnection ldap) throws LdapException {
        return ldapEntryToString(getRootDSE(ldap).get(0),
                "rootDomainNamingContext");
    }

    public static String getLotusVersion(ILdapConnection ldap) throws LdapException {
        return ldapEntryToString(getRootDSE(ldap).get(0),
                "vmwPlatformServicesControllerVersion");
    }

    public static String getDomain(ILdapConnection ldap) throws LdapException {
        // Takes the values of the first two DN components. Example: dc=vsphere,dc=local splits
        // into dc=vsphere and dc=local and gives vsphere.local. Any later components are ignored,
        // and a context with fewer than two components throws ArrayIndexOutOfBoundsException.
        String[] domainContext = getDomainContext(ldap).split(",");
        return String.format("%s.%s", domainContext[0].split("=")[1],
                domainContext[1].split("=")[1]);
    }

    public static String ldapEntryToString(LdapEntry entry, String attr) {
        Set<String> vals = ldapEntryToStringSet(entry, attr);
        // The values pass through a HashSet, so duplicates collapse, and for a multi-valued
        // attribute the value returned is whichever the set yields first, not necessarily the
        // first one stored.
        return getFirst(vals.toArray(new String[vals.size()]));
    }

    public static Set<String> ldapEntryToStringSet(LdapEntry entry, String attr) {

        LdapValue[] vals = null;
        try {
            // Only NoSuchAttributeLdapException is caught; vals then stays null, and an empty set
            // is returned.
            vals = entry.getAttributeValues(attr);

        } catch (NoSuchAttributeLdapException nle) {
            _log.warn("No attribute found or is unset: " + attr);
        }
        return ldapValsToStringSet(vals);
    }


    private static Set<String> ldapValsToStringSet(LdapValue[] vals) {

        Set<String> strVals = new HashSet<>();

        if ( vals == null ) {
            return strVals;
        }

        for (LdapValue val : vals) {
            strVals.add(val.toString());
        }

        return strVals;
    }

    /**
     * Compose the service registrations DN of a site.
     *
     * @param domainDC e.g. dc=vsphere,dc=local
     * @param siteId e.g. Default-First-Site
     * @param isForeignDomain true to use the ForeignDomains container instead of Sites
     */
    public static String fetchSvcRegBaseDn(String domainDC, String siteId,
            boolean isForeignDomain) {

        // Example: domainDC dc=vsphere,dc=local, siteId Default-First-Site and isForeignDomain
        // false give
        // cn=ServiceRegistrations,cn=LookupService,cn=Default-First-Site,cn=Sites,cn=Configuration,dc=vsphere,dc=local.
        String sitesContainer;

        if (isForeignDomain) {
            sitesContainer = "ForeignDomains";
        } else {
            sitesContainer = "Sites";
        }

        String dn = "cn=ServiceRegistrations,cn=LookupService,cn=" + siteId + "," +
                "cn=" + sitesContainer + "," +
                "cn=Configuration," +
                domainDC;

        if ( _log.isDebugEnabled() ) {
            _log.debug("Composed SvcReg DN: " + dn);
        }

        return dn;
    }

    /**
     * Checks if remote site has registrations.
     */
    public static boolean remoteSiteSvcRegistrationExists(ILdapConnection conn,
            String siteId) throws LdapException {
        // Builds the same DN that fetchSvcRegBaseDn builds with isForeignDomain true, using the
        // domain context from the Root DSE, then checks for a Container entry there.
        String svcRegDn = "cn=ServiceRegistrations,cn=LookupService,cn=" + siteId + "," +
                "cn=ForeignDomains," +
                "cn=Configuration," + LdapUtil.getDomainContext(conn);
        return entryExists(conn, svcRegDn,
                "Container");
    }


    /**
     * With MANDATORY, addAttribute throws when no non-empty value remains; any other value lets it
     * leave the attribute out or delete it.
     */
    public enum AttributePresence {
        MANDATORY,
        OPTIONAL
    }


    public static void createRemoteSiteSvcRegistration(ILdapConnection conn, String remoteSiteId)
            throws LdapException {

        // The site name Default-First-Site is rejected by an exact, case-sensitive match, and
        // nothing is written.
        if ( remoteSiteId.equals("Default-First-Site") ) {
            _log.info("Invalid remote site name. "
                    + "Remote site not created on LDAP.");
            return;
        }

        // cn=ForeignDomains,cn=Configuration,<domain context>
        String sitesDn = "cn=ForeignDomains,cn=Configuration," + LdapUtil.getDomainContext(conn);

        // The ForeignDomains container is not created here; if it is missing the method logs and
        // returns without writing anything.
        if ( !LdapUtil.entryExists(conn, sitesDn,
                "Container") ) {
            _log.error("Sites entry does not exist. Remote site not created on LDAP");
            return;
        }

        // cn=<remoteSiteId>,cn=ForeignDomains,...
        LdapUtil.ensureEntryExists(conn, sitesDn,
                "Container",
                "cn", remoteSiteId);

        // Each level is ensured before the next one is composed under it, because an LDAP add
        // needs the parent to exist; running the method again leaves existing levels as they are.
        String remoteSiteDn = "cn=" + remoteSiteId + "," + sitesDn;

        // cn=LookupService,cn=<remoteSiteId>,cn=ForeignDomains,...
        LdapUtil.ensureEntryExists(conn, remoteSiteDn,
                "Container",
                "cn", "LookupService");

        String lookupSvcDn = "cn=LookupService," + remoteSiteDn;

        // cn=ServiceRegistrations,cn=LookupService,cn=<remoteSiteId>,cn=ForeignDomains,...
        LdapUtil.ensureEntryExists(conn, lookupSvcDn,
                "Container",
                "cn", "ServiceRegistrations");
    }


    public static void removeRemoteSite(ILdapConnection conn, String siteId) throws LdapException {

        String remoteSiteDn = "cn=" + siteId + "," +
                "cn=ForeignDomains," +
                "cn=Configuration," + getDomainContext(conn);

        if (_log.isDebugEnabled()) {
            _log.debug("Remove remote site DN: " + remoteSiteDn);
        }

        // Removes the remote site entry and its subtree in one call; anything deleteObjectTree
        // throws goes to the caller.
        conn.deleteObjectTree(remoteSiteDn);
    }


    /**
     * Retrieve the display names of the linked domains
     * @param conn    LDAP connection
     */
    public static List<String> getForeignDomains(ILdapConnection conn) throws LdapException {

        // cn=ForeignDomains,cn=Configuration,<domain context>
        String foreignDomainsDn = "cn=ForeignDomains,cn=Configuration," +
                getDomainContext(conn);

        // A missing container gives null, and so does an empty child list, so the result alone
        // does not tell these cases apart; both are logged as errors.
        if ( !entryExists(conn, foreignDomainsDn,
                "Container") ) {
            _log.error("Entry: " + foreignDomainsDn + " not found!");
            return null;
        }

        // The ONE_LEVEL search uses the filter description=ForeignDirectory, written without
        // parentheses, and selects direct children whose description equals that value.
        List<LdapEntry> domains = getChildEntries(conn, foreignDomainsDn,
                LdapScope.SCOPE_ONE_LEVEL,
                "description=ForeignDirectory");

        if ( domains == null || domains.size() == 0 ) {
            _log.error("No domains found!");
            return null;
        }

        List<String> retList = new ArrayList<>();

        for (LdapEntry domain : domains) {
            LdapValue[] vals = domain.getAttributeValues("displayName");
            // A null value array is skipped; otherwise only the first displayName value is kept.
            if ( vals != null ) {
                String domainName = vals[0].getString();
                retList.add(domainName);
            }
        }

        return retList;
    }


    /*
     * Retrieve the Linked Domains of this local system.
     */
    public static Map<String, String> getAllLinkedDomains()
            throws LdapException, UnknownHostException {

        // The method opens its own connection to the local host, and the finally block closes it
        // on every exit, including the early returns inside the try.
        ILdapConnection localLdap = null;
        Map<String, String> linksMap = new HashMap<>();

        try {
            // getLocalHost can throw UnknownHostException, which this method declares.
            String localPscHostname = InetAddress.getLocalHost().getHostName();

            VmAfClient vmAfClient = new VmAfClient("localhost");
            String localAdminUsername = String.format("%s@%s",
                    vmAfClient.getMachineAccountCredentials().getUserName(),
                    vmAfClient.getDomainName());
            String localAdminPwd = vmAfClient.getMachineAccountCredentials().getPassword();

            // getLdapConnection reports failure as null rather than throwing, so null is turned
            // into an IllegalStateException here.
            localLdap = getLdapConnection(localPscHostname, LDAP_PORT, localAdminUsername, localAdminPwd);
            if ( localLdap == null ) {
                throw new IllegalStateException("Failed to connect to LDAP on " + localPscHostname);
            }

            // cn=ForeignDomains,cn=Configuration,<domain context>
            String foreignDomainsDn = "cn=ForeignDomains,cn=Configuration," +
                    getDomainContext(localLdap);

            // A missing ForeignDomains container means there are no links and gives an empty map,
            // whereas getForeignDomains returns null in that case.
            if ( !entryExists(localLdap, foreignDomainsDn,
                    "Container") ) {
                // The entry does not exist - the domain is not linked.
                return linksMap;
            }

            List<LdapEntry> domains = getChildEntries(localLdap, foreignDomainsDn,
                    LdapScope.SCOPE_ONE_LEVEL,
                    "description=ForeignDirectory");

            if ( domains == null || domains.isEmpty() ) {
                return linksMap;
            }

            // Each child's first cn value is the map key, and its first displayName value is the
            // map value, or null if the value array is null; a repeated cn overwrites the earlier
            // pair.
            for (LdapEntry domain : domains) {

                // cn=<foreign guid>,cn=ForeignDomains...
                String foreignLotusGuid = domain.getAttributeValues("cn")[0].getString();

                String foreignDomainName = null;
                LdapValue[] vals = domain.getAttributeValues("displayName");

                if ( vals != null ) {
                    foreignDomainName = vals[0].getString();
                }
                
                linksMap.put(foreignLotusGuid, foreignDomainName);
            }

        } finally {
            if ( localLdap != null ) {
                localLdap.close();
            }
        }

        return linksMap;
    }

}
