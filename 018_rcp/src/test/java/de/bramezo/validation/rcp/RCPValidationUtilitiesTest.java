/*
 * Checks that a container with VString and container fields reports only the fields that are set.
 * Null fields add nothing, and objects held by nested containers are included.
 */
package de.bramezo.validation.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bramezo.validation.objects.VString;

import java.util.Arrays;

import org.junit.Test;

public class RCPValidationUtilitiesTest
{
    static class Node extends RCPAbstractValidateableObjectContainer
    {
        VString name = new VString("n");
        VString unset;
        Node child;
    }

    @Test
    public void unsetFieldsAddNothing()
    {
        Node root = new Node();
        root.child = new Node();
        // root.child's own child is null, so the recursive list holds root.child only.
        assertEquals(Arrays.asList(root.child), root.getValidateableObjectContainers(true));
        // The nested node's name appears among root's objects.
        assertTrue(root.getValidateableObjects().contains(root.child.name));
    }
}
