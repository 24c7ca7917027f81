// A small stand-in for a class of an outside GSS-API binding that no package registry serves;
// it holds only what GSSName needs.
package tw.wellania.bbsclientfree.libs.org.ietf.jgss;

public class GSSException extends Exception {
}
