/*
 * Static helpers that work across many validateable objects. They collect plausibilities, pick the
 * most important result, apply or reset all objects of a container, detect pending changes and
 * detach plausibilities. The container helpers go through getValidateableObjects. For
 * AbstractValidateableObjectContainer that covers its own objects and those of its direct sub
 * containers.
 */
package de.bramezo.validation;

import de.bramezo.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ValidationUtilities
{
    public static ValidationResult getMostImportantValidationResult(ValidateableObject<?>... vobjects)
    {
        // Stays null, and is returned as null, when no plausibility exists.
        ValidationResult result = null;
        List<Plausibility> plausis = getPlausibilities(vobjects);
        for (Plausibility plausi : plausis)
        {
            ValidationResult res = plausi.getResult();
            // a lower ordinal of the result type counts as more important
            if ((result == null) || ((res.getType().ordinal() < result.getType().ordinal())))
            {
                // For AbstractPlausibility this is the plausibility's own result object, so the
                // next validate() changes what the caller holds.
                result = res;
            }
        }
        return result;
    }

    public static void applyValidateableObjects(ValidateableObjectContainer cont)
    {
        List<ValidateableObject<?>> list = cont.getValidateableObjects();
        for (int i = 0; i < list.size(); i++)
        {
            // apply(true) lets each object fire its APPLY event.
            list.get(i).apply(true);
        }
    }

    public static void resetValidateableObjects(ValidateableObjectContainer cont)
    {
        List<ValidateableObject<?>> list = cont.getValidateableObjects();
        for (int i = 0; i < list.size(); i++)
        {
            list.get(i).reset();
        }
    }

    public static List<Plausibility> getPlausibilities(ValidateableObject<?>... vobjects)
    {
        // A plausibility shared by several of the objects appears once for each of them.
        List<Plausibility> plausis = new ArrayList<Plausibility>();
        for (ValidateableObject<?> vobj : vobjects)
        {
            List<Plausibility> pl = vobj.getPlausibilities();
            if (pl != null)
            {
                plausis.addAll(pl);
            }
        }
        return plausis;
    }

    public static List<Plausibility> getPlausibilities(List<ValidateableObject<?>> vobjects)
    {
        List<Plausibility> plausis = new ArrayList<Plausibility>();
        for (ValidateableObject<?> vobj : vobjects)
        {
            List<Plausibility> pl = vobj.getPlausibilities();
            if (pl != null)
            {
                plausis.addAll(pl);
            }
        }
        return plausis;
    }

    public static boolean isChanged(List<ValidateableObject<?>> validateableObjects)
    {
        // Stops at the first changed object. An empty list gives false.
        boolean changed = false;
        for (int i = 0; i < validateableObjects.size(); i++)
        {
            ValidateableObject<?> vobj = validateableObjects.get(i);
            if (vobj.isChanged())
            {
                changed = true;
                break;
            }
        }
        return changed;
    }

    public static void removeAllPlausibilities(ValidateableObjectContainer vcontainer, Object context)
    {
        List<ValidateableObject<?>> vobjects = vcontainer.getValidateableObjects();
        // Collected into a separate list before removing. remove() edits the objects' own lists,
        // so iterating over them directly would change them mid-loop.
        List<Plausibility> plausis = getPlausibilities(vobjects);
        int size = plausis.size();
        for (int i = 0; i < size; i++)
        {
            Plausibility plausi = plausis.get(i);
            // Only plausibilities whose context equals the given one are removed; the others stay
            // bound.
            if (Utilities.equals(plausi.getContext(), context))
            {
                plausi.remove();
            }
        }
    }

    public static void removeAllPlausibilities(ValidateableObjectContainer vcontainer)
    {
        List<ValidateableObject<?>> vobjects = vcontainer.getValidateableObjects();
        List<Plausibility> plausis = getPlausibilities(vobjects);
        int size = plausis.size();
        for (int i = 0; i < size; i++)
        {
            // A plausibility listed more than once here gets remove() called once per listing.
            plausis.get(i).remove();
        }
    }
}
