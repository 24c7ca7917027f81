// A small stand-in for a class of an outside GSS-API binding that no package registry serves;
// it holds only what GSSName needs.
package tw.wellania.bbsclientfree.libs.org.ietf.jgss;

/**
 * An object identifier, kept as its dotted components ("1.2.840.113554.1.2.1.4").
 */
public class Oid {
	private int[] components;

	private Oid(int[] components) {
		this.components = components;
	}

	public static Oid getNewOid(String dotted) {
		String[] parts = dotted.split("\\.");
		int[] components = new int[parts.length];
		for (int index = 0; index < parts.length; index++) {
			components[index] = Integer.parseInt(parts[index]);
		}
		return new Oid(components);
	}
}
