/*
 * A listener that subscribes itself to root containers and to their sub containers at any depth.
 * When a container event reports an added, removed or replaced sub container, it updates those
 * subscriptions. The object-change handler is empty. ValidateableCollector overrides both
 * handlers, calls super, and reads roots.get(0) as its root.
 */
package de.bramezo.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidateableObjectAdapter implements ValidateableObjectListener
{
    protected List<ValidateableObjectContainer> roots = new ArrayList<ValidateableObjectContainer>();

    public void addValidateableObjectContainer(ValidateableObjectContainer cont)
    {
        // The root goes into roots before the sub container lookup. For
        // AbstractValidateableObjectContainer that lookup runs through a collector that reads
        // roots.get(0).
        roots.add(cont);
        cont.addValidateableObjectListener(this);
        List<ValidateableObjectContainer> list = cont.getValidateableObjectContainers(true);
        for (int i = list.size() - 1; i >= 0; i--)
        {
            list.get(i).addValidateableObjectListener(this);
        }
    }

    /**
     * Mirrors the add: drops the root and unsubscribes from it and its sub containers at any
     * depth.
     */
    public void removeValidateableObjectContainer(ValidateableObjectContainer cont)
    {
        roots.remove(cont);
        cont.removeValidateableObjectListener(this);
        List<ValidateableObjectContainer> list = cont.getValidateableObjectContainers(true);
        for (int i = list.size() - 1; i >= 0; i--)
        {
            list.get(i).removeValidateableObjectListener(this);
        }
    }

    @Override
    public void validateableObjectChanged(ValidateableObjectEvent evt)
    {
    }

    @Override
    public void validateableObjectContainerChanged(ValidateableObjectContainerEvent evt)
    {
        // Both branches can run for one event, which means a replacement. The changed container
        // and its sub containers at any depth are subscribed or unsubscribed.
        if (evt.isContainerAdded())
        {
            evt.getNewContainer().addValidateableObjectListener(this);
            for (ValidateableObjectContainer sub : evt.getNewContainer().getValidateableObjectContainers(true))
            {
                sub.addValidateableObjectListener(this);
            }
        }
        if (evt.isContainerRemoved())
        {
            evt.getOldContainer().removeValidateableObjectListener(this);
            for (ValidateableObjectContainer sub : evt.getOldContainer().getValidateableObjectContainers(true))
            {
                sub.removeValidateableObjectListener(this);
            }
        }
    }

}
