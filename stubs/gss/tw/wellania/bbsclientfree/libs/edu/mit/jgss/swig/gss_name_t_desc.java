// A small stand-in for a class of an outside GSS-API binding that no package registry serves;
// it holds only what GSSName needs.
package tw.wellania.bbsclientfree.libs.edu.mit.jgss.swig;

/**
 * An opaque handle to a native GSS name.
 */
public class gss_name_t_desc {
}
