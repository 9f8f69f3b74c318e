package de.bramezo.util.gwt;

/**
 * Used for instantiating classes with a given name. This is needed for GWT. See {@link Instantiatable}.
 */
public interface Reflection
{
	/**
	 * Returns a new Instance of the given class
	 * @param className The name of the class
	 * @return A new instance of className or null if there is no class with that name 
	 */
	Object newInstance(String className);
}
