/*
 * Tests Utilities.truncate on number strings and AbstractNamedObject lookups by class, id and
 * name.
 */
package de.bramezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UtilitiesTest
{
    static class Color extends AbstractNamedObject
    {
        Color(int id, String name)
        {
            super(id, name);
        }

        @Override
        protected String getString(String name)
        {
            return name;
        }
    }

    static class Shape extends Color
    {
        Shape(int id, String name)
        {
            super(id, name);
        }
    }

    @Test
    public void truncateKeepsWholeNumbers()
    {
        // Keeps 2 digits after the separator, so "3.14159" gives "3.14". A string without the
        // separator comes back whole.
        assertEquals("3.14", Utilities.truncate("3.14159", '.', 2));
        assertEquals("12345", Utilities.truncate("12345", '.', 2));
        assertEquals("7", Utilities.truncate("7", ',', 0));
    }

    @Test
    public void lookupOfAClassWithoutInstancesGivesNull()
    {
        // Runs before any Shape exists, so both lookups give null. The Color made next is found by
        // id 1 and by the name key "Color.red.text".
        assertNull(AbstractNamedObject.getById(Shape.class, 1));
        assertNull(AbstractNamedObject.getByName(Shape.class, "Shape.red.text"));
        Color red = new Color(1, "red");
        assertSame(red, AbstractNamedObject.getById(Color.class, 1));
        assertSame(red, AbstractNamedObject.getByName(Color.class, "Color.red.text"));
    }
}
