package de.bramezo.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * This implementation allows to collect all {@link ValidateableObject} instances
 * based on the information that is given from the root
 * {@link ValidateableObjectContainer} and its sub containers. This class fires
 * no events.
 */
public class ValidateableCollector extends ValidateableObjectAdapter
{
    /**
     * These lists are built on first request and dropped on any container change event; the object
     * list also on any object change event. Callers receive the cached list itself.
     */
    private List<ValidateableObject<?>> vobjects;
    private List<ValidateableObjectContainer> vcontainers;
    private List<ValidateableObjectContainer> recursiveVcontainers;
    private List<ValidateableObjectContainer> ignoredContainers = new ArrayList<ValidateableObjectContainer>();

    /**
     * Asserts that the added {@link ValidateableObjectContainer} instance
     * implements the {@link CollectorHelper} interface.
     */
    @Override
    public void addValidateableObjectContainer(ValidateableObjectContainer cont)
    {
        if (!(cont instanceof CollectorHelper))
        {
            throw new RuntimeException("Collector does only work with classes that implement CollectorHelper");
        }
        super.addValidateableObjectContainer(cont);
    }

    public void addIgnoredContainer(ValidateableObjectContainer cont)
    {
        ignoredContainers.add(cont);
    }

    @Override
    public void validateableObjectContainerChanged(ValidateableObjectContainerEvent evt)
    {
        super.validateableObjectContainerChanged(evt);
        // The next getter call rebuilds its list. Only events from containers that the adapter
        // listens to arrive here.
        vobjects = null;
        vcontainers = null;
        recursiveVcontainers = null;
    }

    @Override
    public void validateableObjectChanged(ValidateableObjectEvent evt)
    {
        super.validateableObjectChanged(evt);
        vobjects = null;
    }

    public List<ValidateableObject<?>> getValidateableObjects()
    {
        if (vobjects == null)
        {
            // Only the first root is used. Calling this before any container was added throws
            // IndexOutOfBoundsException.
            CollectorHelper ch = (CollectorHelper) roots.get(0);
            // The helper's list becomes the cache and is then extended, so the helper must hand
            // out a new list each time.
            vobjects = ch.getValidateableObjectsForCollector();
            List<ValidateableObjectContainer> containers = ch.getValidateableObjectContainersForCollector(false);
            for (int i = 0; i < containers.size(); i++)
            {
                ValidateableObjectContainer cont = containers.get(i);
                if (cont != null)
                {
                    // Each sub container returns its own objects plus those of its direct sub
                    // containers. This applies again at every level.
                    vobjects.addAll(cont.getValidateableObjects());
                }
            }
            // Walks backwards so that remove(i) shifts only entries that were already checked.
            for (int i = vobjects.size() - 1; i >= 0; i--)
            {
                if (vobjects.get(i) == null)
                {
                    vobjects.remove(i);
                }
            }
        }
        return vobjects;
    }

    public List<ValidateableObjectContainer> getValidateableObjectContainers(boolean recursive)
    {
        if (recursive)
        {
            if (recursiveVcontainers == null)
            {
                CollectorHelper ch = (CollectorHelper) roots.get(0);
                // The recursive and the direct lists are cached separately.
                recursiveVcontainers = ch.getValidateableObjectContainersForCollector(true);
            }
            return recursiveVcontainers;
        }
        else
        {
            if (vcontainers == null)
            {
                CollectorHelper ch = (CollectorHelper) roots.get(0);
                vcontainers = ch.getValidateableObjectContainersForCollector(false);
            }
            return vcontainers;
        }
    }

    /**
     * This interface is used to simply return lists of objects.
     */
    public interface CollectorHelper
    {
        List<ValidateableObject<?>> getValidateableObjectsForCollector();

        List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive);
    }

}
