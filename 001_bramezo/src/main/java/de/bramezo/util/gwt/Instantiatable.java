package de.bramezo.util.gwt;

/**
 * Marking interface to mark classes that can be loaded through an generated Reflection interface
 */
@SuppressWarnings("all")
public interface Instantiatable
{

}
