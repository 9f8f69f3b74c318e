package de.bramezo.validation.rcp;

import de.bramezo.util.rcp.RCPUtilities;
import de.bramezo.validation.ExcludeFromCollectingValidateables;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.ValidationUtilities;

import java.lang.reflect.Modifier;
import java.util.List;

public class RCPValidationUtilities extends ValidationUtilities
{
    /**
     * Returns all Validateableobjects held in the non-transient, non-static fields of this ValidateableObjectContainer.
     * Be aware! The ValidateableObject reference in the ValidateableObject Fields <b>can be null</b>!
     * @param vcont The validationContainer to find the ValidateableObjects
     * @param recursive Whether or not the ValidateableObjects from the Field ValidateableObjectContainers shall be collected.
     * @return A List of ValidateableObjects in the ValidateableObjectContainer
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static java.util.List<ValidateableObject<? extends Object>> getValidateableObjects(ValidateableObjectContainer vcont, boolean recursive)
    {
        // Entries can be null when a ValidateableObject field is unset.
        java.util.List<ValidateableObject<? extends java.lang.Object>> objects = new java.util.ArrayList();
        try
        {
            java.util.List<java.lang.reflect.Field> fields = RCPUtilities.getDeclaredFields(vcont.getClass());
            for(java.lang.reflect.Field field : fields)
            {
                int mod = field.getModifiers();
                if(!Modifier.isTransient(mod) 
                    && !Modifier.isStatic(mod) 
                    && ValidateableObject.class.isAssignableFrom(field.getType()))
                {
                    // Fields may be private; reflective reads need access first.
                    if(!field.isAccessible())
                    {
                        field.setAccessible(true);
                    }
                    // Null field values are added as they are, so the list length matches the
                    // number of qualifying fields.
                    objects.add((ValidateableObject<java.lang.Object>) field.get(vcont));
                }
            }
            // Only directly referenced containers are asked here; how deep this goes depends on
            // their own getValidateableObjects().
            if(recursive)
            {
                java.util.List<de.bramezo.validation.ValidateableObjectContainer> containers = vcont.getValidateableObjectContainers(false);
                for(int i = 0; i < containers.size(); ++i)
                {
                    objects.addAll(containers.get(i).getValidateableObjects());
                }

            }
            return objects;
        }
        catch(Exception ex)
        {
            // Any reflection failure surfaces as an unchecked exception, so callers need no
            // checked handling.
            throw new RuntimeException("Unable to get ValidateableObjects", ex);
        }

    }

    /**
     * Same collection as the List overload, for a fixed set of objects; a null plausibility list
     * adds nothing.
     */
    public static java.util.List<de.bramezo.validation.Plausibility> getPlausibilities(de.bramezo.validation.ValidateableObject<?> ...vobjects)
    {
        java.util.List<de.bramezo.validation.Plausibility> plausis = new java.util.ArrayList<de.bramezo.validation.Plausibility>();
        for(de.bramezo.validation.ValidateableObject<?> vobj : vobjects)
        {
            java.util.List<de.bramezo.validation.Plausibility> pl = vobj.getPlausibilities();
            if(pl != null)
            {
                plausis.addAll(pl);
            }
        }
        return plausis;
    }

    /**
     * Collects the Plausibilities of the given ValidateableObjects.
     * @param vobjects The de.bramezo.validation.ValidateableObjects to collect the de.bramezo.validation.Plausibility
     * @return A List of de.bramezo.validation.Plausibility
     */
    public static java.util.List<de.bramezo.validation.Plausibility> getPlausibilities(java.util.List<de.bramezo.validation.ValidateableObject<?>> vobjects)
    {
        java.util.List<de.bramezo.validation.Plausibility> plausis = new java.util.ArrayList<de.bramezo.validation.Plausibility>();
        for(de.bramezo.validation.ValidateableObject<?> vobj : vobjects)
        {
            java.util.List<de.bramezo.validation.Plausibility> pl = vobj.getPlausibilities();
            if(pl != null)
            {
                plausis.addAll(pl);
            }
        }
        return plausis;
    }

    /**
     * Returns all ValidateableObjectContainers referenced by the fields of this ValidateableObjectContainer,
     * directly, in Lists or as value of a ValidateableObject, except fields marked with ExcludeFromCollectingValidateables.
     * @param vcont The validationContainer to find the ValidateableObjectContainers
     * @param recursive Whether or not the ValidateableObjectContainers of the found containers shall be collected too.
     * @param ignoredContainers Containers to remove from the directly found ones, may be null
     * @return A List of ValidateableObjectContainers in the ValidateableObjectContainer
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static java.util.List<ValidateableObjectContainer> getValidateableObjectContainers(ValidateableObjectContainer vcont, boolean recursive, java.util.List<ValidateableObjectContainer> ignoredContainers)
    {
        java.util.List<ValidateableObjectContainer> objects = new java.util.ArrayList<ValidateableObjectContainer>();
        try
        {
            // Fields carrying ExcludeFromCollectingValidateables are skipped before any type
            // check.
            java.util.List<java.lang.reflect.Field> fields = RCPUtilities.getDeclaredFields(vcont.getClass());
            for(java.lang.reflect.Field field : fields)
            {
                int mod = field.getModifiers();
                if(!Modifier.isTransient(mod) 
                        && !Modifier.isStatic(mod)
                        && field.getAnnotation(ExcludeFromCollectingValidateables.class) == null)
                {
                    if(ValidateableObjectContainer.class.isAssignableFrom(field.getType()))
                    {
                        if(!field.isAccessible())
                        {
                            field.setAccessible(true);
                        }
                        // A null container field adds nothing.
                        Object obj = field.get(vcont);
                        if(obj != null)
                        {
                            objects.add((ValidateableObjectContainer) obj);
                        }
                    }
                    else if(List.class.isAssignableFrom(field.getType()))
                    {
                        if(!field.isAccessible())
                        {
                            field.setAccessible(true);
                        }
                        java.util.List<?> list = (java.util.List<?>) field.get(vcont);
                        // A null list is skipped; only elements that are containers are taken, and
                        // other elements are ignored.
                        for(int i = 0; list != null && i < list.size(); ++i)
                        {
                            if(list.get(i) instanceof ValidateableObjectContainer)
                            {
                                objects.add((ValidateableObjectContainer) list.get(i));
                            }
                        }
                    }
                    else if(ValidateableObject.class.isAssignableFrom(field.getType()))
                    {
                        if(!field.isAccessible())
                        {
                            field.setAccessible(true);
                        }
                        // An unset (null) field adds nothing.
                        ValidateableObject<?> vobj = (ValidateableObject<?>) field.get(vcont);
                        // Decided by the declared base type, not by the runtime value; a null
                        // value adds nothing.
                        if(vobj != null && ValidateableObjectContainer.class.isAssignableFrom(vobj.getBaseType()))
                        {
                            Object obj = vobj.getValue();
                            if(obj != null)
                            {
                                objects.add((ValidateableObjectContainer) obj);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            throw new RuntimeException("Unable to get ValidateableObjectContainers", ex);
        }
        // Removal works only on the directly found containers and drops the first equal entry each
        // time. Matching containers found deeper by the recursion are still collected.
        for(int i = 0; ignoredContainers != null && i < ignoredContainers.size(); ++i)
        {
            objects.remove(ignoredContainers.get(i));
        }
        if(recursive)
        {
            // The start index is fixed before anything is appended, so only the direct containers
            // are visited. Each of them already returns its whole subtree because it is called
            // with true. Walking backwards keeps the appended entries out of the loop.
            for(int i = objects.size() - 1; i >= 0; --i)
            {
                objects.addAll(objects.get(i).getValidateableObjectContainers(true));
            }
        }
        return objects;
    }
}
