/*
 * Declares the GSS-API name contract: six name-type OID constants, each built once through
 * Oid.getNewOid, and operations to canonicalize a name for a mechanism, compare names, export one
 * to bytes and ask whether it is anonymous or a mechanism name.
 */
package tw.wellania.bbsclientfree.libs.org.ietf.jgss;

import tw.wellania.bbsclientfree.libs.edu.mit.jgss.GSSExceptionImpl;
import tw.wellania.bbsclientfree.libs.edu.mit.jgss.swig.gss_name_t_desc;

public interface GSSName {
   Oid NT_HOSTBASED_SERVICE = Oid.getNewOid("1.2.840.113554.1.2.1.4");
   Oid NT_USER_NAME = Oid.getNewOid("1.2.840.113554.1.2.1.1");
   Oid NT_MACHINE_UID_NAME = Oid.getNewOid("1.2.840.113554.1.2.1.2");
   Oid NT_STRING_UID_NAME = Oid.getNewOid("1.2.840.113554.1.2.1.3");
   Oid NT_ANONYMOUS = Oid.getNewOid("1.3.6.1.5.6.3");
   Oid NT_EXPORT_NAME = Oid.getNewOid("1.3.6.1.5.6.4");

   GSSName canonicalize(Oid mechanism) throws GSSExceptionImpl;

   boolean equals(GSSName other) throws GSSExceptionImpl;

   @Override
   boolean equals(Object other);

   byte[] export() throws GSSExceptionImpl;

   /**
    * Implementations also expose the underlying gss_name_t_desc handle, which can be read here and
    * replaced through setInternGSSName.
    */
   gss_name_t_desc getInternGSSName();

   int setInternGSSName(gss_name_t_desc name);

   boolean isAnonymous();

   boolean isMN();

   Oid getStringNameType() throws GSSException;

   @Override
   String toString();
}
