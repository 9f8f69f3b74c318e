/*
 * Exercises the validation value types. VString with plausibilities goes through change, reset and
 * apply and the events these send. VDate ranks its results and VInteger refuses a value out of
 * range. Further tests check the initial state of a VString with a maximum length, the container
 * collector following nested VList instances, and the VString demo main.
 */
package de.bramezo.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.rcp.LocalizerLoaderImpl;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VInteger;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.validation.plausibilities.MinLengthPlausibility;
import de.bramezo.validation.plausibilities.NotNullPlausibility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class ValidationTest
{
    @Test
    public void valuesWithPlausibilitiesApplyResetAndEvents()
    {
        VString name = new VString("abc");
        List<String> events = new ArrayList<String>();
        // Each event is recorded as "type:old>new", so the final list checks the order and values
        // of all events.
        name.addAttributeChangedListener(e -> events.add(e.getType() + ":" + e.getOldValue() + ">" + e.getNewValue()));
        // A one-element array so that the lambda can increment the count.
        int[] checks = new int[1];
        name.addValidationListener(e -> checks[0]++);
        // Constructing the plausibility attaches it to name; the object itself is not kept.
        new NotNullPlausibility(name, "required");
        new MinLengthPlausibility(name, 3, "too short");
        // With "abc" both plausibilities pass.
        assertEquals(ValidationResultType.OK, name.getMostImportantValidationResult().getType());

        // "ab" has length 2, below the minimum of 3.
        name.setValue("ab");
        assertTrue(name.isChanged());
        assertEquals("too short", name.getMostImportantValidationResult().getMessage());
        assertEquals(4, checks[0]); // two plausibilities, each checked on creation and on the change
        name.reset();
        assertEquals("abc", name.getValue());
        assertEquals(ValidationResultType.OK, name.getMostImportantValidationResult().getType());
        // null fails both plausibilities.
        name.setValue(null);
        // equally ranked results: the first plausibility's counts
        assertEquals("required", name.getMostImportantValidationResult().getMessage());
        // Stores the working null value and fires APPLY.
        name.apply(true);
        assertNull(name.getStoredValue());
        assertFalse(name.isChanged());
        // RESET runs from the working "ab" back to "abc", and APPLY from the stored "abc" to the
        // new null.
        assertEquals(List.of(AttributeChangeEvent.Type.TEMPORARY_CHANGE + ":abc>ab", AttributeChangeEvent.Type.RESET + ":ab>abc",
                AttributeChangeEvent.Type.TEMPORARY_CHANGE + ":abc>null", AttributeChangeEvent.Type.APPLY + ":abc>null"), events);
    }

    @Test
    public void mostImportantResultRanksByTypeAndValuesRefuseBadInput()
    {
        // Set before the VDate is built, so that its own message is English.
        Locale.setDefault(Locale.ENGLISH);
        LocalizerLoader.setLocalizerLoader(new LocalizerLoaderImpl());
        VDate date = new VDate();
        // The bound lies ten days after time 0, so the date set below fails the AFTER check with a
        // WARNING.
        new DateVsDatePlausibility(date, new Date(10L * 86400000), DateVsDatePlausibility.Type.AFTER, true, "too early",
                ValidationResultType.WARNING);
        date.setValue(new Date(0));
        ValidationResult result = date.getMostImportantValidationResult();
        assertEquals(ValidationResultType.WARNING + " too early", result.getType() + " " + result.getMessage());
        ((VDate.InvalidDatePlausibility) date.getPlausibilities().get(0)).setInvalid(true);
        result = date.getMostImportantValidationResult();
        // The invalid-date plausibility sits first in the list, and its ERROR outranks the
        // WARNING.
        assertEquals(ValidationResultType.ERROR + " The date is invalid.", result.getType() + " " + result.getMessage());

        VInteger port = new VInteger(5, 0, 10);
        try
        {
            // 11 lies outside the range, so setValue throws and the value stays 5.
            port.setValue(11);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals(Integer.valueOf(5), port.getValue());
        }
    }

    @Test
    public void vstringWithMaxLengthKeepsItsInitialValue()
    {
        VString name = new VString(5, "ab");
        // The initial value counts as stored, so nothing is changed and reset returns to it.
        assertFalse(name.isChanged());
        name.setValue("abc");
        name.reset();
        assertEquals("ab", name.getValue());
    }

    /** A container whose one sub container is a list. */
    static class Form extends AbstractValidateableObjectContainer
    {
        VList<Object> rows = new VList<Object>();

        @Override
        public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
        {
            // rows always comes first; recursion adds the containers nested in it.
            List<ValidateableObjectContainer> list = new ArrayList<ValidateableObjectContainer>(List.of(rows));
            if (recursive)
            {
                list.addAll(rows.getValidateableObjectContainers(true));
            }
            return list;
        }
    }

    @Test
    public void collectorFollowsObjectsAndNestedContainersAddedLater()
    {
        Form form = new Form();
        // Even an empty form yields getDeleted() first.
        assertEquals(List.of(form.getDeleted()), form.getValidateableObjects());
        VString a = new VString("a");
        form.rows.add(a);
        assertEquals(List.of(form.getDeleted(), a), form.getValidateableObjects());
        VList<Object> outer = new VList<Object>();
        VList<Object> inner = new VList<Object>();
        outer.add(inner);
        form.rows.add(outer);
        // outer comes before inner, so nested lists are listed depth first.
        assertEquals(List.of(form.getDeleted(), a, outer, inner), form.getValidateableObjects());
        VString b = new VString("b");
        inner.add(b);
        // b is added to inner after inner was attached, yet it appears without any new
        // registration.
        assertEquals(List.of(form.getDeleted(), a, outer, inner, b), form.getValidateableObjects());
        form.rows.remove(a);
        assertEquals(List.of(form.getDeleted(), outer, inner, b), form.getValidateableObjects());
    }

    @Test
    public void vstringDemoRuns()
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures what the demo prints.
        System.setOut(new PrintStream(out, true));
        try
        {
            // The demo ends by throwing.
            VString.main(new String[0]);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Value contains illegal characters: ABC", e.getMessage());
        }
        finally
        {
            System.setOut(old);
        }
        // Whitespace is collapsed so that only the printed values are compared.
        assertEquals("null ABC null", out.toString().trim().replaceAll("\\s+", " "));
    }
}
