/*
 * Contract for a keyed text configuration that can be edited and serialized.
 */
package app.session;

public interface Document
{
	void setValue(String section, String key, String value);
	String formatName();
	String serialize();
}
