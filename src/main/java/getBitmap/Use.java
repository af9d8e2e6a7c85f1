/*
 * Empty public class in package getBitmap that declares no members or behavior.
 */
package getBitmap;

public class Use {
}
